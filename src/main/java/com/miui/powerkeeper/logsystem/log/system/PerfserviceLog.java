/*
 * Maps this log type to the binder registered as "vendor.perfservice" but reports the shorter name
 * "perfservice", so the display name and the lookup key differ here.
 */
package com.miui.powerkeeper.logsystem.log.system;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.miui.powerkeeper.logsystem.log.BaseLog;

public class PerfserviceLog extends BaseLog {
	public PerfserviceLog(Context context) {
		super(context);
	}

	@Override
	public int getInterfaceLogType() {
		return 128;
	}

	@Override
	public String getInterfaceName() {
		return "perfservice";
	}

	@Override
	protected IBinder getService() {
		return ServiceManager.getService("vendor.perfservice");
	}
}
