/*
 * Process-wide singleton holding the registered EventListeners. notifyListeners hands each
 * DfsEventData to every listener in turn, in registration order, on the caller's thread.
 */
package com.miui.powerkeeper.thermal.dfsreport;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventNotifier {
    private final static String TAG = "powerkeeper.dfsenotify";

    private static EventNotifier mDfsEventNotifierInstance = null;

    private List<ThermalDfsInterface.EventListener> mListenerList = new ArrayList<ThermalDfsInterface.EventListener>();

    private EventNotifier() {
    }

    public static synchronized EventNotifier getDfsEventNotifierInstance() {
        if (mDfsEventNotifierInstance == null) {
            mDfsEventNotifierInstance = new EventNotifier();
        }
        return mDfsEventNotifierInstance;
    }

    public void clearListener() {
        synchronized (mListenerList) {
            mListenerList.clear();
        }
    }

    /**
     * Iterates without taking the list lock. If one listener throws, the listeners after it do not
     * receive the event.
     */
    public void notifyListeners(DfsEventData eventData) {
        if (mListenerList != null && mListenerList.size() > 0) {
            Log.d(TAG, "get listener and run");
            for (ThermalDfsInterface.EventListener arrayListener : mListenerList) {
                arrayListener.onEventReceived(eventData);
            }
        } else {
            Log.d(TAG, "notify list have not listener");
        }
    }

    /**
     * Skips a listener the list already contains (by equals), so registering it twice still gives
     * one call per event.
     */
    public void registerListener(ThermalDfsInterface.EventListener listener) {
        if (mListenerList != null) {
            synchronized (mListenerList) {
                if (!mListenerList.contains(listener)) {
                    mListenerList.add(listener);
                }
            }
            Log.d(TAG, "register event listener size is " + mListenerList.size());
        } else {
            Log.d(TAG, "list is null can not register listener in listenerList");
        }
    }
}
