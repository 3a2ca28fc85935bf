/*
 * Keeps a cached map from package name to uid for each running user and for the XSpace user, and
 * tells registered callbacks when those maps change. One instance is created lazily. Its
 * constructor starts a background handler thread, subscribes to user-status changes and package
 * events for all users on that thread's looper, and then fills the maps. The user maps and the
 * callback list are guarded by mLock. Listeners are called through runnables posted to each
 * callback's handler, so they hear about changes asynchronously, and readers receive copies of the
 * maps.
 */
package com.miui.powerkeeper.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;
import android.util.ArraySet;
import android.util.SparseArray;

import com.android.internal.os.BackgroundThread;
import com.google.android.collect.Lists;
import com.miui.powerkeeper.PowerKeeperInterface.IPackageManagerRegister;
import com.miui.powerkeeper.PowerKeeperInterface.IUserStatusChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.PackageManagerCallback;
import com.miui.powerkeeper.PowerKeeperInterface.UserStatusChangedCallback;
import com.miui.powerkeeper.UserCheckManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.miui.powerkeeper.PowerKeeperInterface.IPackageManagerListener;
import com.android.internal.content.PackageMonitor;

/**
 * Singleton. All public entry points, and every path that notifies callbacks, synchronize on
 * mLock.
 */
public class PowerKeeperPackageManager implements IPackageManagerRegister {
    static final String TAG = PowerKeeperPackageManager.class.getSimpleName();
    static final boolean DEBUG = Build.IS_DEBUGGABLE;
    /**
     * Keyed by user id. Each value maps a package name to its uid for that user. An entry exists
     * only after a refresh or an addPackage for that user, and it is deleted when the user is
     * disabled or stops, or when XSpace stops.
     */
    final SparseArray<Map<String, Integer>> mUserPackageUidMap =
            new SparseArray<Map<String,  Integer>>();
    /**
     * Guards mUserPackageUidMap and mCallbacks. Posted runnables also take it briefly while they
     * read callback.listener.
     */
    final Object mLock;
    private final Context mContext;
    private final UserCheckManager mUserCheckManager;
    private final List<PackageManagerCallback> mCallbacks;
    private final UserStatusChangedCallback mUserStatusChangedCallback;
    /**
     * Runs on the private background thread. Package-monitor events arrive on this looper, and it
     * delivers notifications to callbacks that have no handler of their own.
     */
    private final Handler mHandler;
    private MyPackageMonitor mPackageMonitor = null;
    /**
     * Assigned once by getInstance. The static helpers return empty or false results while it is
     * null.
     */
    private static PowerKeeperPackageManager sInstance;

    /**
     * Reacts to user state changes. It is wrapped with mHandler in a UserStatusChangedCallback
     * before it is registered.
     */
    private IUserStatusChangedListener mUserStatusChangedListener =
            new IUserStatusChangedListener() {
                public void onUserEnableStatusChange(int userId, boolean enable)
                {
                    synchronized(mLock)
                    {
                        // Disabling a user discards its cached map. Enabling does nothing here;
                        // the map is rebuilt when the user starts running.
                        if(!enable)
                        {
                            Map map = (Map)mUserPackageUidMap.get(userId, null);
                            if(map != null)
                            {
                                map.clear();
                                mUserPackageUidMap.delete(userId);
                            }
                        }
                    }
                }

                public void onUserRunningStatusChange(int userId, boolean running)
                {
                    synchronized(mLock)
                    {
                        if(running)
                        {
                            // The update always returns true, so callbacks always get the freshly
                            // built map. They receive a HashMap copy, so later edits to the cached
                            // map do not reach them.
                            if(updateCurrentPackageLocked(userId))
                            {
                                Map map1 = (Map)mUserPackageUidMap.get(userId, null);
                                if(map1 != null)
                                    notifyUserAdded(userId, new HashMap(map1));
                            }
                        } else
                        {
                            // A stopping user's map is dropped silently: no callback is told about
                            // the removed packages.
                            Map map = (Map)mUserPackageUidMap.get(userId, null);
                            if(map != null)
                            {
                                map.clear();
                                mUserPackageUidMap.delete(userId);
                            }
                        }
                    }
                }

                // Foreground changes do not affect the cache.
                public void onUserForegroundStatusChange(int userId, boolean foreground)
                {
                }

                public void onXSpaceStatusChange(int xspaceUserId, boolean running)
                {
                    synchronized(mLock)
                    {
                        if(running)
                        {
                            // Rebuilt with the launchable-only filter that applies to XSpace, then
                            // sent as a copy just like a normal user's map.
                            if(updateXSpacePackageLocked(xspaceUserId))
                            {
                                Map map1 = (Map)mUserPackageUidMap.get(xspaceUserId, null);
                                if(map1 != null)
                                    notifyUserAdded(xspaceUserId, new HashMap(map1));
                            }
                        } else
                        {
                            Map map = (Map)mUserPackageUidMap.get(xspaceUserId, null);
                            if(map != null)
                            {
                                map.clear();
                                mUserPackageUidMap.delete(xspaceUserId);
                            }
                        }
                    }
                }
            };

