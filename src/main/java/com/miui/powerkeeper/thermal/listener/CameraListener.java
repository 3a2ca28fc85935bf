/*
 * Combines two camera signals into one thermal state. A permission-guarded broadcast and smart
 * power scenario ids set mCameraState to 98 (camera on) or 99, while video-record callbacks and
 * night video broadcasts set mSystemCamera. The receiver only posts messages to mElementHandler.
 * elementChanged, keyed on the same ids, updates the matching field and passes
 * calculateCameraState() to modifyCurrentState. uninstall undoes the receiver registration made in
 * init, so init must have run first.
 */
package com.miui.powerkeeper.thermal.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.thermal.resource.ScenarioConfig;

import java.io.PrintWriter;

public class CameraListener extends ElementListener {
    /**
     * Broadcast message ids; they must differ from the -34 and 1 ids also handled in
     * elementChanged, which is why the night ids are negative.
     */
    private static final int STATE_CAMERA_CHANGED = 0;
    private static final int STATE_NIGHT_IN = -1;
    private static final int STATE_NIGHT_OUT = -2;
    /**
     * Only ever 98 or 99, since both writers map to one of those.
     */
    private int mCameraState = 99;
    /**
     * 99 means no system camera override; otherwise 1, 2 or 3 wins over a camera-on state.
     */
    private int mSystemCamera = 99;

    @Override
    void init() {
        IntentFilter filter = new IntentFilter("com.miui.powerkeeper.CAMERA_STATE");
        filter.addAction("com.android.camera.action.night_video_in");
        filter.addAction("com.android.camera.action.night_video_out");
        // These come from the system and the camera app; other senders are refused.
        AutoRegister.getContext().registerReceiver(mReceiver, filter, "miui.permission.USE_INTERNAL_GENERAL_API",
                null, Context.RECEIVER_EXPORTED);

        EventsAggregator eventsAggregator = PowerKeeperManager.getInstance()
                .getEventsAggregator();
        eventsAggregator.registerForVideoRecordState(mElementHandler, 1);
        eventsAggregator.registerSmartPowerScenarioIdChanged(mElementHandler);
    }

    @Override
    public void elementChanged(int elementId, Object arg, int arg1, int arg2) {
        switch (elementId) {
            // smart power scenario changed
            case -34: {
                // arg must be a Long here and an Integer in case 1, or the cast throws.
                mCameraState = onSmartScenarioChanged((Long)arg);
                break;
            }
            // video record state changed
            case 1: {
                mSystemCamera = onRecordStateChanged((Integer)arg);
                break;
            }
            // camera state broadcast: camera_state 1 is on, 2 is off
            case STATE_CAMERA_CHANGED: {
                mCameraState = ((Intent) arg).getIntExtra(ScenarioConfig.EXTRA_CAMERA_STATE,
                        ScenarioConfig.STATE_CAMERA_OFF) == ScenarioConfig.STATE_CAMERA_ON ? 98 : 99;
                break;
            }
            case STATE_NIGHT_IN: {
                mSystemCamera = 3;
                break;
            }
            case STATE_NIGHT_OUT: {
                mSystemCamera = 99;
                break;
            }
            default:
                return;
        }
        // Reached by every handled id; unknown ids return above without touching the state.
        modifyCurrentState(calculateCameraState());
    }

    @Override
    public int initCurrentState() {
        // Not queried at start; the state stays 99 until the first event arrives.
        return 99;
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.println("\tCurrentState: " + mCurrentState);
        pw.println("\tCameraState: " + mCameraState);
        pw.println("\tmSystemCamera: " + mSystemCamera);
    }

    @Override
    public void uninstall() {
        super.uninstall();
        // The receiver was registered in init; unregistering one that was never registered throws
        // IllegalArgumentException.
        AutoRegister.getContext().unregisterReceiver(mReceiver);
    }

    /**
     * Passes 1 and 2 through and folds every other record state into 99, the no-override value.
     */
    private int onRecordStateChanged(int newState) {
        switch (newState) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 99;
        }
    }

    private int onSmartScenarioChanged(long scenarioId) {
        // One mask bit of the scenario id decides: set gives 98, clear gives 99.
        int cameraState = (scenarioId & 0x800000000000L) != 0 ? 98 : 99;
        Log.d("ElementListener", "on smart scenario changed to " + cameraState);
        return cameraState;
    }

    /**
     * Camera off (99) always yields 99. Camera on yields mSystemCamera unless that is 99: e.g.
     * mCameraState 98 with mSystemCamera 3 after night-in gives 3, and after night-out gives 98.
     */
    private int calculateCameraState() {
        int cameraState = mCameraState;
        if (cameraState == 99) {
            return cameraState;
        }
        if (mSystemCamera == 99) {
            return cameraState;
        }
        return mSystemCamera;
    }

    private final BroadcastReceiver mReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    String action = intent.getAction();
                    if (action == null) {
                        return;
                    }
                    switch (action) {
                        case "com.android.camera.action.night_video_in":
                            mElementHandler.obtainMessage(STATE_NIGHT_IN).sendToTarget();
                            break;
                        case "com.android.camera.action.night_video_out":
                            mElementHandler.obtainMessage(STATE_NIGHT_OUT).sendToTarget();
                            break;
                        case "com.miui.powerkeeper.CAMERA_STATE":
                            // The Intent travels as the message object so elementChanged can read
                            // its camera-state extra.
                            mElementHandler.obtainMessage(STATE_CAMERA_CHANGED, intent)
                                    .sendToTarget();
                            break;
                    }
                }
            };
}
