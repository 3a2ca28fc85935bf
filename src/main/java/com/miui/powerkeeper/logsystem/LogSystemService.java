/*
 * Android service that switches battery-drop logging on and off according to configuration.
 * onCreate builds a handler on the shared background thread, posts MSG_INIT, and watches three
 * settings keys. Init loads the local and cloud config, creates LogManager and posts
 * MSG_UPDATE_CONFIG. That message enables or disables the service to match
 * ConfigManager.isFeatureEnabled. While the service is enabled, a battery listener tells
 * LogManager each time the level falls by exactly one on battery power. dump prints the config and
 * log state for dumpsys.
 */
package com.miui.powerkeeper.logsystem;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.logsystem.config.ConfigManager;
import com.miui.powerkeeper.logsystem.log.LogManager;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class LogSystemService extends Service {

    public static final String TAG = "LS-LogSystemService";

    public static final int MSG_INIT = 0;
    public static final int MSG_UPDATE_CONFIG = 1;


    MyHandler mHandler;

    /**
     * True only between enable and disable; MSG_UPDATE_CONFIG compares it with the config so that
     * each runs only when the state changes.
     */
    boolean mLogSystemEnabled = false;

    ConfigManager mConfigManager;

    LogManager mLogManager;

    /**
     * Starts at 0, so the first unplugged callback never counts as a drop.
     */
    int mLastBatteryLevel = 0;

    private PowerKeeperManager mPowerKeeperManager;
    private PowerKeeperInterface.BatteryChangedCallback mBatteryChangedCallback;

    private PowerKeeperInterface.BatteryStatusListener mBatteryStatusReceiver = new PowerKeeperInterface.BatteryStatusListener() {
        @Override
        public void onBatteryChanged(int status, int health,
                                     int level, int temperature, int plugType, int scale) {
            Log.d(TAG, "onBatteryChanged, mLastBatteryLevel = " + mLastBatteryLevel + ", status = " + status + ", level = " + level + ", plug = " + plugType
                    + ", scale = " + scale);

            // Plugged-in updates return before mLastBatteryLevel is touched. Example: last seen
            // 50, charged to 60, unplugged at 60 gives 50−60 ≠ 1 and stores 60; then 59 is noted.
            if (plugType != 0 ) return;

            // Only a one-step fall counts: 80→79 is noted, while 80→78 (a skipped update) and any
            // rise are not.
            if ((mLastBatteryLevel - level) == 1) {
                mLogManager.noteBatteryStatsChanged();
            }

            mLastBatteryLevel = level;
        }
    };


    class MyHandler extends Handler {
        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage Msg ID:" + msg.what);

            switch (msg.what) {
                case MSG_INIT:
                    doInit();
                    break;

                case MSG_UPDATE_CONFIG:
                    Log.d(TAG, "handleMessage mLogSystemEnabled:" + mLogSystemEnabled + ", localConfig: " + mConfigManager.isFeatureEnabled());
                    boolean localConfig = mConfigManager.isFeatureEnabled();

                    // Repeated updates with an unchanged config fall through both branches and do
                    // nothing.
                    if (!mLogSystemEnabled && localConfig) {
                        enable();
                    } else if (mLogSystemEnabled && !localConfig) {
                        disable();
                    }
                    break;
            }
        }
    }



    /**
     * mHandler is assigned in onCreate, after field initializers run, so this observer receives a
     * null Handler. updateCloudConfig therefore runs on onChange's thread, and only the enable or
     * disable decision is posted to mHandler.
     */
    private ContentObserver mCloudObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Log.d(TAG, "mCloudObserver onChange.");

            // Null until MSG_INIT is handled. The message posted below is still queued behind
            // MSG_INIT, because onCreate posts MSG_INIT before it registers the observer.
            if (mConfigManager != null) {
                mConfigManager.updateCloudConfig();
            }

            mHandler.sendEmptyMessage(MSG_UPDATE_CONFIG);
        }
    };

    private void disable() {
        Log.d(TAG, "service disable.");

        mLogSystemEnabled = false;
        // The callback is cleared and dropped so that a later enable registers a new one.
        mPowerKeeperManager.unregisterBatteryChangedListener(mBatteryChangedCallback);
        if (mBatteryChangedCallback != null) {
            mBatteryChangedCallback.clearStatus();
            mBatteryChangedCallback = null;
        }
    }


    private void enable() {
        Log.d(TAG, "service enable.");

        mLogSystemEnabled = true;
        mBatteryChangedCallback = new PowerKeeperInterface.BatteryChangedCallback(mHandler, mBatteryStatusReceiver);
        mPowerKeeperManager.registerBatteryChangedListener(mBatteryChangedCallback);

    }


    private void doInit() {
        //get configs
        mConfigManager = ConfigManager.getInstance(this);
        // Local config loads first, then the cloud config is fetched over it.
        mConfigManager.initLocalConfig();
        mConfigManager.updateCloudConfig();

        mLogManager = new LogManager(this);

        // Makes the first enable-or-disable decision once config and LogManager exist.
        mHandler.sendEmptyMessage(MSG_UPDATE_CONFIG);
    }


    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("======== LogSystemService start (dumpsys activity service com.miui.powerkeeper/.logsystem.LogSystemService) ========");
        // -c/-config, -i and -s each return early, skipping the feature line, the log dump and the
        // end banner; -i passes the whole argument array on.
        if (args != null && args.length > 0) {
            switch (args[0]) {
                case "-c":      //cloud config
                case "-config":
                    writer.println("Cloud config: " + mConfigManager.getCloudConfigString());
                    writer.println("Local config: " + mConfigManager.getLocalConfig());
                    return;
                case "-i":
                    mLogManager.dumpInterfaceLog(args);
                    return;

                case "-s":
                    // -s prints nothing when LogManager or its shell-command log is absent.
                    if (mLogManager != null && mLogManager.mShellCmdLogs != null) {
                        mLogManager.mShellCmdLogs.dump(writer, args);
                    }
                    return;

            }
        }

        writer.println("is Feature enabled: " + mLogSystemEnabled );

        if (mLogManager != null) {
            mLogManager.dumpLog(writer);
        }

        writer.println("======== LogSystemService end ========");
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws; the service is meant to be started, not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system does not recreate the service until it is started
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "service create.");

        mPowerKeeperManager = PowerKeeperManager.getInstance();

        mHandler = new MyHandler(BackgroundThread.getHandler().getLooper());
        mHandler.sendEmptyMessage(MSG_INIT);

        getContentResolver().registerContentObserver(SimpleSettings.Misc.getUriFor("log_system_config"), false, mCloudObserver);
        getContentResolver().registerContentObserver(SimpleSettings.Misc.getUriFor("log_system_config_params"), false, mCloudObserver);
        getContentResolver().registerContentObserver(SimpleSettings.Misc.getUriFor("log_system_config_params2"), false, mCloudObserver);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // One call removes the observer from all three settings URIs it was registered for.
        getContentResolver().unregisterContentObserver(mCloudObserver);

        // Unregisters the battery listener, so LogManager gets no more notes before it is
        // destroyed below.
        disable();

        if (mLogManager != null) {
            mLogManager.destroy();
        }
    }

}
