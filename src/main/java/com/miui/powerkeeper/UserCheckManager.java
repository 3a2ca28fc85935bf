/*
 * Singleton that registers one receiver for the lifecycle broadcasts of all users and turns each
 * broadcast into a listener call. Each call is posted to the registered callback's handler, or to
 * the background thread when the callback has none. The XSpace user 999 is handled apart: its
 * start, stop and removal go to onXSpaceStatusChange, its addition sends nothing, and it is left
 * out of the running and enabled user lists. The user queries read UserManager on every call and
 * keep no copy of the broadcast state.
 */
package com.miui.powerkeeper;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.UserInfo;
import android.os.Handler;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.PowerKeeperInterface.IUserCheckRegister;
import com.miui.powerkeeper.PowerKeeperInterface.IUserStatusChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.UserStatusChangedCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the users: which run, which is in front, which are enabled, and the XSpace
 * (the dual-app user, id 999), which is reported apart from the other users. Listeners are told
 * of each change on their callback's handler.
 */
public class UserCheckManager implements IUserCheckRegister {
    private static final String TAG = "UserCheckManager";
    /** The XSpace user of the vendor framework. */
    public static final int XSPACE_USER_ID = 999;

    /**
     * Built once, from the application context.
     */
    private static UserCheckManager sInstance;

    private final Context mContext;
    private final UserManager mUserManager;
    /**
     * Callbacks in registration order, with no duplicates by equals. Guarded by synchronizing on
     * the list itself, which notifyListeners also holds while it posts.
     */
    private final List<UserStatusChangedCallback> mCallbacks = new ArrayList<>();

