/*
 * Runs a bound service that relays battery-heat and network-reachability events to remote
 * listeners and keeps the battery temperature threshold in step with a cloud config. onCreate
 * starts a worker thread and builds the handler on it. It then creates the battery and
 * reachability managers around that handler and registers for cloud-update notices. Listener list
 * and feature bits are guarded by mLock, which MyBinderService also takes. onDestroy unregisters,
 * turns both monitors off and stops the thread.
 */
package com.miui.powerkeeper.feedbackcontrol;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;

public class FeedbackControlService extends Service {

    private static final String TAG = "FeedbackControlService";
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * Worker thread for the handler. It must be started before its looper is requested in
     * onCreate.
     */
    private HandlerThread mThread = new HandlerThread("FeedbackControlService");
    FeedbackControlHandler mHandler;

    public static final int MSG_BATTERY_BECOME_HEAT = 0;
    public static final int MSG_BATTERY_COOL_DOWN = 1;
    public static final int MSG_INTERNET_DISCONNECTED = 2;
    public static final int MSG_INTERNET_RECONNECTED = 3;
    public static final int MSG_GOOGLE_NETWORK_CONNECTED = 4;
    public static final int MSG_GOOGLE_NETWORK_DISCONNECTED = 5;

    BatteryStatusManager mBatteryStatusManager;
    ReachabilityManager mReachabilityManager;

    final Object mLock = new Object();
    /**
     * Raw list of IFeedbackControlListener proxies, filled by MyBinderService. Read and written
     * only while holding mLock.
     */
    final ArrayList mListeners = new ArrayList();

    /**
     * Feature bitmask. Bit 0x01 turns battery temperature monitoring on. The whole value is passed
     * to the reachability manager on change.
     */
    int mFeatureConfig = 0x01;

    /**
     * Runs on the handler thread and calls the matching callback on each listener in registration
     * order, holding mLock so the list cannot change mid-loop.
     */
    final void dispatchFeedbackEvent(int message) {
        synchronized (mLock) {
            int N = mListeners.size();
            for (int i = 0; i < N; i++) {
                IFeedbackControlListener l = (IFeedbackControlListener) mListeners.get(i);
                try {
                    switch (message) {
                        case MSG_BATTERY_BECOME_HEAT:
                            l.batteryBecomeHeat();
                            break;
                        case MSG_BATTERY_COOL_DOWN:
                            l.batteryCoolDown();
                            break;
                        case MSG_INTERNET_DISCONNECTED:
                            l.networkDisconnectFromInternet();
                            break;
                        case MSG_INTERNET_RECONNECTED:
                            l.networkReconnectToInternet();
                            break;
                        case MSG_GOOGLE_NETWORK_CONNECTED:
                            l.googleNetworkConnected();
                            break;
                        case MSG_GOOGLE_NETWORK_DISCONNECTED:
                            l.googleNetworkDisconnect();
                            break;
                    }
                } catch (RemoteException e) {
                    // A failing listener is only logged; the loop continues, so the remaining
                    // listeners still get the event.
                    Log.e(TAG, "dispatchFeedbackEvent to remote exception", e);
                }
            }
        }
    }

    private PowerKeeperInterface.ICloudUpdateListener mCloudUpdateListener = new PowerKeeperInterface.ICloudUpdateListener() {
        @Override
        public void onCloudUpdate() {
            // Guards against a notice arriving before onCreate has built the handler.
            if (mHandler == null) {
                Log.e(TAG, "mHandler is null");
                return;
            }
            // startCloudUpdate does HTTP requests, so it is posted to the worker thread rather
            // than run on the notifying thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The threshold is re-applied only when new content was downloaded. If the
                    // remote digest matches the stored one, nothing changes.
                    if (FeedbackControlServiceUpdate.startCloudUpdate(FeedbackControlService.this)) {
                        updateThermalConfig();
                    }
                }
            });
        }
    };

    private boolean isValidTempThreshold(int temp) {
        // Zero is what getThermalConfig returns when nothing has been stored, so it is treated as
        // "no threshold".
        return (temp != 0);
    }

    final void updateThermalConfig() {
        // Reads the threshold saved in shared preferences by the last successful cloud parse, not
        // the network.
        Bundle data = FeedbackControlServiceUpdate.getThermalConfig(FeedbackControlService.this);
        if (data == null) {
            return;
        }
        int temp = data.getInt(FeedbackControlServiceUpdate.KEY_TEMP_THRESHOLD);
        if (isValidTempThreshold(temp)) {
            if (mBatteryStatusManager != null) {
                mBatteryStatusManager.updateTemperatureThreshold(temp);
            }
        }
    }

    PowerKeeperInterface.CloudUpdateCallback cloudUpdateCallback;

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinderService(this).asBinder();
    }

    @Override
    public void onCreate() {
        // getLooper blocks until the started thread has prepared its looper, so the handler below
        // gets a live looper.
        mThread.start();
        mHandler = new FeedbackControlHandler(this, mThread.getLooper());

        mBatteryStatusManager = new BatteryStatusManager(
                this, mHandler, (mFeatureConfig & 0x01) != 0);
        // The reachability manager starts with config 0, while the battery manager follows bit
        // 0x01 of the initial mFeatureConfig.
        mReachabilityManager = new ReachabilityManager(this, mHandler, 0);
        cloudUpdateCallback = new PowerKeeperInterface.CloudUpdateCallback(mHandler, mCloudUpdateListener);
        // Registration happens last so any cloud notice finds mHandler already set.
        PowerKeeperManager.getInstance(FeedbackControlService.this).registerCloudUpdateListener(cloudUpdateCallback);
    }

    @Override
    public void onDestroy() {
        PowerKeeperManager.getInstance(FeedbackControlService.this)
                .unregisterCloudUpdateListener(cloudUpdateCallback);

        // Monitors are disabled before the thread quits so they stop posting to a dying handler.
        mBatteryStatusManager.enableMonitor(false);
        mReachabilityManager.enableMonitor(0);

        // quitSafely lets messages already due run, then ends the looper.
        mThread.quitSafely();
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("BatteryStatusManager:");
        mBatteryStatusManager.dump(fd, writer, args);

        mReachabilityManager.dump(fd, writer, args);
    }
}
