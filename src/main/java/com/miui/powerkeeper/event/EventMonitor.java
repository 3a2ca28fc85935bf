/*
 * Singleton that passes resource events from a remote service, looked up by name through
 * ServiceManager, on to local callbacks registered per resource id, and keeps per-resource event
 * statistics. The constructor hands a binder stub to that service. Each remote notifyEvent first
 * records the event in a per-id tracker, then sends it to a snapshot of that id's callbacks.
 * registerCallback and unregisterCallback keep mResFlags equal to the OR of the ids that have
 * listeners and push each change to the service. dump prints the flags and the trackers for each
 * set bit.
 */
package com.miui.powerkeeper.event;

import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.miui.whetstone.IPowerEventCallback;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Locale;

public class EventMonitor {
    public static final String TAG = "EventMonitor";
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResourceIds {
    }

    /**
     * noteEvent uses this as the window after which a tracker's counts are reset.
     */
    public static final long MONTH = 30L * 24 * 60 * 60 * 1000; // 30 days

    /**
     * Each id is a single bit so ids can be OR-ed into mResFlags; for example, listeners on AUDIO
     * and GPS give 0x1 | 0x8 = 0x9.
     */
    public static final int RESOURCE_ID_AUDIO = 0x1;
    public static final int RESOURCE_ID_ALARM = 0x1 << 1;
    public static final int RESOURCE_ID_DEVICE_IDLE = 0x1 << 2;
    public static final int RESOURCE_ID_GPS = 0x1 << 3;
    public static final int RESOURCE_ID_INTERACTIVE = 0x1 << 4;
    public static final int RESOURCE_ID_FOCUS_WINDOW = 0x1 << 5;
    public static final int RESOURCE_ID_MOTION_EVENT = 0x1 << 6;
    public static final int RESOURCE_ID_AlARM_TRIGGER = 0x1 << 7;
    public static final int RESOURCE_ID_JOBSCHEDULER_TRIGGER = 0x1 << 8;

    private static EventMonitor sInstance;

    /**
     * Keyed by resource id; each list keeps registration order and holds no duplicates because
     * registerCallback checks contains first.
     */
    private final SparseArray<ArrayList<EventCallback>> mCallbackArray = new SparseArray<>();
    /**
     * Guarded by this object's monitor in register, unregister and notifyCallbacks; dump reads it
     * without the lock.
     */
    private int mResFlags = 0;
    private final SparseArray<EventTracker> mEventTrackerList = new SparseArray<>();

    /**
     * Binder stub handed to the remote service; notifyEvent runs on the binder thread that
     * delivers the call.
     */
    private final IPowerEventCallback mEventCallbackForRemote = new IPowerEventCallback.Stub() {
        @Override
        public void notifyEvent(int resId, Bundle extras) {
            // startTime must be on the SystemClock.elapsedRealtime() clock, because noteEvent
            // subtracts it from that clock; Bundle.getLong gives 0 when the key is absent.
            Log.i(TAG, "notifyEvent resId=" + resId);
            //serve for statistic online event
            noteEvent(resId, extras.getLong("startTime"));
            //notify the registers of online event
            notifyCallbacks(resId, extras);
        }
    };

    private final IWhetstoneActivityManager mWs;

    private EventMonitor() {
        // For a null binder, asInterface returns null; local callbacks can still be registered,
        // but no remote registration or flag updates take place.
        mWs = IWhetstoneActivityManager.Stub.asInterface(ServiceManager.getService("whetstone.activity"));
        if (mWs != null) {
            registerEventCallback();
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    public static synchronized EventMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new EventMonitor();
        }
        return sInstance;
    }

    public interface EventCallback {
        void notifyEvent(int resId, Bundle extras);
    }

    /**
     * Per-callback-class hit counter within one resource's tracker.
     */
    public static class EventTrackerTarget {
        int times = 0;
        String className;
    }
    public static class EventTracker {
        int times = 0;
        long totalDuration;
        long startTime = 0;
        /**
         * Keyed by the hash of the callback's class name, so all instances of one class share one
         * counter.
         */
        SparseArray<EventTrackerTarget> targetList = new SparseArray<>();
    }
    /**
     * The tracker is created on the first event for an id, reset once the window has passed, then
     * gets one more hit and the event's duration added. Each currently registered callback class
     * is credited one hit, so a callback registered later gets no credit for earlier events.
     */
    private synchronized void noteEvent(int resId, long startTime) {
        EventTracker tracker = mEventTrackerList.get(resId);
        if (tracker == null) {
            tracker = new EventTracker();
            tracker.startTime = SystemClock.elapsedRealtime();
            mEventTrackerList.put(resId, tracker);
        }
        // EventTracker will be cleared since statistics exceeds a month.
        // But it doesn't record start time, so this parameter should be re-set.
        if (SystemClock.elapsedRealtime() - tracker.startTime > MONTH) {
            tracker.startTime = SystemClock.elapsedRealtime();
            tracker.times = 0;
            tracker.totalDuration = 0;
            tracker.targetList.clear();
        }
        tracker.times++;
        // Example: an event whose startTime is 1000 ms, noted at elapsedRealtime 1500 ms, adds 500
        // ms.
        tracker.totalDuration += SystemClock.elapsedRealtime() - startTime;
        ArrayList<EventCallback> callbacks = mCallbackArray.get(resId);
        if (callbacks == null) {
            return;
        }
        for (EventCallback callback : callbacks) {
            String className = callback.getClass().getName();
            int hashCode = className.hashCode();
            EventTrackerTarget target = tracker.targetList.get(hashCode);
            if (target == null) {
                target = new EventTrackerTarget();
                target.className = className;
                tracker.targetList.put(hashCode, target);
            }

            target.times++;
        }
    }

