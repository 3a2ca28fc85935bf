package com.miui.powerkeeper.ui.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * One option of a group of mutually exclusive options. A tap checks it (it is not unchecked by
 * a tap) and tells the listener, which unchecks the others.
 */
public class RadioButtonPreference extends CheckBoxPreference {
    private OnClickListener mListener;

    public interface OnClickListener {
        void onRadioButtonClicked(RadioButtonPreference radioPref);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void onClick() {
        setChecked(true);
        if (mListener != null) {
            mListener.onRadioButtonClicked(this);
        }
    }
}
