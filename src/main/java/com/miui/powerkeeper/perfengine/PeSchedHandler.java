/*
 * Runs the perf engine's work in order on one Looper: the public append methods wrap their
 * arguments into Messages, and handleMessage handles them one at a time on that thread. Command
 * lists are first checked for the AAL bypass line, which is applied through DisplayFeatureManager
 * and removed when the benchmark property allows it; the other lines are written to FILE_PATH and
 * passed to PerfUtils.runRootCommand. Screen and activity events update mFGPkg and mIsScreenOff,
 * which together decide when PeGameController is told that the foreground package changed;
 * "key_guard" stands in for the package while the screen is off. An init message queued 500 ms
 * after construction copies the display's smart-FPS support and user FPS into PeGameController's
 * statics.
 */
package com.miui.powerkeeper.perfengine;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.miui.powerkeeper.statemachine.DisplayFrameSetting;
import com.miui.powerkeeper.utils.PowerLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import miui.hardware.display.DisplayFeatureManager;
import miui.process.ForegroundInfo;

public class PeSchedHandler extends Handler {
    /**
     * optSched rewrites this file with one command per line and then hands its path to
     * PerfUtils.runRootCommand. Not final, so that a test off the device can point it elsewhere.
     */
    public static String FILE_PATH = "/data/system/whetstone/perf_data";
    private static final String TAG = "PeGameController_PeSchedHandler";
    /**
     * Codes of the messages this handler queues. handleMessage also accepts what == -22, which
     * none of the append methods here post.
     */
    private static final int MSG_PERF = 0;
    private static final int MSG_RESTORE = 1;
    private static final int MSG_FG_CHANGE = 2;
    private static final int MSG_SCREEN_TOGGLE = 3;
    private static final int MSG_ACTIVITY_RESUME = 4;
    private static final int MSG_ACTIVITY_RESTART = 5;
    private static final int MSG_ACTIVITY_CREATE = 6;
    private static final int MSG_INIT = 7;
    private static final int MSG_SET_FPS_DELAYED = 8;
    private static final int MSG_UPDATE_ATT_PERCENT = 9;
    private static final int MSG_ON_ACCESSIBILITY_EVENT = 10;
    private static final int MSG_FG_ACTIVITY_CHANGE  = 11;
    private static final int MSG_GET_KEY_LOG  = 12;

    /**
     * Set in the constructor and used without null checks, so the controller passed in must be
     * non-null.
     */
    private PeGameController mPeGameController = null;

    /**
     * Last foreground package reported to PeGameController, or "key_guard" after the screen turns
     * off. It starts empty, so the first non-empty package always counts as a change.
     */
    private String mFGPkg = "";
    private String mLastFGPkg = "";

    //is screen off
    private boolean mIsScreenOff = false;

    public PeSchedHandler(Looper looper, PeGameController peGameController, Context context) {
        super(looper);
        mPeGameController = peGameController;
        // MSG_INIT is queued 500 ms after construction, so display settings are read on the looper
        // thread rather than on the caller's.
        sendMessageDelayed(obtainMessage(MSG_INIT), 500);
    }

