/*
 * Maps this log type to the binder registered as "meminfo", using that same string as the
 * interface name.
 */
package com.miui.powerkeeper.logsystem.log.system;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.miui.powerkeeper.logsystem.log.BaseLog;

public class MeminfoLog extends BaseLog {
	public MeminfoLog(Context context) {
		super(context);
	}

	@Override
	public int getInterfaceLogType() {
		return 256;
	}

	@Override
	public String getInterfaceName() {
		return "meminfo";
	}

	@Override
	protected IBinder getService() {
		return ServiceManager.getService("meminfo");
	}
}
