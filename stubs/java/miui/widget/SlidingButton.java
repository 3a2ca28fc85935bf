// Stand-in for the vendor framework's miui.widget.SlidingButton: an on/off switch, the platform CompoundButton.
package miui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SlidingButton extends Switch {
    public SlidingButton(Context context) {
        super(context);
    }

    public SlidingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
