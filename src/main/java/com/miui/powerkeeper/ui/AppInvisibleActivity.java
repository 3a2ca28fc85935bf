/*
 * Lists the current user's third-party apps with checkboxes; a row is checked when the app's
 * enabled state is anything other than default. On OK, the difference between that starting set
 * and the new checks is applied. updateData records the starting set in mInitialDisabledPackages,
 * then a LoadingTask rebuilds mAppsContainerMap on a worker thread under the map's own lock. It
 * then posts messages to mEventHandler that hide the spinner and regroup the list. Taps arrive as
 * handler messages that toggle a model and set mValueChanged, which makes cancel and back ask
 * before leaving. A PackageMonitor schedules a full reload three seconds after each package
 * change.
 */
package com.miui.powerkeeper.ui;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.internal.content.PackageMonitor;
import com.google.android.collect.Maps;
import com.google.android.collect.Sets;
import com.miui.powerkeeper.R;
import com.miui.powerkeeper.ui.common.EventHandler;
import com.miui.powerkeeper.ui.common.NotifyListUpdateEvent;
import com.miui.powerkeeper.ui.common.NotifyLoadingShownEvent;
import com.miui.powerkeeper.ui.model.AppsContainerHeaderModel;
import com.miui.powerkeeper.ui.model.AppsContainerHeaderType;
import com.miui.powerkeeper.ui.model.AppsContainerListAdapter;
import com.miui.powerkeeper.ui.model.AppsContainerModel;
import com.miui.powerkeeper.ui.view.AppsContainerListItemView;
import com.miui.powerkeeper.ui.view.AppsContainerManagementView;
import com.miui.powerkeeper.ui.view.TitleView;
import com.miui.powerkeeper.utils.PackageUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import miui.app.ActionBar;
import miui.app.Activity;
import miui.os.Build;
import miui.securityspace.CrossUserUtils;

public class AppInvisibleActivity extends Activity implements View.OnClickListener {
    private static final String TAG = AppInvisibleActivity.class.getSimpleName();

    private AppPackageMonitor mAppPackageMonitor;
    Context mContext;

    AppsContainerManagementView mAppsContainerView;
    AppsContainerListAdapter mAppsContainerListAdapter;
    /**
     * Maps package name to row model. LoadingTask writes it on a worker thread and the handler
     * reads it, so every access synchronizes on the map itself.
     */
    Map mAppsContainerMap = Maps.newHashMap();

    /**
     * Number of checked rows shown in the title. It is reset to zero when loading starts and moves
     * by one on each tap.
     */
    int mSelectedCount = 0;
    String[] mGroupHeaders;

    /**
     * Set by the first tap and never cleared in this class. So once any row is toggled, even back
     * again, leaving asks for confirmation and OK applies the changes.
     */
    boolean mValueChanged;
    boolean mIsLoading;

    TextView mTitleView;

