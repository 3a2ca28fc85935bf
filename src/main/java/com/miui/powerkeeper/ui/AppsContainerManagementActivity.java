/*
 * Lists the installed third-party apps as checkable rows for one power-mode group, with the
 * group's current apps checked. onCreate registers a callback with the ProfileManager singleton.
 * When the profile arrives, loadApps builds one model per app into mApps, splits the models into
 * two sections and hands them to the adapter. Row taps come back through mEventHandler and flip a
 * model's checked flag. mApps is the state shared by loading, the title count and saving. OK
 * writes the checked package names into the profile and commits it; saving does nothing until the
 * profile has arrived.
 */
package com.miui.powerkeeper.ui;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.ui.common.EventHandler;
import com.miui.powerkeeper.ui.model.AppsContainerHeaderModel;
import com.miui.powerkeeper.ui.model.AppsContainerHeaderType;
import com.miui.powerkeeper.ui.model.AppsContainerListAdapter;
import com.miui.powerkeeper.ui.model.AppsContainerModel;
import com.miui.powerkeeper.ui.profile.ProfileConfigure;
import com.miui.powerkeeper.ui.profile.ProfileManager;
import com.miui.powerkeeper.ui.view.AppsContainerListItemView;
import com.miui.powerkeeper.ui.view.AppsContainerManagementView;
import com.miui.powerkeeper.ui.view.TitleView;
import com.miui.powerkeeper.utils.PackageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import miui.app.ActionBar;
import miui.app.Activity;

/**
 * Picks the apps of one power mode group (extra group_id). Checked apps form the group's app
 * list; OK commits it through the profile manager, cancel leaves the group as it was.
 */
public class AppsContainerManagementActivity extends Activity implements View.OnClickListener {
    private static final String TAG = AppsContainerManagementActivity.class.getSimpleName();

    /**
     * -1 when the intent has no "group_id" extra; that value is still passed to getAppList and
     * setAppList.
     */
    private int mGroupId;
    /**
     * Stays null until the ProfileManager callback delivers a profile.
     */
    private ProfileConfigure mPowerModeProfile;
    /**
     * Keyed by package name. The same model objects sit in the adapter's sections, so a toggle is
     * seen by the list, updateTitle and saveApps alike.
     */
    private final Map<String, AppsContainerModel> mApps = new HashMap<String, AppsContainerModel>();
    private AppsContainerManagementView mAppsContainerView;
    private AppsContainerListAdapter mAppsContainerListAdapter;
    private TextView mTitleView;
    /**
     * Entry 0 titles the checked section and entry 1 the unchecked one, so the array needs at
     * least two entries.
     */
    private String[] mGroupHeaders;

