/*
 * Shows one tab of installed apps, either system or non-system as isSystemGroup says, in two
 * sections. Apps whose background setting the user changed are checked; the rest are unchecked.
 * Every onResume starts a LoadingTask. It reads the stored per-app background settings and the
 * installed apps off the UI thread, builds the sections with the activity's static addSection, and
 * fills the adapter on the UI thread. A tap on a row arrives as EVENT_ITEM_CLICKED and opens
 * HiddenAppsConfigActivity for that package.
 */
package com.miui.powerkeeper.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.provider.UserConfigureHelper;
import com.miui.powerkeeper.ui.common.EventHandler;
import com.miui.powerkeeper.ui.model.AppsContainerHeaderModel;
import com.miui.powerkeeper.ui.model.AppsContainerHeaderType;
import com.miui.powerkeeper.ui.model.AppsContainerListAdapter;
import com.miui.powerkeeper.ui.model.AppsContainerModel;
import com.miui.powerkeeper.ui.view.AppsContainerListItemView;
import com.miui.powerkeeper.ui.view.AppsContainerManagementView;
import com.miui.powerkeeper.utils.PackageUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * One tab of the hidden-mode app list: the installed apps of one group (system or not), in two
 * sections: apps whose background configure the user changed, and apps on the suggested one. A
 * tap on an app opens its configure screen; the list is reloaded when the tab is shown again.
 */
public abstract class ListFragment extends Fragment {
    private static final String TAG = "ListFragment";
    /**
     * The background-control value counted as the suggested one. An app with no stored row, or
     * with this value, goes to the unchecked section.
     */
    private static final String CONFIGURE_SUGGESTED = "miuiAuto";

    protected Context mContext;
    protected AppsContainerManagementView mAppsContainerView;
    protected AppsContainerListAdapter mAppsContainerListAdapter;
    /**
     * Entry 0 titles the changed section and entry 1 the suggested section.
     */
    private String[] mGroupHeaders;

    protected abstract int onCustomizeActionBar(ActionBar actBar);

    protected abstract boolean isSystemGroup();

    protected abstract void initView();

    private final EventHandler mEventHandler = new EventHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AppsContainerListItemView.EVENT_ITEM_CLICKED:
                    startConfigure((AppsContainerModel) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        mGroupHeaders = getResources().getStringArray(R.array.hidden_apps_group_header);
        View rootView = inflater.inflate(R.layout.fragment_apps_container, container, false);
        mAppsContainerView = (AppsContainerManagementView) rootView.findViewById(R.id.apps_container);
        mAppsContainerListAdapter = new AppsContainerListAdapter(mContext, mEventHandler);
        mAppsContainerView.setListAdapter(mAppsContainerListAdapter);
        onCustomizeActionBar(getActivity().getActionBar());
        // Subclasses run after the list view and adapter are set up, so they can use both.
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task starts on every resume, and it uses the thread pool, so two loads can
        // overlap. The last one to finish sets the list.
        new LoadingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startConfigure(AppsContainerModel model) {
        Intent intent = new Intent(mContext, HiddenAppsConfigActivity.class);
        Bundle bundle = new Bundle();
        // The configure screen gets the package name and label under these two keys.
        bundle.putString("package_name", model.getPkgName());
        bundle.putString("package_label", model.getAppLabel());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Reads the installed apps and their configures off the UI thread, then fills the list.
     */
    class LoadingTask extends AsyncTask<Void, Void, Map<AppsContainerHeaderModel, Map<String, AppsContainerModel>>> {
        @Override
        protected void onPreExecute() {
            mAppsContainerView.setLoadingShown(true);
        }

        @Override
        protected Map<AppsContainerHeaderModel, Map<String, AppsContainerModel>> doInBackground(Void... voids) {
            PackageManager pm = mContext.getPackageManager();
            Map<String, String> configures = new HashMap<String, String>();
            // If a package has more than one row, the later row's value replaces the earlier one.
            for (Object o : UserConfigureHelper.createFromTable(mContext)) {
                UserConfigureHelper helper = (UserConfigureHelper) o;
                configures.put(helper.getPackageName(), helper.getBgControl());
            }
            Map<String, AppsContainerModel> changed = new HashMap<String, AppsContainerModel>();
            Map<String, AppsContainerModel> suggested = new HashMap<String, AppsContainerModel>();
            for (Object o : PackageUtil.getAllApps(mContext)) {
                ApplicationInfo app = (ApplicationInfo) o;
                // Keeps only apps whose system flag matches this tab; for example, when
                // isSystemGroup is true only system apps pass.
                if (PackageUtil.isSystemApp(app) != isSystemGroup()) continue;
                AppsContainerModel model = new AppsContainerModel();
                model.setPkgName(app.packageName);
                model.setAppLabel(app.loadLabel(pm).toString());
                String configure = configures.get(app.packageName);
                // Example: a missing value or "miuiAuto" gives false (suggested, unchecked); any
                // other value gives true (changed, checked).
                boolean userChanged = configure != null && !CONFIGURE_SUGGESTED.equals(configure);
                model.setAppChecked(userChanged);
                (userChanged ? changed : suggested).put(app.packageName, model);
            }
            Map<AppsContainerHeaderModel, Map<String, AppsContainerModel>> data =
                    new HashMap<AppsContainerHeaderModel, Map<String, AppsContainerModel>>();
            // addSection only fills the map and touches no view, so it is safe to call on this
            // worker thread.
            AppsContainerManagementActivity.addSection(data, AppsContainerHeaderType.CHECKED, mGroupHeaders[0], changed);
            AppsContainerManagementActivity.addSection(data, AppsContainerHeaderType.UNCHECKED, mGroupHeaders[1], suggested);
            return data;
        }

        @Override
        protected void onPostExecute(Map<AppsContainerHeaderModel, Map<String, AppsContainerModel>> data) {
            // If the fragment was detached during loading, the result is dropped and the views are
            // left alone.
            if (getActivity() == null) return;
            mAppsContainerListAdapter.updateData(data);
            mAppsContainerListAdapter.notifyDataSetChanged();
            mAppsContainerView.setLoadingShown(false);
        }
    }
}
