/*
 * Turns off the Enhanced 4G LTE (VoLTE) setting during a night time span once the screen has
 * stayed off, and turns it back on when the span ends or the screen comes on. The time-span
 * callbacks set mInNight and register a receiver for screen on, screen off and a private alarm
 * action. Screen off arms a 30-minute alarm, and both screen on and that alarm lead into
 * changeSettingIfNecessary. That method records any switch-off in mHasChanged and in a
 * shared-preference backup, so reset, exit or a restart can undo it. All ImsManager calls go
 * through reflection.
 */
package com.miui.powerkeeper.statemachine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.miui.powerkeeper.TimeSpan.ITimeSpanNotifier;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.ui.model.MiuiUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;

public class VolteSettingController implements ITimeSpanNotifier {
    private static final String ACTION_SCREEN_OFF_TIMEOUT =
            "action.powerkeeper.volte.screenoff_timeout";
    /**
     * Thirty minutes in milliseconds (30 × 60 × 1000 = 1,800,000), added to elapsedRealtime when
     * the screen-off alarm is armed.
     */
    private static final long TIMEOUT = 30 * 60 * 1000; // 30min
    /**
     * Preference key for the backup written when VoLTE is switched off. The restore paths remove
     * it, so finding it at construction means an earlier switch-off was never undone by them.
     */
    private static final String KEY_USER_VOLTE_SETTING = "user_volte_setting";
    public static final String FUNC_VOLTE = "volte";
    public static final boolean D = Log.isLoggable("PowerKeeper.Volte", Log.DEBUG);
    private static final String TAG = "PowerKeeper.Volte";
    private Context mContext;
    boolean mInNight;
    boolean mIsScreenOn;
    private PowerManager mPowerManager;
    private boolean mReceiverRegisterred;
    private BroadcastReceiver mVoLteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "receive " + action);
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mIsScreenOn = true;
                changeSettingIfNecessary(false);
                cancelScreenOffTimeout();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mIsScreenOn = false;
                if (mInNight) {
                    setScreenOffTimeout();
                }
            } else if (ACTION_SCREEN_OFF_TIMEOUT.equals(action)) {
                if (mInNight && !mIsScreenOn) {
                    // We will change the volte setting when screen off for 30mins
                    changeSettingIfNecessary(false);
                }
            }
        }
    };
    private AlarmManager mAlarmManager;
    private boolean mAlarmSet = false;
    /**
     * True while VoLTE is off because of this class; the restore paths in changeSettingIfNecessary
     * and reset act only when it is set.
     */
    private boolean mHasChanged;
    /**
     * Value this class last wrote. The restore paths flip it, so after the off write (false) the
     * flip writes true.
     */
    private boolean mLastSetting;

    public VolteSettingController(Context context) {
        mContext = context;
        // Nothing is set up when the platform lacks VoLTE. The static check returns false if
        // ImsManager or its method can't be reached.
        if (isVolteEnabledByPlatform(mContext)) {
            Log.d(TAG, "volte is supported");
            mInNight = false;
            mIsScreenOn = true;
            mReceiverRegisterred = false;
            mHasChanged = false;
            mLastSetting = true;
            mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // With save true, a backup left in preferences is written back to the setting, and the
            // next line then removes the backup, so the flags start as if no change had been made.
            changeSettingIfNecessary(true);
            removeUserVolteSetting(mContext);
        }
    }

    private void registerScreenChanged() {
        // The flag guard makes repeated span entries register the receiver once. It also keeps
        // unregisterReceiver from running on a receiver that isn't registered, which would throw
        // IllegalArgumentException.
        if (!mReceiverRegisterred) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(ACTION_SCREEN_OFF_TIMEOUT);
            mContext.registerReceiver(mVoLteReceiver, intentFilter);
            mReceiverRegisterred = true;
        }
    }

    private void unRegisterScreenChanged() {
        if (mReceiverRegisterred) {
            mContext.unregisterReceiver(mVoLteReceiver);
            mReceiverRegisterred = false;
        }
    }

    /**
     * In night, we should change setting in the following cases:
     * 1. screen off for more than 30min.
     * This is for we reboot pk when already in night time range.
     * 2. we had changed volte setting, and now user want to change volte setting.
     * 3. we had changed volte setting, and user restore setting in setting app.
     * When user exit night mode, we should restore the setting to the value before we enter night.
     * The above two conditions for changing volte setting should meet:
     * 1. setting is true.
     * 2. night, or the setting should be changed from our change.
     * TODO: Currently we can not intercept the restoring operation from the setting app,
     * so we will back up user setting into sharedpreferences for other process to tell the
     * difference.
     */
    final void changeSettingIfNecessary(boolean save) {
        // Trace: at night with the screen off and the user's VoLTE on, the last branch writes
        // false and sets mHasChanged=true, mLastSetting=false and backup=true. A later screen-on
        // or exit takes the middle branch: mLastSetting flips to true, true is written, the flag
        // is cleared and the backup is removed.
        if (save && hasUserVolteSettting()) {
            Log.d(TAG, "restore user volte setting");
            boolean setting = getUserVolteSettting(mContext);
            setEnhanced4gLteModeSetting(mContext, setting);
        } else if (!mInNight || mIsScreenOn) {
            Log.d(TAG, "night or screen changed");
            if (mHasChanged) {
                mLastSetting = !mLastSetting;
                Log.d(TAG, "change volte setting");
                setEnhanced4gLteModeSetting(mContext, mLastSetting);
                mHasChanged = false;
                removeUserVolteSetting(mContext);
            }
        } else {
            Log.d(TAG, "night and screen off");
            if (isEnhanced4gLteModeSettingEnabledByUser(mContext)) {
                Log.d(TAG, "change volte setting");
                setEnhanced4gLteModeSetting(mContext, false);
                mHasChanged = true;
                mLastSetting = false;
                // The backup always stores true, because this branch runs only when the user had
                // VoLTE on.
                saveUserVolteSetting(mContext, true);
            }
        }
    }

    private boolean hasUserVolteSettting() {
        return MiuiUtils.hasSharedPreferences(mContext, KEY_USER_VOLTE_SETTING);
    }

    private void removeUserVolteSetting(Context context) {
        MiuiUtils.removeSharedPreferences(mContext, KEY_USER_VOLTE_SETTING);
    }

    private boolean getUserVolteSettting(Context context) {
        return MiuiUtils.getSharedPreferences(context, KEY_USER_VOLTE_SETTING, true);
    }

    private void saveUserVolteSetting(Context context, boolean setting) {
        MiuiUtils.setSharedPreferences(context, KEY_USER_VOLTE_SETTING, setting);
    }

    /**
     * Leaves night, stops listening and undoes any change this class made. The alarm is left alone
     * here; destroy cancels it afterwards.
     */
    public void reset() {
        mInNight = false;
        mIsScreenOn = true;
        unRegisterScreenChanged();
        if (mHasChanged) {
            mLastSetting = !mLastSetting;
            Log.d(TAG, "reset volte setting");
            setEnhanced4gLteModeSetting(mContext, mLastSetting);
            mHasChanged = false;
            removeUserVolteSetting(mContext);
        }
    }

    /**
     * Restores VoLTE if this class turned it off and drops the receiver and the pending alarm.
     */
    public void destroy() {
        reset();
        cancelScreenOffTimeout();
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("VolteSettingController:");
        pw.println("  mInNight=" + mInNight + " mIsScreenOn=" + mIsScreenOn + " mHasChanged="
                + mHasChanged + " mLastSetting=" + mLastSetting + " mAlarmSet=" + mAlarmSet);
    }

    @Override
    public void inTimeSpan() {
        // The feature runs only when the cloud flag for "volte" is on. Otherwise night is not
        // entered and no receiver is registered.
        if (CloudFunctionConfig.getFunctionEnabled(mContext, FUNC_VOLTE, false)) {
            Log.d(TAG, "enter night");
            mInNight = true;
            // Reads the current screen state, because the screen may already be off at span start
            // and no broadcast would report it.
            mIsScreenOn = mPowerManager.isScreenOn();
            if (mIsScreenOn) {
                changeSettingIfNecessary(false);
            } else if (mInNight) {
                setScreenOffTimeout();
            }
            registerScreenChanged();
        }
    }

    @Override
    public void outTimeSpan() {
        Log.d(TAG, "exit night");
        mInNight = false;
        // Runs with mInNight false, so it takes the restore branch and undoes any change whatever
        // the screen state.
        changeSettingIfNecessary(false);
        unRegisterScreenChanged();
        cancelScreenOffTimeout();
    }

    final void setScreenOffTimeout() {
        // Checks the cloud flag again, so a screen-off broadcast that comes after the flag was
        // turned off arms no alarm.
        if (!CloudFunctionConfig.getFunctionEnabled(mContext, FUNC_VOLTE, false)) return;
        if (D) Log.d(TAG, "setScreenOffTimeout");
        Intent intent = new Intent(ACTION_SCREEN_OFF_TIMEOUT);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        // ELAPSED_REALTIME does not wake the device, so the broadcast can arrive later than the 30
        // minutes, once the device is next awake.
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + TIMEOUT, pendingIntent);
        mAlarmSet = true;
    }

    final void cancelScreenOffTimeout() {
        if (!mAlarmSet) return;
        if (D) Log.d(TAG, "cancelScreenOffTimeout");
        Intent intent = new Intent(ACTION_SCREEN_OFF_TIMEOUT);
        // An intent with the same action and request code 0 matches the PendingIntent built in
        // setScreenOffTimeout, which is what lets cancel find the armed alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        mAlarmManager.cancel(pendingIntent);
        mAlarmSet = false;
    }

    private void setEnhanced4gLteModeSetting(Context context, boolean enhanced4gMode) {
        try {
            Class<?> imsManagerClass = Class.forName("com.android.ims.ImsManager");
            Method setEnhanced4gLteModeSetting = imsManagerClass.getMethod(
                    "setEnhanced4gLteModeSetting", Context.class, boolean.class);
            // The method is static, so the receiver argument is null. Any exception from the
            // lookup or the call is caught and nothing further happens.
            setEnhanced4gLteModeSetting.invoke(null, context, enhanced4gMode);
        } catch (Exception e) {
        }
    }

    public static boolean isVolteEnabledByPlatform(Context context) {
        boolean result = false;
        try {
            Class<?> imsManagerClass = Class.forName("com.android.ims.ImsManager");
            Method isVolteEnabledByPlatform = imsManagerClass.getMethod(
                    "isVolteEnabledByPlatform", Context.class);
            // The result stays false when the class or method can't be found or the call throws.
            result = (boolean) isVolteEnabledByPlatform.invoke(null, context);
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean isEnhanced4gLteModeSettingEnabledByUser(Context context) {
        boolean result = false;
        try {
            Class<?> imsManagerClass = Class.forName("com.android.ims.ImsManager");
            Method isEnhanced4gLteModeSettingEnabledByUser = imsManagerClass.getMethod(
                    "isEnhanced4gLteModeSettingEnabledByUser", Context.class);
            result = (boolean) isEnhanced4gLteModeSettingEnabledByUser.invoke(null, context);
            if (D) Log.d(TAG, "is user set support volte: " + result);
        } catch (Exception e) {
        }
        return result;
    }
}