    /**
     * Class-level synchronization means concurrent first calls create only one instance. Later
     * calls ignore both arguments. Only the application context is kept, so the singleton does not
     * hold on to a shorter-lived context.
     */
    public static synchronized PowerKeeperPackageManager getInstance(Context context,
            UserCheckManager userCheckManager) {
        if (sInstance == null) {
            sInstance = new PowerKeeperPackageManager(context.getApplicationContext(),
                    userCheckManager);
        }
        return sInstance;
    }

    private PowerKeeperPackageManager(Context context, UserCheckManager userCheckManager) {
        mContext = context;
        mUserCheckManager = userCheckManager;
        mLock = new Object();
        mCallbacks = Lists.newArrayList();
        // Background priority. This looper serves both the package monitor and the user-status
        // callback.
        final HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        final Looper looper = thread.getLooper();
        mHandler = new Handler(looper);
        mUserStatusChangedCallback = new UserStatusChangedCallback(mHandler,
                mUserStatusChangedListener);
        mUserCheckManager.registerUserStatusChangeListener(mUserStatusChangedCallback);
        mPackageMonitor = new MyPackageMonitor(this);
        // Registers for package events of every user on the background looper, so all
        // MyPackageMonitor callbacks run on that thread.
        mPackageMonitor.register(mContext, looper, UserHandle.ALL, true);
        // The callback list is still empty at this point, so the initial fill notifies no one.
        synchronized (mLock) {
            int[] runningUsers = mUserCheckManager.getRunningUsers();
            for (int i = 0; i < runningUsers.length; i++) {
                updateCurrentPackageLocked(runningUsers[i]);
            }
            // XSpace is filled by its own method so that only launchable packages are cached for
            // it.
            if (mUserCheckManager.isXSpaceRunning()) {
                final int userId = mUserCheckManager.getXSpaceUserId();
                updateXSpacePackageLocked(userId);
            }
        }
    }

    /**
     * Rebuilds one user's map from scratch: it reuses or creates the entry, clears it, and adds
     * every app returned by PackageUtil.getAllApps. If a name repeats, the first uid is kept. It
     * always returns true. Every caller shown holds mLock.
     */
    final boolean updateCurrentPackageLocked(int userId) {
        Log.d(TAG, "updateCurrentPackageLocked, userId = " + userId);
        Map<String, Integer> map = mUserPackageUidMap.get(userId, null);
        if (map == null) {
            map = new HashMap<String, Integer>();
            mUserPackageUidMap.put(userId, map);
        }
        map.clear();
        List<ApplicationInfo> appinfos = PackageUtil.getAllApps(mContext, userId);
        for (int i = 0; i < appinfos.size(); i++) {
            ApplicationInfo item = appinfos.get(i);
            String packageName = item.packageName;
            if (!map.containsKey(packageName)) {
                map.put(packageName, item.uid);
            }
        }
        return true;
    }

