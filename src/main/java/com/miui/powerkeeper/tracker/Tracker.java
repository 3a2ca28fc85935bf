/*
 * Sends analytics events through one of two backends, chosen once per Tracker. An international
 * policy builds a PubSubTrack client; any other policy builds a OneTrack instance. TrackPolicy
 * derives the event name, topic, app id and an allow flag from its module and region flag. The
 * constructor reads app id, channel, project id and key id from the policy, so the policy's
 * setters must run before the Tracker is built. track then routes each event to whichever backend
 * was created.
 */
package com.miui.powerkeeper.tracker;

import android.content.Context;

import com.ot.pubsub.PubSubTrack;
import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;

import java.util.Map;

import t.b_2;

public class Tracker {
    private Context mContext;
    private TrackPolicy mPolicy;
    private boolean mInternational;

    private OneTrack mOneTrack;
    private PubSubTrack mPubSubTrack;

    private void initPubSubTrack() {
        // Only the international path reads the project id and private key id from the policy.
        b_2 builder = new b_2.a_2()
                .l(mPolicy.getAppId())
                .m(mPolicy.getChannel())
                .r(mPolicy.getProjectId())
                .q(mPolicy.getPrivateKeyId())
                .c();
        mPubSubTrack = PubSubTrack.b(mContext.getApplicationContext(), builder);
    }


    private void initOneTrack() {
        // The domestic configuration uses only the app id and channel, runs in APP mode, and has
        // automatic activity tracking switched on.
        Configuration configuration = new Configuration.Builder()
                .setAppId(mPolicy.getAppId())
                .setChannel(mPolicy.getChannel())
                .setMode(OneTrack.Mode.APP)
                .setAutoTrackActivityAction(true)
                .build();
        mOneTrack = OneTrack.createInstance(mContext.getApplicationContext(), configuration);
    }

    public Tracker(Context context, TrackPolicy policy) {
        mContext = context;
        mPolicy = policy;
        // Exactly one of mPubSubTrack and mOneTrack is created; the other stays null for the
        // Tracker's lifetime.
        mInternational = TrackPolicy.isInternationalPolicy(mPolicy);
        if (mInternational) {
            initPubSubTrack();
        } else {
            initOneTrack();
        }
    }

    /**
     * These static switches call PubSubTrack only, never OneTrack.
     */
    public static void setDebugMode(boolean enable) {
        PubSubTrack.e(enable);
    }

    public static void setDisable(boolean disable) {
        PubSubTrack.f(disable);
    }

    public static void setAccessNetworkEnable(Context context, boolean enable) {
        PubSubTrack.d(context, enable);
    }

    public boolean isInternational() {
        return mInternational;
    }

    /**
     * The topic comes from the constructor's policy, but the event name comes from the argument,
     * so one Tracker can send different events of the same module. The argument's region flag is
     * not consulted.
     */
    public void track(TrackPolicy policy, Map<String, Object> map) {
        if (mInternational) {
            mPubSubTrack.g(mPolicy.getTopic(), policy.getEvent(), map);
        } else {
            mOneTrack.track(policy.getEvent(), map);
        }
    }

    /**
     * Describes one tracked event. The module code, region flag and event name are passed to the
     * constructor; channel, project id and key id are set through chained setters.
     */
    public static class TrackPolicy {
        private boolean mInternational;
        private int mModule;
        private String mAppId;
        private String mEvent;
        private String mChannel;
        private String mTopic;
        private String mProjectId;
        private String mPrivateKeyId;

        private boolean mAllowTrack;

        public TrackPolicy(boolean isInternational, int module, String event) {
            mInternational = isInternational;
            mModule = module;
            mEvent = event;
            shunt();
        }

        static boolean isInternationalPolicy(TrackPolicy policy) {
            return policy.mInternational;
        }

        /**
         * Called once from the constructor. International events get EVENT_SUFFIX appended, so
         * battery_life becomes battery_liferow. Power and thermal modules get a topic and a
         * region-specific app id. Game, res-flare, DOU and powerkeeper modules get an empty topic
         * and a single app id, and are disallowed when international. Any other module code is
         * disallowed, with topic and app id left null.
         */
        private void shunt() {
            mEvent = mInternational ? mEvent + TrackerConfig.EVENT_SUFFIX : mEvent;
            mAllowTrack = true;
            switch (mModule) {
                case TrackerConfig.MODULE_POWER:
                    mTopic = TrackerConfig.TOPIC_POWER;
                    mAppId = mInternational ? TrackerConfig.APPID_POWER_INTERNATIONAL : TrackerConfig.APPID_POWER;
                    break;
                case TrackerConfig.MODULE_THERMAL:
                    mTopic = TrackerConfig.TOPIC_THERMAL;
                    mAppId = mInternational ? TrackerConfig.APPID_THERMAL_INTERNATIONAL : TrackerConfig.APPID_THERMAL;
                    break;
                case TrackerConfig.MODULE_GAME:
                    if (mInternational) {
                        mAllowTrack = false;
                    }
                    mTopic = "";
                    mAppId = TrackerConfig.APPID_GAME;
                    break;
                case TrackerConfig.MODULE_RES_FLARE:
                    if (mInternational) {
                        mAllowTrack = false;
                    }
                    mTopic = "";
                    mAppId = TrackerConfig.APPID_RES_FLARE;
                    break;
                case TrackerConfig.MODULE_DOU:
                    if (mInternational) {
                        mAllowTrack = false;
                    }
                    mTopic = "";
                    mAppId = TrackerConfig.APPID_DOU;
                    break;
                case TrackerConfig.MODULE_POWERKEEPER:
                    if (mInternational) {
                        mAllowTrack = false;
                    }
                    mTopic = "";
                    mAppId = TrackerConfig.APPID_POWERKEEPER;
                    break;
                default:
                    mAllowTrack = false;
                    break;
            }
        }

        public TrackPolicy setProjectId(String projectId) {
            mProjectId = projectId;
            return this;
        }

        public TrackPolicy setPrivateKeyId(String privateKeyId) {
            mPrivateKeyId = privateKeyId;
            return this;
        }

        public TrackPolicy setChannel(String channel) {
            mChannel = channel;
            return this;
        }

        public String getAppId() {
            return mAppId;
        }

        public String getEvent() {
            return mEvent;
        }

        public String getChannel() {
            return mChannel;
        }

        public String getProjectId() {
            return mProjectId;
        }

        public String getPrivateKeyId() {
            return mPrivateKeyId;
        }

        public boolean isAllowTrack() {
            return mAllowTrack;
        }

        public String getTopic() {
            return mTopic;
        }

        public boolean isInternational() {
            return mInternational;
        }

        /**
         * A policy is identified by app id and region only, so two domestic thermal policies with
         * events thermal_duration and apps are equal and hash alike.
         */
        @Override
        public int hashCode() {
            return (mAppId + mInternational).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            TrackPolicy target = (TrackPolicy) obj;
            return target.getAppId().equals(mAppId)
                    && target.isInternational() == mInternational;
        }

        @Override
        public String toString() {
            return "TrackPolicy{" +
                    "mInternational=" + mInternational +
                    ", mModule=" + mModule +
                    ", mAppId='" + mAppId + '\'' +
                    ", mEvent='" + mEvent + '\'' +
                    ", mChannel='" + mChannel + '\'' +
                    ", mTopic='" + mTopic + '\'' +
                    ", mProjectId='" + mProjectId + '\'' +
                    ", mPrivateKeyId='" + mPrivateKeyId + '\'' +
                    ", mAllowTrack=" + mAllowTrack +
                    '}';
        }
    }
}
