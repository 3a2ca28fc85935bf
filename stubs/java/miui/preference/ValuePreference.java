// Stand-in for the vendor framework's miui.preference.ValuePreference: a platform Preference that shows a value
// and keeps whether it was asked to show a right arrow.
package miui.preference;

import android.content.Context;
import android.util.AttributeSet;

public class ValuePreference extends android.preference.Preference {
    private boolean mShowRightArrow;

    public ValuePreference(Context context) {
        super(context);
    }

    public ValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValuePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShowRightArrow(boolean show) {
        mShowRightArrow = show;
        notifyChanged();
    }
}
