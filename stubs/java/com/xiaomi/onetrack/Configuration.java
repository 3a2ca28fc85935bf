// Stand-in for the OneTrack SDK's com.xiaomi.onetrack.Configuration.
package com.xiaomi.onetrack;

public class Configuration {
    public final String mAppId;
    public final String mChannel;
    public final OneTrack.Mode mMode;
    public final boolean mAutoTrackActivityAction;

    private Configuration(Builder builder) {
        mAppId = builder.mAppId;
        mChannel = builder.mChannel;
        mMode = builder.mMode;
        mAutoTrackActivityAction = builder.mAutoTrackActivityAction;
    }

    public static class Builder {
        private String mAppId;
        private String mChannel;
        private OneTrack.Mode mMode;
        private boolean mAutoTrackActivityAction;

        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        public Builder setChannel(String channel) {
            mChannel = channel;
            return this;
        }

        public Builder setMode(OneTrack.Mode mode) {
            mMode = mode;
            return this;
        }

        public Builder setAutoTrackActivityAction(boolean auto) {
            mAutoTrackActivityAction = auto;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
