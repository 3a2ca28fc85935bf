/*
 * A CompoundButton whose processClick hands the click to a ClickProcessor set through
 * setClickProcessor; until one is set, or after null is set, processClick does nothing. The four
 * constructors pass straight to the matching CompoundButton constructors, so the view can be built
 * in code or inflated from layout XML.
 */
package com.miui.powerkeeper.perfengine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class ATraceButton extends CompoundButton {

    private ClickProcessor mProcessor = null;

    public ATraceButton(Context context, AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ATraceButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ATraceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ATraceButton(Context context) {
        super(context);
    }

    public void processClick() {
        if (null != mProcessor) {
            mProcessor.processClickEvent();
        }
    }

    public void setClickProcessor(ClickProcessor p) {
        this.mProcessor = p;
    }

    public interface ClickProcessor {
        public void processClickEvent();
    }
}
