/*
 * List fragment for the non-system tab: isSystemGroup returns false for the shared ListFragment
 * logic, the action bar hook returns 0, and initView does nothing.
 */
package com.miui.powerkeeper.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentNonSys extends ListFragment {
    private static final String TAG = FragmentNonSys.class.getSimpleName();

    @Override
    protected int onCustomizeActionBar(ActionBar actBar) {
        return 0;
    }

    @Override
    protected boolean isSystemGroup() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Adds nothing to the parent's view; it returns the view that ListFragment builds.
        return rootView;
    }

    @Override
    protected void initView() {
    }
}
