/*
 * Maps this log type to the binder registered as "gfxinfo", using that same string as the
 * interface name.
 */
package com.miui.powerkeeper.logsystem.log.system;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.miui.powerkeeper.logsystem.log.BaseLog;

public class GfxinfoLog extends BaseLog {
	public GfxinfoLog(Context context) {
		super(context);
	}

	@Override
	public int getInterfaceLogType() {
		return 1024;
	}

	@Override
	public String getInterfaceName() {
		return "gfxinfo";
	}

	@Override
	protected IBinder getService() {
		return ServiceManager.getService("gfxinfo");
	}
}
