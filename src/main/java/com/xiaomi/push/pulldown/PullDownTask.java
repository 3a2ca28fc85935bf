package com.xiaomi.push.pulldown;

import com.xiaomi.xmpush.thrift.XmPushActionContainer;

/**
 * Joins the cache queue and the manager: the queue reports expired messages, the manager asks for an expiry sweep.
 */
class PullDownTask {

    interface OnTaskExpired {
        void onTaskExpired(XmPushActionContainer container);
    }

    interface OnTaskChecked {
        void onTaskCheckExpired();
    }

    private static volatile OnTaskExpired sOnTaskExpired;
    private static volatile OnTaskChecked sOnTaskChecked;

    static void setsOnTaskExpired(OnTaskExpired l) {
        sOnTaskExpired = l;
    }

    static void setsOnTaskChecked(OnTaskChecked l) {
        sOnTaskChecked = l;
    }

    static void onTaskExpired(XmPushActionContainer container) {
        OnTaskExpired l = sOnTaskExpired;
        if (l != null) {
            l.onTaskExpired(container);
        }
    }

    static void onTaskCheckExpired() {
        OnTaskChecked l = sOnTaskChecked;
        if (l != null) {
            l.onTaskCheckExpired();
        }
    }
}
