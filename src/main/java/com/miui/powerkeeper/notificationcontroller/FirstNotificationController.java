/*
 * Restricts the network of notifying apps while the device is in power state 1, with all message
 * work serialized on a private HandlerThread. onBootCompleted and onEnable post INIT and ENABLE;
 * once both have run, the power-state listener is registered. Entering state 1 captures the
 * current ProfileConfig and registers a notification listener. Each posted notification becomes an
 * AppInfo, and if its group sets the idle flag, every primary package of that group is restricted
 * and recorded in mNtfApps. Entering a state other than 1 or 2, onDisable or onDestroy unregisters
 * the listener and restores each recorded app's original policy.
 */
package com.miui.powerkeeper.notificationcontroller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface.INotificationListener;
import com.miui.powerkeeper.PowerKeeperInterface.IStateChangedListener;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.profile.ProfileConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirstNotificationController {
    static final String TAG = FirstNotificationController.class.getSimpleName();
    static final boolean DEBUG = Build.IS_DEBUGGABLE;

    private static final int LEVEL = 1;

    private static final int MSG_INIT = 1;
    private static final int MSG_ENABLE = 2;
    private static final int MSG_IDLE_STATE = 3;
    private static final int MSG_UNLOCK_STATE = 4;
    private static final int MSG_NOTIFICATION_POSTED = 16;
    private static final int MSG_KEYGUARD_NOTIFICATION_POSTED = 17;

    Context mContext = null;
    private HandlerThread mThread = null;
    ControllerHandler mHandler = null;

    // Services used by FirstNotificationController.
    WifiManager mWifiManager = null;
    ConnectivityManager mConnectivityManager = null;
    TelephonyManager mTelephonyManager = null;
    private PowerKeeperManager mPowerKeeperManager;

    private boolean isStarted = false;

    /**
     * Guards isStarted, mProfileConfig, mNtfApps and mSystemManager between the handler thread and
     * onDisable or onDestroy, which run handleUnlockState on the caller's thread.
     */
    private Object mLock = new Object();
    /**
     * Keyed by package name; the first AppInfo stored for a package holds its pre-restriction
     * policy snapshot, which is why later ones for the same package are not stored.
     */
    private HashMap<String, AppInfo> mNtfApps = null; // Controlled app
    private SystemManager mSystemManager = null; // Controlled modules

    /**
     * Non-null only while started; AppInfo reads it during construction.
     */
    ProfileConfig mProfileConfig = null;

    boolean isInited = false;
    boolean isEnabled = false;// Init state
    private boolean isInitInternal = false;
    private boolean isOnBootCompeted = false;

    private IStateChangedListener powerGroupChangedListener = new ControllerStateListener(this);
    private INotificationListener notificationListener = new ControllerNotificationListener(this);

    public FirstNotificationController(Context context, PowerKeeperManager powerKeeperManager) {
        mContext = context;
        mPowerKeeperManager = powerKeeperManager;

        mThread = new HandlerThread(getClass().getName());
        mThread.start();

        // getLooper blocks until the new thread has prepared its looper, so the handler can be
        // built right away.
        Looper looper = mThread.getLooper();
        mHandler = new ControllerHandler(this, looper);

    }

    public void onCreate() {
    }

    public void onBootCompleted() {

        // Runs once; the services are fetched before MSG_INIT is queued, so any handler work
        // started by it sees them set.
        if (!isOnBootCompeted) {

            isOnBootCompeted = true;

            // Init controlled objects
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            mHandler.obtainMessage(MSG_INIT).sendToTarget();
        }

    }

    public void onDestroy() {
        // The state listener is removed and pending messages are dropped before restoring, so no
        // queued idle or notification message can reapply restrictions afterwards.
        mPowerKeeperManager.unregisterStateChangedListener(powerGroupChangedListener);

        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mThread.getLooper().quit();
        mThread = null;

        // Recover modules from controlled status
        handleUnlockState();
    }

    public void onEnable() {
        mHandler.obtainMessage(MSG_ENABLE).sendToTarget();
    }

    public void onDisable() {

        // Only isEnabled is cleared, so a later onEnable registers the listener again without
        // another INIT.
        if (isEnabled) {

            mPowerKeeperManager.unregisterStateChangedListener(powerGroupChangedListener);
            mHandler.removeCallbacksAndMessages(null);

            // Recover modules from controlled status
            handleUnlockState();

            isEnabled = false;
        }

    }

    final void initInternal() {
        mPowerKeeperManager.registerStateChangedListener(powerGroupChangedListener);

    }

    /**
     * These three methods only queue messages, so listener callbacks return at once and every
     * state change runs on the handler thread in arrival order.
     */
    final void transitionToIdleState() {

        Message message = mHandler.obtainMessage(MSG_IDLE_STATE);
        mHandler.sendMessage(message);
    }

    final void transitionToUnlockState() {

        Message message = mHandler.obtainMessage(MSG_UNLOCK_STATE);
        mHandler.sendMessage(message);
    }

    final void sendNotification(StatusBarNotification ntf) {

        Message message = mHandler.obtainMessage(MSG_NOTIFICATION_POSTED);
        message.obj = ntf;
        mHandler.sendMessage(message);
    }

    final boolean checkEnabled() {
        return isInited && isEnabled;

    }

    final void handleIdleState() {

        synchronized (mLock) {

            // Repeated idle entries while started do nothing. When no profile config is available
            // the controller stays stopped, and a later entry into state 1 retries.
            if (isStarted) {
                if (DEBUG)
                    Log.d(TAG, "handleIdleState, isStarted: " + isStarted);
                return;
            }

            mProfileConfig = mPowerKeeperManager.getCurrentProfileConfig();
            if (mProfileConfig == null) {
                Log.e(TAG, "profileConfig is null");
                return;
            }

            isStarted = true;
            Log.i(TAG, "handleIdleState: started");

            // The notification listener is registered only after isStarted is set and the config
            // is captured, so the first notification finds both.
            mPowerKeeperManager.registerNotificationListener(notificationListener);
        }

    }

    final void handleUnlockState() {

        synchronized (mLock) {

            if (!isStarted) {
                if (DEBUG)
                    Log.d(TAG, "handleUnlockState, isStarted: " + isStarted);
                return;
            }

            isStarted = false;

            Log.i(TAG, "handleUnlockState: stoped");
            // The listener is removed first; notification messages already queued then see
            // isStarted false and return.
            mPowerKeeperManager.unregisterNotificationListener(notificationListener);


            mProfileConfig = null;

            if (mNtfApps != null) {
                // Each recorded app gets back the policy it had before its first restriction.
                for (Map.Entry<String, AppInfo> ntfApp : mNtfApps.entrySet()) {
                    AppInfo appInfo = ntfApp.getValue();
                    if (!appInfo.setToInitialNetworkState())
                        Log.e(TAG, "restoreToStartState: " + ntfApp.getKey() + " setToInitialNetworkState failed!!!");
                    appInfo.clearResource();
                }

                mNtfApps.clear();
                // Nulling the map lets the next start build a fresh one.
                mNtfApps = null;
            }

            if (mSystemManager != null) {
                mSystemManager.setToInitialNetworkState();
                mSystemManager.clearResource();
                mSystemManager = null;
            }

        }
    }

    final void handleNotification(StatusBarNotification ntf) {

        synchronized (mLock) {
            // Check the flag started
            if (!isStarted) {
                Log.i(TAG, "handleNotification, isStarted: " + isStarted);
                return;
            }

            // Init the controlled app list here
            if (mNtfApps == null)
                mNtfApps = new HashMap<String, AppInfo>();

            // Control network according to the read-in policy
            AppInfo appInfo = new AppInfo(this, ntf);

            // The posting app's group decides. Example: group 5 lists packages A and B; a
            // notification from A gives groupId 5, and if that group sets the idle flag both A and
            // B are restricted, A included, because the group lookup uses the same primary list.
            if (appInfo.isIdleNotification()) {
                int groupId = appInfo.getGroupId();
                List<String> followupPkgList = mProfileConfig.getPrimaryPkgList(groupId);

                for (String pkg : followupPkgList) {
                    // A fresh AppInfo is built for each package on every qualifying notification,
                    // so the restriction is reapplied each time, but only the first one recorded
                    // is used for restoring.
                    AppInfo info = new AppInfo(this, pkg);

                    // Record controlled app
                    if (!mNtfApps.containsKey(info.getPackageName()))
                        mNtfApps.put(info.getPackageName(), info);

                    if (info.setNetworkRestrict(true) || DEBUG)
                        Log.d(TAG, "handleNotification: " + info.getPackageName() + " setNetworkRestrict");

                }
            }
        }
    }

}
