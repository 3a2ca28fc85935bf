/*
 * Shows one app's background-restriction choice as four radio buttons and saves it through the
 * PowerKeeper background service. The screen binds to that service at creation, and once it
 * connects it reads the app's stored value and checks the matching button. The stored strings are
 * `miui_auto`, `restrict_bg` and `no_restrict`, and any other value checks "restrict running". On
 * a normal open, clicks only change `mSelection`. `onPause` writes the choice if something was
 * clicked, and back or home returns the package position and the new choice to the caller. When
 * the screen is opened with the request-ignore-battery-optimizations action, a click writes the
 * choice at once and closes the screen. Only `no_restrict` reports `RESULT_OK` in that mode.
 */
package com.miui.powerkeeper.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.miui.enterprise.ApplicationHelper;
import com.miui.enterprise.settings.EnterpriseSettings;
import com.miui.powerkeeper.IPowerKeeper;
import com.miui.powerkeeper.R;
import com.miui.powerkeeper.analysis.MiStatsWrapper;
import com.miui.powerkeeper.ui.view.RTLValuePreference;

import miuix.appcompat.app.AlertDialog;
import miuix.preference.PreferenceFragment;
import miuix.preference.RadioButtonPreference;

public class HiddenAppsConfigFragment extends PreferenceFragment implements
        HiddenAppsConfigFragmentActivity.OnBackClickListener {
    public static final String TAG = HiddenAppsConfigFragment.class.getSimpleName();
    public static final String HIDE_MODE_DETAIL_PKG_POSITION = "package_position";
    public static final String HIDE_MODE_DETAIL_PKG_NAME = "package_name";
    public static final String HIDE_MODE_DETAIL_PKG_LABEL = "package_label";
    public static final String HIDE_MODE_DETAIL_USER_CONFIGURE = "user_configure";

    private static final String KEY_CONFIG_RESTRICT_FUNCTION = "config_restrict_function";

    private static final String KEY_CONFIG_NO_RESTRICT = "config_no_restrict";
    private static final String KEY_CONFIG_SUGGEST = "config_suggest";
    private static final String KEY_CONFIG_RESTRICT_RUNNING = "config_restrict_running";
    private static final String KEY_CONFIG_DESCRIPTION = "config_description";

    private RadioButtonPreference mConfigSuggest;
    private RadioButtonPreference mConfigNoRestrict;
    private RadioButtonPreference mConfigRestrictFunc;
    private RadioButtonPreference mConfigRestrictRunning;
    private RTLValuePreference mConfigDescrption;
    /**
     * Position passed in by the caller and handed back in the result; it is -1 when the extra is
     * missing and in request mode.
     */
    private int mPkgPosition;
    private String mPkgName;
    /**
     * Set by every radio click and cleared on each resume; it gates both the `onPause` write and
     * the `user_configure` result extra.
     */
    private boolean mValueChanged = false;
    /**
     * Current choice string, loaded from the service by `refreshView` and overwritten by a click
     * through `updateConfigRadioButtons`.
     */
    private String mSelection = null;
    private Activity mContext = null;
    /**
     * True only when the launching intent carries the request-ignore-battery-optimizations action;
     * it switches clicks to save-and-finish and suppresses the back/home result.
     */
    private boolean mIsRequestWhitelist = false;
    private IPowerKeeper mPowerKeeperInterface = null;

    /**
     * The refresh is posted to the UI thread because it changes preference views. The
     * `refreshView` call in `onResume` can run before this connection exists, and it then returns
     * early with no selection.
     */
    private ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPowerKeeperInterface = IPowerKeeper.Stub.asInterface(service);
            if (Build.IS_DEBUGGABLE) Log.d(TAG, "onServiceConnected: " + name);
            getActivity().runOnUiThread(mRefreshView);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mPowerKeeperInterface = null;
            if (Build.IS_DEBUGGABLE) Log.d(TAG, "onServiceDisconnected: " + name);
        }
    };

    /**
     * The position is always included, and the choice only when changed. For example, position 3
     * with no clicks gives only `package_position` = 3.
     */
    private Intent getActivityResult() {
        Intent result = new Intent();
        result.putExtra(HIDE_MODE_DETAIL_PKG_POSITION, mPkgPosition);
        if (mValueChanged) {
            result.putExtra(HIDE_MODE_DETAIL_USER_CONFIGURE, mSelection);
        }
        return result;
    }

    /**
     * Returns null when the service is not bound, when the call returns a nonzero status, or when
     * the binder call throws; only status 0 yields the `AppConfigure` string.
     */
    private String getPowerKeeperAppConfigure(String appName) {
        if (mPowerKeeperInterface == null) {
            Log.e(TAG, "getConfig failed for service is unbidden");
            return null;
        }
        Bundle args = new Bundle();
        args.putString("App", appName);
        String selection = null;
        Bundle extras  = new Bundle();
        try {
            if (mPowerKeeperInterface.getPowerSaveAppConfigure(args, extras) == 0) {
                selection = extras.getString("AppConfigure");
                if (Build.IS_DEBUGGABLE) Log.d(TAG, "getConfig success");
            } else {
                Log.w(TAG, "getConfig failed");
            }
        } catch (RemoteException e) {
            Log.w(TAG, "getConfig failed e=" + e);
        }

        return selection;
    }

    private void initView() {

        mConfigSuggest = (RadioButtonPreference) findPreference(KEY_CONFIG_SUGGEST);
        mConfigNoRestrict = (RadioButtonPreference) findPreference(KEY_CONFIG_NO_RESTRICT);
        mConfigRestrictFunc = (RadioButtonPreference) findPreference(KEY_CONFIG_RESTRICT_FUNCTION);
        mConfigRestrictRunning =  (RadioButtonPreference) findPreference(KEY_CONFIG_RESTRICT_RUNNING);
        mConfigDescrption = (RTLValuePreference) findPreference(KEY_CONFIG_DESCRIPTION);

        mConfigSuggest.setOnPreferenceClickListener(listener);
        mConfigNoRestrict.setOnPreferenceClickListener(listener);
        mConfigRestrictFunc.setOnPreferenceClickListener(listener);
        mConfigRestrictRunning.setOnPreferenceClickListener(listener);

        Intent intent = new Intent();
        intent.setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.PowerKeeperBackgroundService");
        // Binds as the owner user with auto-create; the matching unbind is in `onDestroy`.
        mContext.bindServiceAsUser(intent, mConn, Context.BIND_AUTO_CREATE, UserHandle.OWNER);

        // `processIntent` returns true for every request-action intent, including ones it has
        // already finished, so the extras below are read only for a normal open.
        if (!processIntent(mContext.getIntent())) {
            String label;
            try {
                // A missing extra falls back to `android`, `Android` and -1. If the intent has no
                // extras bundle at all, `getExtras()` yields null and the screen finishes.
                mPkgName = getActivity().getIntent().getExtras().getString(HIDE_MODE_DETAIL_PKG_NAME, "android");
                label = getActivity().getIntent().getExtras().getString(HIDE_MODE_DETAIL_PKG_LABEL, "Android");
                mPkgPosition = getActivity().getIntent().getExtras().getInt(HIDE_MODE_DETAIL_PKG_POSITION, -1);
            } catch (Exception e) {
                Log.e(TAG, "initView", e);
                getActivity().finish();
                return;
            }
            getActivity().setTitle(label);
        }

        // For a package the enterprise helper says to keep alive, the whole preference screen is
        // disabled, so no choice can be clicked.
        if (EnterpriseSettings.ENTERPRISE_ACTIVATED) {
            boolean shouldKeepActive =
                    ApplicationHelper.shouldKeeAlive(mContext, mPkgName);
            if (shouldKeepActive) {
                Log.d("Enterprise", "Hidden app config is restricted for package " + mPkgName);
                getPreferenceScreen().setEnabled(false);
            }
        }
    }


    /**
     * Returns false only when the action is not the request action. A missing URI, an empty
     * package name, a package already exempt from optimizations or a failed label lookup each
     * finishes the activity and still returns true. Only a successful lookup keeps the screen
     * open, sets the title and sets the position to -1. `finish()` does not stop `initView`, which
     * carries on after this returns.
     */
    private  boolean processIntent(Intent intent) {
        String packageName = null;

        mIsRequestWhitelist = android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction());
        if (!mIsRequestWhitelist) return false;

        Uri data = intent.getData();

        if (data == null) {
            if (Build.IS_DEBUGGABLE) Log.d(TAG,"null data");
        } else {
            // For a `package:com.example.app` URI this gives `com.example.app`. It is stored even
            // on the paths that finish, so the enterprise check still sees it.
            packageName = data.getSchemeSpecificPart();
            mPkgName = packageName;
            if (packageName != null && !packageName.isEmpty()) {
                PowerManager powerManager = mContext.getSystemService(PowerManager.class);

                if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    Log.i(TAG,"Not should prompt, already ignoring optimizations: "+ packageName);
                } else {
                    PackageManager packageManager = mContext.getPackageManager();
                    try {
                        ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(packageName, 0);
                        CharSequence charSequence = applicationInfo.loadLabel(packageManager);

                        // Falls back to the raw package name as the title when the app has no
                        // label.
                        mContext.setTitle(charSequence != null ? charSequence.toString() : packageName);

                        mPkgPosition = -1;
                        return true;
                    } catch (Exception e) {
                        Log.w(TAG, "Requested package doesn't exist: " + packageName, e);
                    }
                }
            } else {
                if (Build.IS_DEBUGGABLE) Log.d(TAG, "null pkg name data=" + data);
            }
        }
        mContext.finish();
        return true;
    }

    /**
     * Maps the stored string to one checked button. The `false` last argument means this
     * display-only refresh never rewrites `mSelection`, saves or finishes.
     */
    private void refreshView() {

        boolean configNoRestrict = false;
        boolean configSuggest = false;
        boolean configRestrictFunc = false;
        boolean configRestrictRunning = false;

        mSelection = getPowerKeeperAppConfigure(mPkgName);

        if (mSelection == null) {
            Log.e(TAG, "refreshView: no selection");
            return;
        }

        Log.i(TAG, "refreshView mSelection=" + mSelection);

        if (mSelection.equals("miui_auto")) {
            configSuggest = true;
        } else if (mSelection.equals("restrict_bg")) {
            configRestrictFunc = true;
        } else if (mSelection.equals("no_restrict")) {
            configNoRestrict = true;
        } else {
            configRestrictRunning = true;
        }

        updateConfigRadioButtons(configNoRestrict, configSuggest, configRestrictFunc, configRestrictRunning, false);

    }

    private void setPowerKeeperAppConfigure(String appName, String configure) {
        if (mPowerKeeperInterface == null) {
            Log.e(TAG, "setConfig failed for service is unbidden");
            return;
        }
        Bundle args = new Bundle();
        args.putString("App", appName);
        args.putString("AppConfigure", configure);

        try {
            if (mPowerKeeperInterface.setPowerSaveAppConfigure(args) == 0) {
                if (Build.IS_DEBUGGABLE) Log.d(TAG, "setConfig success");
            } else {
                Log.w(TAG, "setConfig failed");
            }
        } catch (RemoteException e) {
            Log.w(TAG, "setConfig failed e=" + e);
        }

    }

    /**
     * Callers pass exactly one true flag. The description row is shown only with the suggested
     * choice, by adding or removing it from the screen.
     */
    private void updateConfigRadioButtons(boolean configNoRestrict,
            boolean configSuggest, boolean configRestrictFunc, boolean configRestrictRunning, boolean somethingTodo) {
        mConfigNoRestrict.setChecked(configNoRestrict);
        mConfigSuggest.setChecked(configSuggest);
        mConfigRestrictFunc.setChecked(configRestrictFunc);
        mConfigRestrictRunning.setChecked(configRestrictRunning);

        PreferenceGroup launchSetting = getPreferenceScreen();
        if (configSuggest) {
            launchSetting.addPreference(mConfigDescrption);
        } else {
            launchSetting.removePreference(mConfigDescrption);
        }

        // Only the click path passes true. The flags are then turned back into a string, checked
        // in the order suggest, no-restrict, restrict-function, with `no_bg` as the remaining
        // case.
        if (somethingTodo) {
            if (configSuggest) {
                mSelection = "miui_auto";
            } else if (configNoRestrict) {
                mSelection = "no_restrict";
            } else if (configRestrictFunc) {
                mSelection = "restrict_bg";
            } else {
                mSelection = "no_bg";
            }

            Log.i(TAG, "updateButton mSelection=" + mSelection);

            // In request mode the choice is saved and the screen closes on the first click. Only
            // `no_restrict` sets `RESULT_OK`, and any other choice leaves the result unset.
            if (mIsRequestWhitelist) {
                setPowerKeeperAppConfigure(mPkgName, mSelection);
                if (configNoRestrict) mContext.setResult(Activity.RESULT_OK);
                mContext.finish();
            }
        }
    }

    // Listen to the configure changes
    Preference.OnPreferenceClickListener listener =
            new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    RadioButtonPreference pref = (RadioButtonPreference) preference;

                    // Compares by identity against the four fields set in `initView`, so a
                    // preference not among them falls through and only marks the value changed.
                    if (pref == mConfigNoRestrict)
                        updateConfigRadioButtons(true, false, false, false, true);
                    else if (pref == mConfigSuggest)
                        updateConfigRadioButtons(false, true, false, false, true);
                    else if (pref == mConfigRestrictFunc)
                        updateConfigRadioButtons(false, false, true, false, true);
                    else if (pref == mConfigRestrictRunning) {
                        // The button is unchecked right away and becomes checked only when the
                        // dialog's OK runs `updateConfigRadioButtons`. Cancelling leaves the
                        // earlier choice's flags and `mSelection` as they were, although no button
                        // shows as checked.
                        mConfigRestrictRunning.setChecked(false);
                        new AlertDialog.Builder(mContext)
                                .setMessage(R.string.config_restrict_running_warning)
                               .setNegativeButton(
                                        android.R.string.no, null)
                                .setPositiveButton(
                                        android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                        @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                updateConfigRadioButtons(false, false, false, true, true);
                                            }
                                })
                                .show();
                    }
                    // Set for every click, including a restrict-running click later cancelled in
                    // its dialog, so `onPause` then writes whatever `mSelection` holds.
                    mValueChanged = true;
                    return false;
                }
            };
    private Runnable mRefreshView = new Runnable() {
        @Override
        public void run() {
            refreshView();
        }
    };

    @Override
    public void onBackClick() {

        // In request mode no result is set here, so the one set on a click, if any, stands.
        if (!mIsRequestWhitelist) {
            Intent intent = getActivityResult();
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
        getActivity().finish();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mContext = getActivity();

        setPreferencesFromResource(R.xml.hide_mode_app_configure, rootKey);

        initView();

        ((HiddenAppsConfigFragmentActivity)(getActivity())).setOnBackClickListener(this);
        setHasOptionsMenu(true);
    }


    @Override
    public void onDestroy() {
        mConfigSuggest.setOnPreferenceClickListener(null);
        mConfigNoRestrict.setOnPreferenceClickListener(null);
        mConfigRestrictFunc.setOnPreferenceClickListener(null);
        mConfigRestrictRunning.setOnPreferenceClickListener(null);
        mContext.unbindService(mConn);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            // Like back, home leaves the result alone in whitelist mode.
            case android.R.id.home:
                if (!mIsRequestWhitelist) {
                    Intent intent = getActivityResult();
                    getActivity().setResult(Activity.RESULT_OK, intent);
                }
                getActivity().finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    @Override
    public void onPause() {
        // Normal-mode edits reach the service only here; without a click since the last resume
        // nothing is written.
        if (mValueChanged) {
            setPowerKeeperAppConfigure(mPkgName, mSelection);
        } else {
            Log.i(TAG, "No need to update ContentProvider");
        }
        MiStatsWrapper.recordPageEnd("OneAppConfig");

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing before clearing the flag means only clicks made after this resume count as
        // changes.
        refreshView();
        mValueChanged = false;
        MiStatsWrapper.recordCountEvent("com_miui_powerkeeper_setting", "init_one_appConfig");
        MiStatsWrapper.recordPageStart("OneAppConfig");
    }
}
