/*
 * Builds tracking records and either uploads them through the Analytics library or stores them
 * through TrackConfigureHelper. track stamps a BaseTrackInfo with the current time and its config
 * key. When Utils.canUploadAnalytics allows the given control bit, the record goes to
 * uploadRecord. Otherwise it is only stored. uploadRecord stores the record after its track call.
 */
package com.miui.powerkeeper.analysis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.miui.powerkeeper.provider.TrackConfigureHelper;
import com.miui.powerkeeper.utils.Utils;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.EventAction;
import com.xiaomi.analytics.LogEvent;
import com.xiaomi.analytics.Tracker;

public class AnalyticsTrackWrapper {
    private final static String TAG = "AnalyticsTrackWrapper";

    /**
     * Sets timeId to the current wall-clock time in ms and returns the same object.
     */
    private static  BaseTrackInfo formatRecord(BaseTrackInfo Info) {
        Info.timeId = System.currentTimeMillis();
        return Info;
    }
    public static void notifyTrackInfoList(Context context) {
        TrackConfigureHelper.notifyTrackInfoList(context);
    }
    public static void track(Context context, EventAction action, String configKey, int cloudUpControlBit, boolean status) {
        if (action == null || TextUtils.isEmpty(configKey)) {
            return;
        }
        BaseTrackInfo trackInfo = new BaseTrackInfo();
        trackInfo.action = action;
        trackInfo = AnalyticsTrackWrapper.formatRecord(trackInfo);
        trackInfo.configKey = configKey;
        if (Utils.canUploadAnalytics(context, cloudUpControlBit)) {
            uploadRecord(context, trackInfo, status);
        } else {
            Log.d(TAG, "not record analytics");
            TrackConfigureHelper.insertTrack(context, trackInfo);
        }
    }
    private static void uploadRecord(Context context, BaseTrackInfo Info, boolean status) {
        // Each early return skips both the upload and the local insert, so a record dropped here
        // is not stored at all.
        if (!Utils.isUserExperienceAndPrivacyAllowed(context)) {
            return;
        }
        if(Info==null) {
            return;
        }
        Analytics analytics = Analytics.getInstance(context);
        if(analytics==null) {
            return;
        }
        Tracker tracker = analytics.getTracker(Info.configKey);
        if(tracker==null) {
            return;
        }
        if (Info.action == null) {
            return;
        }
        LogEvent.IdType idType;
        // status picks the id type sent with the event: GUID when true, IMEI when false.
        if (status) {
            idType = LogEvent.IdType.TYPE_GUID;
        } else {
            idType = LogEvent.IdType.TYPE_IMEI;
        }
        tracker.track(context.getPackageName(), Info.action, idType);
        TrackConfigureHelper.insertTrack(context, Info);
    }

}