    private final BroadcastReceiver mUserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that carry no user handle fall back to USER_NULL and are ignored.
            int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, UserHandle.USER_NULL);
            if (userId == UserHandle.USER_NULL) {
                return;
            }
            String action = intent.getAction();
            Log.i(TAG, action + " userId " + userId);
            if (Intent.ACTION_USER_STARTED.equals(action)) {
                notifyRunning(userId, true);
            } else if (Intent.ACTION_USER_STOPPED.equals(action)) {
                notifyRunning(userId, false);
            } else if (Intent.ACTION_USER_FOREGROUND.equals(action)) {
                // Foreground and background changes go to onUserForegroundStatusChange for every
                // user, the XSpace included.
                notifyListeners(userId, (l, u) -> l.onUserForegroundStatusChange(u, true));
            } else if (Intent.ACTION_USER_BACKGROUND.equals(action)) {
                notifyListeners(userId, (l, u) -> l.onUserForegroundStatusChange(u, false));
            } else if (Intent.ACTION_USER_ADDED.equals(action)) {
                // Adding the XSpace user sends no event; its start arrives later through
                // notifyRunning as an XSpace event.
                if (userId != XSPACE_USER_ID) {
                    notifyListeners(userId, (l, u) -> l.onUserEnableStatusChange(u, true));
                }
            } else if (Intent.ACTION_USER_REMOVED.equals(action)) {
                // Removal of the XSpace reports it as inactive through onXSpaceStatusChange; any
                // other user is reported as disabled.
                if (userId == XSPACE_USER_ID) {
                    notifyListeners(userId, (l, u) -> l.onXSpaceStatusChange(u, false));
                } else {
                    notifyListeners(userId, (l, u) -> l.onUserEnableStatusChange(u, false));
                }
            }
        }
    };

    /**
     * Lets one dispatch loop call any listener method. Each lambda carries its own boolean, such
     * as running in notifyRunning.
     */
    private interface Event {
        void deliver(IUserStatusChangedListener listener, int userId);
    }

    /**
     * The receiver is registered here, so broadcasts are heard from the first getInstance call on.
     * UserHandle.ALL brings the events of every user, and the null scheduler means onReceive runs
     * on the process's main thread.
     */
    private UserCheckManager(Context context) {
        mContext = context;
        mUserManager = context.getSystemService(UserManager.class);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_STARTED);
        filter.addAction(Intent.ACTION_USER_STOPPED);
        filter.addAction(Intent.ACTION_USER_FOREGROUND);
        filter.addAction(Intent.ACTION_USER_BACKGROUND);
        filter.addAction(Intent.ACTION_USER_ADDED);
        filter.addAction(Intent.ACTION_USER_REMOVED);
        mContext.registerReceiverAsUser(mUserReceiver, UserHandle.ALL, filter, null, null);
    }

    public static synchronized UserCheckManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, not the context the caller passed in.
            sInstance = new UserCheckManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * For example, user 999 starting gives onXSpaceStatusChange(999, true), while user 10 starting
     * gives onUserRunningStatusChange(10, true).
     */
    private void notifyRunning(int userId, boolean running) {
        if (userId == XSPACE_USER_ID) {
            notifyListeners(userId, (l, u) -> l.onXSpaceStatusChange(u, running));
        } else {
            notifyListeners(userId, (l, u) -> l.onUserRunningStatusChange(u, running));
        }
    }

    /**
     * Only posts are made under the lock; the listener methods run later on their handlers. A
     * listener may therefore register or unregister from inside its callback without breaking this
     * loop. The listener field is read at post time, so a later change to it does not affect
     * events already posted.
     */
    private void notifyListeners(final int userId, final Event event) {
        synchronized (mCallbacks) {
            for (UserStatusChangedCallback callback : mCallbacks) {
                final IUserStatusChangedListener listener = callback.listener;
                if (listener == null) {
                    continue;
                }
                Handler handler = callback.handler != null ? callback.handler : BackgroundThread.getHandler();
                handler.post(() -> event.deliver(listener, userId));
            }
        }
    }

    @Override
    public void registerUserStatusChangeListener(UserStatusChangedCallback callback) {
        synchronized (mCallbacks) {
            // Null callbacks and callbacks already present by equals are ignored.
            if (callback != null && !mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    @Override
    public void unregisterUserStatusChangeListener(UserStatusChangedCallback callback) {
        synchronized (mCallbacks) {
            // Removing an unknown callback does nothing. Events already posted to its handler are
            // still delivered.
            mCallbacks.remove(callback);
        }
    }

    /**
     * Never returns null: no UserManager, a null result or a SecurityException all give an empty
     * list, so the queries below report no users instead of failing.
     */
    private List<UserInfo> getUsers() {
        try {
            List<UserInfo> users = mUserManager == null ? null : mUserManager.getUsers();
            return users != null ? users : new ArrayList<>();
        } catch (SecurityException e) {
            Log.e(TAG, "getUsers", e);
            return new ArrayList<>();
        }
    }

    private boolean isUserRunning(int userId) {
        // False when there is no UserManager.
        return mUserManager != null && mUserManager.isUserRunning(UserHandle.of(userId));
    }

    /** Running users, the XSpace not among them. */
    public int[] getRunningUsers() {
        // For example, users 0, 10 and 999 all running give [0, 10].
        List<Integer> ids = new ArrayList<>();
        for (UserInfo user : getUsers()) {
            if (user.id != XSPACE_USER_ID && isUserRunning(user.id)) {
                ids.add(user.id);
            }
        }
        return ArrayUtils.convertToIntArray(ids);
    }

    /** Users that are not disabled, the XSpace not among them. */
    public int[] getEnabledUsers() {
        List<Integer> ids = new ArrayList<>();
        for (UserInfo user : getUsers()) {
            if (user.id != XSPACE_USER_ID && user.isEnabled()) {
                ids.add(user.id);
            }
        }
        return ArrayUtils.convertToIntArray(ids);
    }

    /**
     * Asks ActivityManager each time rather than tracking the foreground broadcasts.
     */
    public int getForgroundUser() {
        return ActivityManager.getCurrentUser();
    }

    /** The user the XSpace mirrors. */
    public int getMainUserId() {
        // A fixed value, not looked up.
        return UserHandle.USER_OWNER;
    }

    public int getXSpaceUserId() {
        return XSPACE_USER_ID;
    }

    /**
     * True when user 999 appears in the user list at all; whether it is enabled is not checked.
     */
    public boolean isXSpaceEnable() {
        for (UserInfo user : getUsers()) {
            if (user.id == XSPACE_USER_ID) {
                return true;
            }
        }
        return false;
    }

    public boolean isXSpaceRunning() {
        // Requires the XSpace to be in the user list as well as running.
        return isXSpaceEnable() && isUserRunning(XSPACE_USER_ID);
    }
}
