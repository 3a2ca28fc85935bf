/*
 * Captures a one-shot text snapshot of device state: power threshold, brightness, Wi‑Fi, hotspot,
 * mobile data, volumes, NFC, per-slot network type and a window dump. Unlike the list-based
 * samplers, it keeps no per-sample entries. realProduceSystemLog writes every line straight
 * through addContent and then calls catchLog itself, so each call produces and flushes one
 * complete record. When a setting is missing, the getter falls back to a default and prints the
 * stack trace rather than aborting the snapshot.
 */
package com.miui.powerkeeper.logsystem.log.sampling;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.provider.Settings;

import com.miui.powerkeeper.logsystem.config.ConfigManager;
import com.miui.powerkeeper.logsystem.config.Scene;
import com.miui.powerkeeper.logsystem.log.BaseLog;
import com.miui.powerkeeper.logsystem.utils.LSUtils;

public class CommonStaticLog extends SamplingCatchedLog {

    private static final String COMMON_S_ENABLED = "enabled";
    private static final String COMMON_S_DISABLED = "disabled";
    public static final String FIVEG_ICON_GROUP_SETTING_PREFIX = "5g_icon_group_mode";
    private static final String COMMON_S_ENABLING = "enabling";
    private static final String COMMON_S_DISABLING = "disabling";
    private static final String SETTINGS_SYSTEM_PREF_KEY_NFC_STATE =
            "system_key_nfc_state";
    private  Context mContext;
    public CommonStaticLog(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Returns 0 when the brightness setting is missing, so a logged 0 can mean either an absent
     * setting or a real value of zero.
     */
    private int getBrightness() {
        int level = 0;
        try {
            level = Settings.System.getInt(
                    mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return level;
    }

    /**
     * Only a stored value of exactly 1 counts as enabled; a missing setting (left at 0) or any
     * other value reports disabled.
     */
    private String getMobileDataState() {
        int mode = 0;
        try {
            mode =  Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.MOBILE_DATA);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return mode == 1 ? COMMON_S_ENABLED : COMMON_S_DISABLED;
    }

    /**
     * Reads any Settings.System integer by key and serves all four volume streams; it returns 0
     * when the key is absent.
     */
    private int getVolume(String key) {
        int voice = 0;
        try {
            voice = Settings.System.getInt(mContext.getContentResolver(),
                    key);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return voice;
    }

    /**
     * Maps the four WifiManager state constants to text; any other value, such as
     * WIFI_STATE_UNKNOWN, gives "unknown".
     */
    private String getWifiState() {
        String state;
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        switch(wifiState) {
            case WifiManager.WIFI_STATE_ENABLED:
                state = COMMON_S_ENABLED;
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                state = COMMON_S_ENABLING;
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                state = COMMON_S_DISABLED;
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                state = COMMON_S_DISABLING;
                break;
            default:
                state = "unknown";
        }
        return state;
    }

    /**
     * Same mapping for the hotspot state; any value outside the four listed cases falls to
     * "failed".
     */
    private String getWifiApState() {
        String state;
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiApState();
        switch (wifiState) {
            case WifiManager.WIFI_AP_STATE_ENABLED:
                state = COMMON_S_ENABLED;
                break;
            case WifiManager.WIFI_AP_STATE_ENABLING:
                state = COMMON_S_ENABLING;
                break;
            case WifiManager.WIFI_AP_STATE_DISABLED:
                state = COMMON_S_DISABLED;
                break;
            case WifiManager.WIFI_AP_STATE_DISABLING:
                state = COMMON_S_DISABLING;
                break;
            default:
                state = "failed";
        }

        return state;

    }


    /**
     * Returns "Error" when BaseLog.mScene is null. Otherwise it returns the scene's power
     * multiplied by the configured threshold, converted with String.valueOf.
     */
    private String getThrethold() {
        Scene scene = BaseLog.mScene;
        if (scene == null) {
            return "Error";
        } else {
            return String.valueOf(scene.getPower() * ConfigManager.getInstance(mContext).getThreshold());
        }
    }



    /**
     * Prefers the value stored in the system setting and asks the NFC adapter only when that
     * setting is missing (state forced to -1). With no adapter, or a value matching none of the
     * four NfcAdapter states, the result stays "unknown".
     */
    private String getNFCState() {
        int state = 0;
        try {
            state =  Settings.System.getInt(mContext.getContentResolver(), SETTINGS_SYSTEM_PREF_KEY_NFC_STATE);
        } catch (Settings.SettingNotFoundException e) {
            state = -1;
            e.printStackTrace();
        }
        if (state == -1) {
            NfcManager mNfcManager = (NfcManager) mContext.getSystemService(Context.NFC_SERVICE);
            NfcAdapter nfcAdapter = mNfcManager.getDefaultAdapter();
            if (nfcAdapter != null) {
                state = nfcAdapter.getAdapterState();
            }
        }
        String stateInfo = "unknown";
        switch (state) {
            case NfcAdapter.STATE_ON:
                stateInfo = "on";
                break;
            case NfcAdapter.STATE_OFF:
                stateInfo = "off";
                break;
            case NfcAdapter.STATE_TURNING_ON:
                stateInfo = "truning on";
                break;
            case NfcAdapter.STATE_TURNING_OFF:
                stateInfo = "truning off";
                break;
            default:
                break;
        }
        return stateInfo;
    }

    private String getWindow() {
        return LSUtils.execShellCommandForResult("dumpsys window d", 0, "Application tokens in", "");
    }

    /**
     * Reads the setting named by the prefix plus the subId, so subId 1 reads
     * "5g_icon_group_mode1". A value of 1 maps to 5G NSA and 2 to 5G SA; a missing setting
     * (treated as 0) or any other value maps to Other.
     */
    private String getNetworkType(int subId) {
        int type;
        try {
            type = Settings.Global.getInt(mContext.getContentResolver(), FIVEG_ICON_GROUP_SETTING_PREFIX + subId);
        } catch (Settings.SettingNotFoundException e) {
            type = 0;
            e.printStackTrace();
        }
        return (type == 1) ? "5G NSA" : (type == 2) ? "5G SA" : "Other";
    }


    @Override
    public String getInterfaceName() {
        return "CommonStatus";
    }

    @Override
    public int getInterfaceLogType() {
        return 0;
    }

    /**
     * Each getter runs in this order and its line is appended at once, so the record follows the
     * same order.
     */
    @Override
    protected boolean realProduceSystemLog(String cmd) {
        addContent("Power threshold: " + getThrethold() + "mAh");
        addContent("Brightness: " + getBrightness());
        addContent("Wifi state: " + getWifiState());
        addContent("Mobild data state: " + getMobileDataState());
        addContent("Wifi Ap state: " + getWifiApState());
        addContent("Volume: alarm-" + getVolume(Settings.System.VOLUME_ALARM)
                + " music-"+ getVolume(Settings.System.VOLUME_MUSIC)
                + " ring-" + getVolume(Settings.System.VOLUME_RING)
                + " voice-" + getVolume(Settings.System.VOLUME_VOICE));
        addContent("Nfc state: " + getNFCState());
        // The header and the combined slot line are separate addContent calls, so each ends with
        // its own line break.
        addContent("Phone Network type: ");
        String slot0Info = "    Slot0 : " + getNetworkType(0) + ", ";
        String slot1Info = "Slot1: " + getNetworkType(1);
        addContent(slot0Info + slot1Info);
        addContent("Window display area:");
        addContent(getWindow());

        // Flushes immediately, so every call yields one self-contained snapshot instead of
        // accumulating samples.
        catchLog();
        return true;
    }
}
