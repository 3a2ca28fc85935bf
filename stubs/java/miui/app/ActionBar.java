// Stand-in for the vendor framework's miui.app.ActionBar: the activity's own action bar, plus tabs that each
// show one fragment (view pager mode without the pager: the selected tab's fragment fills the content).
package miui.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class ActionBar extends android.app.ActionBar {
    private final android.app.ActionBar mBar;
    private android.app.Activity mActivity;
    private FragmentManager mFragmentManager;

    public ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    public void setFragmentViewPagerMode(android.app.Activity activity, FragmentManager fragmentManager) {
        mActivity = activity;
        mFragmentManager = fragmentManager;
        mBar.setNavigationMode(NAVIGATION_MODE_TABS);
    }

    public int addFragmentTab(final String tag, Tab tab, final Class<?> clazz, final Bundle args, boolean hasActionMenu) {
        tab.setTabListener(new TabListener() {
            @Override
            public void onTabSelected(Tab t, FragmentTransaction ft) {
                Fragment fragment = mFragmentManager.findFragmentByTag(tag);
                if (fragment == null) {
                    ft.add(android.R.id.content, Fragment.instantiate(mActivity, clazz.getName(), args), tag);
                } else {
                    ft.attach(fragment);
                }
            }

            @Override
            public void onTabUnselected(Tab t, FragmentTransaction ft) {
                Fragment fragment = mFragmentManager.findFragmentByTag(tag);
                if (fragment != null) {
                    ft.detach(fragment);
                }
            }

            @Override
            public void onTabReselected(Tab t, FragmentTransaction ft) {
            }
        });
        mBar.addTab(tab);
        return mBar.getTabCount() - 1;
    }

    @Override public void setCustomView(android.view.View a0) { mBar.setCustomView(a0); }
    @Override public void setCustomView(android.view.View a0, LayoutParams a1) { mBar.setCustomView(a0, a1); }
    @Override public void setCustomView(int a0) { mBar.setCustomView(a0); }
    @Override public void setIcon(int a0) { mBar.setIcon(a0); }
    @Override public void setIcon(android.graphics.drawable.Drawable a0) { mBar.setIcon(a0); }
    @Override public void setLogo(int a0) { mBar.setLogo(a0); }
    @Override public void setLogo(android.graphics.drawable.Drawable a0) { mBar.setLogo(a0); }
    @Override public void setListNavigationCallbacks(android.widget.SpinnerAdapter a0, OnNavigationListener a1) { mBar.setListNavigationCallbacks(a0, a1); }
    @Override public void setSelectedNavigationItem(int a0) { mBar.setSelectedNavigationItem(a0); }
    @Override public int getSelectedNavigationIndex() { return mBar.getSelectedNavigationIndex(); }
    @Override public int getNavigationItemCount() { return mBar.getNavigationItemCount(); }
    @Override public void setTitle(CharSequence a0) { mBar.setTitle(a0); }
    @Override public void setTitle(int a0) { mBar.setTitle(a0); }
    @Override public void setSubtitle(CharSequence a0) { mBar.setSubtitle(a0); }
    @Override public void setSubtitle(int a0) { mBar.setSubtitle(a0); }
    @Override public void setDisplayOptions(int a0) { mBar.setDisplayOptions(a0); }
    @Override public void setDisplayOptions(int a0, int a1) { mBar.setDisplayOptions(a0, a1); }
    @Override public void setDisplayUseLogoEnabled(boolean a0) { mBar.setDisplayUseLogoEnabled(a0); }
    @Override public void setDisplayShowHomeEnabled(boolean a0) { mBar.setDisplayShowHomeEnabled(a0); }
    @Override public void setDisplayHomeAsUpEnabled(boolean a0) { mBar.setDisplayHomeAsUpEnabled(a0); }
    @Override public void setDisplayShowTitleEnabled(boolean a0) { mBar.setDisplayShowTitleEnabled(a0); }
    @Override public void setDisplayShowCustomEnabled(boolean a0) { mBar.setDisplayShowCustomEnabled(a0); }
    @Override public void setBackgroundDrawable(android.graphics.drawable.Drawable a0) { mBar.setBackgroundDrawable(a0); }
    @Override public android.view.View getCustomView() { return mBar.getCustomView(); }
    @Override public CharSequence getTitle() { return mBar.getTitle(); }
    @Override public CharSequence getSubtitle() { return mBar.getSubtitle(); }
    @Override public int getNavigationMode() { return mBar.getNavigationMode(); }
    @Override public void setNavigationMode(int a0) { mBar.setNavigationMode(a0); }
    @Override public int getDisplayOptions() { return mBar.getDisplayOptions(); }
    @Override public Tab newTab() { return mBar.newTab(); }
    @Override public void addTab(Tab a0) { mBar.addTab(a0); }
    @Override public void addTab(Tab a0, boolean a1) { mBar.addTab(a0, a1); }
    @Override public void addTab(Tab a0, int a1) { mBar.addTab(a0, a1); }
    @Override public void addTab(Tab a0, int a1, boolean a2) { mBar.addTab(a0, a1, a2); }
    @Override public void removeTab(Tab a0) { mBar.removeTab(a0); }
    @Override public void removeTabAt(int a0) { mBar.removeTabAt(a0); }
    @Override public void removeAllTabs() { mBar.removeAllTabs(); }
    @Override public void selectTab(Tab a0) { mBar.selectTab(a0); }
    @Override public Tab getSelectedTab() { return mBar.getSelectedTab(); }
    @Override public Tab getTabAt(int a0) { return mBar.getTabAt(a0); }
    @Override public int getTabCount() { return mBar.getTabCount(); }
    @Override public int getHeight() { return mBar.getHeight(); }
    @Override public void show() { mBar.show(); }
    @Override public void hide() { mBar.hide(); }
    @Override public boolean isShowing() { return mBar.isShowing(); }
    @Override public void addOnMenuVisibilityListener(OnMenuVisibilityListener a0) { mBar.addOnMenuVisibilityListener(a0); }
    @Override public void removeOnMenuVisibilityListener(OnMenuVisibilityListener a0) { mBar.removeOnMenuVisibilityListener(a0); }
}