    /**
     * Like updateCurrentPackageLocked, except that a package is skipped when pkgHasIcon finds no
     * launch intent for it. For example, a package with no launcher entry stays out of the XSpace
     * map, and addPackage later rejects it in the same way.
     */
    final boolean updateXSpacePackageLocked(int userId) {
        Log.d(TAG, "updateXSpacePackageLocked, userId = " + userId);
        Map<String, Integer> map = mUserPackageUidMap.get(userId, null);
        if (map == null) {
            map = new HashMap<String, Integer>();
            mUserPackageUidMap.put(userId, map);
        }
        map.clear();
        List<ApplicationInfo> appinfos = PackageUtil.getAllApps(mContext, userId);
        for (int i = 0; i < appinfos.size(); i++) {
            ApplicationInfo item = appinfos.get(i);
            String packageName = item.packageName;
            // XSpace only tracks packages that can be launched
            if (pkgHasIcon(packageName)) {
                if (DEBUG) {
                    Log.d(TAG, packageName + " add to XSpace");
                }
                if (!map.containsKey(packageName)) {
                    map.put(packageName, item.uid);
                }
            }
        }
        return true;
    }

    /**
     * The owner's installed third-party packages (app uid, no FLAG_SYSTEM); empty before the
     * manager exists.
     */
    public static ArraySet<String> getInstalledThirdPartApps() {
        ArraySet<String> apps = new ArraySet<String>();
        final PowerKeeperPackageManager manager = sInstance;
        if (manager == null) {
            return apps;
        }
        // Queries PackageUtil fresh on every call instead of reading the cache, so the result
        // covers the owner user even before that user's map has been built.
        List<ApplicationInfo> appinfos = PackageUtil.getAllApps(manager.mContext, UserHandle.USER_OWNER);
        for (ApplicationInfo info : appinfos) {
            if (PackageUtil.isThirdPartApp(info)) {
                apps.add(info.packageName);
            }
        }
        return apps;
    }

    /**
     * True for an installed system app, which the user cannot remove.
     */
    public static boolean isUnremovableApp(String packageName) {
        final PowerKeeperPackageManager manager = sInstance;
        if (manager == null || packageName == null) {
            return false;
        }
        try {
            // Flags 0 is a basic lookup through this context's package manager. An unknown package
            // ends up in the catch and yields false.
            ApplicationInfo info = manager.mContext.getPackageManager().getApplicationInfo(packageName, 0);
            return PackageUtil.isSystemApp(info);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A package counts as launchable when getLaunchIntentForPackage returns a non-null intent for
     * it from this context's PackageManager.
     */
    private boolean pkgHasIcon(String pkgName) {
        PackageManager pm = mContext.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(pkgName);
        if (launchIntent != null) {
            return true;
        }
        return false;
    }

    @Override
    public void registerPackageChangedListener(final PackageManagerCallback callback) {
        synchronized (mLock) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
                final Handler handler = callback.handler != null ? callback.handler :
                        BackgroundThread.getHandler();
                handler.post(new Runnable() {
                    public void run()
                    {
                        IPackageManagerListener packageManagerlistener;
                        synchronized(mLock)
                        {
                            packageManagerlistener = callback.listener;
                        }
                        if(packageManagerlistener != null)
                            packageManagerlistener.onRegistered();
                    }
                });
            }
        }
    }

    @Override
    public void unregisterPackageChangedListener(PackageManagerCallback callback) {
        synchronized (mLock) {
            if (mCallbacks.contains(callback)) {
                mCallbacks.remove(callback);
            }
        }
    }

    @Override
    public Map<String, Integer> getPackageUidsMap(int userId) {
        synchronized (mLock) {
            Map<String, Integer> map = mUserPackageUidMap.get(userId, null);
            if (map != null) {
                return new HashMap<String, Integer>(map);
            }
        }
        return new HashMap<String, Integer>();
    }