    /**
     * The list is copied under the lock and callbacks run outside it, so a callback may register
     * or unregister during dispatch without a ConcurrentModificationException and without holding
     * the monitor.
     */
    private void notifyCallbacks(int resId, Bundle extras) {
        ArrayList<EventCallback> list;
        synchronized (this) {
            list = mCallbackArray.get(resId);
            // For example, flags 0x9 and an event for 0x8 with no listeners give 0x1, and the
            // service is told to stop sending 0x8.
            if (list == null) {
                // synchronize mResFlags with the whetstone service.
                updateResIdsIfNeeded(mResFlags & (~resId));
                return;
            }
            list = new ArrayList<>(list);
        }
        for (EventCallback callback : list) {
            callback.notifyEvent(resId, extras);
        }
    }

    private void printTracker(int resId, EventTracker tracker, PrintWriter pw) {
        if (tracker == null) {
            Log.d(TAG, "No track for resId = " + resId);
            return;
        }
        pw.println(String.format(Locale.getDefault(), "Res: 0x%x", resId));
        // times is at least 1 for any stored tracker, because noteEvent increments right after
        // creating or resetting it; the average uses integer division, so 1501 over 2 gives 750.
        pw.println("  times=" + tracker.times + ", totalDuration=" + tracker.totalDuration + ", avgDuration=" + tracker.totalDuration / tracker.times);
        pw.println("  " + "targetList:");
        for (int index = 0; index < tracker.targetList.size(); index++) {
            pw.println("    " + tracker.targetList.keyAt(index) + "  " + tracker.targetList.valueAt(index).className + "  " + tracker.targetList.valueAt(index).times);
        }
    }
    /**
     * Called only from the constructor. If a RemoteException occurs it is logged and no remote
     * events arrive.
     */
    private void registerEventCallback() {
        Log.i(TAG, "registerEventCallback");
        try {
            if (mWs == null) {
                return;
            }
            mWs.registerPowerEventCallback(mEventCallbackForRemote);
        } catch (RemoteException e) {
            Log.e(TAG, "registerEventCallback work abnormal");
        }
    }

    /**
     * All callers hold the monitor. mResFlags is assigned before the remote call, so it changes
     * even when mWs is null or the call throws, and the service is contacted only when the value
     * actually changes.
     */
    private void updateResIdsIfNeeded(@ResourceIds int newFlags) {
        if (mResFlags != newFlags) {
            mResFlags = newFlags;
            // synchronize mResFlags with the whetstone service.
            try {
                if (mWs == null) {
                    return;
                }
                mWs.updateResIds(mResFlags);
            } catch (RemoteException e) {
                Log.e(TAG, "registerEventCallback work abnormal");
            }
        }
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("====EventMonitor Start=====");
        pw.println("mResFlags=0x" + String.format(Locale.getDefault(), "%x", mResFlags));
        pw.println("EventTracker:");
        // Bits 0 to 29 cover every defined id. Trackers for ids whose bit is no longer set are
        // kept but not printed.
        for (int i = 0; i < 30; i++) {
            int resFlag = 0x1 << i;
            if ((mResFlags & resFlag) != 0) {
                printTracker(resFlag, mEventTrackerList.get(resFlag), pw);
            }
        }
        pw.println("====EventMonitor End=====");
    }

    /**
     * A callback already in the id's list is ignored, and only a new addition can set the bit. The
     * same callback may also be registered under several ids.
     */
    public synchronized void registerCallback(@ResourceIds int resId, EventCallback callback) {
        ArrayList<EventCallback> list = mCallbackArray.get(resId);
        if (list == null) {
            Log.i(TAG, "registerCallback list for resId=" + resId + " is empty.");
            list = new ArrayList<>();
            mCallbackArray.put(resId, list);
        }
        if (!list.contains(callback)) {
            list.add(callback);
            int newFlag = mResFlags | resId;
            updateResIdsIfNeeded(newFlag);
        }
    }

    /**
     * Removing a callback that is not listed has no effect; when the last one goes, the list is
     * deleted and the id's bit is cleared.
     */
    public synchronized void unregisterCallback(@ResourceIds int resId, EventCallback callback) {
        ArrayList<EventCallback> list = mCallbackArray.get(resId);
        if (list == null) {
            return;
        }
        list.remove(callback);
        if (list.size() == 0) {
            Log.i(TAG, "unregisterCallback list for resId=" + resId + " is empty.");
            mCallbackArray.delete(resId);
            // synchronize mResFlags with the whetstone service.
            updateResIdsIfNeeded(mResFlags & (~resId));
        }
    }
}
