/*
 * Frame holding the app ListView and a loading view, and switching between the two.
 */
package com.miui.powerkeeper.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miui.powerkeeper.R;

/**
 * The app list of the app screens with its loading indicator.
 */
public class AppsContainerManagementView extends FrameLayout {
    public AppsContainerManagementView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListAdapter(ListAdapter adapter) {
        ((ListView) findViewById(R.id.apps_list)).setAdapter(adapter);
    }

    public void setLoadingShown(boolean shown) {
        // Exactly one of the two is visible: true shows the loading view and hides the list; false
        // does the reverse.
        findViewById(R.id.apps_loading).setVisibility(shown ? View.VISIBLE : View.GONE);
        findViewById(R.id.apps_list).setVisibility(shown ? View.GONE : View.VISIBLE);
    }
}
