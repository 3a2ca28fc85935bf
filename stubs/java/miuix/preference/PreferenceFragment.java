// Stand-in for the vendor SDK's miuix.preference.PreferenceFragment: the androidx PreferenceFragmentCompat.
package miuix.preference;

import androidx.preference.PreferenceFragmentCompat;

public abstract class PreferenceFragment extends PreferenceFragmentCompat {
}
