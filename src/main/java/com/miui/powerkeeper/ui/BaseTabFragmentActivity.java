/*
 * Builds a tabbed activity whose subclasses supply the tab count, each tab's label and a
 * descriptor of the fragment to show. onCreate switches the miui action bar into fragment view
 * pager mode, adds one fragment tab per index, then sets the custom display option and passes the
 * bar to the subclass hook. Helpers post work to the UI thread, either at once or when its message
 * queue goes idle.
 */
package com.miui.powerkeeper.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import com.miui.powerkeeper.ui.model.UiRunnable;

import miui.app.ActionBar;
import miui.app.Activity;

/**
 * Base activity that hosts one fragment per action bar tab in view pager mode.
 */
public abstract class BaseTabFragmentActivity extends Activity {

    public static final String VISIBLE_ITEM_INDEX_KEY_NAME = "VisibleItemIndex";
    /**
     * Prefixed to the tab index, so tabs get the tags "tag-0", "tag-1" and so on.
     */
    protected static final String FRAGMENT_TAG = "tag-";

    protected android.app.Activity mActivity;
    protected miui.app.ActionBar mMiuiActionBar;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * activity.
     */
    private Handler mUIHandler = new Handler();
    protected Context mContext;

    /**
     * Captured at construction from the constructing thread, so idle handlers are added to that
     * thread's queue.
     */
    private MessageQueue mMsgQueue = Looper.myQueue();

    /*
     * Posts a runnable to the UI thread's handler; postOnIdleUiThread instead
     * queues an idle handler that runs when the UI thread's queue is idle.
     */

    protected void postOnUiThread(UiRunnable uiRunnable) {
        mUIHandler.post(uiRunnable);
    }

    protected void postOnIdleUiThread(MessageQueue.IdleHandler idleRunnable) {
        mMsgQueue.addIdleHandler(idleRunnable);
    }

    protected abstract int getTabCount();

    protected abstract String getTabText(int index);

    protected abstract FragmentTabInfo getFragmentTabInfo(int index);

    protected abstract void onCustomizeActionBar(ActionBar actionBar);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mContext = getApplicationContext();
        // Tabs are added before the action bar is customized, so the subclass hook sees a bar that
        // already has its tabs.
        initFragmentTabs();
        customizeActionBar();
    }

    private void initFragmentTabs() {
        mMiuiActionBar = getActionBar();
        mMiuiActionBar.setFragmentViewPagerMode(this, getFragmentManager());

        // getTabCount is called again on each pass, and indices run from 0 up to count minus one.
        for (int index = 0; index < getTabCount(); index++) {
            String tabText = this.getTabText(index);
            android.app.ActionBar.Tab newTab = mMiuiActionBar.newTab().setText(tabText);
            FragmentTabInfo tagInfo = this.getFragmentTabInfo(index);
            mMiuiActionBar.addFragmentTab(FRAGMENT_TAG + index, newTab, tagInfo.clazz, tagInfo.args, tagInfo.hasActionMenu);
        }
    }

    private void customizeActionBar() {
        ActionBar actBar = getActionBar();
        // Sets the options to custom view only, and the subclass hook runs afterwards so it can
        // replace them.
        actBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        this.onCustomizeActionBar(actBar);
    }

    /**
     * Carries the fragment class for a tab, its argument bundle and the action menu flag, all
     * passed unchanged to addFragmentTab.
     */
    public static class FragmentTabInfo {
        public Class clazz;
        public Bundle args;
        public boolean hasActionMenu;

        public FragmentTabInfo(Class clazz, Bundle args, boolean hasActionMenu) {
            this.clazz = clazz;
            this.args = args;
            this.hasActionMenu = hasActionMenu;
        }
    }
}
