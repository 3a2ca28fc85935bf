/*
 * Shows a settings screen whose checkbox turns a background power service on or off, with two
 * sub-screens enabled only while it is on. onCreate binds to that service, and the connection
 * callback sets profileCreated, which enabling requires. onResume syncs the checkbox from the
 * persist.sys.powerkeeper system property. A checkbox change is accepted at once and then
 * confirmed in a dialog. OK writes the property and starts the service with an enable or disable
 * action, while cancel, back or a refused enable toggle the checkbox back.
 */
package com.miui.powerkeeper.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.miui.powerkeeper.R;

import miui.app.AlertDialog;
import miui.preference.PreferenceActivity;

public class PowerOptimizeActivity extends PreferenceActivity {
    private static final String TAG = "com.miui.poweroptimize.PowerOptimizeActivity";

    private static final String KEY_POWERKEEPER = "key_powerkeeper";

    private static final String KEY_POWERANALYZE = "key_poweranalyze";

    private static final String KEY_POWERCONFIGURE = "key_powerconfigure";

    private static final String ENABLE_STATE = "enable_state";
    private static final String DISABLE_STATE = "disable_state";

    private static final String CLASS_NAME_POWERKEEPER = "com.miui.powerkeeper.PowerKeeperBackgroundService";

    private static final String PACKAGE_NAME_POWERKEEPER = "com.miui.powerkeeper";

    /**
     * Result of bindService in onCreate; when false, onResume disables all three preferences.
     */
    private boolean powerKeeperServiceBinded = false;

    CheckBoxPreference mPowerKeeper;

    PreferenceScreen mPowerAnalyze;

    PreferenceScreen mPowerConfigure;

    Context mContext;

    /**
     * Set once the service connects and never cleared, because the disconnect callback does
     * nothing; enabling is refused while it is false.
     */
    boolean profileCreated = false;

    /**
     * Tells the dismiss listener whether OK was handled; it is cleared before each dialog, so any
     * other way of closing the dialog reverts the checkbox.
     */
    boolean positiveButtonPressed = false;

    static class PreferenceChangeListener implements
            Preference.OnPreferenceChangeListener {
        final PowerOptimizeActivity activity;

        PreferenceChangeListener(
                PowerOptimizeActivity activity) {
            this.activity = activity;
        }

        /**
         * Returning true lets the checkbox take its new value once the dialog is open. The dialog
         * is built while isChecked() still reads the old state, and clearing the flag lets a
         * dismiss revert it.
         */
        public boolean onPreferenceChange(Preference preference,
                Object newValue) {
            activity.positiveButtonPressed = false;
            activity.showChangeDialog();
            return true;
        }

    }

    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "Power keeper service connected");

            profileCreated = true;
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Binds with BIND_AUTO_CREATE so the service is created if it is not already running; the bind
     * result decides in onResume whether the screen is usable.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.power_optimize);

        mPowerKeeper = (CheckBoxPreference) findPreference(KEY_POWERKEEPER);
        mPowerAnalyze = (PreferenceScreen) findPreference(KEY_POWERANALYZE);
        mPowerConfigure = (PreferenceScreen) findPreference(KEY_POWERCONFIGURE);

        mContext = this;

        Intent intent = new Intent();
        intent.setClassName(PACKAGE_NAME_POWERKEEPER,
                CLASS_NAME_POWERKEEPER);

        powerKeeperServiceBinded = mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(conn);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The property reads as false when unset, so the checkbox starts cleared and the
        // sub-screens disabled.
        boolean enable = SystemProperties.getBoolean("persist.sys.powerkeeper", false);

        if (powerKeeperServiceBinded) {
            mPowerKeeper.setChecked(enable);
            // A new listener is attached on each resume and replaces the previous one.
            mPowerKeeper
                    .setOnPreferenceChangeListener(new PreferenceChangeListener(
                            this));

            mPowerAnalyze.setEnabled(enable);
            mPowerAnalyze.setSelectable(enable);
            mPowerConfigure.setEnabled(enable);
            mPowerConfigure.setSelectable(enable);
        } else {
            mPowerKeeper.setEnabled(false);
            mPowerKeeper.setSelectable(false);
            mPowerKeeper.setChecked(false);

            mPowerAnalyze.setEnabled(false);
            mPowerAnalyze.setSelectable(false);
            mPowerConfigure.setEnabled(false);
            mPowerConfigure.setSelectable(false);

            Log.e(TAG, "Power keeper service error!");
        }
    }

    /**
     * Toggles the current state rather than reading a saved one, so it must run exactly once per
     * rejected change to land back on the old value.
     */
    final void restoreCheckBox() {
        if (mPowerKeeper.isChecked()) {
            mPowerKeeper.setChecked(false);
        } else {
            mPowerKeeper.setChecked(true);
        }
    }

    final void showChangeDialog() {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent();
                    intent.setClassName(PACKAGE_NAME_POWERKEEPER,
                            CLASS_NAME_POWERKEEPER);

                    // By the time a button is pressed, the checkbox already holds the new value,
                    // so true means the user asked to enable.
                    boolean status = mPowerKeeper.isChecked();

                    if (status) {
                        // Enabling needs the service connection; without it the checkbox is
                        // toggled back here and status is cleared so that the sub-screens stay
                        // off.
                        if (profileCreated) {
                            SystemProperties.set("persist.sys.powerkeeper", "1");
                            
                            intent.setAction(ENABLE_STATE);
                            // Starts the service for the owner user, with an action string naming
                            // the state to apply.
                            mContext.startServiceAsUser(intent, UserHandle.OWNER);
                        } else {
                            Log.e(TAG, "Profile file not available");

                            Toast.makeText(mContext, R.string.profile_creating,
                                    Toast.LENGTH_SHORT).show();

                            restoreCheckBox();

                            status = false;
                        }
                    } else {
                        SystemProperties.set("persist.sys.powerkeeper", "0");

                        intent.setAction(DISABLE_STATE);
                        mContext.startServiceAsUser(intent, UserHandle.OWNER);
                    }

					// The sub-screens follow the final state: on after a successful enable, and
					// off after a disable or a refused enable.
					mPowerAnalyze.setEnabled(status);
					mPowerAnalyze.setSelectable(status);
					mPowerConfigure.setEnabled(status);
					mPowerConfigure.setSelectable(status);

                    // Set after the refused-enable revert so that the dismiss listener does not
                    // toggle the checkbox a second time.
                    positiveButtonPressed = true;
                }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                }

                // Dismissing after either button fires onDismiss, which reverts the checkbox after
                // cancel.
                dialog.dismiss();

            }

        };

        DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (!positiveButtonPressed) {
                    restoreCheckBox();
                }
            }
        };

        // Back is handled here by dismissing, which reverts the change the same way cancel does.
        DialogInterface.OnKeyListener onKey = new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Stops back and outside touches from closing the dialog by themselves, so closing always
        // goes through the buttons or the key listener.
        builder.setCancelable(false);
        // The checkbox still shows the old state while the dialog is built, so the title is
        // chosen from the opposite of that state to match the requested action.
        if (!mPowerKeeper.isChecked()) {
            builder.setTitle(R.string.dialog_title_enable);
        } else {
            builder.setTitle(R.string.dialog_title_disable);
        }
        builder.setPositiveButton(R.string.dialog_button_ok, onClick);
        builder.setNegativeButton(R.string.dialog_button_cancel, onClick);
        builder.setOnKeyListener(onKey);
        builder.setOnDismissListener(onDismiss);
        builder.show();
    }

}
