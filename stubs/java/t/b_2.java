// Stand-in for the pubsub tracking SDK's configuration, under the obfuscated names the code calls (t.b_2, builder b_2.a_2).
package t;

public class b_2 {
    public final String mAppId;
    public final String mChannel;
    public final String mProjectId;
    public final String mPrivateKeyId;

    private b_2(a_2 builder) {
        mAppId = builder.mAppId;
        mChannel = builder.mChannel;
        mProjectId = builder.mProjectId;
        mPrivateKeyId = builder.mPrivateKeyId;
    }

    /** Builder: l app id, m channel, r project id, q private key id, c build. */
    public static class a_2 {
        private String mAppId;
        private String mChannel;
        private String mProjectId;
        private String mPrivateKeyId;

        public a_2 l(String appId) {
            mAppId = appId;
            return this;
        }

        public a_2 m(String channel) {
            mChannel = channel;
            return this;
        }

        public a_2 r(String projectId) {
            mProjectId = projectId;
            return this;
        }

        public a_2 q(String privateKeyId) {
            mPrivateKeyId = privateKeyId;
            return this;
        }

        public b_2 c() {
            return new b_2(this);
        }
    }
}