    private final EventHandler mEventHandler = new EventHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == AppsContainerListItemView.EVENT_ITEM_CLICKED) {
                AppsContainerModel model = (AppsContainerModel) msg.obj;
                model.setAppChecked(!model.isAppChecked());
                updateTitle();
                // Only the check box redraws; the row stays in the section it was loaded into.
                mAppsContainerListAdapter.notifyDataSetChanged();
            }
        }
    };

    private final ProfileManager.ProfileManagerCallBack mCallBack = new ProfileManager.ProfileManagerCallBack() {
        public void onProfileConfigureGet(final ProfileConfigure profileConfigure) {
            // loadApps touches the adapter and the views, so it is posted to the UI thread
            // whatever thread the callback arrives on.
            runOnUiThread(new Runnable() {
                public void run() {
                    mPowerModeProfile = profileConfigure;
                    loadApps();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_apps_container);
        mGroupId = getIntent().getIntExtra("group_id", -1);
        mGroupHeaders = getResources().getStringArray(R.array.apps_group_header);
        mAppsContainerView = (AppsContainerManagementView) findViewById(R.id.apps_container);
        mAppsContainerListAdapter = new AppsContainerListAdapter(this, mEventHandler);
        mAppsContainerView.setListAdapter(mAppsContainerListAdapter);
        // The loading view stays up until loadApps runs.
        mAppsContainerView.setLoadingShown(true);

        TitleView titleView = (TitleView) getLayoutInflater().inflate(R.layout.title_view, null);
        titleView.getOk().setText(android.R.string.ok);
        titleView.getCancel().setText(android.R.string.cancel);
        titleView.getOk().setOnClickListener(this);
        titleView.getCancel().setOnClickListener(this);
        mTitleView = titleView.getTitle();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(titleView);
        }

        // The same ComponentName is later passed to onDestory, and the callback is unregistered
        // first, in the reverse order of this setup.
        ProfileManager.getInstance(this).onCreate(new ComponentName(this, AppsContainerManagementActivity.class));
        ProfileManager.getInstance(this).registerCallBack(mCallBack);
    }

    @Override
    protected void onDestroy() {
        ProfileManager.getInstance(this).unregisterCallBack(mCallBack);
        ProfileManager.getInstance(this).onDestory(new ComponentName(this, AppsContainerManagementActivity.class));
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok:
                // If the profile never arrived, saveApps returns at once and OK just closes the
                // screen.
                saveApps();
                finish();
                break;
            case R.id.cancel:
                finish();
                break;
            default:
                break;
        }
    }

    private void loadApps() {
        // A null list leaves every app unchecked (see the contains check below).
        ArrayList groupApps = mPowerModeProfile.getAppList(mGroupId);
        PackageManager pm = getPackageManager();
        // Cleared so that a second profile delivery rebuilds the models instead of adding to them.
        mApps.clear();
        for (Object o : PackageUtil.getAllApps(this)) {
            ApplicationInfo app = (ApplicationInfo) o;
            // System apps never enter mApps, so the list that saveApps writes holds only
            // third-party package names.
            if (!PackageUtil.isThirdPartApp(app)) continue;
            AppsContainerModel model = new AppsContainerModel();
            model.setPkgName(app.packageName);
            model.setAppLabel(app.loadLabel(pm).toString());
            model.setAppGroupId(mGroupId);
            model.setAppChecked(groupApps != null && groupApps.contains(app.packageName));
            mApps.put(app.packageName, model);
        }
        // One section for the apps of the group and one for the rest, as loaded.
        Map<String, AppsContainerModel> checked = new HashMap<String, AppsContainerModel>();
        Map<String, AppsContainerModel> unchecked = new HashMap<String, AppsContainerModel>();
        for (AppsContainerModel model : mApps.values()) {
            (model.isAppChecked() ? checked : unchecked).put(model.getPkgName(), model);
        }
        Map<AppsContainerHeaderModel, Map<String, AppsContainerModel>> data =
                new HashMap<AppsContainerHeaderModel, Map<String, AppsContainerModel>>();
        // Example: with 3 of 20 listed apps in the group, the checked section gets 3 rows and the
        // unchecked section 17. An empty group yields only the unchecked section.
        addSection(data, AppsContainerHeaderType.CHECKED, mGroupHeaders[0], checked);
        addSection(data, AppsContainerHeaderType.UNCHECKED, mGroupHeaders[1], unchecked);
        mAppsContainerListAdapter.updateData(data);
        mAppsContainerListAdapter.notifyDataSetChanged();
        mAppsContainerView.setLoadingShown(false);
        updateTitle();
    }

    /** Adds the apps under a header of the given type; an empty section is left out. */
    static void addSection(Map<AppsContainerHeaderModel, Map<String, AppsContainerModel>> data,
            AppsContainerHeaderType type, String title, Map<String, AppsContainerModel> apps) {
        if (apps.isEmpty()) return;
        AppsContainerHeaderModel header = new AppsContainerHeaderModel();
        header.setAppsContainerHeaderType(type);
        header.setHeaderTitle(title);
        data.put(header, apps);
    }

    private void updateTitle() {
        int count = 0;
        for (AppsContainerModel model : mApps.values()) {
            if (model.isAppChecked()) count++;
        }
        // Example: three checked models give the count 3, which is formatted into the
        // selected_items string.
        mTitleView.setText(getString(R.string.selected_items, count));
    }

    private void saveApps() {
        if (mPowerModeProfile == null) {
            return;
        }
        ArrayList<String> list = new ArrayList<String>();
        // The order comes from the HashMap, so the saved list order is unspecified.
        for (AppsContainerModel model : mApps.values()) {
            if (model.isAppChecked()) list.add(model.getPkgName());
        }
        mPowerModeProfile.setAppList(mGroupId, list);
        ProfileManager.getInstance(this).commitProfileConfigure();
    }
}
