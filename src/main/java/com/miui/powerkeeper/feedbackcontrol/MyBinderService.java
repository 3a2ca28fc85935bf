/*
 * Implements the IFeedbackControl binder interface over a FeedbackControlService instance. Feature
 * bits and the listener list are read and changed under the service's mLock, the same lock
 * dispatchFeedbackEvent holds. Threshold calls go straight to the battery manager without the
 * lock.
 */
package com.miui.powerkeeper.feedbackcontrol;

import java.util.Iterator;

class MyBinderService extends IFeedbackControl.Stub {
    final FeedbackControlService service;

    MyBinderService(FeedbackControlService service) {
        this.service = service;
    }

    @Override
    public void setControlFeature(int config) {
        synchronized (service.mLock) {
            // An unchanged config skips re-enabling, so repeated identical calls do not touch the
            // monitors.
            if (config != service.mFeatureConfig) {
                service.mFeatureConfig = config;

                service.mBatteryStatusManager.enableMonitor(
                    (config & 0x01) != 0);
                // Reachability receives the full bitmask. Battery sees only bit 0x01.
                service.mReachabilityManager.enableMonitor(config);
            }
        }
    }

    @Override
    public int getControlFeature() {
        synchronized (service.mLock) {
            return service.mFeatureConfig;
        }
    }

    @Override
    public void registerFeedbackControlListener(IFeedbackControlListener callback) {
        synchronized (service.mLock) {
            boolean callbackExists = false;
            final Iterator iter = service.mListeners.iterator();
            while (iter.hasNext()) {
                IFeedbackControlListener l = (IFeedbackControlListener) iter.next();
                // Listeners are matched by underlying binder, so a client registering twice is
                // stored and notified once.
                if (l.asBinder() == callback.asBinder()) {
                    callbackExists = true;
                    break;
                }
            }
            if (!callbackExists) {
                service.mListeners.add(callback);
            }
        }
    }

    @Override
    public void unregisterFeedbackControlListener(IFeedbackControlListener callback) {
        synchronized (service.mLock) {
            final Iterator iter = service.mListeners.iterator();
            while (iter.hasNext()) {
                IFeedbackControlListener l = (IFeedbackControlListener) iter.next();
                // remove the entry holding the same binder; the proxy object may differ
                if (l.asBinder() == callback.asBinder()) {
                    iter.remove();
                    break;
                }
            }
        }
    }

    @Override
    public int getTemperatureThreshold() {
        // Returns -1 when no battery manager exists yet.
        return service.mBatteryStatusManager != null
                ? service.mBatteryStatusManager.getTemeratureThreshold()
                : -1;
    }

    @Override
    public void setTemperatureThreshold(int temp) {
        // Silently ignored before the manager exists. A zero value is passed through here, unlike
        // the cloud path.
        if (service.mBatteryStatusManager != null) {
            service.mBatteryStatusManager.updateTemperatureThreshold(temp);
        }
    }
}
