/*
 * Listener lifecycle: initDefaultValue gives the starting state, register attaches the listener to
 * the main handler with its index, and uninstall detaches it.
 */
package com.miui.powerkeeper.thermal.listener;

import android.os.Handler;

import com.miui.powerkeeper.thermal.resource.IDumpable;

public interface IListener extends IDumpable {

    int initDefaultValue();

    void register(Handler mainHandler, int index);

    void uninstall();
}
