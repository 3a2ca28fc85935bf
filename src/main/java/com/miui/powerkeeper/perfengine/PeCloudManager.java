/*
 * Keeps one process-wide manager that reloads the stored perf-engine cloud config on its own
 * handler thread and hands it to registered listeners. A reload is queued either by
 * updateCloudConfig() or by a content observer on the "key_perf_engine_upid" setting, and both
 * post the same message. The handler compares the current ROM incremental version with the one
 * saved in shared preferences. On a match it reads the config file through PeCloudUpdate and
 * passes it to listeners; on a mismatch it records the new version and deletes the file instead.
 * The listener list has its own lock because registration can happen on threads other than the one
 * that delivers.
 */
package com.miui.powerkeeper.perfengine;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.PowerLog;
import com.miui.powerkeeper.utils.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

public class PeCloudManager {
    private static final int MSG_PERF_CLOUD_UPDATE = 1;
    private static final String TAG = "PeCloudManager";
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile PeCloudManager mPeCloudManager;
    private Context mContext = null;
    private PeHandler mHandler = null;
    private HandlerThread mHandlerThread = null;
    private List<IPeCloud> mCloudRegisters = new ArrayList<IPeCloud>();
    private final String PERF_NAME = "com.miui.powerkeeper.perfengine_preferences";
    /**
     * onChange only posts a message, so the reload runs on the handler thread whichever thread
     * delivers the change.
     */
    private ContentObserver mCloudObserver = new ContentObserver(mHandler) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.i(TAG, "updateCldConfig onChange");
            mHandler.sendEmptyMessage(MSG_PERF_CLOUD_UPDATE);
        }
    };

    /**
     * The thread is started before PeHandler is built, because getLooper() returns null for a
     * thread that was never started.
     */
    private PeCloudManager(Context ctx) {
        this.mContext = ctx;
        this.mHandlerThread = new HandlerThread("Perfengine_cloud");
        this.mHandlerThread.start();
        this.mHandler = new PeHandler(this.mHandlerThread.getLooper());
        this.mContext.getContentResolver().registerContentObserver(SimpleSettings.Misc.getUriFor("key_perf_engine_upid"),
                false, this.mCloudObserver);
    }

    /**
     * Only the context passed on the first call is kept; contexts passed later are ignored.
     */
    public static PeCloudManager getInstance(Context ctx) {
        if (mPeCloudManager == null) {
            synchronized (PeCloudManager.class) {
                if (mPeCloudManager == null) {
                    mPeCloudManager = new PeCloudManager(ctx);
                }
            }
        }
        return mPeCloudManager;
    }

    /**
     * A null listener is rejected. The same listener added twice is stored twice, and each
     * unregister call removes one copy.
     */
    public void registerCloudUpdateListener(IPeCloud cloudListener) {
        synchronized (mCloudRegisters) {
            if (cloudListener == null) {
                Log.e(TAG, "listener is null!");
                return;
            }

            this.mCloudRegisters.add(cloudListener);
        }
    }

    public void unregisterCloudUpdateListener(IPeCloud cloudListener) {
        synchronized (mCloudRegisters) {
            this.mCloudRegisters.remove(cloudListener);
        }
    }

    public void updateCloudConfig() {
        this.mHandler.sendEmptyMessage(MSG_PERF_CLOUD_UPDATE);
    }

    private class PeHandler extends Handler {

        public PeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            String curRomVersion;
            String prevRomVersion;
            String cldConfig;

            if (msg.what == PeCloudManager.MSG_PERF_CLOUD_UPDATE) {
                curRomVersion = SystemProperties.get("ro.build.version.incremental", "UNKNOWN");
                SharedPrefUtil pref = SharedPrefUtil.getInstance(PeCloudManager.this.mContext,
                        "com.miui.powerkeeper.perfengine_preferences");
                prevRomVersion = pref.getStringValue("ROM_VERSION", "");
                // On the first run the stored version is empty, so this takes the else branch and
                // deletes any config file before anything is delivered.
                if (curRomVersion.equalsIgnoreCase(prevRomVersion)) {
                    cldConfig = PeCloudUpdate.updateCloudConfig(PeCloudManager.this.mContext);
                    if (PowerLog.V) {
                        PowerLog.v(PeCloudManager.TAG, "updateCloudConfig: " + cldConfig);
                    }

                    // A null read means there is no config file, so no listener is called.
                    if (cldConfig == null) {
                        return;
                    }

                    // Holding the lock for the whole loop makes register and unregister wait until
                    // every listener has returned.
                    synchronized (PeCloudManager.this.mCloudRegisters) {

                        for (IPeCloud cloudItem : PeCloudManager.this.mCloudRegisters) {
                            // Only PeGameController listeners receive the config; any other
                            // listener registered here is skipped.
                            if (cloudItem instanceof PeGameController) {
                                cloudItem.update(cldConfig);
                            }
                        }
                    }

                } else {
                    // ROM changed since the config was stored: drop the old cloud config
                    pref.save("ROM_VERSION", curRomVersion);
                    // Listeners are not notified here. Now that the version is saved, the next
                    // message after a fresh download delivers the new file.
                    boolean ret = PeCloudUpdate.deleteCloudConfig(PeCloudManager.this.mContext);
                    if (PowerLog.V) {
                        PowerLog.v(PeCloudManager.TAG, "updateCloudConfig isDelete: " + ret);
                    }
                }
            }
        }
    }
}
