// Stand-in for the vendor framework's android.media.audiofx.MiEffectUtils.
package android.media.audiofx;

public class MiEffectUtils {
    /** Whether the spatial audio effect is on, as the audio service says; off here. */
    public static boolean sSpatialStatus;

    public static boolean getSpatialStatus() {
        return sSpatialStatus;
    }
}
