/*
 * Switches device features off for power saving (location, Wi-Fi, hotspot, Bluetooth, NFC, mobile
 * data, sync, system sounds, haptics and several display and wakeup modes) and later switches them
 * back on, restoring only what this helper itself turned off. The paired disable and restore
 * methods share a per-feature reference counter and a changed marker in SimpleSettings.Misc:
 * disable raises the counter and sets the marker only when it actually switched the feature off.
 * Restore lowers the counter and re-enables only when it falls to zero and the marker is present,
 * and, except for touch pocket mode, only if the feature is still off. All counter and marker
 * updates run while holding the class lock, so callers on different threads cannot interleave a
 * read-modify-write. Drive mode and the torch are only switched off, with no counter. Changes go
 * to Slog under the caller-supplied writer tag and into a bounded in-memory LocalLog that dump
 * prints.
 */
package com.miui.powerkeeper.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.input.InputManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.UserHandle;
import android.provider.MiuiSettings;
import android.provider.Settings;
import android.util.LocalLog;
import android.util.Slog;

import com.miui.powerkeeper.provider.SimpleSettings;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;

/**
 * All methods are static and serialize on the class object; the shared per-feature state lives in
 * SimpleSettings.Misc entries rather than in fields, so it is read back on every call.
 */
public class PowerSaveSettingHelper {
    /**
     * Tag for errors raised by this helper itself, namely the reflective lookup and the touch
     * pocket mode calls; the feature switches log under the writer tag each caller passes in.
     */
    private static String TAG = "Power.Setting";

    /**
     * Keys for the per-feature reference counters: the stored int counts disable calls not yet
     * matched by a restore, and the key is deleted instead of being set to zero or below.
     */
    private static final String USER_SETTING_GPS = "user_setting_gps";
    private static final String USER_SETTING_WIFI = "user_setting_wifi";
    private static final String USER_SETTING_WIFI_AP = "user_setting_wifi_ap";
    private static final String USER_SETTING_SCREENSHOT_SOUNDS = "user_setting_screenshot_sounds";
    private static final String USER_SETTING_BLUETOOTH = "user_setting_bt";
    private static final String USER_SETTING_SYNC = "user_setting_sync";
    private static final String USER_SETTING_MOBILE = "user_setting_mobile";
    private static final String USER_SETTING_SOUND_EFFECTS = "user_setting_sound_effects";
    private static final String USER_SETTING_DTMF_TONE = "user_setting_dtmf_tone";
    private static final String USER_SETTING_LOCKSCREEN_SOUNDS = "user_setting_lockscreen_sounds";
    private static final String USER_SETTING_HAPTIC_FEEDBACK= "user_setting_hadtic_feedback";
    private static final String USER_SETTING_TP = "user_setting_tp";
    private static final String USER_SETTING_NFC = "user_setting_nfc";
    private static final String USER_SETTING_AOD = "user_setting_aod";
    private static final String USER_SETTING_BRIGHTNESS_MODE = "user_setting_brightness_mode";
    private static final String USER_SETTING_NOTIFICATION_LIGHT_PULSE = "user_setting_lp";
    private static final String USER_SETTING_PAPER = "user_setting_paper";
    private static final String USER_SETTING_PICKUP_WAKEUP = "user_setting_pickup_wakeup";
    private static final String USER_WAKEUP_FOR_KEYGUARD_NOTIFICATION = "user_wakeup_for_kn";

    /**
     * Keys for the per-feature changed markers, set only when a disable call really switched the
     * feature off and deleted when restore switches it back; restore acts only while its marker is
     * stored, so a feature that was already off when disabled is not turned on by restore.
     */
    private static final String USER_SETTING_GPS_CHANGED = "user_setting_gps_changed";
    private static final String USER_SETTING_WIFI_CHANGED = "user_setting_wifi_changed";
    private static final String USER_SETTING_WIFI_AP_CHANGED = "user_setting_wifi_ap_changed";
    private static final String USER_SETTING_SCREENSHOT_SOUNDS_CHANGED = "user_setting_screenshot_sounds_changed";
    private static final String USER_SETTING_BLUETOOTH_CHANGED = "user_setting_bt_changed";
    private static final String USER_SETTING_SYNC_CHANGED = "user_setting_sync_changed";
    private static final String USER_SETTING_MOBILE_CHANGED = "user_setting_mobile_changed";
    private static final String USER_SETTING_SOUND_EFFECTS_CHANGED = "user_setting_sound_effects_changed";
    private static final String USER_SETTING_DTMF_TONE_CHANGED = "user_setting_dtmf_tone_changed";
    private static final String USER_SETTING_LOCKSCREEN_SOUNDS_CHANGED = "user_setting_lockscreen_sounds_changed";
    private static final String USER_SETTING_HAPTIC_FEEDBACK_CHANGED= "user_setting_hadtic_feedback_changed";
    private static final String USER_SETTING_TP_CHANGED = "user_setting_tp_changed";
    private static final String USER_SETTING_NFC_CHANGED = "user_setting_nfc_changed";
    private static final String USER_SETTING_AOD_CHANGED = "user_setting_aod_changed";
    private static final String USER_SETTING_BRIGHTNESS_MODE_CHANGED = "user_setting_brightness_mode_changed";
    private static final String USER_SETTING_NOTIFICATION_LIGHT_PULSE_CHANGED = "user_setting_lp_changed";
    private static final String USER_SETTING_PAPER_CHANGED = "user_setting_paper_changed";
    private static final String USER_SETTING_PICKUP_WAKEUP_CHANGED = "user_setting_pickup_wakeup_changed";
    /**
     * Unlike the other markers this one holds the previous integer setting value rather than a
     * boolean, so restore can write that exact value back.
     */
    private static final String USER_WAKEUP_FOR_KEYGUARD_NOTIFICATION_CHANGED = "user_wakeup_for_kn_changed";

