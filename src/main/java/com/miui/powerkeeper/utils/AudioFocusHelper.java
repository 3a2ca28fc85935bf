/*
 * Finds apps whose audio focus has been lost or has dropped to the can-duck state, by reading the
 * text output of dumpsys audio. Only lines between the focus-stack header and the remote-control
 * header are parsed. Each line is split into " -- " fields, from which the package, uid and loss
 * state are taken. Any exception is logged, and the uids gathered up to that point are returned.
 */
package com.miui.powerkeeper.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.google.android.collect.Lists;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public class AudioFocusHelper {

    private static final String TAG = AudioFocusHelper.class.getSimpleName();
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    public static List<Integer> getCurrentAudioFocus(Context context) {
        List<Integer> releaseFocusList = Lists.newArrayList();
        BufferedReader in = null;
        try {
            // Runs an external command, and its standard output is read line by line below.
            Process p = Runtime.getRuntime().exec("dumpsys audio focusControl focusStack");
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            // Lines are ignored until the focus-stack header has been seen.
            boolean foundStart = false;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty())
                    continue;
                if (line.equals("Audio Focus stack entries (last is top of stack):")) {
                    foundStart = true;
                    continue;
                }
                if (line.equals("Remote Control stack entries (last is top of stack):")) {
                    // The remote-control section comes after the focus entries, so reading stops
                    // here.
                    break;
                }
                if (foundStart) {
                    // pack: com.google.android.googlequicksearchbox -- client: android.media.AudioManager$OnAudioFocusChangeListenerInternal@13d45525 -- duration: ~4994676 ms -- uid: 10040 -- scoclient: 0 -- loss: LOSS_TRANSIENT_CAN_DUCK -- notificationSource: 0
                    String[] entries = line.split(" -- ");
                    // A line with a single field, such as a heading, has no entry data and is
                    // skipped.
                    if (entries != null && entries.length > 1) {
                        String packageName = null;
                        int uid = -1;
                        int focus = -1;
                        for (String entry : entries) {
                            if (entry.startsWith("pack: ")) {
                                // The value is whatever follows the first space, so "pack:
                                // com.example" gives "com.example".
                                packageName = entry.substring(entry.indexOf(" ") + 1).trim();
                                if (DEBUG) Log.d(TAG, "packageName is " + packageName);
                            }
                            if (entry.startsWith("uid: ")) {
                                // A uid that is not a number throws NumberFormatException. That
                                // ends the whole scan in the outer catch, and only the uids
                                // already found are kept.
                                uid = Integer.parseInt(entry.substring(entry.indexOf(" ") + 1).trim());
                                if (DEBUG) Log.d(TAG, "uid is " + uid);
                            }
                            if (entry.startsWith("loss: ")) {
                                focus = StringChangeToFocus(entry.substring(entry.indexOf(" ") + 1).trim());
                                if (DEBUG) Log.d(TAG, "focus is " + entry.substring(entry.indexOf(" ") + 1).trim());
                            }
                        }
                        // The sample line above has uid 10040 and loss LOSS_TRANSIENT_CAN_DUCK, so
                        // 10040 is added. A line without a package or uid is dropped, and the same
                        // uid can appear more than once.
                        if (packageName != null && uid != -1
                                && (focus == AudioManager.AUDIOFOCUS_NONE || focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
                            releaseFocusList.add(uid);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getCurrentAudioFocus", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "getCurrentAudioFocus", e);
            }
        }
        return releaseFocusList;
    }

    /**
     * Maps the dumpsys loss label to the AudioManager constant. An unknown label gives -1, which
     * the caller's filter never accepts.
     */
    private static int StringChangeToFocus(String focus) {
        int focuTmp = -1;
        if (focus.equals("none")) {
            focuTmp = AudioManager.AUDIOFOCUS_NONE;
        } else if (focus.equals("GAIN")) {
            focuTmp = AudioManager.AUDIOFOCUS_GAIN;
        } else if (focus.equals("GAIN_TRANSIENT")) {
            focuTmp = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        } else if (focus.equals("GAIN_TRANSIENT_MAY_DUCK")) {
            focuTmp = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
        } else if (focus.equals("GAIN_TRANSIENT_EXCLUSIVE")) {
            focuTmp = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
        } else if (focus.equals("LOSS")) {
            focuTmp = AudioManager.AUDIOFOCUS_LOSS;
        } else if (focus.equals("LOSS_TRANSIENT")) {
            focuTmp = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
        } else if (focus.equals("LOSS_TRANSIENT_CAN_DUCK")) {
            focuTmp = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
        }
        return focuTmp;
    }

}
