/*
 * Maps this log type to the "sensorservice" binder, the same string as its interface name, and
 * overrides readFile.
 */
package com.miui.powerkeeper.logsystem.log.system;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.miui.powerkeeper.logsystem.log.BaseLog;
import com.miui.powerkeeper.logsystem.utils.LSUtils;

public class SensorLog extends BaseLog {
	public SensorLog(Context context) {
		super(context);
	}

	@Override
	public int getInterfaceLogType() {
		return 16;
	}

	@Override
	public String getInterfaceName() {
		return "sensorservice";
	}

	@Override
	protected IBinder getService() {
		return ServiceManager.getService("sensorservice");
	}

	/**
	 * Delegates to LSUtils.readFromFile with the marker "Active sensors:" and an empty second
	 * marker.
	 */
	@Override
	public String readFile(String path) {
		return LSUtils.readFromFile(path, "Active sensors:", "");
	}
}