    /**
     * The user id is derived from the uid. For example, with the standard per-user range of
     * 100000, uid 1010123 gives user 10.
     */
    final void addPackage(String packageName, int uid) {
        synchronized (mLock) {
            if (DEBUG) {
                Log.d(TAG, "addPackage: " + packageName + " " + uid);
            }
            int userId = UserHandle.getUserId(uid);
            // A package is accepted for the XSpace user if launchable, otherwise for any running user
            boolean valid = false;
            // A uid belonging to the XSpace user is accepted only if the package is launchable.
            // Otherwise the method returns without touching the map or notifying anyone.
            if (mUserCheckManager.isXSpaceRunning()) {
                int xspaceUserId = mUserCheckManager.getXSpaceUserId();
                Log.d(TAG, "addPackage: userId = " + userId + ", xspaceUserId = " + xspaceUserId);
                if (userId == xspaceUserId) {
                    valid = true;
                    if (!pkgHasIcon(packageName)) {
                        Log.d(TAG, packageName + " cannot add to XSpace");
                        return;
                    }
                }
            }
            // Any other uid must belong to a currently running user. Events for stopped users are
            // dropped.
            if (!valid) {
                int[] runningUsers = mUserCheckManager.getRunningUsers();
                for (int i = 0; i < runningUsers.length; i++) {
                    if (userId == runningUsers[i]) {
                        valid = true;
                        break;
                    }
                }
            }
            if (!valid) {
                if (DEBUG) {
                    Log.d(TAG, "addPackage: cannot find valid userId " + userId);
                }
                return;
            }
            // Creates a user's map on first use, which can happen before any full refresh for that
            // user.
            Map<String, Integer> map = mUserPackageUidMap.get(userId, null);
            if (map == null) {
                map = new HashMap<String, Integer>();
                mUserPackageUidMap.put(userId, map);
            }
            // A new name produces an added event. The same name with a different uid produces
            // removed for the old uid and then added for the new one, in that order. The same name
            // with the same uid notifies nothing, so updates that keep the uid are silent.
            if (!map.containsKey(packageName)) {
                map.put(packageName, uid);
                notifyPackageAdded(userId, packageName, uid);
            } else {
                int oldUid = map.get(packageName);
                if (oldUid != uid) {
                    map.put(packageName, uid);
                    notifyPackageRemoved(userId, packageName, oldUid);
                    notifyPackageAdded(userId, packageName, uid);
                }
            }
        }
    }

    /**
     * Notifies only when the name is cached for that user. The event carries the uid passed in,
     * not the cached one.
     */
    final void removePackage(String packageName, int uid) {
        synchronized (mLock) {
            if (DEBUG) {
                Log.d(TAG, "removePackage: " + packageName + " " + uid);
            }
            int userId = UserHandle.getUserId(uid);
            Map<String, Integer> map = mUserPackageUidMap.get(userId, null);
            if (map != null) {
                if (map.containsKey(packageName)) {
                    map.remove(packageName);
                    notifyPackageRemoved(userId, packageName, uid);
                }
            }
        }
    }

    /**
     * Leaves the maps untouched and only forwards the event. Package entries with that uid are
     * handled through removePackage.
     */
    final void removeUid(int uid) {
        synchronized (mLock) {
            if (DEBUG) {
                Log.d(TAG, "removeUid: " + uid);
            }
            int userId = UserHandle.getUserId(uid);
            notifyUidRemoved(userId, uid);
        }
    }

    /**
     * Posts one runnable per callback while holding mLock, so events queued on a given handler
     * keep the order of the map changes. Each listener runs later without mLock; the lock is held
     * only while it reads callback.listener.
     */
    final void notifyUserAdded(final int userId, final Map<String, Integer> packageUidsMap) {
        synchronized (mLock) {
            for (final PackageManagerCallback callback : mCallbacks) {
                Handler handler = callback.handler != null ? callback.handler : mHandler;
                handler.post(new Runnable() {
                    public void run()
                    {
                        IPackageManagerListener packageManagerlistener;
                        synchronized(mLock)
                        {
                            packageManagerlistener = callback.listener;
                        }
                        if(packageManagerlistener != null)
                            packageManagerlistener.onUserReadyPackageAdded(userId, packageUidsMap);
                    }
                });
            }
        }
    }

