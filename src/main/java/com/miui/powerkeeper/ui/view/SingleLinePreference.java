/*
 * Preference whose summary text is forced onto a single line each time the row is bound.
 */
package com.miui.powerkeeper.ui.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A preference whose summary stays on one line, ending in an ellipsis.
 */
public class SingleLinePreference extends Preference {
    public SingleLinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        // The default binding fills the title and summary first.
        super.onBindView(view);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        // Layouts without android.R.id.summary are left unchanged.
        if (summary != null) {
            summary.setSingleLine(true);
        }
    }
}
