/*
 * A Runnable that calls runOnUiThread only while its host can still take it. With a fragment, the
 * fragment must still be attached to an activity; with an activity, the call always happens. run
 * itself does not switch threads, so the work runs on whichever thread calls run.
 */
package com.miui.powerkeeper.ui.model;

import android.app.Activity;
import android.app.Fragment;

public abstract class UiRunnable implements Runnable {

    private Fragment mFragment;
    private Activity mActivity;

    public UiRunnable(Activity activity) {
        mActivity = activity;
    }
    public UiRunnable(Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void run() {
        if (mFragment != null) {
            if (mFragment.getActivity() == null) {
                return;
            }
            runOnUiThread();
        } else if (mActivity != null) {
            runOnUiThread();
        }
    }

    abstract protected void runOnUiThread();
}
