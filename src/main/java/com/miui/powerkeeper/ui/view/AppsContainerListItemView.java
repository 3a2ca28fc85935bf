/*
 * App row of the sectioned app lists. fillData shows the model's icon, label and check state, and
 * remembers the model. A tap anywhere on the row posts EVENT_ITEM_CLICKED with that model through
 * the EventHandler given to setEventHandler.
 */
package com.miui.powerkeeper.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.ui.common.ApkIconHelper;
import com.miui.powerkeeper.ui.common.EventHandler;
import com.miui.powerkeeper.ui.model.AppsContainerModel;

/**
 * App row of the app lists: icon, label and check box. A tap on the row sends event 1000 with
 * the row's model to the screen's handler.
 */
public class AppsContainerListItemView extends LinearLayout implements View.OnClickListener {
    /**
     * The message code that both the activity and ListFragment match in their handlers.
     */
    public static final int EVENT_ITEM_CLICKED = 1000;

    private EventHandler mEventHandler;
    private AppsContainerModel mModel;

    public AppsContainerListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The whole row is the click target; the check box only reflects the model.
        setOnClickListener(this);
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void fillData(AppsContainerModel model) {
        // Stored so that a recycled row sends the model it was bound to last.
        mModel = model;
        ApkIconHelper.getInstance(getContext()).loadInstalledAppLauncher(
                (ImageView) findViewById(R.id.app_icon), model.getPkgName());
        ((TextView) findViewById(R.id.app_name)).setText(model.getAppLabel());
        ((CheckBox) findViewById(android.R.id.checkbox)).setChecked(model.isAppChecked());
    }

    @Override
    public void onClick(View view) {
        // A tap before both setEventHandler and fillData have run sends nothing.
        if (mEventHandler != null && mModel != null) {
            mEventHandler.sendEventMessage(EVENT_ITEM_CLICKED, mModel);
        }
    }
}
