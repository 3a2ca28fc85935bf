/*
 * Keeps a per-app user profile file in the app's files folder in step with installed packages, and
 * tells PowerKeeperManager after each change. Reads, writes and the low-fps toggle go through
 * ProfileConfig while holding the shared lock. A successful change posts a task to a background
 * handler, and that task re-runs the manager's onEnable or onDisable. onCreate must come before
 * any change is made, because it creates that handler and registers the package, cloud and
 * user-status callbacks. Each of those callbacks rebuilds the profile from the running users'
 * packages.
 */
package com.miui.powerkeeper.profile;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface.CloudUpdateCallback;
import com.miui.powerkeeper.PowerKeeperInterface.ICloudUpdateListener;
import com.miui.powerkeeper.PowerKeeperInterface.IPackageManagerListener;
import com.miui.powerkeeper.PowerKeeperInterface.IUserStatusChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.PackageManagerCallback;
import com.miui.powerkeeper.PowerKeeperInterface.UserStatusChangedCallback;
import com.miui.powerkeeper.PowerKeeperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProfileConfigManager {
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;
    private static final String TAG = "ProfileConfigManager";

    Context mContext;
    /**
     * Lock supplied by the caller and shared with it; every profile file access and every manager
     * enable/disable call here synchronizes on it.
     */
    Object mLock;
    PowerKeeperManager mPowerKeeperManager;
    private String mUserProfile;
    Handler mHandler;
    /**
     * Makes init run only once, so a repeated onCreate neither starts a second thread nor
     * registers the callbacks twice.
     */
    private boolean isInited;

    public ProfileConfigManager(Context context, PowerKeeperManager manager, Object lock) {
        // The app's files folder, which is /data/data/com.miui.powerkeeper/files for the owner.
        mUserProfile = new File(context.getFilesDir(), ProfileConfig.USER_DATA_PROFILE_CONF).getPath();
        isInited = false;
        // The profile is rebuilt only when startUpdate returns true; startUpdate is handed the
        // lock itself, so it is called outside the synchronized block.
        mCloudUpdateListener = new ICloudUpdateListener() {

            @Override
            public void onCloudUpdate() {
                if (ProfileCloudUpdate.startUpdate(mContext, mLock)) {
                    synchronized (mLock) {
                        onPackageChanged();
                    }
                }
            }
        };
        // Only a change in a user's running state rebuilds the profile, since it changes which
        // users' packages onPackageChanged collects; the other user events are ignored.
        mUserStatusChangedListener = new IUserStatusChangedListener() {
            @Override
            public void onUserRunningStatusChange(int userId, boolean isRunning) {
                synchronized (mLock) {
                    onPackageChanged();
                }
            }

            @Override
            public void onUserForegroundStatusChange(int userId, boolean isForeground) {}

            @Override
            public void onUserEnableStatusChange(int userId, boolean isEnabled) {}

            @Override
            public void onXSpaceStatusChange(int userId, boolean isXSpace) {}
        };
        // These fields are assigned after the listeners are built, which works because the
        // listeners read mContext and mLock only when invoked.
        mContext = context;
        mPowerKeeperManager = manager;
        mLock = lock;
    }

    public void onCreate() {
        init();
    }

    public String readUserProfile() {
        if (DEBUG) {
            Log.d(TAG, "readUserProfile");
        }
        synchronized (mLock) {
            return ProfileConfig.readUserProfile(mContext, mUserProfile);
        }
    }

    public boolean writeUserProfile(String content) {
        if (DEBUG) {
            Log.d(TAG, "writeUserProfile");
        }
        synchronized (mLock) {
            // The profile is reported as changed and true is returned only when ProfileConfig says
            // the write succeeded.
            if (ProfileConfig.writeUserProfile(mContext, mUserProfile, content, mUserProfile)) {
                notifyAfterChangeProfile();
                return true;
            }
            return false;
        }
    }

    public void setLowFpsMode(boolean isLowFps) {
        if (DEBUG) {
            Log.d(TAG, "setLowFpsMode " + isLowFps);
        }
        synchronized (mLock) {
            // Nothing is posted when ProfileConfig returns false for the new mode.
            if (ProfileConfig.setLowFpsMode(mContext, mUserProfile, isLowFps)) {
                notifyAfterChangeProfile();
            }
        }
    }

    public boolean getLowFpsMode() {
        synchronized (mLock) {
            boolean ret = ProfileConfig.getLowFpsMode(mContext, mUserProfile);
            if (DEBUG) {
                Log.d(TAG, "getLowFpsMode, ret = " + ret);
            }
            return ret;
        }
    }

    public ProfileConfig createFromFile(String fileName) {
        if (DEBUG) {
            Log.d(TAG, "createFromFile " + fileName);
        }
        synchronized (mLock) {
            return ProfileConfig.createFromFile(mContext, fileName);
        }
    }

    /**
     * The manager is re-applied by posting to the handler thread rather than inline, so it runs
     * after the caller has released the lock and then takes the lock again. mHandler is only set
     * in init, so this needs onCreate to have run first.
     */
    private void notifyAfterChangeProfile() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (mLock) {
                    if (mPowerKeeperManager.isEnabled()) {
                        mPowerKeeperManager.onEnable();
                    } else {
                        mPowerKeeperManager.onDisable();
                    }
                }
            }
        });
    }

    private void init() {
        if (isInited)
            return;
        isInited = true;
        // getLooper waits until the started thread has a looper, so the handler below is bound to
        // a live background queue.
        final HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper looper = thread.getLooper();
        mHandler = new Handler(looper);

        // Package events are delivered on mHandler; ready, added, removed and registration events
        // trigger a rebuild, while uid removal does nothing.
        PackageManagerCallback packageManagerCallback = new PackageManagerCallback();
        packageManagerCallback.handler = mHandler;
        packageManagerCallback.listener = new IPackageManagerListener() {

            @Override
            public void onUserReadyPackageAdded(int userId, Map userApps) {
                synchronized (mLock) {
                    onPackageChanged();
                }
            }

            @Override
            public void onPackageAdded(int userId, String pkgName, int uid) {
                synchronized (mLock) {
                    onPackageChanged();
                }
            }

            @Override
            public void onPackageRemoved(int userId, String pkgName, int uid) {
                synchronized (mLock) {
                    onPackageChanged();
                }
            }

            @Override
            public void onUidRemoved(int userId, int uid) {
            }

            @Override
            public void onRegistered() {
                synchronized (mLock) {
                    onPackageChanged();
                }
            }
        };
        mPowerKeeperManager.registerPackageChangedListener(packageManagerCallback);

        mCloudUpdateCallback = new CloudUpdateCallback();
        mCloudUpdateCallback.handler = mHandler;
        mCloudUpdateCallback.listener = mCloudUpdateListener;
        mPowerKeeperManager.registerCloudUpdateListener(mCloudUpdateCallback);

        mUserStatusChangedCallback = new UserStatusChangedCallback (
            mHandler, mUserStatusChangedListener);
        mPowerKeeperManager.getUserCheckManager().registerUserStatusChangeListener(
            mUserStatusChangedCallback);
    }

    /**
     * Callers hold mLock. The method gathers the package-name keys of each running user's map; for
     * example, users 0 and 10 with 3 and 2 packages give a 5-item list, with names repeated if
     * both users have them. It then rewrites the profile and re-applies the manager.
     */
    final void onPackageChanged() {
        int[] userIds = mPowerKeeperManager.getUserCheckManager().getRunningUsers();
        List<String> pkgs = new ArrayList<String>();
        for (int i = 0; i < userIds.length; ++ i) {
            int id = userIds[i];
            pkgs.addAll(new ArrayList<String>(mPowerKeeperManager.getPackageUidsMap(id).keySet()));
        }
        if (DEBUG) {
            Log.d(TAG, "onPackageChanged, " + pkgs);
        }
        ProfileConfig.checkAppsAndReWriteProfile(mContext, mUserProfile, pkgs);
        notifyAfterChangeProfile();
        pkgs.clear();
    }

    private CloudUpdateCallback mCloudUpdateCallback;
    private ICloudUpdateListener mCloudUpdateListener;
    protected UserStatusChangedCallback mUserStatusChangedCallback;
    private IUserStatusChangedListener mUserStatusChangedListener;

}