    @Override
    public void handleMessage(Message msg) {
        if (PowerLog.V)  PowerLog.v(TAG, "handleMessage msg.what:" + msg.what);
        switch (msg.what) {
            // power mode changed
            case -22: {
                // The power mode arrives in arg1 and is handed straight to the controller.
                int mode = msg.arg1;
                if (PowerLog.V) {
                    PowerLog.v(TAG, "COMMON_MSG_POWER_MODE_CHANGED: " + mode);
                }
                mPeGameController.updatePowerMode(mode);
                break;
            }
            case MSG_PERF: {
                if (PowerLog.V) PowerLog.v(TAG, "MSG_PERF ++++++++++");

                // The list comes from appendPerfCommands. The cast needs an ArrayList, and
                // filterSpecailCMD removes entries from that same list object.
                ArrayList<String> cmds = (ArrayList<String>) msg.obj;

                if (cmds != null && cmds.size() > 0) {
                    this.filterSpecailCMD(cmds);
                }

                // Checked again because filtering can remove every entry. For example, a list
                // holding only an AAL bypass line, with the property on, writes no file and runs
                // nothing as root.
                if (cmds != null && cmds.size() > 0) {
                    this.optSched(cmds);
                }
                break;
            }
            case MSG_RESTORE: {
                if (PowerLog.V) PowerLog.v(TAG, "MSG_RESTORE ----------");

                ArrayList<String> cmds = (ArrayList<String>) msg.obj;
                if (cmds != null && cmds.size() > 0) {
                    this.filterSpecailCMD(cmds);
                }

                if (cmds != null && cmds.size() > 0) {
                    this.optSched(cmds);
                }
                try {
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "handle MSG_RESTORE sleep 1000ms");
                    }
                    // Holding the looper for one second means the next queued message, such as a
                    // following MSG_PERF, is not handled until a second after optSched returns.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    break;
                }
                break;
            }
            case MSG_FG_CHANGE: {
                if (!PowerLog.V) break;
                PowerLog.v(TAG, "PeSchedHandler::case MSG_FG_CHANGE");
                break;
            }
            case MSG_FG_ACTIVITY_CHANGE: {
                if (PowerLog.V) PowerLog.v(TAG, "PeSchedHandler::case MSG_FG_ACTIVITY_CHANGE");

                Bundle bundle = (Bundle) msg.obj;
                // Bundle.getString returns the default for a missing or null value, so a null pkg
                // or activity becomes empty and is dropped below.
                String pkg = bundle.getString("pkg", "");
                String activity = bundle.getString("activity", "");
                // Both fields must be non-empty. The activity is then recorded even when the
                // package is unchanged, and the first argument of handleActivityAndLogcat carries
                // it.
                if (TextUtils.isEmpty(pkg) ||
                    TextUtils.isEmpty(activity)) {
                   break;
                }

                if (PowerLog.V) {
                    PowerLog.v(TAG, "PeSchedHandler::case MSG_FG_ACTIVITY_CHANGE:" +
                       pkg + "/" + activity);
                }

                //0.record and compare activity
                mPeGameController.handleActivityAndLogcat(activity, "");

                //1.handle fg switch in bg
                if (!mFGPkg.equals(pkg)) {
                    // Package switches seen while the screen is off are not recorded, so mFGPkg
                    // keeps "key_guard". Example: with the screen on and mFGPkg "com.a", an event
                    // for com.b sets mFGPkg to com.b and calls handleFGChangeinBG once; a second
                    // com.b event only logs.
                    if(!mIsScreenOff) {
                        mFGPkg = pkg;
                        if(PowerLog.V) {
                            PowerLog.v(TAG, "ScreenOn MSG_FG_ACTIVITY_CHANGE mFGPkg:" + mFGPkg);
                        }
                        mPeGameController.handleFGChangeinBG(mFGPkg);
                    } else {
                        if(PowerLog.V) {
                            PowerLog.v(TAG, "ScreenOff MSG_FG_ACTIVITY_CHANGE " +
                              ",ignore mFGPkg:" + mFGPkg);
                        }
                    }
                } else {
                    //no change for fg pkg
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "MSG_FG_ACTIVITY_CHANGE mFGPkg:" +
                                mFGPkg + ", not change");
                    }
                }

                break;
            }
            case MSG_SCREEN_TOGGLE: {
                // Unboxes the Integer set by appendScreenToggle. 0 means the screen is off and any
                // other value means it is on.
                int screen = (Integer) msg.obj;
                if (PowerLog.V) {
                    PowerLog.v(TAG, "MSG_SCREEN_TOGGLE screen: " + screen + ", mFGPkg:" + mFGPkg);
                }

                if (screen == 0) {
                    mIsScreenOff = true;
                    // Reported on each screen-off, even when mFGPkg already holds "key_guard". The
                    // sentinel later tells MSG_ACTIVITY_RESUME that the real package must be
                    // restored.
                    mPeGameController.handleFGChangeinBG("key_guard");
                    mFGPkg = "key_guard";
                } else {
                    // Screen-on only clears the flag. The package is restored by the next resumed
                    // activity or activity change.
                    mIsScreenOff = false;
                }
                break;
            }
            case MSG_ACTIVITY_RESUME: {
                ComponentName componentName = (ComponentName)msg.obj;
                if (PowerLog.V) {
                    PowerLog.v(TAG, "MSG_ACTIVITY_RESUME componentName: " + componentName.toString() +
                            ", mFGPkg:" + mFGPkg);
                }
                // A resume matters only to restore the package after the lock screen. Resumes
                // while the screen is off, or while a real package is already recorded, change
                // nothing. Example: screen off, screen on, then com.a resumes, which calls
                // handleFGChangeinBG("com.a") and sets mFGPkg to "com.a".
                if(!mIsScreenOff) {
                    if(PowerLog.V) PowerLog.v(TAG, "Screen on, go on MSG_ACTIVITY_RESUME");

                    if ("key_guard".equals(mFGPkg)) {
                        //screen on after key guard
                        ForegroundInfo fgInfo = new ForegroundInfo();
                        mPeGameController.handleFGChangeinBG(componentName.getPackageName());
                        mFGPkg = componentName.getPackageName();
                    }
                } else {
                    if (PowerLog.V)
                        PowerLog.v(TAG, "Screen off, return MSG_ACTIVITY_RESUME");
                }
                break;
            }
            case MSG_ACTIVITY_RESTART:
                break;
            case MSG_ACTIVITY_CREATE:
                break;
            case MSG_INIT: {
                if (PowerLog.V) PowerLog.v(TAG, "MSG_INIT");
                // Runs once. sFPS keeps its earlier value when DisplayFrameSetting has no instance
                // yet.
                PeGameController.sIsDevSupportSmatrtFPS =
                    DisplayFrameSetting.isFeatureOn();
                if (DisplayFrameSetting.getDFSInstance() != null) {
                    PeGameController.sFPS =
                        DisplayFrameSetting.getDFSInstance().getUserFps();
                    if (PowerLog.V) PowerLog.v(TAG, "MSG_INIT sFPS:" + PeGameController.sFPS);
                }
                break;
            }
            case MSG_GET_KEY_LOG: {
                if (PowerLog.V) PowerLog.v(TAG, "PeSchedHandler::case MSG_GET_KEY_LOG");
                String fgActivity = (String)msg.obj;
                // Empty or null text is dropped. Otherwise the text goes in the second argument of
                // handleActivityAndLogcat and the activity argument is left empty.
                if (TextUtils.isEmpty(fgActivity)) {
                    break;
                }
                if(PowerLog.V) PowerLog.v(TAG, "PeSchedHandler::case MSG_GET_KEY_LOG:"+fgActivity);

                mPeGameController.handleActivityAndLogcat("", fgActivity);
                break;
            }
        }
    }

    /**
     * Replaces the contents of FILE_PATH with the commands, one per line ending in CRLF, then
     * passes the path to PerfUtils.runRootCommand. An exception while creating or writing the file
     * is logged, the stream is still closed, and the root command is issued afterwards in both
     * cases.
     */
    private void optSched(ArrayList<String> cmds) {
        if (cmds.size() == 0)
            return;

        FileOutputStream outputStream = null;
        try {

            File file = new File(FILE_PATH);
            // The file is recreated for each batch, so it holds only this batch's commands.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            outputStream = new FileOutputStream(file);

            for (String cmd : cmds) {
                if (PowerLog.V) PowerLog.v(TAG, "optSched cmds: " + cmd);
                outputStream.write((cmd + "\r\n").getBytes());
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "optSched IOexception : " + e.toString());
            }
        }
        // The path is passed only after the stream is closed, so every write has reached the file
        // by then.
        PerfUtils.runRootCommand(FILE_PATH);
    }

    /**
     * Handles the one command done in-process: a line starting with specail_cmd_set_aal_by_pass,
     * then '#' and a value. When ro.vendor.display.benchmark_app is true, the value 0 or 1 is
     * applied with setScreenEffect and the line is removed. Any other value is removed with no
     * screen-effect call. With the property false, the line stays in the list and reaches
     * optSched.
     */
    private void filterSpecailCMD(ArrayList<String> cmds) {
        PowerLog.v(TAG, "filterSpecailCMD start cmds.size:" + cmds.size());
        if (cmds.size() == 0)
            return;
        // Walks from the end, so removing index i does not shift entries not yet visited. Example:
        // [x, specail_cmd_set_aal_by_pass#1] with the property on removes index 1 and leaves [x].
        for (int i = cmds.size() - 1; i >= 0; i--) {
            String cmd = cmds.get(i);
            if (cmd.startsWith("specail_cmd_set_aal_by_pass")) {
                if (!SystemProperties.getBoolean("ro.vendor.display.benchmark_app", false)) {
                    PowerLog.v(TAG, "filterSpecailCMD start with specail_cmd_set_aal_by_pass, ro.vendor.display.benchmark_app false, continue");
                } else {
                    // The line must contain '#' with the value after it, since element 1 is read
                    // without a length check.
                    String[] sameCmds = cmd.split("#");
                    String aalCmd = sameCmds[1];
                    if (aalCmd.equals("0")) {
                        DisplayFeatureManager.getInstance().setScreenEffect(40, 0, -1);
                    } else if (aalCmd.equals("1")) {
                        DisplayFeatureManager.getInstance().setScreenEffect(40, 1, -1);
                    }
                    PowerLog.v(TAG, "filterSpecailCMD start with specail_cmd_set_aal_by_pass :" + aalCmd);
                    cmds.remove(i);
                }
            }
        }
        PowerLog.v(TAG, "filterSpecailCMD end cmds.size:" + cmds.size());
    }

    /**
     * Posts the list itself, not a copy. handleMessage casts it to ArrayList and may remove
     * entries, so callers must pass a mutable ArrayList.
     */
    public void appendPerfCommands(List<String> cmds) {
        final Message msg = this.obtainMessage(MSG_PERF);
        msg.obj = cmds;
        sendMessage(msg);
    }

    /**
     * Like appendPerfCommands, but after running the list the handler keeps its looper busy for
     * one second.
     */
    public void appendRestoreCommands(List<String> cmds) {
        final Message msg = this.obtainMessage(MSG_RESTORE);
        msg.obj = cmds;
        sendMessage(msg);
    }

    public void appendForgroundChange(ForegroundInfo info) {
        if (PowerLog.V) PowerLog.v(TAG, "PeSchedHandler::appendForgroundChange");
    }

    /**
     * Null values read back as empty strings, and the handler drops the event if either value is
     * empty.
     */
    public void appendForgroundActivityChange(String pkg, String activity) {
        if (PowerLog.V) PowerLog.v(TAG, "PeSchedHandler::appendForgroundActivityChange");

        Bundle bundle = new Bundle();
        bundle.putString("pkg", pkg);
        bundle.putString("activity", activity);

        final Message msg = this.obtainMessage(MSG_FG_ACTIVITY_CHANGE, bundle);
        sendMessage(msg);
    }

    /**
     * screen is boxed into msg.obj. Pass 0 for screen off and any other value for screen on.
     */
    public void appendScreenToggle(int screen) {
        final Message msg = this.obtainMessage(MSG_SCREEN_TOGGLE);
        msg.obj = screen;
        sendMessage(msg);
    }

    /**
     * componentName must be non-null: the handler calls toString on it when verbose logging is on,
     * and getPackageName in the key_guard case.
     */
    public void appendAMResumeActivity(ComponentName componentName) {
        final Message msg = this.obtainMessage(MSG_ACTIVITY_RESUME);
        msg.obj = componentName;
        sendMessage(msg);
    }
    public void appendAMRestartActivity(ComponentName componentName) {
        final Message msg = this.obtainMessage(MSG_ACTIVITY_RESTART);
        msg.obj = componentName;
        sendMessage(msg);
    }
    public void appendAMCreateActivity(ComponentName componentName) {
        final Message msg = this.obtainMessage(MSG_ACTIVITY_CREATE);
        msg.obj = componentName;
        sendMessage(msg);
    }

    public void appendKeyLog(String msgObj) {
        if(PowerLog.V) PowerLog.v(TAG, "PeSchedHandler::appendKeyLog log:"+msgObj);
        final Message msg = this.obtainMessage(MSG_GET_KEY_LOG);
        msg.obj = msgObj;
        sendMessage(msg);
    }

    public void appendATTPercent(int percent) {
        Message msg = this.obtainMessage(MSG_UPDATE_ATT_PERCENT);
        msg.obj = percent;
        sendMessage(msg);
    }

    /**
     * Removes any pending accessibility message first, so a burst of calls leaves only the last
     * one, handled delayed ms after that call.
     */
    public void appendAccessibilityEvent(PerfAccessibilityService paService, int delayed) {
        removeMessages(MSG_ON_ACCESSIBILITY_EVENT);
        Message msg = this.obtainMessage(MSG_ON_ACCESSIBILITY_EVENT);
        msg.obj = paService;
        sendMessageDelayed(msg, delayed);
    }

    public String getAt() {
        return PeGameController.mAtA;
    }
}
