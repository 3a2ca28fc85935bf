/*
 * Tracks which input method each user has selected and the uid of its package, and tells
 * registered listeners when that changes. A content observer on the default-input-method secure
 * setting and a foreground-user listener both feed updateCurrentIMELocked. It rebuilds the
 * installed-method table, resolves the selected id and records the id and uid for that user. That
 * work runs on one background handler thread under mLock, while listener delivery is posted to
 * each listener's own handler or to that thread. getCurrentIME reads the cached uid, and cached
 * entries are dropped when a user stops running or is disabled.
 */
package com.miui.powerkeeper;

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
import android.util.SparseIntArray;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.google.android.collect.Lists;
import com.miui.powerkeeper.compat.ContentObserverCompat;
import com.miui.powerkeeper.utils.PackageUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class IMECheckManager implements PowerKeeperInterface.IIMECheckRegister{
    static String TAG = IMECheckManager.class.getSimpleName();
    private final Context mContext;
    private final PowerKeeperManager mPowerKeeperManager;
    private final InputMethodObserver mInputMethodObserver;
    private final PowerKeeperInterface.UserStatusChangedCallback mUserStatusChangedCallback;
    /**
     * Maps input-method id to InputMethodInfo. It is cleared and refilled on every update, so it
     * reflects the list at that moment, and it is read only under mLock.
     */
    private final HashMap mMethodMap = new HashMap();

    /**
     * Per-user caches keyed by user id: the selected method id and the uid of its package. Both
     * are written together on a successful update, deleted together, and guarded by mLock.
     */
    SparseArray<String> mCurrentUserIme = new SparseArray();
    SparseIntArray mCurrentUserImeUid = new SparseIntArray();

    private final Handler mHandler;
    /**
     * Guards the per-user caches and the method table; mCallbacks is guarded by its own monitor
     * instead. notifyListeners takes mCallbacks while mLock is held, so code holding mCallbacks
     * must not wait for mLock.
     */
    final Object mLock;

    private final List mCallbacks;

    public IMECheckManager(Context context, PowerKeeperManager manager) {
        mContext = context;
        mPowerKeeperManager = manager;
        mLock = new Object();
        mCallbacks = Lists.newArrayList();
        // Observer callbacks, user-status callbacks and listeners without their own handler all run
        // on this background thread.
        HandlerThread handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        mHandler = new Handler(looper);
        // Holding the lock here keeps the initial lookup below from interleaving with an observer
        // or user callback that may already run on the handler thread once registered.
        synchronized (mLock) {
            mUserStatusChangedCallback = new PowerKeeperInterface.UserStatusChangedCallback(mHandler, mUserStatusChangedListener);
            mPowerKeeperManager.getUserCheckManager().registerUserStatusChangeListener(mUserStatusChangedCallback);
            mInputMethodObserver = new InputMethodObserver(mHandler);
            // One observer covers every user; onChange receives the id of the user whose setting
            // changed.
            ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER).registerContentObserver(
                    Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD), false,
                    mInputMethodObserver, UserHandle.USER_ALL);
            // Seeds only the foreground user's cache. Other users are filled when their setting
            // changes or they come to the foreground, and no listener is notified for this first
            // lookup.
            updateCurrentIMELocked(mPowerKeeperManager.getUserCheckManager().getForgroundUser());
        }
    }

    class InputMethodObserver extends ContentObserverCompat {
        public InputMethodObserver(Handler handler) {
            super(handler);
        }
        /**
         * Compares case-insensitively against the cache. If no entry exists or the id differs, a
         * full update runs, and listeners hear of it only if the new id is an installed method. If
         * the setting became null, equalsIgnoreCase(null) is false, the update fails on the
         * unknown id and the old entry stays.
         */
        public void onChange(boolean selfChange, Uri uri, int userId) {
            synchronized (mLock) {
                String selectedIME = getSelectedInputMethodLocked(userId);
                Log.i(TAG, "InputMethodObserver, userId is " + userId + ", ime = " + selectedIME);

                String oldIME = mCurrentUserIme.get(userId, null);

                if (oldIME == null || !oldIME.equalsIgnoreCase(selectedIME)) {
                    boolean updateSuccess = updateCurrentIMELocked(userId);
                    if (updateSuccess) {
                        notifyListeners(userId, mCurrentUserImeUid.get(userId, -1));
                    }
                }
            }

        }
    }

    private PowerKeeperInterface.IUserStatusChangedListener mUserStatusChangedListener = new PowerKeeperInterface.IUserStatusChangedListener() {
        public void onUserForegroundStatusChange(int userId, boolean foreground) {
            synchronized (mLock) {
                Log.i(TAG, "onUserForegroundStatusChange, userId is " + userId);
                // Background transitions are ignored. Coming to the foreground re-checks the
                // setting with the same compare, update and notify steps as the observer.
                if (foreground) {
                    String selectedIME = getSelectedInputMethodLocked(userId);
                    Log.i(TAG, "onUserForegroundStatusChange, ime = " + selectedIME);

                    String oldIME = mCurrentUserIme.get(userId, null);
                    if (oldIME == null || !oldIME.equalsIgnoreCase(selectedIME)) {
                        boolean updateSuccess = updateCurrentIMELocked(userId);
                        if (updateSuccess) {
                            notifyListeners(userId, mCurrentUserImeUid.get(userId, -1));
                        }
                    }
                }
            }
        }

        public void onUserRunningStatusChange(int userId, boolean status) {
            synchronized (mLock) {
                // Dropping both entries means the next foreground change or setting change finds
                // no cached id, which forces an update and a notification.
                if (!status) {
                    mCurrentUserIme.delete(userId);
                    mCurrentUserImeUid.delete(userId);
                }
            }

        }

        public void onUserEnableStatusChange(int userId, boolean status) {
            synchronized (mLock) {
                if (!status) {
                    mCurrentUserIme.delete(userId);
                    mCurrentUserImeUid.delete(userId);
                }
            }

        }

        public void onXSpaceStatusChange(int userId, boolean isInXSpace) {
        }
    };


    @Override
    public void registerIMEChangeListener(PowerKeeperInterface.IMEChangedCallback callback) {
        // Duplicates, by equals, are ignored, so a callback is notified at most once per change.
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    @Override
    public void unregisterIMEChangeListener(PowerKeeperInterface.IMEChangedCallback callback) {
        synchronized (mCallbacks) {
            if (mCallbacks.contains(callback)) {
                mCallbacks.remove(callback);
            }
        }
    }

    @Override
    public int getCurrentIME(int userId) {
        synchronized (mLock) {
            return mCurrentUserImeUid.get(userId, -1);
        }
    }

    /**
     * Asks InputMethodManager for its input method list and keys each entry by getId(), the id
     * form stored in the default-input-method setting.
     */
    private void refreshAllInputMethodLocked() {
        mMethodMap.clear();
        InputMethodManager inputMethodManager = (InputMethodManager)this.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethodList = inputMethodManager.getInputMethodList();
        for (InputMethodInfo info: inputMethodList) {
            mMethodMap.put(info.getId(), info);
        }

    }

    final String getSelectedInputMethodLocked(int userId) {
        // Reads the per-user value through the owner's content resolver; the result is null when
        // the setting is unset.
        String selectIME = Settings.Secure.getStringForUser(ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER), Settings.Secure.DEFAULT_INPUT_METHOD, userId);
        Log.i(TAG, "getSelectedInputMethod, ime is " + selectIME);
        return selectIME;
    }

    /**
     * Returns true only when the selected id is in the freshly rebuilt table. On false, neither
     * cache is touched, so a previous entry survives. Example: user 10 switches to a method whose
     * id is in the table; the id and its package's uid are stored for 10, and true lets the caller
     * notify (10, uid).
     */
    final boolean updateCurrentIMELocked(int userId) {
        refreshAllInputMethodLocked();
        String selectedIME = getSelectedInputMethodLocked(userId);
        boolean hasIme = false;
        InputMethodInfo imeInfo = (InputMethodInfo)mMethodMap.get(selectedIME);
        if (imeInfo == null) {
            Log.e(TAG, "Unknown IME: " + selectedIME);
            return hasIme;
        }
        hasIme = true;
        mCurrentUserIme.put(userId, selectedIME);
        String pkgName = imeInfo.getPackageName();
        int uid = PackageUtil.getUidByPackageName(mContext, pkgName, userId);
        mCurrentUserImeUid.put(userId, uid);
        Log.i(TAG, "updateCurrentIME, userId is " + userId + ", ime is " + selectedIME + ", pkg is " + pkgName + ", uid is " + uid);
        return hasIme;
    }

    /**
     * Called with mLock held. Each listener runs later on its callback's handler if one is set,
     * otherwise on this manager's thread, so listeners never run under either lock. The listener
     * is checked for null when the runnable runs, not when it is posted.
     */
    final void notifyListeners(final int userId, final int uid) {
        synchronized (mCallbacks) {
            Iterator iterator = mCallbacks.iterator();
            while (iterator.hasNext()) {
                final PowerKeeperInterface.IMEChangedCallback callback = (PowerKeeperInterface.IMEChangedCallback)iterator.next();
                Handler handler = callback.handler != null ? callback.handler : mHandler;
                handler.post(new Runnable() {
                    public void run() {
                        if (callback.listener != null) {
                            callback.listener.onIMEChange(userId, uid);
                        }
                    }
                });
            }
        }
    }

}
