package com.miui.powerkeeper.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.powerkeeper.R;

/**
 * Action bar row for the edit screens: a cancel button, the title and an OK button.
 */
public class TitleView extends LinearLayout {
    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button getOk() {
        return (Button) findViewById(R.id.ok);
    }

    public Button getCancel() {
        return (Button) findViewById(R.id.cancel);
    }

    public TextView getTitle() {
        return (TextView) findViewById(android.R.id.title);
    }
}
