/*
 * Shows a text preference whose summary text direction follows the layout direction of the Context
 * given at construction, so summary values read right-to-left in RTL locales and left-to-right
 * otherwise.
 */
package com.miui.powerkeeper.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import miuix.preference.TextPreference;

public class RTLValuePreference extends TextPreference {

    /**
     * Context kept from the constructor; it is read on every bind to look up the current layout
     * direction.
     */
    private Context mContent;

    public RTLValuePreference(Context context) {
        super(context);
        mContent = context;
    }

    public RTLValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContent = context;
    }

    public RTLValuePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContent = context;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Some layouts may have no summary view, hence the null check.
        TextView textView = (TextView) holder.itemView
                .findViewById(android.R.id.summary);
        if (textView != null) {
            // An RTL layout maps to TEXT_DIRECTION_ANY_RTL, which turns RTL when the text holds
            // any strong RTL character; any other layout direction forces LTR.
            textView.setTextDirection(mContent.getResources().getConfiguration().getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL ? View.TEXT_DIRECTION_ANY_RTL : View.TEXT_DIRECTION_LTR);
        }
    }
}
