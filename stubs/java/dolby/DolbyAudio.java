// Stand-in for the vendor audio effect dolby.DolbyAudio: the device's Dolby sound effect.
package dolby;

/**
 * The effect is one for the whole device, so every instance sees the state last set through any.
 */
public class DolbyAudio {
    private static boolean sEnabled;
    private static int sProfile;

    public DolbyAudio(int priority, int audioSession) {
    }

    public void setDolbyEnabled(boolean enabled) {
        synchronized (DolbyAudio.class) {
            sEnabled = enabled;
        }
    }

    public boolean isEnabled() {
        synchronized (DolbyAudio.class) {
            return sEnabled;
        }
    }

    public void setProfile(int profile) {
        synchronized (DolbyAudio.class) {
            sProfile = profile;
        }
    }
}
