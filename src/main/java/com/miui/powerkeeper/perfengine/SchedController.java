/*
 * Base class for scheduler controllers. It supplies no-op foreground and cloud callbacks for
 * subclasses to override, the device name, and two ways to run commands: one passes arguments
 * through system properties and starts an init service, and the other runs a shell command and
 * returns its trimmed output.
 */
package com.miui.powerkeeper.perfengine;

import android.os.Build;
import android.os.SystemProperties;
import android.util.Slog;

import com.miui.powerkeeper.utils.ShellUtils;

import miui.process.ForegroundInfo;

public abstract class SchedController implements IPeForegroundListener, IPeCloud {
    private static final String     TAG = "SchedController";

    @Override
    public void onForegroundChanged(ForegroundInfo info) {

    }

    @Override
    public boolean update(String args) {
        // Reports every cloud update as not handled unless a subclass overrides this.
        return false;
    }


    protected String getDeviceName() {
        return Build.DEVICE;
    }

    /**
     * The parameter property is written before ctl.start, so it is already set when init starts
     * the mcd_init service; args follow the fixed prefix "sudebug sched ".
     */
    protected void runRootCommand(String args) {
        SystemProperties.set("mcd.extra.params", "sudebug sched " + args);
        SystemProperties.set("ctl.start", "mcd_init");
    }

    /**
     * Returns null when the command wrote anything to its error output, even if it also produced
     * normal output, or when its normal output is null or empty. Otherwise it returns that output
     * trimmed of surrounding whitespace, so "  42\n" gives "42".
     */
    protected String runSysCommand(String command) {
        if (miui.os.Build.IS_DEBUGGABLE) {
            Slog.d(TAG, "command is : " + command);
        }
        ShellUtils.CommandResult result = ShellUtils.execCommand(command, false);
        String errorMsg = result.errorMsg;
        // If error exist
        if (errorMsg != null && !errorMsg.equals("")) {
            Slog.e(TAG, result.errorMsg);
            return null;
        }
        String successMsg = result.successMsg;
        // If success string is null or ""
        if (successMsg == null || successMsg.equals("")) {
            return null;
        }
        return result.successMsg.trim();
    }
}