    /**
     * MiuiSettings.System key read and written by the pickup wakeup pair.
     */
    private static final String PICK_UP_GESTURE_WAKEUP_MODE = "pick_up_gesture_wakeup_mode";

    /**
     * Reflective handle to InputManager.switchTouchPocketMode(boolean), filled once by the static
     * initializer; it stays null when the lookup fails, and the touch pocket mode methods then log
     * an error and skip the switch.
     */
    private static Method sSwitchTouchPocketMode = null;
    /**
     * Capacity of mLocalLog; once this many lines are logged, each new line pushes out the oldest
     * one.
     */
    private static final int MAX_LOCAL_LOG_LINES = 200;
    /**
     * One log shared by every writer and thread that calls this helper; dump is its only reader
     * here.
     */
    private static final LocalLog mLocalLog = new LocalLog(MAX_LOCAL_LOG_LINES);


    static {
        // Any failure of the lookup is caught and logged, so class initialization still completes
        // and the remaining switches keep working without touch pocket mode.
        try {
            sSwitchTouchPocketMode = miui.util.ReflectionUtils.findMethodExact(android.hardware.input.InputManager.class,
                    "switchTouchPocketMode", new Class[]{boolean.class});
        } catch (Exception e) {
            Slog.e(TAG, "method switchTouchPocketMode not found");
        }
    }

    /**
     * A missing key reads as 0, so a feature that was never disabled, or whose last reference was
     * released, has a count of 0. Callers must already hold the class lock.
     */
    private static int getCurrentReferenceLocked(Context context, String settingKey) {
        return SimpleSettings.Misc.getInt(context, settingKey, 0);
    }

    /**
     * Read-modify-write on the stored counter, which is why it needs the class lock held: two
     * callers interleaving without it could both read 1 and both write 2, losing a reference.
     * Example: stored 1 becomes 2 and 2 is returned.
     */
    private static int increaseSettingReferenceLocked(Context context, String settingKey) {
        int ref = getCurrentReferenceLocked(context, settingKey) + 1;
        SimpleSettings.Misc.putInt(context, settingKey, ref);
        return ref;
    }

    /**
     * Returns the count left after this release, and callers restore only when it is exactly 0.
     * Examples: stored 3 becomes 2 and returns 2; stored 1 deletes the key and returns 0; no key
     * (count 0) returns -1, so a restore without a matching disable changes nothing.
     */
    private static int decreaseSettingReferenceLocked(Context context, String settingKey) {
        int ref = getCurrentReferenceLocked(context, settingKey);
        if (ref > 1) {
            SimpleSettings.Misc.putInt(context, settingKey, ref - 1);
        } else if (SimpleSettings.Misc.contains(context, settingKey)) {
            // The key is removed rather than set to 0, and getCurrentReferenceLocked reads the
            // absent key back as 0; the contains check skips the delete when nothing is stored.
            SimpleSettings.Misc.delete(context, settingKey);
        }
        return ref - 1;
    }

