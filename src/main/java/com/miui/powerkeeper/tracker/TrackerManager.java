/*
 * Sends analytics events to Tracker clients only after two checks pass: the privacy state, then a
 * per-event Tracker.TrackPolicy. Every public track overload ends in the Map form. Strings are
 * parsed to JSONObject, JSON goes through DataConverter.fromJson, and lists are wrapped under an
 * event name. The Map then passes through trackCheckPrivacy, trackShunt and trackReally in that
 * order. Every call shares one PrivacyPolicy, and each getInstance recomputes it.
 */
package com.miui.powerkeeper.tracker;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import com.miui.powerkeeper.utils.Utils;
import com.xiaomi.onetrack.DataConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerManager {

    public static final String TAG = "TrackerManager";
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed instance to
     * other threads.
     */
    public static volatile TrackerManager sInstance;
    /**
     * One Tracker per policy key, created lazily in trackReally and guarded by locking on the map
     * itself.
     */
    private final Map<Tracker.TrackPolicy, Tracker> mTrackerMap = new ArrayMap<>(5);
    private Context mApplicationContext;
    private PrivacyPolicy mPrivacyPolicy;

    private TrackerManager(Context context) {
        mApplicationContext = context.getApplicationContext();
        mPrivacyPolicy = new PrivacyPolicy(mApplicationContext);
    }

    private void checkPrivacyPolicy() {
        mPrivacyPolicy.updateLicense();
        Tracker.setDisable(mPrivacyPolicy.isPubSubDisable());
    }

    /**
     * 初始化及调用入口
     */
    public static TrackerManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (TrackerManager.class) {
                if (sInstance == null) {
                    sInstance = new TrackerManager(context);
                }
            }
        }
        // Runs on every call, not only the first, so consent or region changes are picked up
        // before the caller's next track and the pub-sub flag is pushed to Tracker.
        sInstance.checkPrivacyPolicy();
        return sInstance;
    }

    private void trackCheckPrivacy(int type, String tag, Map<String, Object> events) {
        // First check: without user experience and privacy consent, the event is logged with the
        // full policy state and dropped.
        if (!mPrivacyPolicy.isAllowTrack()) {
            Log.i(TAG, "隐私未授权，禁止上报:" + mPrivacyPolicy);
            return;
        }
        trackShunt(type, tag, events);
    }

    private void trackReally(Tracker.TrackPolicy trc, Map<String, Object> events) {
        Tracker trackerClient;
        // Lookup and insert share one lock, so two threads with the same policy cannot both create
        // and store a Tracker; the track call itself runs outside the lock.
        synchronized (mTrackerMap) {
            trackerClient = mTrackerMap.getOrDefault(trc, null);
            if (trackerClient == null) {
                trackerClient = new Tracker(mApplicationContext, trc);
                mTrackerMap.put(trc, trackerClient);
            }
        }
        trackerClient.track(trc, events);
    }

    private void trackShunt(int type, String tag, Map<String, Object> events) {
        // The policy combines the current international flag with the caller's type and tag, and
        // its own isAllowTrack decides whether this event may be sent.
        Tracker.TrackPolicy policy = new Tracker.TrackPolicy(PrivacyPolicy.isInternationalPolicy(mPrivacyPolicy), type, tag);
        if (!policy.isAllowTrack()) {
            Log.i(TAG, "不符合上报策略:" + policy);
            return;
        }
        policy.setChannel("com.miui.powerkeeper")
                .setProjectId("YOUR_PROJECT_ID")
                .setPrivateKeyId("YOUR_PRIVATE_KEY_ID");
        trackReally(policy, events);
    }

    public void track(int type, String tag, String eventName, List<Map<String, Object>> events) {
        // A name "a" with two maps becomes {a=[m1, m2]}.
        HashMap<String, Object> eventsMap = new HashMap<>();
        eventsMap.put(eventName, events);
        track(type, tag, eventsMap);
    }

    public void trackDomestic(int type, String tag, JSONObject event) {
        // Domestic-only events are dropped silently on international devices, before any
        // conversion or privacy check.
        if (mPrivacyPolicy.isInternational()) {
            return;
        }
        track(type, tag, event);
    }

    public void track(int type, String tag, String event) {
        try {
            track(type, tag, new JSONObject(event));
        } catch (JSONException exception) {
            Log.i(TAG, "解析json错误: " + event);
            exception.printStackTrace();
        }
    }

    public void track(int type, String tag, JSONObject event) {
        Map<String, Object> eventsMap = DataConverter.fromJson(event);
        track(type, tag, eventsMap);
    }

    /**
     * @param tag    分区
     * @param events 事件列表
     */
    public void track(int type, String tag, Map<String, Object> events) {
        trackCheckPrivacy(type, tag, events);
    }

    /**
     * Holds consent and region flags; every flag stays false until the first updateLicense.
     */
    private static class PrivacyPolicy {
        private Context mContext;
        private String mRegion;

        private boolean mAllowTrack;
        private boolean mPubSubDisable;
        private boolean mInternational;
        private boolean mIsCloudControlAllow;
        private boolean mIsUserAllow;
        private boolean mIsPrivacyEnable;

        public PrivacyPolicy(Context context) {
            mContext = context;
            mRegion = Build.getRegion();
        }

        static boolean isInternationalPolicy(PrivacyPolicy policy) {
            return policy.mInternational;
        }

        public boolean isAllowTrack() {
            return mAllowTrack;
        }

        public boolean isInternational() {
            return mInternational;
        }

        public boolean isPubSubDisable() {
            return mPubSubDisable;
        }

        @Override
        public String toString() {
            return "PrivacyPolicy{" +
                    "mAllowTrack=" + mAllowTrack +
                    ", mPubSubDisable=" + mPubSubDisable +
                    ", mInternational=" + mInternational +
                    ", mIsCloudControlAllow=" + mIsCloudControlAllow +
                    ", mIsUserAllow=" + mIsUserAllow +
                    ", mIsPrivacyEnable=" + mIsPrivacyEnable +
                    ", mRegion='" + mRegion + '\'' +
                    '}';
        }

        public void updateLicense() {
            // International means an international build outside region "RU"; an "RU" device
            // counts as domestic here.
            mInternational = Build.IS_INTERNATIONAL_BUILD && !mRegion.equals("RU");
            mAllowTrack = Utils.isUserExperienceAndPrivacyAllowed(mContext);
            // Pub-sub is disabled only when privacy is off and the device is in the EU region.
            mPubSubDisable = !Utils.isPrivacyEnable(mContext) && Utils.isInEURegion();
            mIsCloudControlAllow = Utils.isCloudControlAllowed(mContext);
            mIsUserAllow = Utils.isUserAllowed(mContext);
            mIsPrivacyEnable = Utils.isPrivacyEnable(mContext);
        }
    }
}
