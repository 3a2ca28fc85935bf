/*
 * Edits one app's power-save setting through the PowerKeeper background service, using four
 * mutually exclusive radio preferences. onCreate inflates the screen and binds the service, and on
 * connection refreshView reads the stored setting and checks the matching radio. A click rewrites
 * the radio group and the selection string and marks the value changed. onPause writes the
 * selection back only when it changed, and onDestroy detaches the listeners and unbinds.
 */
package com.miui.powerkeeper.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.miui.powerkeeper.IPowerKeeper;
import com.miui.powerkeeper.R;
import com.miui.powerkeeper.ui.view.RadioButtonPreference;

import miui.preference.PreferenceActivity;
import miui.preference.ValuePreference;

public class HiddenAppsConfigActivity extends PreferenceActivity implements RadioButtonPreference.OnClickListener{
    public static final String TAG = HiddenAppsConfigActivity.class.getName();

    /**
     * Set by any radio click, cleared on each resume, and checked in onPause to decide whether to
     * write.
     */
    private boolean mValueChanged = false;
    String mPkgName;
    /**
     * Holds "miui_auto", "no_restrict", "restrict_bg" or "no_bg", or null when the service read
     * failed.
     */
    private String mSelection = null;
    private Context mContext = null;
    /**
     * Set when the service connects and nulled when it disconnects; both service helpers return
     * early while it is null.
     */
    IPowerKeeper mPowerKeeperInterface = null;

    private static final String KEY_CONFIG_SUGGEST = "config_suggest";
    private static final String KEY_CONFIG_NO_RESTRICT = "config_no_restrict";
    private static final String KEY_CONFIG_RESTRICT_FUNCTION = "config_restrict_function";
    private static final String KEY_CONFIG_RESTRICT_RUNNING = "config_restrict_running";
    private static final String KEY_CONFIG_DESCRIPTION = "config_description";

    private RadioButtonPreference mConfigSuggest;
    private RadioButtonPreference mConfigNoRestrict;
    private RadioButtonPreference mConfigRestrictFunc;
    private RadioButtonPreference mConfigRestrictRunning;
    private ValuePreference mConfigDescrption;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        addPreferencesFromResource(R.xml.app_configure_config);