    //GPS
    public static void disableGps(Context context, String writer) {
        // Counted disable pattern: the caller's reference is added whether or not the feature is
        // on, so every caller's restore must arrive before anything is re-enabled; the switch and
        // marker follow only if it was on. Example: two callers disable while GPS is on; the first
        // turns it off, sets the marker and leaves count 1, the second only raises the count to 2.
        synchronized (PowerSaveSettingHelper.class) {
            increaseSettingReferenceLocked(context, USER_SETTING_GPS);

            LocationManager lm = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is tested; if it is already off, nothing is written and no
            // marker is set, so the later restore leaves location off.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // setLocationEnabledForUser switches location as a whole for the system user, not
                // just the GPS provider.
                lm.setLocationEnabledForUser(false, UserHandle.SYSTEM);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_GPS_CHANGED, true);
                Slog.d(writer, "disable gps");
                mLocalLog.log(writer + ": disable gps");
            }
        }
    }

    /**
     * Counted restore pattern: release one reference and, only when it was the last (result 0),
     * switch the feature back on if it is still off and the marker is stored. Continuing the
     * two-caller example, the first restore lowers the count to 1 and does nothing; the second
     * deletes the count and re-enables location.
     */
    public static void restoreGps(Context context, String writer) {
        synchronized (PowerSaveSettingHelper.class) {
            if (decreaseSettingReferenceLocked(context, USER_SETTING_GPS) == 0) {
                LocationManager lm = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                // If the user turned location back on in the meantime the condition fails and
                // nothing is written, and the marker is then left stored.
                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && SimpleSettings.Misc.getBoolean(context, USER_SETTING_GPS_CHANGED, false)) {
                    lm.setLocationEnabledForUser(true, UserHandle.SYSTEM);
                    // Clearing the marker means the next disable and restore cycle re-enables only
                    // what that cycle itself turned off.
                    SimpleSettings.Misc.delete(context, USER_SETTING_GPS_CHANGED);

                    Slog.d(writer, "restore gps");
                    mLocalLog.log(writer + ": restore gps");
                }
            }
        }
    }

    //WIFI
    public static void disableWifi(Context context, String writer) {
        // The manager is fetched before taking the lock; a null manager is treated as Wi-Fi off,
        // but the reference is still counted so the matching restore stays balanced.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        synchronized (PowerSaveSettingHelper.class) {
            increaseSettingReferenceLocked(context, USER_SETTING_WIFI);
            if (wm != null && wm.isWifiEnabled()) {
                wm.setWifiEnabled(false);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_WIFI_CHANGED, true);
                Slog.d(writer, "disable wifi");
                mLocalLog.log(writer + ": disable wifi");
            }
        }
    }

    public static void restoreWifi(Context context, String writer) {
        synchronized (PowerSaveSettingHelper.class) {
            // Same counted restore as for GPS; the manager is looked up only once the count
            // reaches 0.
            if (decreaseSettingReferenceLocked(context, USER_SETTING_WIFI) == 0) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wm != null && !wm.isWifiEnabled() && SimpleSettings.Misc.getBoolean(context, USER_SETTING_WIFI_CHANGED, false)) {
                    wm.setWifiEnabled(true);
                    SimpleSettings.Misc.delete(context, USER_SETTING_WIFI_CHANGED);

                    Slog.d(writer, "restore wifi");
                    mLocalLog.log(writer + ": restore wifi");
                }
            }
        }
    }

    //WIFI AP
    public static void disableWifiAp(Context context, String writer) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        synchronized (PowerSaveSettingHelper.class) {
            // The hotspot state is read inside the lock, just before the reference is counted, so
            // the decision and the counter update happen together.
            int state = wm.getWifiApState();
            increaseSettingReferenceLocked(context, USER_SETTING_WIFI_AP);
            // Enabling and enabled both count as on, so a hotspot that is still starting up is
            // also stopped; any other state leaves it alone and sets no marker.
            if ((state == WifiManager.WIFI_AP_STATE_ENABLING ||
                    state == WifiManager.WIFI_AP_STATE_ENABLED)) {
                // The hotspot is switched through WifiApAdapter, not through the WifiManager used
                // for the state check.
                WifiApAdapter.setWifiApEnabled(context, false);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_WIFI_AP_CHANGED, true);
                Slog.d(writer, "disable wifi ap");
                mLocalLog.log(writer + ": disable wifi ap");
            }
        }
    }

    public static void restoreWifiAp(Context context, String writer) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        synchronized (PowerSaveSettingHelper.class) {
            if (decreaseSettingReferenceLocked(context, USER_SETTING_WIFI_AP) == 0) {
                int state = wm.getWifiApState();
                // Uses the same on-test as disable, so a hotspot that is already starting again
                // counts as on and is not touched.
                boolean isWifiApEnabled = (state == WifiManager.WIFI_AP_STATE_ENABLING ||
                        state == WifiManager.WIFI_AP_STATE_ENABLED);
                if (!isWifiApEnabled && SimpleSettings.Misc.getBoolean(context, USER_SETTING_WIFI_AP_CHANGED, false)) {
                    WifiApAdapter.setWifiApEnabled(context, true);
                    SimpleSettings.Misc.delete(context, USER_SETTING_WIFI_AP_CHANGED);

                    Slog.d(writer, "restore wifi ap");
                    mLocalLog.log(writer + ": restore wifi ap");
                }
            }
        }
    }

    //dtmf tone
    public static void disableDtmfTone(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // A missing setting reads as -1 and counts as off; only a stored 1 is treated as on
            // and rewritten to 0. The same -1 default is used for the other integer switches
            // below.
            boolean toneEnable = Settings.System.getInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, -1) == 1;
            increaseSettingReferenceLocked(context, USER_SETTING_DTMF_TONE);
            if (toneEnable) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 0);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_DTMF_TONE_CHANGED, true);
                Slog.d(writer, "disable dtmf tone");
                mLocalLog.log(writer + ": disable dtmf tone");
            }
        }
    }

    /**
     * Writes back 1, the only value disable treats as on, once the last reference is released and
     * the marker is stored.
     */
    public static void restoreDtmfTone(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            if (decreaseSettingReferenceLocked(context, USER_SETTING_DTMF_TONE) == 0) {
                boolean toneEnable = Settings.System.getInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, -1) == 1;
                if (!toneEnable && SimpleSettings.Misc.getBoolean(context, USER_SETTING_DTMF_TONE_CHANGED, false)) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1);
                    SimpleSettings.Misc.delete(context, USER_SETTING_DTMF_TONE_CHANGED);

                    Slog.d(writer, "restore dtmf tone");
                    mLocalLog.log(writer + ": restore dtmf tone");
                }
            }
        }
    }

    //lockscreen sounds
    public static void disableLockscreenSounds(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // Lockscreen sounds follow the same integer pattern: only a stored 1 counts as on.
            boolean soundsEnable = Settings.System.getInt(context.getContentResolver(), Settings.System.LOCKSCREEN_SOUNDS_ENABLED, -1) == 1;
            increaseSettingReferenceLocked(context, USER_SETTING_LOCKSCREEN_SOUNDS);
            if (soundsEnable) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.LOCKSCREEN_SOUNDS_ENABLED, 0);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_LOCKSCREEN_SOUNDS_CHANGED, true);
                Slog.d(writer, "disable lockscreen sounds");
                mLocalLog.log(writer + ": disable lockscreen sounds");
            }
        }
    }

    public static void restoreLockscreenSounds(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // Restore happens only at count 0; a stored 1 at that point means the user re-enabled
            // the sounds and nothing is written.
            if (decreaseSettingReferenceLocked(context, USER_SETTING_LOCKSCREEN_SOUNDS) == 0) {
                boolean soundsEnable = Settings.System.getInt(context.getContentResolver(), Settings.System.LOCKSCREEN_SOUNDS_ENABLED, -1) == 1;
                if (!soundsEnable && SimpleSettings.Misc.getBoolean(context, USER_SETTING_LOCKSCREEN_SOUNDS_CHANGED, false)) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.LOCKSCREEN_SOUNDS_ENABLED, 1);
                    SimpleSettings.Misc.delete(context, USER_SETTING_LOCKSCREEN_SOUNDS_CHANGED);

                    Slog.d(writer, "restore lockscreen sounds");
                    mLocalLog.log(writer + ": restore lockscreen sounds");
                }
            }
        }
    }

    //haptic feedback
    public static void disableHapticFeedback(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // Haptic feedback uses the same integer on-test; the marker key is the one declared
            // for haptic feedback above.
            boolean haticFeedbackEnable = Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, -1) == 1;
            increaseSettingReferenceLocked(context, USER_SETTING_HAPTIC_FEEDBACK);
            if (haticFeedbackEnable) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_HAPTIC_FEEDBACK_CHANGED, true);
                Slog.d(writer, "disable haptic feedback");
                mLocalLog.log(writer + ": disable haptic feedback");
            }
        }
    }

    public static void restoreHapticFeedback(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // Mirrors disableHapticFeedback: 1 is written back only when the count is 0, the
            // setting is still not 1 and the marker is stored.
            if (decreaseSettingReferenceLocked(context, USER_SETTING_HAPTIC_FEEDBACK) == 0) {
                boolean haticFeedbackEnable = Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, -1) == 1;
                if (!haticFeedbackEnable && SimpleSettings.Misc.getBoolean(context, USER_SETTING_HAPTIC_FEEDBACK_CHANGED, false)) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
                    SimpleSettings.Misc.delete(context, USER_SETTING_HAPTIC_FEEDBACK_CHANGED);

                    Slog.d(writer, "restore haptic feedback");
                    mLocalLog.log(writer + ": restore haptic feedback");
                }
            }
        }
    }

    //sound effects
    public static void disableSoundEffects(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // Sound effects: a stored 1 is turned to 0; any other value, including a missing
            // setting, counts as already off.
            boolean soundEffectsEnable = Settings.System.getInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, -1) == 1;
            increaseSettingReferenceLocked(context, USER_SETTING_SOUND_EFFECTS);
            if (soundEffectsEnable) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_SOUND_EFFECTS_CHANGED, true);
                Slog.d(writer, "disable sound effects");
                mLocalLog.log(writer + ": disable sound effects");
            }
        }
    }

    public static void restoreSoundEffects(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // The on-test is repeated at restore time so a value of 1 set by the user since the
            // disable is left untouched.
            if (decreaseSettingReferenceLocked(context, USER_SETTING_SOUND_EFFECTS) == 0) {
                boolean soundEffectsEnable = Settings.System.getInt(
                        context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, -1) == 1;
                if (!soundEffectsEnable && SimpleSettings.Misc.getBoolean(context, USER_SETTING_SOUND_EFFECTS_CHANGED, false)) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
                    SimpleSettings.Misc.delete(context, USER_SETTING_SOUND_EFFECTS_CHANGED);

                    Slog.d(writer, "restore sound effects");
                    mLocalLog.log(writer + ": restore sound effects");
                }
            }
        }
    }

    //Sync
    public static void disableSync(Context context, String writer) {

        // Master sync is read and set through static ContentResolver calls that take no context;
        // the context is used only for the counter and the marker.
        synchronized (PowerSaveSettingHelper.class) {
            increaseSettingReferenceLocked(context, USER_SETTING_SYNC);
            if (ContentResolver.getMasterSyncAutomatically()) {
                ContentResolver.setMasterSyncAutomatically(false);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_SYNC_CHANGED, true);
                Slog.d(writer, "disable sync");
                mLocalLog.log(writer + ": disable sync");
            }
        }
    }

    public static void restoreSync(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // Sync is turned back on only if the last reference is released, sync is still off and
            // this helper's marker is stored.
            if (decreaseSettingReferenceLocked(context, USER_SETTING_SYNC) == 0) {
                if (!ContentResolver.getMasterSyncAutomatically() && SimpleSettings.Misc.getBoolean(context, USER_SETTING_SYNC_CHANGED, false)) {
                    ContentResolver.setMasterSyncAutomatically(true);
                    SimpleSettings.Misc.delete(context, USER_SETTING_SYNC_CHANGED);

                    Slog.d(writer, "restore sync");
                    mLocalLog.log(writer + ": restore sync");
                }
            }
        }
    }

    //Bluetooth
    public static void disableBluetooth(Context context, String writer) {
        BluetoothAdapter adapter;

        // If the adapter lookup throws, the method returns before the counter is touched, so this
        // call adds no reference and only an error is logged.
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e) {
            Slog.e(writer, "error: can't get bt adapter:" + e);
            return;
        }

        synchronized (PowerSaveSettingHelper.class) {
            increaseSettingReferenceLocked(context, USER_SETTING_BLUETOOTH);
            // A null adapter, as on hardware without Bluetooth, still counts a reference but
            // changes nothing and sets no marker.
            if (adapter != null && adapter.isEnabled()) {
                adapter.disable();
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_BLUETOOTH_CHANGED, true);
                Slog.d(writer, "disable bluetooth");
                mLocalLog.log(writer + ": disable bluetooth");
            }
        }
    }

    public static void restoreBluetooth(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            if (decreaseSettingReferenceLocked(context, USER_SETTING_BLUETOOTH) == 0) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null && !adapter.isEnabled() && SimpleSettings.Misc.getBoolean(context, USER_SETTING_BLUETOOTH_CHANGED, false)) {
                    // enable() and disable() only start the state change, so the marker is cleared
                    // without waiting for Bluetooth to finish switching on.
                    adapter.enable();

                    SimpleSettings.Misc.delete(context, USER_SETTING_BLUETOOTH_CHANGED);

                    Slog.d(writer, "restore bluetooth");
                    mLocalLog.log(writer + ": restore bluetooth");
                }
            }
        }
    }

    //screenshot sound effects
    public static void disableScreenshotSounds(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // This boolean defaults to true, so an absent key counts as on and disable writes
            // false, which creates the key.
            boolean screenshotSoundsEnable = MiuiSettings.System.getBoolean(context.getContentResolver(), "has_screenshot_sound", true);
            increaseSettingReferenceLocked(context, USER_SETTING_SCREENSHOT_SOUNDS);
            if (screenshotSoundsEnable) {
                MiuiSettings.System.putBoolean(context.getContentResolver(), "has_screenshot_sound", false);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_SCREENSHOT_SOUNDS_CHANGED, true);
                Slog.d(writer, "disable screenshot sounds");
                mLocalLog.log(writer + ": disable screenshot sounds");
            }
        }
    }

    public static void restoreScreenshotSounds(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            if (decreaseSettingReferenceLocked(context, USER_SETTING_SCREENSHOT_SOUNDS) == 0) {
                // With the same true default, a key that is absent at restore time reads as on and
                // nothing is written.
                boolean screenshotSoundsEnable = MiuiSettings.System.getBoolean(context.getContentResolver(), "has_screenshot_sound", true);
                if (!screenshotSoundsEnable && SimpleSettings.Misc.getBoolean(context, USER_SETTING_SCREENSHOT_SOUNDS_CHANGED, false)) {
                    MiuiSettings.System.putBoolean(context.getContentResolver(), "has_screenshot_sound", true);
                    SimpleSettings.Misc.delete(context, USER_SETTING_SCREENSHOT_SOUNDS_CHANGED);

                    Slog.d(writer, "restore screenshot sounds");
                    mLocalLog.log("restore screenshot sounds");
                }
            }
        }
    }

    //mobile data
    public static void disableMobile(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            increaseSettingReferenceLocked(context, USER_SETTING_MOBILE);
            // Both the mobile data read and the write go through NetUtils, which also receives the
            // writer tag.
            if (NetUtils.getMobileDataEnabled(context, writer)) {
                NetUtils.setMobileDataEnabled(context, false, writer);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_MOBILE_CHANGED, true);
                Slog.d(writer, "disable mobile");
                mLocalLog.log(writer + ": disable mobile");
            }
        }
    }

    public static void restoreMobile(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            if (decreaseSettingReferenceLocked(context, USER_SETTING_MOBILE) == 0) {
                // Mobile data comes back on only at count 0, with data still off and the marker
                // stored.
                if (!NetUtils.getMobileDataEnabled(context, writer) && SimpleSettings.Misc.getBoolean(context, USER_SETTING_MOBILE_CHANGED, false)) {
                    NetUtils.setMobileDataEnabled(context, true, writer);
                    SimpleSettings.Misc.delete(context, USER_SETTING_MOBILE_CHANGED);

                    Slog.d(writer, "restore mobile");
                    mLocalLog.log(writer + ": restore mobile");
                }
            }
        }
    }

    // nfc
    public static void disableNFC(Context context, String writer) {

        // The adapter is fetched outside the lock; when it is null the reference is still counted
        // and nothing else happens.
        NfcAdapter adapter = android.nfc.NfcAdapter.getDefaultAdapter(context);
        synchronized (PowerSaveSettingHelper.class) {
            increaseSettingReferenceLocked(context, USER_SETTING_NFC);
            if (adapter != null && adapter.isEnabled()) {
                adapter.disable();
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_NFC_CHANGED, true);
                Slog.d(writer, "disable nfc");
                mLocalLog.log(writer + ": disable nfc");
            }
        }
    }

    public static void restoreNFC(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            if (decreaseSettingReferenceLocked(context, USER_SETTING_NFC) == 0) {
                // The adapter is fetched again here because disable holds no reference to it after
                // returning.
                NfcAdapter adapter = android.nfc.NfcAdapter.getDefaultAdapter(context);
                if (adapter != null && !adapter.isEnabled() && SimpleSettings.Misc.getBoolean(context, USER_SETTING_NFC_CHANGED, false)) {
                    adapter.enable();
                    SimpleSettings.Misc.delete(context, USER_SETTING_NFC_CHANGED);

                    Slog.d(writer, "restore nfc");
                    mLocalLog.log(writer + ": restore nfc");
                }
            }
        }
    }

    // tp
    public static void disableTP(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // Touch pocket mode is switched only when the gesture wakeup boolean (default false)
            // is on; with it off, only the reference is counted.
            boolean gestureWakupEnable = MiuiSettings.System.getBoolean(context.getContentResolver(), "gesture_wakeup", false);
            increaseSettingReferenceLocked(context, USER_SETTING_TP);
            if (gestureWakupEnable) {
                if (sSwitchTouchPocketMode != null) {
                    try {
                        // Invoked on the InputManager singleton with true; the marker is set only
                        // if the call returns without throwing.
                        sSwitchTouchPocketMode.invoke(InputManager.getInstance(), true);
                        SimpleSettings.Misc.putBoolean(context, USER_SETTING_TP_CHANGED, true);
                    } catch (Exception e) {
                        Slog.e(TAG, "error: " + e);
                    }

                    Slog.d(writer, "disable tp");
                    mLocalLog.log(writer + ": disable tp");
                } else {
                    // Reached when the static lookup found no method; the reference has already
                    // been counted above.
                    Slog.e(TAG, "tp setting not support");
                }
            }
        }
    }

    public static void restoreTP(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            if (decreaseSettingReferenceLocked(context, USER_SETTING_TP) == 0) {
                // Unlike the other restores, the current pocket mode state is not read: at count 0
                // the call is made with false whenever the method exists and the marker is stored.
                if (sSwitchTouchPocketMode != null && SimpleSettings.Misc.getBoolean(context, USER_SETTING_TP_CHANGED, false)) {
                    try {
                        sSwitchTouchPocketMode.invoke(InputManager.getInstance(), false);
                        // The marker is deleted only after the call returns normally, so a failing
                        // invoke leaves it stored.
                        SimpleSettings.Misc.delete(context, USER_SETTING_TP_CHANGED);
                    } catch (Exception e) {
                        Slog.e(TAG, "error: " + e);
                    }

                    Slog.d(writer, "restore tp");
                    mLocalLog.log(writer + ": restore tp");
                } else {
                    // Also reached at count 0 when the method exists but no marker is stored.
                    Slog.e(TAG, "tp setting not support");
                }
            }
        }
    }

    // aod
    public static void disableAOD(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // aod_mode is a Settings.Secure integer; a missing value reads as -1 and counts as
            // off, only 1 counts as on.
            boolean aodEnable = Settings.Secure.getInt(context.getContentResolver(), "aod_mode", -1) == 1;
            increaseSettingReferenceLocked(context, USER_SETTING_AOD);
            if (aodEnable) {
                Settings.Secure.putInt(context.getContentResolver(), "aod_mode", 0);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_AOD_CHANGED, true);
                Slog.d(writer, "disable aod");
                mLocalLog.log(writer + ": disable aod");
            }
        }
    }

    public static void restoreAOD(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            if (decreaseSettingReferenceLocked(context, USER_SETTING_AOD) == 0) {
                // The on-test is read again at count 0 so a user who turned the mode back on keeps
                // it, with nothing written.
                boolean aodEnable = Settings.Secure.getInt(context.getContentResolver(), "aod_mode", -1) == 1;
                if (!aodEnable && SimpleSettings.Misc.getBoolean(context, USER_SETTING_AOD_CHANGED, false)) {
                    Settings.Secure.putInt(context.getContentResolver(), "aod_mode", 1);
                    SimpleSettings.Misc.delete(context, USER_SETTING_AOD_CHANGED);

                    Slog.d(writer, "restore aod");
                    mLocalLog.log(writer + ": restore aod");
                }
            }
        }
    }

    // disable auto brightness
    public static void disableAutoBrightness(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // SCREEN_BRIGHTNESS_MODE is 1 for automatic and 0 for manual, so disabling switches
            // the screen to manual brightness at whatever level is stored.
            boolean brightnessModeEnable = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1) == 1;
            increaseSettingReferenceLocked(context, USER_SETTING_BRIGHTNESS_MODE);
            if (brightnessModeEnable) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_BRIGHTNESS_MODE_CHANGED, true);
                Slog.d(writer, "disable auto brightness");
                mLocalLog.log(writer + ": disable auto brightness");
            }
        }
    }

    public static void restoreAutoBrightness(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            if (decreaseSettingReferenceLocked(context, USER_SETTING_BRIGHTNESS_MODE) == 0) {
                boolean brightnessModeEnable = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1) == 1;
                if (!brightnessModeEnable && SimpleSettings.Misc.getBoolean(context, USER_SETTING_BRIGHTNESS_MODE_CHANGED, false)) {
                    // Writes automatic mode (1) back once the last reference is released and the
                    // marker is stored.
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
                    SimpleSettings.Misc.delete(context, USER_SETTING_BRIGHTNESS_MODE_CHANGED);

                    Slog.d(writer, "restore auto brightness");
                    mLocalLog.log(writer + ": restore auto brightness");
                }
            }
        }
    }

    // disable notification light pulse
    public static void disableNotificationLightPulse(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // Only a stored 1 counts as the notification light pulsing; it is turned to 0.
            boolean value = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.NOTIFICATION_LIGHT_PULSE, -1) == 1;
            increaseSettingReferenceLocked(context, USER_SETTING_NOTIFICATION_LIGHT_PULSE);
            if (value) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.NOTIFICATION_LIGHT_PULSE, 0);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_NOTIFICATION_LIGHT_PULSE_CHANGED, true);
                Slog.d(writer, "disableNotificationLightPulse");
                mLocalLog.log(writer + ": disableNotificationLightPulse");
            }
        }
    }

    public static void restoreNotificationLightPulse(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // Restores 1 at count 0 if the setting is not 1 and the marker is stored.
            if (decreaseSettingReferenceLocked(context, USER_SETTING_NOTIFICATION_LIGHT_PULSE) == 0) {
                boolean value = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.NOTIFICATION_LIGHT_PULSE, -1) == 1;
                if (!value && SimpleSettings.Misc.getBoolean(context, USER_SETTING_NOTIFICATION_LIGHT_PULSE_CHANGED, false)) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.NOTIFICATION_LIGHT_PULSE, 1);
                    SimpleSettings.Misc.delete(context, USER_SETTING_NOTIFICATION_LIGHT_PULSE_CHANGED);

                    Slog.d(writer, "restoreNotificationLightPulse");
                    mLocalLog.log(writer + ": restoreNotificationLightPulse");
                }
            }
        }
    }

    // disable drive mode
    public static void disableDriveMode(Context context, String writer) {

        // One-way switch: no counter and no marker are kept, so no method in this class turns
        // drive mode back on.
        synchronized (PowerSaveSettingHelper.class) {
            // Any nonzero value counts as on, and a missing setting reads as 0, which counts as
            // off.
            boolean driveModeEnable = Settings.System.getInt(
                    context.getContentResolver(),
                    "drive_mode_drive_mode", 0) != 0;
            if (driveModeEnable) {
                Settings.System.putInt(context.getContentResolver(), "drive_mode_drive_mode", 0);
                Slog.d(writer, "disable drive mode");
                mLocalLog.log(writer + ": disable drive mode");
            }
        }
    }

    //disable torch
    public static void disableTorch(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // Any nonzero torch_state counts as on; the Global flag is cleared first, then the
            // broadcast is sent only if a back-facing camera with a flash exists.
            boolean torch = Settings.Global.getInt(context.getContentResolver(), "torch_state", 0) != 0;
            if (torch) {
                Settings.Global.putInt(context.getContentResolver(), "torch_state", 0);
                // getCameraId can throw CameraAccessException; it is caught so the method returns
                // normally and the disable log lines below still run.
                try {
                    if (getCameraId(context) != null) {
                        setTorch(context, false);
                    }
                } catch (Exception e) {
                    Slog.d(writer, "exception occur when disable torch" + e);
                    mLocalLog.log(writer + ": exception occur when disable torch");
                }
                Slog.d(writer, "disable torch");
                mLocalLog.log(writer + ": disable torch");
            }
        }
    }

    /**
     * Returns the id of the first camera, in getCameraIdList order, that faces back and reports a
     * flash, or null when none does. Both characteristics can come back null, so each is
     * null-checked before the unboxing comparison to avoid a NullPointerException.
     */
    private static String getCameraId(Context context) throws CameraAccessException {
        CameraManager cameraManager = (CameraManager) context.getSystemService(
                Context.CAMERA_SERVICE);
        String[] ids = cameraManager.getCameraIdList();
        for (String id : ids) {
            CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
            Boolean flashAvailable = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            Integer lensDirection = c.get(CameraCharacteristics.LENS_FACING);
            if (flashAvailable != null && flashAvailable && lensDirection != null &&
                    lensDirection == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        return null;
    }

    /**
     * The torch is switched by a broadcast carrying the requested state as a boolean extra;
     * sendBroadcast returns at once and no result is awaited.
     */
    private static void setTorch(Context context, boolean newState) {
        Intent torchIntent = new Intent("miui.intent.action.TOGGLE_TORCH");
        torchIntent.putExtra("miui.intent.extra.IS_ENABLE", newState);
        context.sendBroadcast(torchIntent);
    }

    // disable paper mode
    public static void disablePaperMode(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // Paper mode is a MiuiSettings boolean defaulting to false, so an absent key counts as
            // off and nothing is counted beyond the reference.
            boolean value = MiuiSettings.System.getBoolean(context.getContentResolver(),
                    "screen_paper_mode_enabled", false);
            increaseSettingReferenceLocked(context, USER_SETTING_PAPER);
            if (value) {
                MiuiSettings.System.putBoolean(context.getContentResolver(),
                        "screen_paper_mode_enabled", false);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_PAPER_CHANGED, true);
                Slog.d(writer, "disable paper mode");
                mLocalLog.log(writer + ": disable paper mode");
            }
        }
    }

    public static void restorePaperMode(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            if (decreaseSettingReferenceLocked(context, USER_SETTING_PAPER) == 0) {
                // Paper mode is switched back on only at count 0, with the mode still off and the
                // marker stored.
                boolean value = MiuiSettings.System.getBoolean(context.getContentResolver(),
                        "screen_paper_mode_enabled", false);
                if (!value && SimpleSettings.Misc.getBoolean(context, USER_SETTING_PAPER_CHANGED, false)) {
                    MiuiSettings.System.putBoolean(context.getContentResolver(),
                            "screen_paper_mode_enabled", true);
                    SimpleSettings.Misc.delete(context, USER_SETTING_PAPER_CHANGED);

                    Slog.d(writer, "restore paper mode");
                    mLocalLog.log(writer + ": restore paper mode");
                }
            }
        }
    }

    // disable pickup wakeup
    public static void disablePickupWakeup(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // Pickup wakeup is a MiuiSettings boolean defaulting to false; only true is switched
            // off and marked.
            boolean value = MiuiSettings.System.getBoolean(context.getContentResolver(),
                    PICK_UP_GESTURE_WAKEUP_MODE, false);
            increaseSettingReferenceLocked(context, USER_SETTING_PICKUP_WAKEUP);
            if (value) {
                MiuiSettings.System.putBoolean(context.getContentResolver(),
                        PICK_UP_GESTURE_WAKEUP_MODE, false);
                SimpleSettings.Misc.putBoolean(context, USER_SETTING_PICKUP_WAKEUP_CHANGED, true);
                Slog.d(writer, "disable paper mode");
                mLocalLog.log(writer + ": disable pickup wakeup");
            }
        }
    }

    public static void restorePickupWakeup(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            if (decreaseSettingReferenceLocked(context, USER_SETTING_PICKUP_WAKEUP) == 0) {
                // Restores true at count 0 if the mode is still off and the marker is stored.
                boolean value = MiuiSettings.System.getBoolean(context.getContentResolver(),
                        PICK_UP_GESTURE_WAKEUP_MODE, false);
                if (!value && SimpleSettings.Misc.getBoolean(context, USER_SETTING_PICKUP_WAKEUP_CHANGED, false)) {
                    MiuiSettings.System.putBoolean(context.getContentResolver(),
                            PICK_UP_GESTURE_WAKEUP_MODE, true);
                    SimpleSettings.Misc.delete(context, USER_SETTING_PICKUP_WAKEUP_CHANGED);

                    Slog.d(writer, "restore pickup wakeup");
                    mLocalLog.log(writer + ": restore pickup wakeup");
                }
            }
        }
    }

    // disable wakeup for notification
    public static void disableWakeupForKeyguardNotification(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            // Any positive value counts as on; the value itself, not just a flag, is saved in the
            // marker. Example: 2 is found, the setting becomes 0 and the marker stores 2.
            int value = Settings.System.getInt(context.getContentResolver(),
                    "wakeup_for_keyguard_notification", 0);
            increaseSettingReferenceLocked(context, USER_WAKEUP_FOR_KEYGUARD_NOTIFICATION);
            if (value > 0) {
                Settings.System.putInt(context.getContentResolver(),
                        "wakeup_for_keyguard_notification", 0);
                SimpleSettings.Misc.putInt(context, USER_WAKEUP_FOR_KEYGUARD_NOTIFICATION_CHANGED, value);
                Slog.d(writer, "disable wakeup keyguard notification");
                mLocalLog.log(writer + ": disable wakeup keyguard notification");
            }
        }
    }

    public static void restoreWakeupForKeyguardNotification(Context context, String writer) {

        synchronized (PowerSaveSettingHelper.class) {
            if (decreaseSettingReferenceLocked(context, USER_WAKEUP_FOR_KEYGUARD_NOTIFICATION) == 0) {
                // A value other than 0 here means the setting was changed again after the disable,
                // and that newer value is kept.
                int value = Settings.System.getInt(context.getContentResolver(),
                        "wakeup_for_keyguard_notification", 0);
                // A missing marker reads as 0, which fails the lastValue > 0 test, so nothing is
                // restored. Continuing the example, at count 0 with the setting still 0 the stored
                // 2 is written back and the marker deleted.
                int lastValue = SimpleSettings.Misc.getInt(context,
                        USER_WAKEUP_FOR_KEYGUARD_NOTIFICATION_CHANGED, 0);
                if (value == 0 && lastValue > 0) {
                    Settings.System.putInt(context.getContentResolver(),
                            "wakeup_for_keyguard_notification", lastValue);
                    SimpleSettings.Misc.delete(context, USER_WAKEUP_FOR_KEYGUARD_NOTIFICATION_CHANGED);

                    Slog.d(writer, "restore wakeup keyguard notification");
                    mLocalLog.log("restore wakeup keyguard notification");
                }
            }
        }
    }

    /**
     * Prints a header and then the retained LocalLog lines in the order they were logged; nothing
     * is cleared, so repeated dumps show the same lines until newer ones push them out.
     */
    public static void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("dump PowerSaveSettingHelper: ");
        mLocalLog.dump(fd, pw, args);
    }
}
