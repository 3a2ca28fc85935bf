/*
 * Keeps the device's SchedConfig, parsed from an asset file, and the index of the current scene,
 * where -1 means the system default. The constructor registers the controller for cloud updates;
 * update accepts them without changing anything. dump prints the configuration. When enabled, it
 * lists each entry of the current scene with its live value, read by running cat on its path, and
 * then the system defaults.
 */
package com.miui.powerkeeper.perfengine;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Slog;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import miui.os.Build;

public class PeSchedController extends SchedController{
    public static final String TAG = "PeSchedController";
    private static final int SCENE_SYSTEM_DEFAULT = -1;
    private static final String DEFAULT_CONFIG = "default_perf_config";
    private static final String KEY_PERF_SCHED_ENABLE = "enable";
    private Context mContext = null;
    private SchedConfig mSchedConfig = null;
    /**
     * Volatile so a value written on another thread is seen by dump without locking.
     */
    private volatile boolean mIsEnable = false;
    private volatile int mCurrentScene = SCENE_SYSTEM_DEFAULT;
    
    @Override
    public boolean update(String data) {
        return true;
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        // The full configuration is printed only on debuggable builds with the controller enabled.
        if (Build.IS_DEBUGGABLE) {
            if (mIsEnable) {
                pw.println("SCHED PERF CONFIGURATION:");
                pw.println("==============================================");
                mSchedConfig.dump(fd, pw, args);
            }
        }
        // print current perf configuration
        pw.println("SCHED CURRENT PERF CONFIGURATION:");
        // When disabled, the list is empty, so the loop is skipped and the no-scene notice is
        // printed.
        List<String> sceneConfigs =  mIsEnable ? mSchedConfig.getSceneConfigs(mCurrentScene) : new ArrayList<String>();
        pw.println("CURRENT PERF IS: "  + mSchedConfig.getSceneName(mCurrentScene));
        for (String cmd : sceneConfigs) {
            // schedconfig data array format is: {path,value},we only need first & second
            String[] data = parseCmd(cmd);
            // Each entry must split into exactly two '#' fields. For example, "/sys/x#1" gives
            // path "/sys/x" and value "1". Any other shape is logged and skipped.
            if (data.length != 2) {
                Slog.e(TAG, "command data format is error: " + cmd);
                continue;
            }
            String currentValue = runSysCommand("cat " + data[0]);
            pw.println("PERF PATH : " + data[0] + ", PERF : " + data[1]
                        + ", CURRENT : " + currentValue);
        }
        if (sceneConfigs.size() == 0) {
            pw.println("NO FERF SENCE");
        }
        pw.println("==============================================");
        // print system original perf configuration
        pw.println("SCHED SYSTEM DEFAULT PERF CONFIGURATION:");
        List<String> systemConfigs = mIsEnable ? mSchedConfig.getSystemConfigs() : new ArrayList<String>();
        for (String cmd : systemConfigs) {
            String[] data = parseCmd(cmd);
            if (data.length != 2) {
                Slog.e(TAG, "command data format is error: " + cmd);
                continue;
            }
            String currentValue = runSysCommand("cat " + data[0]);
            // Only the original value is printed for system entries, not the value read back.
            pw.println("SYSTEM PATH : " + data[0] + ", ORIGIN : " + data[1]);
        }
        if (systemConfigs.size() == 0) {
            pw.println("NO SYSTEM PERF");
        }
        pw.println("==============================================");
    }

    public PeSchedController(Context context) {
        mContext = context;
        mSchedConfig = new SchedConfig(getDeviceName());
        AssetManager am = mContext.getAssets();

        try {
            // A failed parse is only logged, leaving the SchedConfig as it was constructed.
            mSchedConfig.parseDefaultConfig(am.open(DEFAULT_CONFIG));
        } catch (Exception e) {
            Slog.e(TAG, "parse default config error: " + e.toString());
        }
       
        // Starts in the system default scene before registering, so updates reach a fully set-up
        // controller.
        restoreSystemConfigs();
        PeCloudManager.getInstance(mContext).registerCloudUpdateListener(this);
    }

    private String[] parseCmd(String cmd) {
        // A path or value that contains '#' splits into more than two fields and is rejected by
        // dump.
        return cmd.split("#");
    }

    private boolean isSystemScene() {
        return (mCurrentScene == SCENE_SYSTEM_DEFAULT);
    }

    private void restoreSystemConfigs() {
        setScene(SCENE_SYSTEM_DEFAULT);
    }

    private void setScene(int scene) {
            mCurrentScene = scene;
    }
}