    /**
     * Same delivery pattern as notifyUserAdded, for a single package arriving for a user.
     */
    private void notifyPackageAdded(final int userId, final String packageName, final int uid) {
        synchronized (mLock) {
            for (final PackageManagerCallback callback : mCallbacks) {
                Handler handler = callback.handler != null ? callback.handler : mHandler;
                handler.post(new Runnable() {
                    public void run()
                    {
                        IPackageManagerListener packageManagerlistener;
                        synchronized(mLock)
                        {
                            packageManagerlistener = callback.listener;
                        }
                        if(packageManagerlistener != null)
                            packageManagerlistener.onPackageAdded(userId, packageName, uid);
                    }
                });
            }
        }
    }

    /**
     * Same delivery pattern. addPackage calls this before notifyPackageAdded when a uid changes.
     */
    private void notifyPackageRemoved(final int userId, final String packageName, final int uid) {
        synchronized (mLock) {
            for (final PackageManagerCallback callback : mCallbacks) {
                Handler handler = callback.handler != null ? callback.handler : mHandler;
                handler.post(new Runnable() {
                    public void run()
                    {
                        IPackageManagerListener packageManagerlistener;
                        synchronized(mLock)
                        {
                            packageManagerlistener = callback.listener;
                        }
                        if(packageManagerlistener != null)
                            packageManagerlistener.onPackageRemoved(userId, packageName, uid);
                    }
                });
            }
        }
    }

    /**
     * Same delivery pattern. No map changes come with it.
     */
    private void notifyUidRemoved(final int userId, final int uid) {
        synchronized (mLock) {
            for (final PackageManagerCallback callback : mCallbacks) {
                Handler handler = callback.handler != null ? callback.handler : mHandler;
                handler.post(new Runnable() {
                    public void run()
                    {
                        IPackageManagerListener packageManagerlistener;
                        synchronized(mLock)
                        {
                            packageManagerlistener = callback.listener;
                        }
                        if(packageManagerlistener != null)
                            packageManagerlistener.onUidRemoved(userId, uid);
                    }
                });
            }
        }
    }

    /**
     * Translates package-monitor events into calls on the manager. Added and update-finished
     * events become addPackage. Removal, whether for one user or for all users, becomes
     * removePackage. A removed uid becomes removeUid. Modifications are only logged.
     */
    static class MyPackageMonitor extends PackageMonitor
    {

        /**
         * Re-adding after an update notifies callbacks only if the package is new to the cache or
         * its uid changed.
         */
        public void onPackageUpdateFinished(String packageName, int uid)
        {
            packageManager.addPackage(packageName, uid);
        }

        public void onPackageModified(String packageName)
        {
            // The user whose broadcast is being handled. It is used only for the debug log, and
            // the cache is not changed.
            int userId = getChangingUserId();
            if(PowerKeeperPackageManager.DEBUG)
                Log.d(PowerKeeperPackageManager.TAG, (new StringBuilder()).append("onPackageModified, userId: ").append(userId).append(", packageName: ").append(packageName).toString());
        }

        public void onPackageAdded(String packageName, int uid)
        {
            packageManager.addPackage(packageName, uid);
        }

        public void onPackageRemoved(String packageName, int uid)
        {
            packageManager.removePackage(packageName, uid);
        }

        /**
         * Handled exactly like a single-user removal with the given uid, so only the map for that
         * uid's user changes.
         */
        public void onPackageRemovedAllUsers(String packageName, int uid)
        {
            packageManager.removePackage(packageName, uid);
        }

        public void onUidRemoved(int uid)
        {
            packageManager.removeUid(uid);
        }

        /**
         * The manager that receives the translated events, set once by the constructor.
         */
        final PowerKeeperPackageManager packageManager;

        MyPackageMonitor(PowerKeeperPackageManager manager)
        {
            packageManager = manager;
        }
    }
}
