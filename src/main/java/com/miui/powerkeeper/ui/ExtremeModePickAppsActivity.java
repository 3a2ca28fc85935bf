/*
 * Shows the configured apps so the user can pick up to four of them for extreme mode. A background
 * loader reads the per-app configuration, drops ignored or uninstalled packages, and groups the
 * rest into selected, system and other sections for a RecyclerView adapter that tracks checked
 * items. A search action mode filters those sections by label or pinyin into a separate list of
 * cloned headers, and leaving search reloads the data. Tapping an item toggles it and then, on a
 * background thread, reads the app's configure string from a bound service and writes it back. The
 * service is bound in onCreate and unbound in onDestroy, and calls made before it connects only
 * log and return.
 */
package com.miui.powerkeeper.ui;

import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.internal.util.ArrayUtils;
import com.google.android.collect.Lists;
import com.google.android.collect.Maps;
import com.miui.powerkeeper.IPowerKeeper;
import com.miui.powerkeeper.R;
import com.miui.powerkeeper.analysis.MiStatsWrapper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.provider.UserConfigureHelper;
import com.miui.powerkeeper.ui.model.AppConfigInfo;
import com.miui.powerkeeper.ui.model.AppsContainerHeaderModel;
import com.miui.powerkeeper.ui.model.AppsContainerHeaderType;
import com.miui.powerkeeper.ui.model.ExtremeModePickAppsAdaptor;
import com.miui.powerkeeper.ui.model.PYInfo;
import com.miui.powerkeeper.utils.DataTaskLoader;
import com.miui.powerkeeper.utils.PackageUtil;

import common.adapter.AdapterItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miui.text.ChinesePinyinConverter;
import miui.util.FeatureParser;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.ProgressDialog;
import miuix.recyclerview.widget.RecyclerView;
import miuix.view.SearchActionMode;

/**
 * Acts as its own loader callback, its search-view click listener and the adapter's item click
 * listener, so each of these events lands in this class.
 */
