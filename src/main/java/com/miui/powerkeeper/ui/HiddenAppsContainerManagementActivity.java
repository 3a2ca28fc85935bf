/*
 * Shows a two-tab activity with non-system apps at index 0 and system apps at index 1. Each index
 * is mapped through TabCategory to a label and a fragment descriptor (FragmentNonSys or
 * FragmentSys), with no arguments and no action menu.
 */
package com.miui.powerkeeper.ui;

import android.os.Bundle;

import com.miui.powerkeeper.R;

import miui.app.ActionBar;

public class HiddenAppsContainerManagementActivity extends BaseTabFragmentActivity {
    public static final String TAG = HiddenAppsContainerManagementActivity.class.getSimpleName();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getTabCount() {
        // Equals the number of enum constants, 2, so parse must cover each index from 0 up to this
        // count minus one.
        return TabCategory.values().length;
    }

    @Override
    protected String getTabText(int index) {
        String tabText = null;
        TabCategory tabCategory = TabCategory.parse(index);

        // parse returns null for any index other than 0 or 1, and a switch on null throws, so this
        // depends on indices staying below getTabCount.
        switch (tabCategory) {
            case NonSystemAppControl:
                tabText = getString(R.string.tab_text_non_system);
                break;

            case SystemAppControl:
                tabText = getString(R.string.tab_text_system);
                break;
        }

        return tabText;
    }

    @Override
    protected FragmentTabInfo getFragmentTabInfo(int index) {
        FragmentTabInfo vi = null;
        TabCategory tabCategory = TabCategory.parse(index);

        switch (tabCategory) {
            case NonSystemAppControl:
                vi = new FragmentTabInfo(FragmentNonSys.class, null, false);
                break;

            case SystemAppControl:
                vi = new FragmentTabInfo(FragmentSys.class, null, false);
                break;
        }

        return vi;
    }

    @Override
    protected void onCustomizeActionBar(ActionBar actionBar) {
        // Runs after the base class set custom-only, and replaces it with custom view plus title
        // plus home-as-up.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
    }

    enum TabCategory {
        NonSystemAppControl(0),
        SystemAppControl(1);

        private final int value;

        private TabCategory(int value) {
            this.value = value;
        }

        /**
         * Matches the literal indices 0 and 1 rather than reading value, so adding or reordering
         * constants means updating this switch too.
         */
        public static TabCategory parse(int value) {
            TabCategory category = null;
            switch (value) {
                case 0:
                    category = NonSystemAppControl;
                    break;
                case 1:
                    category = SystemAppControl;
                    break;
            }
            return category;
        }
    }
}
