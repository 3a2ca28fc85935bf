/*
 * Shows a settings screen with three radio options whose selection is kept as a mode string
 * ("disable", "enhance" or "ultimate"), read and written through GlobalFeatureConfigureHelper.
 * Loading and saving run on a background handler: onCreate queues a data-init message, the
 * background thread reads the stored mode and tap count and then posts a view-init message back to
 * the UI handler, which inflates the preferences. Tapping the enhance option five times reveals
 * the ultimate option, and ten times hides it again. The tap count is persisted in shared
 * preferences on pause. The mode and count fields are written first on the background thread and
 * then on the UI thread, and this depends on that message order.
 */
package com.miui.powerkeeper.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.R;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.ui.view.RadioButtonPreference;

import miui.preference.PreferenceActivity;
import miui.preference.ValuePreference;

public class PowerHideModeActivity extends PreferenceActivity implements RadioButtonPreference.OnClickListener{
    public static final String TAG = "PowerHideModeActivity";
    private static final String KEY_CONFIG_MODE = "power_config_mode";
    private static final String KEY_CONFIG_DISABLE = "power_config_disable";
    private static final String KEY_CONFIG_ENHANCE = "power_config_enhance";
    private static final String KEY_CONFIG_ULTIMATE = "power_config_ultimate";
    private static final String KEY_DESC = "hide_mode_desc";
    private static final String KEY_APP_LIST = "power_hide_mode_app_list";

    /**
     * Message codes in the 16 range go to the background data handler; the codes in the 32 range
     * below go to the UI handler.
     */
    private static final int EVENT_DATA_INIT = 16;
    private static final int EVENT_DATA_SET_HITS = 17;
    private static final int EVENT_DATA_SET_CONFIGURE = 18;
    private static final int EVENT_VIEW_INIT = 32;
    private static final int EVENT_VIEW_REFRESH = 33;
    private static final String APP_LIST_ACTION = "miui.intent.action.POWER_HIDE_MODE_APP_LIST";
    private static final String GROUP_ID = "group_id";
    private static final int HIDE_MODE_GROUP_ID = 5;

    /**
     * Holds the radio options; the ultimate option is added to and removed from it at runtime.
     */
    PreferenceCategory mModeCategory;

    private RadioButtonPreference mConfigDisable;
    private RadioButtonPreference mConfigEnhance;
    private RadioButtonPreference mConfigUltimate;
    private ValuePreference mModeDesc;
    private ValuePreference mAppListSettings;

    Context mContext = null;

    Handler mUiHandler;
    private Handler mDataHandler;

    /**
     * Mode currently selected on screen; mOldModeState holds the value last read or saved and
     * stays null until initData has run.
     */
    private String mModeState;
    private String mOldModeState;

    /**
     * Taps needed to reveal the ultimate option; twice this many enhance taps hide it again.
     */
    final static int TAPS_TO_SWITCH = 5;

    /**
     * Enhance taps run from 0 to 10 while on screen but are stored only as 0 or 5; ultimate taps
     * count only within this instance and start at 0.
     */
    int mEnhanceHits;
    int mUltimateHits;

