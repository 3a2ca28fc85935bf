// Stand-in for the vendor framework's android.media.audiofx.AudioEffectCenter: which sound effects are active.
package android.media.audiofx;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AudioEffectCenter {
    private static AudioEffectCenter sInstance;
    /** The effects the audio service has active (e.g. "dolby", "spatial"); none here. */
    public final List<String> mActiveEffects = new ArrayList<>();

    public static synchronized AudioEffectCenter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AudioEffectCenter();
        }
        return sInstance;
    }

    public synchronized boolean isEffectActive(String effect) {
        return mActiveEffects.contains(effect);
    }
}