    /**
     * Packages whose enabled state was non-default at the last updateData; saveSelectedApps
     * compares the new checks against it.
     */
    private Set mInitialDisabledPackages = Sets.newHashSet();
    /**
     * Read once in initData, so the list belongs to the user who was current when the activity was
     * created.
     */
    int mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Build.IS_ALPHA_BUILD) finish();
        setContentView(R.layout.fragment_apps_container);

        initData();

        customActionBar();

        mAppPackageMonitor = new AppPackageMonitor();
        mAppPackageMonitor.register(mContext, null, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including right after onCreate, which has already started a load.
        // While that load runs, updateView skips a second one, but the baseline is still rebuilt
        // here.
        updateData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok:
                saveSelectedApps();
                finish();
                break;

            case R.id.cancel:
                if (mValueChanged) {
                    showDialog();
                } else {
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mAppPackageMonitor != null) {
            mAppPackageMonitor.unregister();
            mAppPackageMonitor = null;
        }

        mEventHandler.sendEventMessage(
                1001, NotifyLoadingShownEvent.create(false));
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mValueChanged) {
            showDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * mContext must be set first because updateData uses it for the PackageManager. initView must
     * run before updateData because the loading task's messages reach mAppsContainerView and the
     * adapter.
     */
    private void initData() {
        mContext = this;

        mGroupHeaders = getResources().getStringArray(R.array.apps_group_header);

        mUserId = CrossUserUtils.getCurrentUserId();

        initView();
        updateData();
    }

    private void initView() {
        mAppsContainerView = (AppsContainerManagementView) findViewById(R.id.apps_container);
        mAppsContainerListAdapter = new AppsContainerListAdapter(this, mEventHandler);
        mAppsContainerView.setListAdapter(mAppsContainerListAdapter);
    }

    final void updateData() {
        // Rebuilds the baseline on the calling thread with the same filters and the same
        // non-default test the loading task uses, so the baseline matches the rows that start
        // checked.
        mInitialDisabledPackages.clear();
        final PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(
                PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS
                        | PackageManager.GET_DISABLED_COMPONENTS);
        for (ApplicationInfo app : apps) {
            if (!PackageUtil.isThirdPartApp(app)) continue;
            // Packages hidden from the list are left out of the baseline as well.
            if (mUserId == UserHandle.USER_OWNER
                    && hasRelativeXSpaceApp(app.packageName)) continue;

            // Any state other than default counts as disabled here, so such an app starts checked.
            if (pm.getApplicationEnabledSetting(app.packageName)
                    != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                mInitialDisabledPackages.add(app.packageName);
                Log.d(TAG, app.packageName + " 3rd party, init disabled package");
            }
        }
        updateView();
    }

    private void updateView() {
        // A request that arrives while a load runs is dropped, not queued.
        if (!mIsLoading) {
            new LoadingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    private void customActionBar() {
        TitleView titleView = (TitleView) getLayoutInflater().inflate(R.layout.title_view, null);
        titleView.getOk().setText(android.R.string.ok);
        titleView.getCancel().setText(android.R.string.cancel);
        titleView.getOk().setOnClickListener(this);
        titleView.getCancel().setOnClickListener(this);
        mTitleView = titleView.getTitle();
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            // Shows only the custom title view and clears the title, home-as-up and logo flags.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE
                            | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO);
            actionBar.setCustomView(titleView,
                    new android.app.ActionBar.LayoutParams(
                            android.app.ActionBar.LayoutParams.MATCH_PARENT,
                            android.app.ActionBar.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Copies the checked package names under the map lock, so the caller gets a set it can iterate
     * while a reload runs.
     */
    public Set getCheckedItemPackages() {
        Set set = Sets.newHashSet();
        synchronized (mAppsContainerMap) {
            for (final Object o : mAppsContainerMap.keySet()) {
                final String pkg = (String) o;
                final AppsContainerModel checkedModel = (AppsContainerModel) mAppsContainerMap.get(
                        pkg);
                if (checkedModel.isAppChecked()) {
                    set.add(pkg);
                }
            }
        }
        return set;
    }

    /**
     * Nothing is written unless a row was toggled. Example: with baseline {a, b} and checks {b,
     * c}, c is set to disabled-user, a goes back to default, and b, which is in both, is left
     * alone.
     */
    private void saveSelectedApps() {
        if (mValueChanged) {
            Set newlyDisabledPackages = getCheckedItemPackages();
            for (final Object newlyDisabledPackage : newlyDisabledPackages) {
                final String packageName = (String) newlyDisabledPackage;
                if (!mInitialDisabledPackages.contains(packageName)) {
                    // Flags 0 leaves out DONT_KILL_APP, so the platform may stop the app when its
                    // state changes.
                    mContext.getPackageManager().setApplicationEnabledSetting(packageName,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
                }
            }

            for (final Object mInitialDisabledPackage : mInitialDisabledPackages) {
                final String string = (String) mInitialDisabledPackage;
                if (!newlyDisabledPackages.contains(string)) {
                    mContext.getPackageManager().setApplicationEnabledSetting(string,
                            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
                }
            }
        }
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.app_invisible_cancel_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        // Not cancelable, so only the two buttons close the dialog. OK discards the edits by
        // finishing; cancel keeps the screen open.
        builder.setCancelable(false);
        builder.show();
    }

    class LoadingTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the worker starts. Clearing the map and the count gives
            // the background pass a clean start, and mIsLoading blocks another load.
            synchronized (mAppsContainerMap) {
                mAppsContainerMap.clear();
            }

            mIsLoading = true;
            mSelectedCount = 0;
            mEventHandler.sendEventMessage(
                    1001, NotifyLoadingShownEvent.create(true));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final PackageManager pm = mContext.getPackageManager();
            List<ApplicationInfo> apps = pm.getInstalledApplications(
                    PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS
                            | PackageManager.GET_DISABLED_COMPONENTS);
            synchronized (mAppsContainerMap) {
                for (ApplicationInfo app : apps) {
                    // we should not disable the packages those have relative-xSpace application
                    if (mUserId == UserHandle.USER_OWNER
                            && hasRelativeXSpaceApp(app.packageName)) continue;

                    if (!PackageUtil.isThirdPartApp(app)) continue;
                    AppsContainerModel model = new AppsContainerModel();
                    model.setPkgName(app.packageName);
                    model.setAppLabel(app.loadLabel(pm).toString());
                    if (pm.getApplicationEnabledSetting(app.packageName)
                            != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                        model.setAppChecked(true);
                        mSelectedCount++;
                    } else {
                        model.setAppChecked(false);
                    }
                    mAppsContainerMap.put(app.packageName, model);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {
            // Back on the UI thread: the spinner is hidden, and message 1002 regroups the newly
            // filled map.
            mIsLoading = false;

            mEventHandler.sendEventMessage(
                    1001, NotifyLoadingShownEvent.create(false));

            mEventHandler.sendEventMessage(
                    1002, NotifyListUpdateEvent.create(true));
        }
    }

    /**
     * EVENT_ITEM_CLICKED (a tapped row) toggles the model in msg.obj, 1001 shows or hides loading,
     * 1002 regroups the list, and 1003 reloads from PackageManager. All of these run on the handler's thread.
     */
    EventHandler mEventHandler = new EventHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AppsContainerListItemView.EVENT_ITEM_CLICKED:
                    checkAppStatus((AppsContainerModel) msg.obj);
                    break;

                case 1001:
                    notifyLoadingShown((NotifyLoadingShownEvent) msg.obj);
                    break;

                case 1002:
                    notifyListUpdate((NotifyListUpdateEvent) msg.obj);
                    break;

                case 1003:
                    updateData();
                    break;

                default:
                    break;
            }
        }

        private void checkAppStatus(AppsContainerModel model) {
            // checkBox status changed
            mValueChanged = true;
            checkItem(model);
        }

        private void checkItem(AppsContainerModel model) {
            model.setAppChecked(!model.isAppChecked());
            // The model is toggled first and the count then follows its new state: unchecked to
            // checked adds one, checked to unchecked subtracts one.
            mSelectedCount += model.isAppChecked() ? 1 : -1;
            mTitleView.setText(mContext.getString(R.string.selected_items, mSelectedCount));
            mAppsContainerListAdapter.notifyDataSetChanged();
        }


        // Splits the rows by checked state into two maps keyed by package and puts each non-empty
        // one under a header model. The headers take the first and second strings of
        // R.array.apps_group_header. With no rows at all, the adapter gets an empty map.
        private void notifyListUpdate(NotifyListUpdateEvent event) {
            Map map = Maps.newHashMap();

            Map checkedGroup = Maps.newHashMap();
            Map unCheckedGroup = Maps.newHashMap();

            synchronized (mAppsContainerMap) {
                for (final Object o : mAppsContainerMap.keySet()) {
                    final String key = (String) o;
                    AppsContainerModel model = (AppsContainerModel) mAppsContainerMap.get(key);
                    if (model.isAppChecked()) {
                        checkedGroup.put(key, model);
                    } else {
                        unCheckedGroup.put(key, model);
                    }
                }
            }

            if (!checkedGroup.isEmpty()) {
                AppsContainerHeaderModel headerModel = new AppsContainerHeaderModel();
                headerModel.setAppsContainerHeaderType(AppsContainerHeaderType.CHECKED);
                headerModel.setHeaderTitle(mGroupHeaders[0]);
                map.put(headerModel, checkedGroup);
            }
            if (!unCheckedGroup.isEmpty()) {
                AppsContainerHeaderModel headerModel = new AppsContainerHeaderModel();
                headerModel.setAppsContainerHeaderType(AppsContainerHeaderType.UNCHECKED);
                headerModel.setHeaderTitle(mGroupHeaders[1]);
                map.put(headerModel, unCheckedGroup);
            }

            mTitleView.setText(mContext.getString(R.string.selected_items, mSelectedCount));
            mAppsContainerListAdapter.updateData(map);
            mAppsContainerListAdapter.notifyDataSetChanged();
        }

        private void notifyLoadingShown(NotifyLoadingShownEvent event) {
            // Skips the view once the activity is destroyed, because messages can still arrive
            // after onDestroy.
            if (!isDestroyed()) {
                mAppsContainerView.setLoadingShown(event.isShown());
            }
        }
    };

    class AppPackageMonitor extends PackageMonitor {
        public void onPackageModified(String packageName) {
            // Each package event posts its own message 1003, which runs updateData 3000 ms later.
            mEventHandler.sendEventMessageDelayed(1003, null, 3000);
        }

        public void onPackageAdded(String packageName, int uid) {
            mEventHandler.sendEventMessageDelayed(1003, null, 3000);
        }

        public void onPackageRemoved(String packageName, int uid) {
            mEventHandler.sendEventMessageDelayed(1003, null, 3000);
        }
    }

    @SuppressWarnings("deprecation")
    static boolean hasRelativeXSpaceApp(String packageName) {
        boolean hasRelativeApp = false;
        try {
            // 999 is the XSpace user id
            PackageInfo packageInfo = ActivityThread.getPackageManager().getPackageInfo(
                    packageName, 0, 999);
            hasRelativeApp = packageInfo != null;
        } catch (Exception e) {
            android.util.Log.e(TAG, "hasRelativeXSpaceApp", e);
        }
        return hasRelativeApp;
    }
}
