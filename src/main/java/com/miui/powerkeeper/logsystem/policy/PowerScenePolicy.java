/*
 * Turns the dominant foreground package reported by ForegroundStatusManager into a configured
 * Scene, and passes each lifecycle call on to that manager.
 */
package com.miui.powerkeeper.logsystem.policy;

import android.content.Context;
import android.util.Log;

import com.miui.powerkeeper.logsystem.config.ConfigManager;
import com.miui.powerkeeper.logsystem.config.Scene;
import com.miui.powerkeeper.logsystem.utils.LSUtils;

public class PowerScenePolicy implements IWork {
    private static final String TAG = "LS-PowerScenePolicy";

    private Context mContext;

    ForegroundStatusManager mManager;

    PowerScenePolicy(Context context) {
        mContext = context;

        mManager = new ForegroundStatusManager(mContext);
    }

    @Override
    public void destroy() {
        mManager.destroy();
    }

    Scene getCurrentScene() {
        String pkg = mManager.getForegroundPkgName();

        // A null or empty package means no app dominated the window or the manager is not working.
        // Otherwise the name, which may be screen_off, is looked up in ConfigManager.
        if (LSUtils.isEmptyString(pkg)) {
            return null;
        }

        Log.d(TAG, "Current Scene pkgName = " + pkg);
        return ConfigManager.getInstance(mContext).getSceneByName(pkg);
    }

    @Override
    public void startWorking() {
        mManager.startWorking();
    }

    @Override
    public void stopWorking() {
        mManager.stopWorking();
    }
}
