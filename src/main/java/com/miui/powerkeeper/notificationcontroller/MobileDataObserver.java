/*
 * Content observer whose change callback, delivered on the handler given at construction, only
 * defers to the base class; the SystemManager reference is kept alongside it.
 */
package com.miui.powerkeeper.notificationcontroller;

import android.os.Handler;

import com.miui.powerkeeper.compat.ContentObserverCompat;

class MobileDataObserver extends ContentObserverCompat {

    final SystemManager systemManager;

    MobileDataObserver(SystemManager systemManager, Handler handler) {
        super(handler);
        this.systemManager = systemManager;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
    }
}