public class ExtremeModePickAppsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<AppsContainerHeaderModel>>, View.OnClickListener, ExtremeModePickAppsAdaptor.onItemClickListener {
    /**
     * toggle refuses to check another item once this many are checked; items already checked can
     * still be unchecked.
     */
    private static final int MAX_ITEM_SELECTED = 4;
    /**
     * These group values pick the title index in the emode_app_groups string array: system is 0,
     * other is 1, and selected reaches index 2 through the else branch.
     */
    private static final int GROUP_SYSTEM = 0;
    private static final int GROUP_OTHER = 1;
    private static final int GROUP_SELECTED = 2;
    private static final String TAG = ExtremeModePickAppsActivity.class.getSimpleName();
    private RecyclerView mListView;
    private TextView mSearchInputView;
    private View mSearchView;
    private SearchActionMode mSearchActionMode;
    /**
     * Full loaded sections, null until the first onLoadFinished; updateData returns early while it
     * is null.
     */
    private ArrayList<AppsContainerHeaderModel> mHeadData;
    /**
     * Filtered sections built by updateSearchResult, each a clone of a loaded header holding its
     * own list of only the matching apps.
     */
    private ArrayList<AppsContainerHeaderModel> mSearchHeaderList = new ArrayList<>();
    private TextView mEmptyView;
    /**
     * Makes the first getConfigData call use initLoader and every later call use restartLoader.
     */
    private boolean mIsFirstInitConfigData = true;
    private ProgressDialog mLoadingIcon;
    private ExtremeModePickAppsAdaptor mListAdapter;
    /**
     * Flat list of header and item entries in display order, handed to the adapter in
     * onLoadFinished.
     */
    private ArrayList<AdapterItem> mAppList = new ArrayList<>();
    /**
     * Null until onServiceConnected runs and again after a disconnect; the get and set helpers
     * check it before each call.
     */
    private IPowerKeeper mPowerKeeperInterface = null;
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPowerKeeperInterface = IPowerKeeper.Stub.asInterface(service);
            Log.d(TAG, "onServiceConnected: "+name);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mPowerKeeperInterface = null;
            Log.d(TAG, "onServiceDisconnected: "+name);
        }
    };
    /**
     * Owns the search session: the text watcher is attached when the mode is created and removed
     * when it is destroyed, so filtering happens only while a search is open.
     */
    private SearchActionMode.Callback mSearchActionModeCallback = new SearchActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            SearchActionMode searchActionMode = (SearchActionMode) actionMode;
            // Anchoring to the search view and animating the list are skipped when the is_mediatek
            // feature flag is set.
            if (!FeatureParser.getBoolean("is_mediatek", false)) {
                searchActionMode.setAnchorView(mSearchView);
                searchActionMode.setAnimateView(mListView);
            }
            searchActionMode.getSearchInput().addTextChangedListener(mSearchTextWatcher);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Order matters here: exitSearchMode clears the mode first, so the later updateData
            // sees no search and shows the full sections, while getConfigData reloads them and
            // updateSearchInput(null) clears the adapter's pattern.
            SearchActionMode searchActionMode = (SearchActionMode) actionMode;
            searchActionMode.getSearchInput().removeTextChangedListener(mSearchTextWatcher);
            mEmptyView.setVisibility(View.GONE);
            exitSearchMode();
            getConfigData();
            updateSearchInput(null);
            updateData();
        }
    };
    private TextWatcher mSearchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The watcher can still fire while the mode is being torn down; this guard ignores
            // text changes once mSearchActionMode is null.
            if (isSearchMode()) {
                String pattern = editable.toString().trim();
                // Input that is empty after trimming ends filtering and shows the full sections
                // again instead of searching for blanks.
                if (TextUtils.isEmpty(pattern)) {
                    mEmptyView.setVisibility(View.GONE);
                    resetSearchList();
                    updateSearchInput(null);
                    updateData();
                } else {
                    updateSearchResult(pattern);
                }
            }
        }
    };

    /**
     * The service calls in ConfigureRunnable are binder calls, so they run on the AsyncTask thread
     * pool rather than the main thread.
     */
    private void configureApp(String pkgName) {
        AsyncTask.execute(new ConfigureRunnable(pkgName));
    }

    private AppsContainerHeaderModel createHeaderModel(int group, ArrayList<AppConfigInfo> configInfos) {
        AppsContainerHeaderModel headerModel = new AppsContainerHeaderModel();
        String titleStr;
        if (group == GROUP_SYSTEM) {
            titleStr = getResources().getStringArray(R.array.emode_app_groups)[0];
        } else {
            titleStr = group == GROUP_OTHER
                    ? getResources().getStringArray(R.array.emode_app_groups)[1]
                    : getResources().getStringArray(R.array.emode_app_groups)[2];
        }
        headerModel.setHeaderTitle(titleStr);
        headerModel.setConfigInfos(configInfos);
        return headerModel;
    }

    /**
     * Loader id 112 is used for both calls; restartLoader discards the old loader's result and
     * loads again, whereas initLoader would reuse an existing loader and its data.
     */
    private void getConfigData() {
        if (mIsFirstInitConfigData) {
            mIsFirstInitConfigData = false;
            getLoaderManager().initLoader(112, null, ExtremeModePickAppsActivity.this);
        } else {
            getLoaderManager().restartLoader(112, null, this);
        }
    }

    /**
     * Returns the first loaded header whose type is the same enum value, or null; checkType is not
     * read.
     */
    private AppsContainerHeaderModel getHeaderModel(boolean checkType, AppsContainerHeaderType appsContainerHeaderType) {
        for (AppsContainerHeaderModel headerModel : mHeadData) {
            if (appsContainerHeaderType == headerModel.getAppsContainerHeaderType()) {
                return headerModel;
            }
        }
        return null;
    }

    /**
     * Sections are ordered selected, system, other, and empty groups are omitted, so a section's
     * position depends on which groups have apps.
     */
    private ArrayList<AppsContainerHeaderModel> getHeaderModels(
            ArrayList<AppConfigInfo> systemList,
            ArrayList<AppConfigInfo> otherList,
            ArrayList<AppConfigInfo> selectedList) {
        ArrayList<AppsContainerHeaderModel> headerModels = Lists.newArrayList();
        if (!selectedList.isEmpty()) {
            headerModels.add(createHeaderModel(GROUP_SELECTED, selectedList));
        }
        if (!systemList.isEmpty()) {
            headerModels.add(createHeaderModel(GROUP_SYSTEM, systemList));
        }
        if (!otherList.isEmpty()) {
            headerModels.add(createHeaderModel(GROUP_OTHER, otherList));
        }
        return headerModels;
    }

    /**
     * Returns null when the service is not connected, when the call returns a nonzero code, or
     * when it throws a RemoteException, which is swallowed.
     */
    private String getPowerKeeperAppConfigure(String pkgName) {
        if (mPowerKeeperInterface == null) {
            Log.e(TAG, "service is unbidden");
            return null;
        }
        Bundle input = new Bundle();
        input.putString("App", pkgName);
        String curConf = null;
        Bundle out = new Bundle();
        try {
            int ec = mPowerKeeperInterface.getPowerSaveAppConfigure(input, out);
            if (ec == 0) {
                curConf = out.getString("AppConfigure");
            }
        } catch (RemoteException e) {
        }
        return curConf;
    }

    /**
     * Cancels and forgets the dialog so a later showLoadingIcon creates a new one; does nothing
     * when none is showing.
     */
    private void hideLoadingIcon() {
        if (mLoadingIcon != null) {
            mLoadingIcon.cancel();
            mLoadingIcon = null;
        }
    }

    /**
     * The lists cleared here belong to the cloned search headers only, because updateSearchResult
     * gives each clone a fresh list before adding to it; the lists in mHeadData are left intact.
     */
    private void resetSearchList() {
        if (!mSearchHeaderList.isEmpty()) {
            for (AppsContainerHeaderModel searchHeaderModel : mSearchHeaderList) {
                ArrayList<AppConfigInfo> configInfos = searchHeaderModel.getConfigInfos();
                if (configInfos == null) {
                    continue;
                }
                configInfos.clear();
                searchHeaderModel.setConfigInfos(null);
            }
            mSearchHeaderList.clear();
        }
    }

    /**
     * Does nothing and logs an error when the service is not connected; a RemoteException is
     * logged and not rethrown.
     */
    private void setPowerKeeperAppConfigure(String pkgName, String configure) {
        if (mPowerKeeperInterface == null) {
            Log.e(TAG, "service is unbidden");
            return;
        }
        Bundle input = new Bundle();
        input.putString("App", pkgName);
        input.putString("AppConfigure", configure);
        try {
            mPowerKeeperInterface.setPowerSaveAppConfigure(input);
        } catch (RemoteException e) {
            Log.d(TAG, "setPowerKeeperAppConfigure expt" + e);
        }
    }

    /**
     * At most one dialog exists at a time; it is indeterminate and cancelable, and is dismissed by
     * hideLoadingIcon in onLoadFinished or onDestroy.
     */
    private void showLoadingIcon(Context context) {
        if (mLoadingIcon == null) {
            mLoadingIcon = ProgressDialog.show(context, null, getResources().getString(R.string.hints_loading_text), true, true);
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch; only its positive button closes
     * it.
     */
    private void showMaxItemDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(ExtremeModePickAppsActivity.this);
        View view = getLayoutInflater().inflate(R.layout.dialog_view, null);
        TextView textView = (TextView) view.findViewById(R.id.re_download);
        textView.setText(R.string.extreme_mode_max_item_alert);
        builder.setView(view);
        builder.setPositiveButton(R.string.message_i_know, null);
        builder.setOnCancelListener(null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * With four apps checked, tapping an unchecked one shows the limit dialog and leaves the
     * selection unchanged, while tapping a checked one unchecks it; the list is refreshed either
     * way.
     */
    private void toggle(View view, int dataIndex) {
        if (mListAdapter.getCheckedCount() >= MAX_ITEM_SELECTED &&
                !mListAdapter.getItemChecked(view, dataIndex)) {
            showMaxItemDialog();
        } else {
            mListAdapter.toggleChecked(view, dataIndex);
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Strips only leading non-graphic characters, so " Abc " becomes "Abc " with the trailing
     * space kept; returns null for null or empty input and an empty string when every character is
     * non-graphic.
     */
    public static String trim(final String str) {
        if (!TextUtils.isEmpty(str)) {
            int len = str.length();
            int st = 0;
            while (st < len && !TextUtils.isGraphic(str.charAt(st))) {
                st++;
            }
            return str.substring(st);
        }
        return null;
    }

    /**
     * Shows the search sections while a search has text, even when they are empty, so a search
     * with no match shows an empty list; with no search, or an open search with empty input and no
     * results, it shows the full sections and refreshes the hint count.
     */
    private void updateData() {
        if (mHeadData == null) {
            return;
        }
        ArrayList<AppsContainerHeaderModel> headerModelList = null;
        boolean emptySearch = isSearchMode() && mSearchHeaderList.isEmpty()
                && TextUtils.isEmpty(mSearchActionMode.getSearchInput().getText().toString());
        if (isSearchMode() && !emptySearch) {
            headerModelList = mSearchHeaderList;
            mListAdapter.updateData(headerModelList);
        } else {
            headerModelList = mHeadData;
            mListAdapter.updateData(headerModelList);
            updateSearchInputView(headerModelList);
        }
    }

    /**
     * The adapter keeps the pattern for its own display; null clears it.
     */
    private void updateSearchInput(String pattern) {
        mListAdapter.setSearchInput(pattern);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Sums the apps over all sections for the hint, so sections holding 2, 5 and 1 apps produce a
     * count of 8; sections with a null list add nothing.
     */
    private void updateSearchInputView(List<AppsContainerHeaderModel> headModel) {
        int appTotal = 0;
        for (AppsContainerHeaderModel headerModel : headModel) {
            ArrayList<AppConfigInfo> configInfos = headerModel.getConfigInfos();
            if (configInfos == null) {
                continue;
            }
            appTotal += configInfos.size();
        }
        String countStr = getResources().getQuantityString(R.plurals.search_app_count_txt_na, appTotal, appTotal);
        mSearchInputView.setHint(countStr);
    }

    /**
     * An app matches when its label contains the pattern ignoring case, or its full pinyin starts
     * with it, or its pinyin initials contain it; for example pattern "wei" matches pinyin
     * "weixin" by prefix and "x" matches initials "wx".
     */
    private void updateSearchResult(String pattern) {
        resetSearchList();
        List<AppsContainerHeaderModel> headModel = mHeadData;
        mSearchHeaderList = new ArrayList<>();
        for (AppsContainerHeaderModel model : headModel) {
            ArrayList<AppConfigInfo> configInfos = model.getConfigInfos();
            if (configInfos == null) {
                continue;
            }
            AppsContainerHeaderModel headerModel = null;
            for (AppConfigInfo configInfo : configInfos) {
                CharSequence label = configInfo.getLabel();
                PYInfo labelPyInfo = configInfo.getPyInfo();
                if (label.toString().toLowerCase().indexOf(pattern.toLowerCase()) < 0) {
                    if (labelPyInfo != null) {
                        if (!labelPyInfo.py.toString().toLowerCase().startsWith(pattern.toLowerCase())
                                && !labelPyInfo.pyFirst.toString().toLowerCase().contains(pattern.toLowerCase())) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                // A header clone is created only on a section's first match, so sections with no
                // matching app are left out of the search list.
                if (headerModel == null) {
                    try {
                        headerModel = (AppsContainerHeaderModel) model.clone();
                    } catch (CloneNotSupportedException e) {
                        Log.e(TAG, "updateSearchResult", e);
                    }
                    mSearchHeaderList.add(headerModel);
                    // The clone gets its own list here, so adding matches never changes the list
                    // of the loaded header it was cloned from.
                    headerModel.setConfigInfos(new ArrayList<>(1));
                }
                headerModel.getConfigInfos().add(configInfo);
            }
        }
        // The total of matching apps decides whether the no-result text is shown.
        int appTotal = 0;
        for (AppsContainerHeaderModel headerModel : mSearchHeaderList) {
            ArrayList<AppConfigInfo> configInfos = headerModel.getConfigInfos();
            if (configInfos == null) {
                continue;
            }
            appTotal += configInfos.size();
        }
        // The empty view is only shown here, while a search has no match; it is hidden otherwise.
        if (appTotal == 0) {
            mEmptyView.setText(R.string.search_result_text);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
        // Passing the pattern first lets the adapter use it when updateData then swaps in the
        // search sections.
        updateSearchInput(pattern);
        updateData();
    }

    /**
     * Only drops the reference, which makes isSearchMode false; it is called from
     * onDestroyActionMode, once the mode is already ending.
     */
    public void exitSearchMode() {
        if (mSearchActionMode != null) {
            mSearchActionMode = null;
        }
    }

    /**
     * Builds the full pinyin by appending every token's target and the initials by appending each
     * target's first character; tokens with a null or empty target are skipped, and a non-null
     * PYInfo is always returned, empty when the label is null or blank.
     */
    public PYInfo getLabelPy(String label) {
        PYInfo py = new PYInfo();
        if (label != null) {
            String name = trim(label);
            if (name != null) {
                ArrayList<ChinesePinyinConverter.Token> tokens = ChinesePinyinConverter.getInstance().get(name);
                if (tokens != null && tokens.size() > 0) {
                    for (ChinesePinyinConverter.Token token : tokens) {
                        String target = token.target;
                        if (target != null && target.length() > 0) {
                            py.py.append(token.target);
                            py.pyFirst.append(token.target.charAt(0));
                        }
                    }
                }
            }
        }
        return py;
    }

    public boolean isSearchMode() {
        return mSearchActionMode != null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Only the search view is registered with this listener, so a click on it opens the search
        // mode.
        if (view == mSearchView) {
            startSearchMode(mSearchActionModeCallback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_container_management);
        mSearchView = findViewById(R.id.search_view);
        mSearchInputView = (TextView) mSearchView.findViewById(android.R.id.input);
        mSearchView.setOnClickListener(this);
        mListView = (RecyclerView)  findViewById(R.id.list_view);
        mEmptyView = (TextView) findViewById(R.id.empty_view);
        mListAdapter = new ExtremeModePickAppsAdaptor(this, mAppList);
        mListView.setAdapter(mListAdapter);
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mListAdapter.setOnItemClickListener(this);
        showLoadingIcon(this);
        getConfigData();

        Intent fromIntent = new Intent();
        fromIntent.setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.PowerKeeperBackgroundService");
        // The service is bound by explicit class name for the owner user; until it connects, the
        // configure helpers log and return.
        bindServiceAsUser(fromIntent, mConn, Context.BIND_AUTO_CREATE, UserHandle.OWNER);
        MiStatsWrapper.recordCountEvent("com_miui_powerkeeper_setting", "extreme_pick_apps");
    }

    @Override
    public Loader<ArrayList<AppsContainerHeaderModel>> onCreateLoader(int id, Bundle args) {
        return new DataTaskLoader<ArrayList<AppsContainerHeaderModel>>(this) {

            @Override
            public ArrayList<AppsContainerHeaderModel> loadInBackground() {
                // Uses the application context for the package and settings reads, not the
                // activity itself.
                final Context context = ExtremeModePickAppsActivity.this.getApplicationContext();
                PackageManager pm = context.getPackageManager();
                final List<UserConfigureHelper> list = UserConfigureHelper.createFromTable(context);
                final List<AppConfigInfo> cfgInfoList = Lists.newArrayList();
                final List<ApplicationInfo> appInfoList = PackageUtil.getAllApps(context);
                // Indexes installed apps by package name so each configured package is looked up
                // once.
                final Map<String, ApplicationInfo> appMap = Maps.newHashMap();
                for (ApplicationInfo ai : appInfoList) {
                    appMap.put(ai.packageName, ai);
                }
                String deconfiguredApps = SimpleSettings.Misc.getString(context, "user_de_configured_apps", "");
                final String[] ignoreList = deconfiguredApps.split(":");
                // A configured package is skipped when it is in the colon-separated ignore setting
                // or is not among the installed apps.
                for (UserConfigureHelper configHelper : list) {
                    final String pkgName = configHelper.getPackageName();
                    if (ArrayUtils.contains(ignoreList, pkgName)) {
                        continue;
                    }
                    final ApplicationInfo ai = appMap.get(pkgName);
                    if (ai == null) {
                        continue;
                    }
                    final boolean isSystemApp = PackageUtil.isSystemApp(ai);
                    final String appConfig = configHelper.getBgControl();
                    final AppConfigInfo info = new AppConfigInfo();
                    info.setPackageName(pkgName);
                    info.setLabel(ai.loadLabel(pm).toString());
                    info.setSystem(isSystemApp);
                    info.setPyInfo(getLabelPy(info.getLabel()));
                    info.setConfig(appConfig);
                    cfgInfoList.add(info);
                }
                ArrayList<AppConfigInfo> systemList = Lists.newArrayList();
                ArrayList<AppConfigInfo> otherList = Lists.newArrayList();
                ArrayList<AppConfigInfo> selectedList = Lists.newArrayList();
                // Checked packages go to the selected group whatever their system flag; the rest
                // are split by that flag.
                Set<String> extremeModeApps = mListAdapter.getCheckedApps();
                for (AppConfigInfo item : cfgInfoList) {
                    if (extremeModeApps.contains(item.getPackageName())) {
                        selectedList.add(item);
                    } else if (item.isSystem()) {
                        systemList.add(item);
                    } else {
                        otherList.add(item);
                    }
                }
                ArrayList<AppsContainerHeaderModel> headerModels = getHeaderModels(systemList, otherList, selectedList);
                return headerModels;
            }
        };
    }

    /**
     * Unbinds the connection bound in onCreate and drops any loading dialog that is still showing.
     */
    @Override
    protected void onDestroy() {
        hideLoadingIcon();
        unbindService(mConn);
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int dataIndex) {
        if (view == null) {
            return;
        }
        // configureApp below runs whether or not toggle accepted the change, provided the view
        // carries a holder.
        toggle(view, dataIndex);
        ExtremeModePickAppsAdaptor.ItemViewHolder holder = (ExtremeModePickAppsAdaptor.ItemViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        // The item's AppConfigInfo is read from the tag on the holder's title view.
        AppConfigInfo appInfo = (AppConfigInfo) holder.title.getTag();
        configureApp(appInfo.getPackageName());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AppsContainerHeaderModel>> loader, ArrayList<AppsContainerHeaderModel> headerModels) {
        hideLoadingIcon();
        mHeadData = headerModels;
        for (int i = 0; i < headerModels.size(); i++) {
            AdapterItem sectionItem = new AdapterItem(headerModels.get(i), ExtremeModePickAppsAdaptor.HEADER_TYPE);
            // Entries are appended to mAppList as it stands; the list is not cleared first.
            mAppList.add(sectionItem);
            for (int j = 0; j < headerModels.get(i).getConfigInfos().size(); j++) {
                AppConfigInfo data =  headerModels.get(i).getConfigInfos().get(j);
                AdapterItem item = new AdapterItem(data, ExtremeModePickAppsAdaptor.ITEM_TYPE);
                mAppList.add(item);
            }
        }
        mListAdapter.setAppInfoList(mAppList);
        mListAdapter.notifyDataSetChanged();
        // Lets a search that is already open keep its filtered view once new data arrives.
        updateData();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<AppsContainerHeaderModel>> loader) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with recordPageStart in onResume so the page's visible time is recorded between
        // them.
        MiStatsWrapper.recordPageEnd("ExtremeModePickApps");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MiStatsWrapper.recordPageStart("ExtremeModePickApps");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Stores the started mode; isSearchMode, updateData and the text watcher depend on this
     * reference being non-null.
     */
    public void startSearchMode(SearchActionMode.Callback callback) {
        mSearchActionMode = (SearchActionMode) startActionMode(callback);
    }

    /**
     * Carries the package name to the background thread started by configureApp.
     */
    class ConfigureRunnable implements Runnable {
        String pkgName;
        ConfigureRunnable(String pkgName) {
            this.pkgName = pkgName;
        }
        @Override
        public void run() {
            String oldCfg = getPowerKeeperAppConfigure(pkgName);
            // Writes back the configure string just read, null included when the read failed; the
            // setter still checks the connection first.
            setPowerKeeperAppConfigure(pkgName, oldCfg);
        }
    }
}
