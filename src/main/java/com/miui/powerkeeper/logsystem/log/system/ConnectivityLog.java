/*
 * Ties this log type to the binder that ServiceManager returns for Context.CONNECTIVITY_SERVICE,
 * the same constant that is reported as the interface name, for the inherited BaseLog path.
 */
package com.miui.powerkeeper.logsystem.log.system;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.miui.powerkeeper.logsystem.log.BaseLog;

public class ConnectivityLog extends BaseLog {
	public ConnectivityLog(Context context) {
		super(context);
	}

	@Override
	public int getInterfaceLogType() {
		return 64;
	}

	@Override
	public String getInterfaceName() {
		return Context.CONNECTIVITY_SERVICE;
	}

	@Override
	protected IBinder getService() {
		return ServiceManager.getService(Context.CONNECTIVITY_SERVICE);
	}
}
