/*
 * Declares the callback contracts and one holder class used by the dfs report code: creating event
 * data from a report number, delivering events to listeners, notifying a notifier, and keeping
 * key/value maps of devices and sensors. Abnormal-state checks are registered as
 * ThermalAbnormalCallback objects, each pairing a Handler with a dfsCheck.
 */
package com.miui.powerkeeper.thermal.dfsreport;

import android.os.Handler;

public class ThermalDfsInterface {

    public interface DfsDataInterface {
        DfsEventData creatData(ReportEventNum reportEventNum);
    }

    public interface EventListener {
        void onEventReceived(DfsEventData dfsEventData);
    }

    public interface ReportDfsEventInterface {
        void notifierListener(EventNotifier eventNotifier);
    }

    public interface deviceRegister {
        void registerDeviceInMap(String key, String value);

        void unRegisterDeviceInMap(String key);
    }

    /**
     * The no-arg constructor and clearStatus both leave the Handler and the check null, so holders
     * of such a callback must handle null fields.
     */
    public static class ThermalAbnormalCallback {
        public Handler mHandler;
        public dfsCheck mDfsc;

        public ThermalAbnormalCallback() {
            clearStatus();
        }

        /**
         * Resets both fields so the same object can be filled again through its public fields.
         */
        public void clearStatus() {
            this.mHandler = null;
            this.mDfsc = null;
        }

        public ThermalAbnormalCallback(Handler handler, dfsCheck dfscheck) {
            this.mHandler = handler;
            this.mDfsc = dfscheck;
        }
    }

    public interface ntcRegister {
        void registerNtcInMap(String key, String value);

        void unRegisterNtcInMap(String key);
    }

    public interface dfsAbnormalCheckRegister {
        void registerCallbackInArray(ThermalAbnormalCallback thermalAbnormalCallback);

        void unRegisterCallbackInArray(ThermalAbnormalCallback thermalAbnormalCallback);
    }

    public interface dfsCheck {
        boolean checkTarget();
    }
}
