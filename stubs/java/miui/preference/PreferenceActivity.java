// Stand-in for the vendor framework's miui.preference.PreferenceActivity: the platform PreferenceActivity whose
// action bar is a miui.app.ActionBar.
package miui.preference;

import miui.app.ActionBar;

public class PreferenceActivity extends android.preference.PreferenceActivity {
    private ActionBar mMiuiActionBar;

    @Override
    public ActionBar getActionBar() {
        if (mMiuiActionBar == null && super.getActionBar() != null) {
            mMiuiActionBar = new ActionBar(super.getActionBar());
        }
        return mMiuiActionBar;
    }
}