        initView();
    }

    private void initView() {
        mConfigSuggest = (RadioButtonPreference) findPreference(KEY_CONFIG_SUGGEST);
        mConfigNoRestrict = (RadioButtonPreference) findPreference(KEY_CONFIG_NO_RESTRICT);
        mConfigRestrictFunc = (RadioButtonPreference) findPreference(KEY_CONFIG_RESTRICT_FUNCTION);
        mConfigRestrictRunning = (RadioButtonPreference) findPreference(KEY_CONFIG_RESTRICT_RUNNING);
        mConfigDescrption = (ValuePreference) findPreference(KEY_CONFIG_DESCRIPTION);
        mConfigSuggest.setOnClickListener(this);
        mConfigNoRestrict.setOnClickListener(this);
        mConfigRestrictFunc.setOnClickListener(this);
        mConfigRestrictRunning.setOnClickListener(this);

        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.PowerKeeperBackgroundService");

        // The connection arrives asynchronously, so the first onResume refresh can run before the
        // interface is set and log "no selection".
        mContext.bindServiceAsUser(serviceIntent, mConn, Context.BIND_AUTO_CREATE, UserHandle.OWNER);

        String packageLabel;
        try {
            // If the intent has no extras, getExtras returns null and the call throws, so the
            // activity finishes; missing keys fall back to "android" and "Android".
            mPkgName = getIntent().getExtras().getString("package_name" ,"android");
            packageLabel = getIntent().getExtras().getString("package_label" ,"Android");
        } catch (Exception e) {
            Log.e(TAG, "initView", e);
            finish();
            return;
        }
        setTitle(packageLabel);
    }

    /**
     * Sends the app name and setting in one Bundle, and a RemoteException is swallowed, so a
     * failed write leaves no trace.
     */
    private void setPowerKeeperAppConfigure(String appname, String config) {
        if (mPowerKeeperInterface == null) {
            Log.e(TAG, "service is unbidden");
            return;
        }

        Bundle in = new Bundle();
        in.putString("App", appname);
        in.putString("AppConfigure", config);
        try {
            mPowerKeeperInterface.setPowerSaveAppConfigure(in);
        } catch (RemoteException e) {
        }
    }

    /**
     * Returns the service's AppConfigure string only when the call returns 0, and returns null on
     * a nonzero result, a RemoteException or no connection.
     */
    private String getPowerKeeperAppConfigure(String appname) {
        if (mPowerKeeperInterface == null) {
            Log.e(TAG, "service is unbidden");
            return null;
        }

        Bundle in = new Bundle();
        in.putString("App", appname);
        Bundle out = new Bundle();
        try {
            if (mPowerKeeperInterface.getPowerSaveAppConfigure(in, out) == 0) {
                return out.getString("AppConfigure");
            } else {
                return null;
            }
        } catch (RemoteException e) {

        }
        return null;
    }
    private ServiceConnection mConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPowerKeeperInterface = IPowerKeeper.Stub.asInterface(service);
            // The refresh is routed through runOnUiThread because it changes preferences.
            runOnUiThread(mRefreshView);
            Log.d(TAG, "onServiceConnected: " + name);
        }

        public void onServiceDisconnected(ComponentName name) {
            mPowerKeeperInterface = null;
            Log.d(TAG, "onServiceDisconnected: " + name);
        }
    };
    /**
     * Maps the stored string to the radios without rewriting mSelection (userSelection is false);
     * for example "restrict_bg" checks only the restrict-function radio and removes the
     * description. Any other non-null value, "no_bg" included, checks restrict running.
     */
    final void refreshView() {
        mSelection = getPowerKeeperAppConfigure(mPkgName);
        if (mSelection == null) {
            Log.e(TAG, "refreshView: no selection");
        } else if (mSelection.equals("miui_auto")){
            updateConfigRadioButtons(false, true, false, false, false);
        } else if (mSelection.equals("no_restrict")) {
            updateConfigRadioButtons(true, false, false, false, false);
        } else if (mSelection.equals("restrict_bg")) {
            updateConfigRadioButtons(false, false, true, false, false);
        } else {
            updateConfigRadioButtons(false, false, false, true, false);
        }
    }

    Runnable mRefreshView = new Runnable() {
        public void run() {
            refreshView();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
        // Cleared after the refresh so that pausing without a click writes nothing back.
        mValueChanged = false;
    }

    @Override
    public void onPause() {
        if (mValueChanged) {
            // Writes mSelection, which the last click set, or which the last refresh set when
            // there was no click.
            setPowerKeeperAppConfigure(mPkgName, mSelection);
        } else {
            Log.i(TAG, "No need to update ContentProvider");
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mConfigSuggest.setOnClickListener(null);
        mConfigNoRestrict.setOnClickListener(null);
        mConfigRestrictFunc.setOnClickListener(null);
        mConfigRestrictRunning.setOnClickListener(null);
        // Pairs with the bind in initView, which happens before the extras check, so it also runs
        // when initView finished early.
        mContext.unbindService(mConn);

        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Reports every tree click as handled; the radio choice is handled through
        // onRadioButtonClicked instead.
        return true;
    }

    /**
     * The parameter order is noRestrict, suggest, restrictFunc, restrictRunning. The description
     * preference is shown only while suggest is checked.
     */
    private void updateConfigRadioButtons(boolean noRestrict, boolean suggest, boolean restrictFunc, boolean restrictRunning, boolean userSelection) {
        mConfigNoRestrict.setChecked(noRestrict);
        mConfigSuggest.setChecked(suggest);
        mConfigRestrictFunc.setChecked(restrictFunc);
        mConfigRestrictRunning.setChecked(restrictRunning);
        if (suggest) {
            getPreferenceScreen().addPreference(mConfigDescrption);
        } else {
            getPreferenceScreen().removePreference(mConfigDescrption);
        }

        // Turns the checked flags into the stored string, testing suggest first, then noRestrict,
        // then restrictFunc, and otherwise "no_bg".
        if (userSelection) {
            if (suggest) {
                mSelection = "miui_auto";
            } else if (noRestrict) {
                mSelection = "no_restrict";
            } else if (restrictFunc) {
                mSelection = "restrict_bg";
            } else {
                mSelection = "no_bg";
            }
        }
    }

    @Override
    public void onRadioButtonClicked(RadioButtonPreference radioPref) {
        // Matches by reference against the four fields, and any click marks the value changed,
        // even from a preference that matches none of them.
        if (radioPref == mConfigNoRestrict) {
            updateConfigRadioButtons(true, false, false, false, true);
        } else if (radioPref == mConfigSuggest) {
            updateConfigRadioButtons(false, true, false, false, true);
        } else if (radioPref == mConfigRestrictFunc) {
            updateConfigRadioButtons(false, false, true, false, true);
        } else if (radioPref == mConfigRestrictRunning) {
            updateConfigRadioButtons(false, false, false, true, true);
        }
        mValueChanged = true;
    }
}
