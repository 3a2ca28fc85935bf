/*
 * Hands AnalyticsAction objects to the analytics library off the caller's thread, through one
 * lazily created process-wide instance. track() posts each action as a MSG_TRACK message to a
 * handler on the shared background thread. The callback then fetches a tracker by the action's key
 * and records the action. Nothing is posted on CTS or CTA builds.
 */
package com.miui.powerkeeper.infocollect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.ui.model.MiuiUtils;
import com.xiaomi.analytics.Analytics;

public class AnalyticsManager {
    private static final int MSG_TRACK = 16;
    private static volatile AnalyticsManager mAnalyticsManager = null;
    private static final String TAG = AnalyticsManager.class.getSimpleName();
    Analytics mAnalytics;
    private Handler.Callback mCallBack = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Returning false for any other message code lets the Handler fall through to its own
            // handleMessage.
            boolean handle = true;
            switch (msg.what) {
                case AnalyticsManager.MSG_TRACK /*16*/:
                    AnalyticsAction analyticsAction = (AnalyticsAction) msg.obj;
                    AnalyticsManager.this.mAnalytics.getTracker(analyticsAction.getKey()).track(analyticsAction.getAction());
                    break;
                default:
                    handle = false;
                    break;
            }
            return handle;
        }
    };
    private Context mContext;
    private Handler mTrackHandler;

    private AnalyticsManager(Context context) {
        mContext = context;
        // Binding the handler to the background thread's looper runs all tracker calls one at a
        // time on that thread rather than on the caller's.
        mTrackHandler = new Handler(BackgroundThread.get().getLooper(), mCallBack);
        mAnalytics = Analytics.getInstance(mContext);
        mAnalytics.setDebugOn(false);
    }

    private boolean isAllowed() {
        if (MiuiUtils.isCTSBuild() || MiuiUtils.isCTABuild()) {
            return false;
        }
        return true;
    }

    /**
     * Double-checked locking on the volatile field builds the instance once; the context from the
     * first call is the one kept, and later contexts are ignored.
     */
    public static AnalyticsManager getInstance(Context context) {
        if (mAnalyticsManager == null) {
            synchronized (AnalyticsManager.class) {
                if (mAnalyticsManager == null) {
                    mAnalyticsManager = new AnalyticsManager(context);
                }
            }
        }
        return mAnalyticsManager;
    }

    public void track(AnalyticsAction track) {
        if (isAllowed()) {
            // The build check runs when the action is queued, so a suppressed action never reaches
            // the handler.
            mTrackHandler.obtainMessage(MSG_TRACK, track).sendToTarget();
        }
    }
}
