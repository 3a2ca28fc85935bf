/*
 * Ties this log type to the binder that ServiceManager returns for Context.ALARM_SERVICE, which
 * also serves as the interface name, for use by the inherited BaseLog path.
 */
package com.miui.powerkeeper.logsystem.log.system;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.miui.powerkeeper.logsystem.log.BaseLog;

public class AlarmLog extends BaseLog {
	public AlarmLog(Context context) {
		super(context);
	}

	@Override
	public int getInterfaceLogType() {
		return 512;
	}

	@Override
	public String getInterfaceName() {
		return Context.ALARM_SERVICE;
	}

	@Override
	protected IBinder getService() {
		return ServiceManager.getService(Context.ALARM_SERVICE);
	}
}
