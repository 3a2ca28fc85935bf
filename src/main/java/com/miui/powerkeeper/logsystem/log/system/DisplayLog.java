/*
 * Ties this log type to the display service binder under the Context.DISPLAY_SERVICE name, and
 * overrides readFile so only a marked part of the file is returned.
 */
package com.miui.powerkeeper.logsystem.log.system;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.miui.powerkeeper.logsystem.log.BaseLog;
import com.miui.powerkeeper.logsystem.log.LogInterface;
import com.miui.powerkeeper.logsystem.utils.LSUtils;

public class DisplayLog extends BaseLog implements LogInterface {
	public DisplayLog(Context context) {
		super(context);
	}

	@Override
	public int getInterfaceLogType() {
		return 8;
	}

	@Override
	public String getInterfaceName() {
		return Context.DISPLAY_SERVICE;
	}

	@Override
	protected IBinder getService() {
		return ServiceManager.getService(Context.DISPLAY_SERVICE);
	}

	/**
	 * Delegates to LSUtils.readFromFile, passing the markers "Display Devices:" and
	 * "DisplayModeDirector" in that order.
	 */
	@Override
	public String readFile(String path) {
		return LSUtils.readFromFile(path, "Display Devices:", "DisplayModeDirector");
	}
}
