/*
 * Ties this log type to the binder that ServiceManager returns for Context.WIFI_SERVICE, the same
 * constant reported as the interface name, for the inherited BaseLog path.
 */
package com.miui.powerkeeper.logsystem.log.system;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.miui.powerkeeper.logsystem.log.BaseLog;

public class WifiLog extends BaseLog {
	public WifiLog(Context context) {
		super(context);
	}

	@Override
	public int getInterfaceLogType() {
		return 32;
	}

	@Override
	public String getInterfaceName() {
		return Context.WIFI_SERVICE;
	}

	@Override
	protected IBinder getService() {
		return ServiceManager.getService(Context.WIFI_SERVICE);
	}
}
