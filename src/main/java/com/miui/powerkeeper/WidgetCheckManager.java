/*
 * Keeps, for each user, the set of app uids whose package names are listed in the colon-separated
 * secure setting "enabled_widgets". It rebuilds a user's set when the setting changes or the user
 * starts running, and drops it when the user stops or is disabled. After a rebuild it posts the
 * new uid array to each registered WidgetChangedCallback, on that callback's handler or on this
 * class's background thread. mLock guards the per-user map and mCallbacks guards the listener
 * list. notifyListeners runs while mLock is held, so the lock order is mLock then mCallbacks.
 */
package com.miui.powerkeeper;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.collect.Lists;
import com.google.android.collect.Sets;
import com.miui.powerkeeper.PowerKeeperInterface.IUserStatusChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.IWidgetCheckRegister;
import com.miui.powerkeeper.PowerKeeperInterface.UserStatusChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.WidgetChangedCallback;
import com.miui.powerkeeper.compat.ContentObserverCompat;
import com.miui.powerkeeper.utils.PackageUtil;

import java.util.List;
import java.util.Set;

public class WidgetCheckManager implements IWidgetCheckRegister {
    private final PowerKeeperManager mPowerKeeperManager;
    private static String TAG = WidgetCheckManager.class.getSimpleName();
    private final Context mContext;
    private final Handler mHandler;
    final Object mLock;
    /**
     * Maps userId to widget uids and is guarded by mLock. A user with no entry is read as having
     * no widgets.
     */
    final SparseArray<Set<Integer>> mUserWidgetUidSet = new SparseArray<Set<Integer>>();

    private final List<WidgetChangedCallback> mCallbacks;
    private final WidgetObserver mWidgetObserver;
    private final UserStatusChangedCallback mUserStatusChangedCallback;

    private IUserStatusChangedListener mUserStatusChangedListener = new IUserStatusChangedListener() {

        @Override
        public void onUserRunningStatusChange(int userId, boolean isRunning) {
            // Listener methods take mLock because they may run on a different thread from the
            // observer and getCurrentWidgets.
            synchronized (mLock) {
                if (isRunning) {
                    // updateCurrentWidgetLocked returns true on every path, so a user that starts
                    // running always produces a notification.
                    if (updateCurrentWidgetLocked(userId)) {
                        notifyListeners(userId, getCurrentWidgets(userId));
                    }
                } else {
                    Set<Integer> widgetUids = mUserWidgetUidSet.get(userId);
                    if (widgetUids != null) {
                        widgetUids.clear();
                        mUserWidgetUidSet.delete(userId);
                    }
                }
            }
        }

        @Override
        public void onUserForegroundStatusChange(int userId, boolean isForeground) {
        }

        @Override
        public void onUserEnableStatusChange(int userId, boolean enable) {
            synchronized (mLock) {
                if (!enable) {
                    Set<Integer> widgetUids = mUserWidgetUidSet.get(userId);
                    if (widgetUids != null) {
                        widgetUids.clear();
                        mUserWidgetUidSet.delete(userId);
                    }
                }
            }
        }

        @Override
        public void onXSpaceStatusChange(int userId, boolean enable) {
        }

    };

    public WidgetCheckManager(Context context, PowerKeeperManager powerKeeperManager) {
        mContext = context;
        mPowerKeeperManager = powerKeeperManager;
        mLock = new Object();
        mCallbacks = Lists.newArrayList();
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper looper = thread.getLooper();
        mHandler = new Handler(looper);

        // Registration happens under mLock, so a change callback that arrives early blocks on
        // mLock until the initial scan of running users finishes.
        synchronized (mLock) {
            mUserStatusChangedCallback = new UserStatusChangedCallback(mHandler,
                    mUserStatusChangedListener);
            mPowerKeeperManager.getUserCheckManager().registerUserStatusChangeListener(
                    mUserStatusChangedCallback);
            mWidgetObserver = new WidgetObserver(mHandler);
            // The observer is registered for all users. Its onChange receives the changed user's
            // id and rebuilds only that user's set.
            ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER)
                    .registerContentObserver(
                            Settings.Secure.getUriFor("enabled_widgets"), false,
                            mWidgetObserver, UserHandle.USER_ALL);

            int[] users = mPowerKeeperManager.getUserCheckManager().getRunningUsers();
            for (int i = 0; i < users.length; i++) {
                // The initial scan only fills the map and notifies nobody, because no listener can
                // be registered yet.
                updateCurrentWidgetLocked(users[i]);
            }
        }
    }

    class WidgetObserver extends ContentObserverCompat {

        public WidgetObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri, int userId) {
            synchronized (mLock) {
                if (updateCurrentWidgetLocked(userId)) {
                    notifyListeners(userId, getCurrentWidgets(userId));
                }
            }
        }
    }

    @Override
    public void registerWidgetChangeListener(WidgetChangedCallback callback) {
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    @Override
    public void unregisterWidgetChangeListener(WidgetChangedCallback callback) {
        synchronized (mCallbacks) {
            if (mCallbacks.contains(callback)) {
                mCallbacks.remove(callback);
            }
        }
    }

    @Override
    public Integer[] getCurrentWidgets(int userId) {
        synchronized (mLock) {
            Set<Integer> widgetUids = mUserWidgetUidSet.get(userId);
            if (widgetUids == null) {
                widgetUids = Sets.newHashSet();
            }
            return widgetUids.toArray(new Integer[widgetUids.size()]);
        }
    }

    /**
     * Caller must hold mLock. The user's existing set is reused, cleared and refilled, so an empty
     * or absent setting leaves an empty set stored for that user.
     */
    final boolean updateCurrentWidgetLocked(int userId) {
        boolean ret = true;
        Set<Integer> widgetUids = mUserWidgetUidSet.get(userId);
        if (widgetUids == null) {
            widgetUids = Sets.newHashSet();
            mUserWidgetUidSet.put(userId, widgetUids);
        }
        widgetUids.clear();

        ContentResolver resolver = ContextHelper.getContentResolverForUser(mContext,
                UserHandle.OWNER);
        // The setting is read through the owner's resolver but for the given userId, so each
        // user's own value is returned.
        String names = Settings.Secure.getStringForUser(resolver,
                "enabled_widgets", userId);
        if (names != null && !"".equals(names)) {
            String[] packageNames = names.split(":");
            for (int i = 0; i < packageNames.length; i++) {
                int uid = PackageUtil.getUidByPackageName(mContext, packageNames[i], userId);
                // Packages that do not resolve to a uid (-1) are skipped; "a:b" with only a
                // installed yields just a's uid.
                if (uid != -1) {
                    widgetUids.add(uid);
                }
            }
        }
        Log.i(TAG, "updateCurrentWidget, userId is " + userId + ", widgetUidSet: " + widgetUids);
        return ret;
    }

    final void notifyListeners(final int userId, final Integer[] uids) {
        synchronized (mCallbacks) {
            for (final WidgetChangedCallback callback : mCallbacks) {
                Handler handler = callback.handler;
                // A callback without its own handler is run on this class's background thread.
                if (handler == null) {
                    handler = mHandler;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Delivery is posted, not direct, so listeners run after mLock and
                        // mCallbacks are released and cannot deadlock against them.
                        if (callback.listener != null) {
                            callback.listener.onWidgetChange(userId, uids);
                        }
                    }
                });
            }
        }
    }

}
