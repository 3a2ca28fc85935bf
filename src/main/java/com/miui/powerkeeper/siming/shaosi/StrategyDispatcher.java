/*
 * Keeps a static map from notification id to a set of handlers, with register, unregister and
 * dispatch all locked on the Registry class. dispatch posts one message per handler, whose what is
 * the id and whose data is the shared Bundle, so receivers run later on their own loopers; an id
 * with no set is dropped.
 */
package com.miui.powerkeeper.siming.shaosi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.ArraySet;
import android.util.SparseArray;

/**
 * Hands SmartPower notifications to the strategies: 0 screen on, 1 screen off, 2 charging
 * ("charging"), 3 user present, 4 foreground change ("fgInfo").
 */
public class StrategyDispatcher {

    public static class Registry {
        private static final SparseArray<ArraySet<Handler>> sHandlers = new SparseArray<>();

        public static synchronized void register(Handler handler, int... ids) {
            for (int id : ids) {
                ArraySet<Handler> handlers = sHandlers.get(id);
                if (handlers == null) {
                    handlers = new ArraySet<>();
                    sHandlers.put(id, handlers);
                }
                // ArraySet ignores a second registration of the same handler, so each handler gets
                // one message per dispatch.
                handlers.add(handler);
            }
        }

        public static synchronized void unregister(Handler handler, int... ids) {
            for (int id : ids) {
                ArraySet<Handler> handlers = sHandlers.get(id);
                if (handlers != null) {
                    handlers.remove(handler);
                }
            }
        }

        public static synchronized void dispatch(int id, Bundle info) {
            ArraySet<Handler> handlers = sHandlers.get(id);
            if (handlers == null) {
                return;
            }
            for (Handler handler : handlers) {
                Message msg = handler.obtainMessage(id);
                msg.setData(info);
                handler.sendMessage(msg);
            }
        }
    }
}
