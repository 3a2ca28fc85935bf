package com.miui.powerkeeper.ui.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.miui.powerkeeper.R;

/**
 * A preference row that is one button. The button gets the id set with setButtonId, so that a
 * listener shared by several rows can tell them apart.
 */
public class ButtonPreference extends Preference {
    private int mButtonId = View.NO_ID;
    private CharSequence mText;
    private View.OnClickListener mListener;

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_button);
    }

    public void setButtonId(int id) {
        mButtonId = id;
        notifyChanged();
    }

    public void setText(CharSequence text) {
        mText = text;
        notifyChanged();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
        notifyChanged();
    }

    /** The row's layout is the button itself. */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Button button = (Button) view;
        button.setId(mButtonId);
        button.setText(mText != null ? mText : getTitle());
        button.setEnabled(isEnabled());
        button.setOnClickListener(mListener);
    }
}
