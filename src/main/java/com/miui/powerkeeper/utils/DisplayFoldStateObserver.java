/*
 * Forwards display fold and unfold events from the window manager to an EventsAggregator. The
 * constructor registers the listener at once, but only when the aggregator exists and reports a
 * foldable device. Registration errors are printed and swallowed, which leaves the observer
 * inactive.
 */
package com.miui.powerkeeper.utils;

import android.os.RemoteException;
import android.view.IDisplayFoldListener;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;

import com.miui.powerkeeper.event.EventsAggregator;

public class DisplayFoldStateObserver {
    EventsAggregator mEventsAggregator;
    public DisplayFoldStateObserver(EventsAggregator eventsAggregator) {
        mEventsAggregator = eventsAggregator;
        monitorDisplayFold();
    }

    private void monitorDisplayFold() {
        IDisplayFoldListener foldListener = new IDisplayFoldListener.Stub() {
            @Override
            public void onDisplayFoldChanged(int displayId, boolean folded) {
                // The aggregator is checked on each event as well as before registration.
                if (mEventsAggregator == null) {
                    return;
                }
                mEventsAggregator.notifyDisplayFoldChanged(folded);
            }
        };
        try {
            if (mEventsAggregator != null && mEventsAggregator.isFlodAbleDevice()) {
                registerDisplayFoldListener(foldListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes Object and casts it, so any argument other than an IDisplayFoldListener throws
     * ClassCastException.
     */
    private void registerDisplayFoldListener(Object listener)
            throws RemoteException {
        IWindowManager wms = WindowManagerGlobal.getWindowManagerService();
        wms.registerDisplayFoldListener((IDisplayFoldListener)listener);
    }
}
