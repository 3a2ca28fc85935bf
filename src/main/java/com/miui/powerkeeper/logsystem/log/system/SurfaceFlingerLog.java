/*
 * Maps this log type to the SurfaceFlinger binder and overrides readFile to pull several marked
 * sections from the file at path.
 */
package com.miui.powerkeeper.logsystem.log.system;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.miui.powerkeeper.logsystem.log.BaseLog;
import com.miui.powerkeeper.logsystem.utils.FileReadBoundary;
import com.miui.powerkeeper.logsystem.utils.LSUtils;

import java.util.ArrayList;

public class SurfaceFlingerLog extends BaseLog {
	public SurfaceFlingerLog(Context context) {
		super(context);
	}

	@Override
	public int getInterfaceLogType() {
		return 4;
	}

	@Override
	public String getInterfaceName() {
		return "SurfaceFlinger";
	}

	@Override
	protected IBinder getService() {
		return ServiceManager.getService("SurfaceFlinger");
	}

	@Override
	public String readFile(String path) {
		// Builds three FileReadBoundary pairs, for composition layers, composition type and
		// display ROI. The whole list goes, in this order, to the list overload of
		// LSUtils.readFromFile.
		ArrayList<FileReadBoundary> boundaryList = new ArrayList<FileReadBoundary>();
		//read composition layers
		boundaryList.add(new FileReadBoundary("Layer name", "h/w composer state"));
		
		//read composition type
		boundaryList.add(new FileReadBoundary("------------SDM", "Current Color Mode"));
		
		//read display ROI
		boundaryList.add(new FileReadBoundary("ROI", "Color Sampling"));
		return LSUtils.readFromFile(path, boundaryList);
	}
}
