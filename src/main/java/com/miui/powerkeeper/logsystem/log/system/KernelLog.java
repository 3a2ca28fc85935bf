package com.miui.powerkeeper.logsystem.log.system;

import android.content.Context;

import com.miui.powerkeeper.logsystem.log.BaseLog;
import com.miui.powerkeeper.logsystem.utils.LSUtils;

/**
 * Writes the kernel ring buffer (dmesg) into the file. Type 2 is LOG_TYPE_KERNEL.
 */
public class KernelLog extends BaseLog {
	public KernelLog(Context context) {
		super(context);
	}

	@Override
	public int getInterfaceLogType() {
		return 2;
	}

	@Override
	public String getInterfaceName() {
		return "kernel";
	}

	@Override
	protected boolean realProduceSystemLog(String filePath) {
		return LSUtils.execCommand("dmesg", filePath, false);
	}
}