    /**
     * Last toast shown by a tap, kept so that the next tap can cancel it before showing its own.
     */
    Toast mEnhanceToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mUiHandler = new Handler(mUiCallback);
        // Data work runs on the shared background thread's looper, while mUiHandler belongs to the
        // thread that called onCreate and receives the view-init message.
        mDataHandler = new Handler(BackgroundThread.get().getLooper(), mDataCallback);
        mDataHandler.obtainMessage(EVENT_DATA_INIT).sendToTarget();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // A null mOldModeState means initData has not run yet, so there is nothing to save.
        if (mOldModeState != null) {
            // Partial progress is dropped: a count below 5 is stored as 0 and any count from 5 to
            // 9 as 5, so a revealed ultimate option stays revealed. For example, 3 taps store 0
            // and 7 taps store 5.
            mEnhanceHits = (mEnhanceHits < TAPS_TO_SWITCH) ? 0 :TAPS_TO_SWITCH;
            mDataHandler.obtainMessage(EVENT_DATA_SET_HITS, mEnhanceHits, 0).sendToTarget();
            // The stored mode is rewritten only when it differs from the value last read or saved.
            if (mOldModeState.compareTo(mModeState) != 0) {
                mDataHandler.obtainMessage(EVENT_DATA_SET_CONFIGURE, mModeState).sendToTarget();
                // Updated here so that a later pause without a new change does not queue another
                // write.
                mOldModeState = mModeState;
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The options are looked up only in initView, so they are null if the screen closed before
        // the view-init message ran.
        if (mConfigDisable != null) {
            mConfigDisable.setOnClickListener(null);
            mConfigEnhance.setOnClickListener(null);
            mConfigUltimate.setOnClickListener(null);
        }
        super.onDestroy();
    }

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Only the app-list item opens a screen, passing group id 5 to whatever handles
        // APP_LIST_ACTION; returning true reports each click as consumed.
        if (KEY_APP_LIST.equals(preference.getKey())) {
            Intent it = new Intent(APP_LIST_ACTION);
            Bundle data = new Bundle();
            data.putInt(GROUP_ID, HIDE_MODE_GROUP_ID);
            it.putExtras(data);
            mContext.startActivity(it);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // override to do nothing
    }

    /**
     * Records the chosen mode, runs the tap counters for the enhance and ultimate options, then
     * redraws the check marks.
     */
    @Override
    public void onRadioButtonClicked(RadioButtonPreference preference) {
        if (preference == mConfigDisable) {
            mModeState = "disable";
        } else if (preference == mConfigEnhance) {
            mModeState = "enhance";

            // The previous toast is cancelled and cleared so that only a toast made by this tap is
            // shown below.
            if (mEnhanceToast != null) {
                mEnhanceToast.cancel();
                mEnhanceToast = null;
            }
            mEnhanceHits++;
            // With TAPS_TO_SWITCH at 5: taps 1, 2, 6 and 7 show nothing; taps 3 and 4 show 2 and 1
            // taps left; tap 5 adds the ultimate option; taps 8 and 9 show 2 and 1 taps left
            // before removal; tap 10 removes it and resets the count to 0.
            if (mEnhanceHits > 2 && mEnhanceHits < TAPS_TO_SWITCH){
                int leftHits = TAPS_TO_SWITCH - mEnhanceHits;
                String message = mContext.getResources().getQuantityString(R.plurals.hide_mode_enhance_toast, leftHits, leftHits);
                mEnhanceToast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
            } else if (mEnhanceHits == TAPS_TO_SWITCH) {
                String message = mContext.getResources().getString(R.string.hide_mode_enhance_success);
                mEnhanceToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
                mModeCategory.addPreference(mConfigUltimate);
            } else if (mEnhanceHits > (TAPS_TO_SWITCH + 2) && mEnhanceHits < (TAPS_TO_SWITCH * 2)) {
                int leftHits = 2* TAPS_TO_SWITCH - mEnhanceHits;
                String message = mContext.getResources().getQuantityString(R.plurals.hide_mode_ultimate_taps, leftHits, leftHits);
                mEnhanceToast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
            } else if (mEnhanceHits == (TAPS_TO_SWITCH * 2)) {
                String message = mContext.getResources().getString(R.string.hide_mode_remove_ultimate);
                mEnhanceToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
                mModeCategory.removePreference(mConfigUltimate);
                mEnhanceHits = 0;
            }
            if (mEnhanceToast != null) {
                mEnhanceToast.show();
            }
         } else if (preference == mConfigUltimate) {
            mModeState = "ultimate";

            // Ultimate taps count only while enhance hits are below 5. This is the state initView
            // sets up when the stored mode is ultimate but the option was never unlocked, with the
            // other two options disabled.
            if (mEnhanceHits < TAPS_TO_SWITCH) {
                mUltimateHits++;
                if (mUltimateHits > 2 && mUltimateHits < TAPS_TO_SWITCH){
                    int leftHits = TAPS_TO_SWITCH - mUltimateHits;
                    String message = mContext.getResources().getQuantityString(R.plurals.hide_mode_ultimate_toast, leftHits, leftHits);
                    mEnhanceToast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
                } else if (mUltimateHits == TAPS_TO_SWITCH) {
                    String message = mContext.getResources().getString(R.string.hide_mode_ultimate_success);
                    mEnhanceToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);

                    mConfigDisable.setEnabled(true);
                    mConfigEnhance.setEnabled(true);
                    mUltimateHits = 0;
                    mEnhanceHits = TAPS_TO_SWITCH;
                    saveEnhanceHits(mContext, mEnhanceHits);
                }
                if (mEnhanceToast != null) {
                    mEnhanceToast.show();
                }
            }
        }
        updateView();
    }

