/*
 * Builds a settings screen with one checkbox that turns extreme power-saving mode on or off and
 * one entry that opens an app-picking screen for that mode. The activity only hosts the inner
 * fragment. On each resume the fragment reads the stored setting into the checkbox. A registered
 * broadcast receiver keeps the checkbox in step when the mode changes elsewhere. A click on the
 * checkbox sends the new state to a content provider through a `call` request.
 */
package com.miui.powerkeeper.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.provider.UserConfigure;

import miuix.preference.PreferenceFragment;
import miuix.preference.TextPreference;

public class ExtremePowerEntryActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Fragment onCreateFragment() {
        return new ExtremePowerEntryFragment();
    }

    public static class ExtremePowerEntryFragment extends PreferenceFragment implements
            Preference.OnPreferenceClickListener {

        public static final String TAG = "Extreme.EntryActivity";
        private static final String KEY_CONFIG_EXTREME = "extreme_power_config";
        private static final String KEY_CONFIG_EXTREME_WHITE_LIST = "extreme_power_white_list_config";
        private static final String EXTREME_WHITE_LIST_ACTION = "miui.intent.action.POWER_EXTREME_MODE_PICK_APPS_ACTIVITY";
        private static final String EXTREME_MODE_CHANGED_ACTION = "miui.intent.action.EXTREME_POWER_SAVE_MODE_CHANGED";
        private Context mContext = null;
        /**
         * Last known mode state, written on resume, on each matching broadcast and on each
         * checkbox click; `switchExtremePowerMode` sends whatever value it holds.
         */
        private boolean mExtremePowerEnabled;
        private CheckBoxPreference mExtremeConfigEnable;
        private TextPreference mExtremeWhiteList;

        /**
         * Copies the broadcast extra into both the field and the checkbox, treating a missing
         * extra as off; it is registered in `initView` and unregistered in `onDestroy`.
         */
        private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(EXTREME_MODE_CHANGED_ACTION.equals(action)){
                    mExtremePowerEnabled = intent.getBooleanExtra("EXTREME_POWER_SAVE_MODE_OPEN", false);
                    mExtremeConfigEnable.setChecked(mExtremePowerEnabled);
                }
            }
        };

        private void initView() {
            mExtremeConfigEnable = (CheckBoxPreference) findPreference(KEY_CONFIG_EXTREME);
            mExtremeWhiteList = (TextPreference) findPreference(KEY_CONFIG_EXTREME_WHITE_LIST);
            // Ties the white-list entry to the checkbox key, so the preference library disables
            // that entry while the checkbox is unchecked.
            mExtremeWhiteList.setDependency(KEY_CONFIG_EXTREME);
            mExtremeConfigEnable.setOnPreferenceClickListener(this);
            mExtremeWhiteList.setOnPreferenceClickListener(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(EXTREME_MODE_CHANGED_ACTION);
            // Registered on the activity context, so `onDestroy` must unregister it on the same
            // context.
            mContext.registerReceiver(mReceiver, intentFilter);
        }

        /**
         * Sends the current field value rather than reading the checkbox, so callers must update
         * `mExtremePowerEnabled` first, as `onPreferenceClick` does.
         */
        private void switchExtremePowerMode() {
            Bundle arg = new Bundle();
            arg.putBoolean("EXTREME_POWER_SAVE_MODE_OPEN", mExtremePowerEnabled);
            arg.putString("SOURCE", "extreme_settings");

            // The Bundle this call returns is not read, so the checkbox keeps its new state
            // whatever the provider does.
            mContext.getContentResolver().call(UserConfigure.CONTENT_URI, "changeExtremePowerMode", null, arg);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.extreme_power_entry_settings, rootKey);
            // Must be set before `initView`, which uses `mContext` to register the receiver.
            mContext = getActivity();
            initView();
        }

        @Override
        public void onDestroy(){
            mContext.unregisterReceiver(mReceiver);
            super.onDestroy();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            String key = preference.getKey();
            Log.d(TAG, "onPreferenceClick: " + key);
            if (KEY_CONFIG_EXTREME.equals(key)) {
                // The preference toggles its own checked state before calling this listener, so
                // `isChecked` already gives the new value.
                mExtremePowerEnabled = mExtremeConfigEnable.isChecked();
                switchExtremePowerMode();
            } else if (KEY_CONFIG_EXTREME_WHITE_LIST.equals(key)) {
                Intent intent = new Intent(EXTREME_WHITE_LIST_ACTION);
                mContext.startActivity(intent);
            }
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Re-read on every resume so that a change made while the screen was hidden shows up,
            // with off as the default.
            mExtremePowerEnabled = SimpleSettings.Misc.getBoolean(mContext, "extreme_power_enabled", false);
            mExtremeConfigEnable.setChecked(mExtremePowerEnabled);
        }
    }
}
