/*
 * Section header row of the app lists. fillData puts the header model's title into the row's
 * header_title text view.
 */
package com.miui.powerkeeper.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.ui.common.EventHandler;
import com.miui.powerkeeper.ui.model.AppsContainerHeaderModel;

/**
 * Section header row of the app lists: the section's title.
 */
public class AppsContainerListHeaderView extends LinearLayout {
    private EventHandler mEventHandler;

    public AppsContainerListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * The view is looked up on every bind, so the inflated layout must contain header_title.
     */
    public void fillData(AppsContainerHeaderModel model) {
        ((TextView) findViewById(R.id.header_title)).setText(model.getHeaderTitle());
    }
}
