/*
 * Watches a sysfs noise-state file and turns a performance lock on or off by sending broadcasts,
 * depending on what the file holds. A cloud-delivered JSON switch gates this behavior. The
 * singleton is created by init, but only on devices whose name is in a fixed list. Its constructor
 * reads the cloud setting, registers a settings observer that re-reads it, and starts a
 * FileObserver on the file. Each read of the file calls perfByStatemachine, which acquires when
 * the trimmed content equals "10000" and releases otherwise. onCloudFunctionUpdated writes the
 * JSON value into settings, and that write fires the observer.
 */
package com.miui.powerkeeper.statemachine;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.util.LocalLog;
import android.util.Log;

import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class NoiseCpuHandler extends Handler {
    private static final String TAG = "NoiseCpuHandler";
    private final boolean DBG_CPU;
    /**
     * Bounded buffer holding the most recent 128 messages from writeLocalLog, printed by dump.
     */
    private LocalLog mLocalLog = new LocalLog(128);
    /**
     * Set once inside the synchronized init; getInstance returns null until then, and on
     * unsupported devices it stays null.
     */
    private static NoiseCpuHandler sInstance;
    // Not final, so that a test off the device can point it at its own file.
    private static String NOISE_STATE_FILE =
            "/sys/class/thermal/thermal_message/voice_receiver_state";
    private static final String CLOUD_NOISE_CPU_TUNING = "noise_cpu_tuning";
    /**
     * Sent unchanged as the "cmd" extra of every acquire broadcast.
     */
    private static final String mCmd = "perflock#0x03400000_3_0x01c3c000_0#3600";
    private                 Context mContext;
    private                 NoiseStateListener mNoiseStateListener = null;
    private String mNoiseProperty = "";
    private boolean mIsFeatureOn;
    /**
     * True after an acquire broadcast and false after a release; it starts false, so a first read
     * that does not match only logs.
     */
    private boolean mIsBoost;
    public static final String ACTION_MTK_PERF_LOCK_ACQUIRE = "joyo_mtk_perfLockAcquire";
    public static final String ACTION_MTK_PERF_LOCK_RELEASE_HANDLER = "joyo_mtk_perfLockReleaseHandler";
    private NoiseCpuHandler(Context context, Looper looper) {
        super(looper);
        DBG_CPU = Log.isLoggable("power.cpu", Log.DEBUG);
        mIsFeatureOn = false;
        mIsBoost = false;
        Log.i(TAG, "NoiseCpuHandler constructive");
        mContext = context;
        ContentResolver cr = ContextHelper.getContentResolverForUser(context, UserHandle.SYSTEM);
        // Constructed with this handler, so onChange runs on the looper passed to init.
        ContentObserver observer = new ContentObserver(this) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                updateConfig();
            }
        };
        cr.registerContentObserver(SimpleSettings.Misc.getUriFor(CLOUD_NOISE_CPU_TUNING),
                false,
                observer);
        // Runs before the listener is built because the NoiseStateListener constructor reads the
        // file at once, and that read already consults mIsFeatureOn.
        updateConfig();
        mNoiseStateListener = new NoiseStateListener(NOISE_STATE_FILE);
        mNoiseStateListener.startWatching();
    }

    static NoiseCpuHandler getInstance() {
        return sInstance;
    }

    static synchronized NoiseCpuHandler init(Context context,
                                             Looper looper) {
        if (!isSupportDevice()) {
            Log.i(TAG, "NoiseCpuHandler init failed");
            return null;
        }
        if (sInstance == null) {
            sInstance = new NoiseCpuHandler(context, looper);
        }
        return sInstance;
    }

    private static boolean isSupportDevice() {
        return ArrayUtils.contains(new String[]{"ares", "aresin"},
                Build.DEVICE);
    }

    /**
     * Static, so it works before init. It writes only when the value differs, which avoids firing
     * the observer for nothing. A missing key yields "", and updateConfig treats a stored "" as no
     * config.
     */
    public static void onCloudFunctionUpdated(Context context,
                                              JSONObject json) {
        if (!isSupportDevice()) {
            return;
        }
        String newCloud = json.optString(CLOUD_NOISE_CPU_TUNING, "");
        String curCloud = SimpleSettings.Misc.getString(context, CLOUD_NOISE_CPU_TUNING, "");
        if (!newCloud.equals(curCloud)) {
            SimpleSettings.Misc.putString(context, CLOUD_NOISE_CPU_TUNING, newCloud);
        }
    }

    private class NoiseStateListener extends FileObserver {
        public NoiseStateListener(String path) {
            super(path);
            // Reads once at construction so the state already in the file is acted on without
            // waiting for a change.
            updateNoiseState(path);
        }

        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                // Only MODIFY events trigger a re-read; every other event type is ignored.
                case FileObserver.MODIFY:
                    updateNoiseState(path);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends only on edges: acquire when isCall is true and no boost is held, release when isCall
     * is false and a boost is held. When the feature is off, it sends nothing and leaves mIsBoost
     * unchanged.
     */
    private void perfByStatemachine(Context context, boolean isCall) {
        if (!mIsFeatureOn) return;
        if (isCall) {
            if (!mIsBoost) {
                writeLocalLog("perfByStatemachine perfLockAcquire");
                Intent intent = new Intent(ACTION_MTK_PERF_LOCK_ACQUIRE);
                intent.putExtra("cmd", mCmd);
                intent.setPackage("com.xiaomi.joyose");
                context.sendBroadcast(intent);
                mIsBoost = true;
            } else {
                writeLocalLog("perfByStatemachine acquire return, already boost");
            }
        } else {
            if (mIsBoost) {
                writeLocalLog("perfByStatemachine perfLockRelease");
                Intent intent = new Intent(ACTION_MTK_PERF_LOCK_RELEASE_HANDLER);
                intent.setPackage("com.xiaomi.joyose");
                context.sendBroadcast(intent);
                mIsBoost = false;
            } else {
                writeLocalLog("perfByStatemachine release return, already no boost");
            }
        }
    }

    /**
     * Copies the stream in 512-byte chunks until read returns 0 or -1. For a 6-byte file, one
     * chunk of 6 is copied, the next read returns -1, and a 6-byte array comes back. Any exception
     * yields null.
     */
    private static byte[] readInputStream(FileInputStream inputStream) {
        byte[] buffer = new byte[512];
        int readed = 0;
        ByteArrayOutputStream outputSteam = new ByteArrayOutputStream();
        try {
            while( (readed = inputStream.read(buffer, 0, 512)) > 0 ) {
                outputSteam.write(buffer, 0, readed);
            }
            return outputSteam.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "readInputStream " + e);
            return null;
        } finally {
            try {
                outputSteam.close();
            } catch (IOException e1) {
                Log.e(TAG, "readInputStream " + e1);
            }
        }
    }

    /**
     * An empty setting or malformed JSON leaves mIsFeatureOn at its previous value; valid JSON
     * without "fucSwitch" sets it to false.
     */
    private void updateConfig() {
        String newCloudSetting = "";
        newCloudSetting = SimpleSettings.Misc.getString(mContext,
                CLOUD_NOISE_CPU_TUNING, "");
        if (newCloudSetting.isEmpty()) {
            if (DBG_CPU) {
                Log.d(TAG, "updateConfig empty cloud");
            }
            return;
        }

        try {
            JSONObject object = new JSONObject(newCloudSetting);
            mIsFeatureOn = object.optBoolean("fucSwitch", false);
        } catch (JSONException e) {
            Log.e(TAG, "updateConfig error", e);
        }
        if (DBG_CPU) {
            Log.i(TAG, "updateConfig newCloud=" + newCloudSetting +
                    " mIsFeatureOn=" + mIsFeatureOn);
        }
    }

    private void updateNoiseState(String filePath) {
        FileInputStream fis = null;
        try {
            // Opens NOISE_STATE_FILE whatever filePath holds.
            File file = new File(NOISE_STATE_FILE);
            fis = new FileInputStream(file);
            // A null buffer makes the String constructor throw, and the catch below logs that
            // instead of changing boost state.
            byte[] buffer = NoiseCpuHandler.readInputStream(fis);
            // trim strips a trailing newline, so a file containing "10000\n" still matches.
            mNoiseProperty = new String(buffer).trim();
            writeLocalLog("mNoiseProperty = " + mNoiseProperty);
            if (mNoiseProperty.equals("10000")) {
                perfByStatemachine(mContext, true);
            } else {
                perfByStatemachine(mContext, false);
            }
        } catch (Exception e) {
            Log.e("", "read noise state failed", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    Log.e(TAG, "can not get noise state " + e1);
                }
            }
        }
    }

    private void writeLocalLog(String logStr) {
        Log.i(TAG, logStr);
        mLocalLog.log(logStr);
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("dump NoiseCpuHandler mIsFeatureOn=" + mIsFeatureOn);
        mLocalLog.dump(fd, pw, args);
    }
}