    /**
     * Runs on the UI thread; EVENT_VIEW_REFRESH is accepted but does nothing.
     */
    private Handler.Callback mUiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = true;
            switch(msg.what){
            case EVENT_VIEW_INIT:
                initView();
                break;
            case EVENT_VIEW_REFRESH:
                break;
            default:
                ret = false;
                break;
            }
            return ret;
        }
    };

    /**
     * Runs on the background thread; after loading, it hands off to the UI handler so the views
     * are built only once the mode and count are known.
     */
    private Handler.Callback mDataCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = true;
            switch(msg.what){
            case EVENT_DATA_INIT:
                initData();
                mUiHandler.obtainMessage(EVENT_VIEW_INIT).sendToTarget();
                break;
            case EVENT_DATA_SET_HITS:
                saveEnhanceHits(mContext, msg.arg1);
                break;
            case EVENT_DATA_SET_CONFIGURE:
                GlobalFeatureConfigureHelper.setUserConfigure(mContext, (String)msg.obj);
                break;
            default:
                ret = false;
                break;
            }
            return ret;
        }
    };

    final void initData() {
        // Both fields start from the stored mode, so onPause writes the mode back only after a
        // change.
        mOldModeState = mModeState = GlobalFeatureConfigureHelper.getUserConfigure(mContext);
        mEnhanceHits = getEnhanceHits(mContext);
        Log.i(TAG, "mEnhanceHits:" + mEnhanceHits);
        mUltimateHits = 0;
    }

    /**
     * Writes the count synchronously with commit under one fixed key in the default shared
     * preferences.
     */
    final void saveEnhanceHits(Context context, int enhanceHits) {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putInt("powerkeeper_hide_mode_enhance_hits", enhanceHits);
        prefsEditor.commit();
    }

    private int getEnhanceHits(Context context) {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A count that was never saved reads as 0, so the ultimate option starts hidden.
        int data = myPrefs.getInt("powerkeeper_hide_mode_enhance_hits", 0 /*default*/);
        return data;
    }

    /**
     * Must run after initData, because it reads mEnhanceHits and calls equals on mModeState.
     */
    final void initView() {
        addPreferencesFromResource(R.xml.hide_mode_configure);

        mConfigDisable = (RadioButtonPreference) findPreference(KEY_CONFIG_DISABLE);
        mConfigEnhance = (RadioButtonPreference) findPreference(KEY_CONFIG_ENHANCE);
        mConfigUltimate = (RadioButtonPreference) findPreference(KEY_CONFIG_ULTIMATE);

        mConfigDisable.setOnClickListener(this);
        mConfigEnhance.setOnClickListener(this);
        mConfigUltimate.setOnClickListener(this);

        mModeDesc = (ValuePreference) findPreference(KEY_DESC);
        mAppListSettings = (ValuePreference) findPreference(KEY_APP_LIST);
        mAppListSettings.setShowRightArrow(true);

        mModeCategory = (PreferenceCategory) findPreference(KEY_CONFIG_MODE);
        // Until 5 enhance taps have been stored, the ultimate option is hidden and the default
        // description is shown.
        if (mEnhanceHits < TAPS_TO_SWITCH) {
            mModeCategory.removePreference(mConfigUltimate);
            mModeDesc.setSummary(mContext.getResources().getString(R.string.hide_mode_desc_default));
        }
        // A stored ultimate mode that was never unlocked brings the option back and locks the
        // other two until it has been tapped five times.
        if ((mModeState.equals("ultimate")) && (mEnhanceHits < TAPS_TO_SWITCH)) {
            mModeCategory.addPreference(mConfigUltimate);
            mConfigDisable.setEnabled(false);
            mConfigEnhance.setEnabled(false);
            mModeDesc.setSummary(mContext.getResources().getString(R.string.hide_mode_desc_ultimate_taps));
        }
        updateView();
    }

    /**
     * Checks the option matching mModeState and unchecks the others; an unrecognised value leaves
     * the check marks as they were. The app list is usable in every mode except disable.
     */
    private void updateView() {
        if (mModeState.equals("disable")) {
            mConfigDisable.setChecked(true);
            mConfigEnhance.setChecked(false);
            mConfigUltimate.setChecked(false);
        } else if (mModeState.equals("enhance")) {
            mConfigDisable.setChecked(false);
            mConfigEnhance.setChecked(true);
            mConfigUltimate.setChecked(false);
        } else if (mModeState.equals("ultimate")) {
            mConfigDisable.setChecked(false);
            mConfigEnhance.setChecked(false);
            mConfigUltimate.setChecked(true);
        }
        mAppListSettings.setEnabled(!mModeState.equals("disable"));
    }
}
