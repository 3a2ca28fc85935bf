/*
 * Gives the cpu log its type and name, and hands the base log the binder of the "cpuinfo" system
 * service, looked up through ServiceManager each time getService is called.
 */
package com.miui.powerkeeper.logsystem.log.system;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.miui.powerkeeper.logsystem.log.BaseLog;

/**
 * Dumps the "cpuinfo" service. Type 1 is LOG_TYPE_CPU.
 */
public class CpuLog extends BaseLog {
	public CpuLog(Context context) {
		super(context);
	}

	@Override
	public int getInterfaceLogType() {
		return 1;
	}

	@Override
	public String getInterfaceName() {
		return "cpu";
	}

	@Override
	protected IBinder getService() {
		return ServiceManager.getService("cpuinfo");
	}
}
