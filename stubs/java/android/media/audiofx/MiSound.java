// Stand-in for the vendor framework's android.media.audiofx.MiSound: the device's vendor sound effect.
package android.media.audiofx;

/**
 * The effect is one for the whole device, so every instance sees the state last set through any.
 */
public class MiSound {
    private static boolean sEnabled;

    public MiSound(int priority, int audioSession) {
    }

    public int setEnabled(boolean enabled) {
        synchronized (MiSound.class) {
            sEnabled = enabled;
        }
        return 0;
    }
}
