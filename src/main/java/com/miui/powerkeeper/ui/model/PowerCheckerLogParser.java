/*
 * Reads the power-check log from the app's files directory, splits it into records, and keeps the
 * records of third-party apps in two views. Recent records are grouped per package for
 * getRecentlyTypes. Records from the last half hour whose process is running are kept for
 * getBgTypes. parseLogFile must run first, since it clears and rebuilds the shared fields and sets
 * the reference time mCurMills, and the getters only read them. Each package's record types are
 * gathered into a PowerCheckerType through putPowerCheckerLogUnit.
 */
package com.miui.powerkeeper.ui.model;

import android.content.Context;
import android.util.Log;

import com.miui.powerkeeper.ui.model.PowerCheckerUnit.PowerCheckerLogUnit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PowerCheckerLogParser
{
	private static final String RECORD_SPLITER = "======================================";
	/**
	 * These are age limits relative to mCurMills: 432000000 ms is five days for the per-package
	 * view, and 1800000 ms is thirty minutes for the background view.
	 */
	private static final long FILTER_MAX_DAYS_IN_MILLS = 432000000L;
	private static final long FILTER_BACKGROUND_IN_MILLS = 1800000L;
	/**
	 * Minimum number of collected record types before getRecentlyTypes reports a package.
	 */
	private static final int FILTER_MIN_TIMES = 5;
	private static final String RECORD_FILE = "power_check_stats.log";
	public static final String TAG = "PowerCheckerLogParser";
	public static final String CONFIG_FILE = "power_checker_config";
	private static PowerCheckerLogParser sInstance;
	/**
	 * mPkgPowerCheckerTypes maps a package name to its PowerCheckerType, built with time type 2
	 * from records within five days. mBgUnits lists background records in file order.
	 * mPkgLogUnitsMap maps a package to its records within five days.
	 */
	HashMap mPkgPowerCheckerTypes = new HashMap();
	ArrayList mBgUnits = new ArrayList();
	HashMap mPkgLogUnitsMap = new HashMap();
	long mCurMills;

	private PowerCheckerLogParser() {
	}

	public static PowerCheckerLogParser getInstance() {
		if (sInstance == null) {
			sInstance = new PowerCheckerLogParser();
		}

		return sInstance;
	}

	/**
	 * Rebuilds all state from the log. The lines up to a line starting with the separator form one
	 * record, and the lines after the last separator form the final record. If the file is
	 * missing, the state is only cleared.
	 */
	public void parseLogFile(Context context)
	{
		BufferedReader recordBufferedReader = null;
		FileReader logFileReader = null;

		this.mPkgPowerCheckerTypes.clear();
		this.mBgUnits.clear();
		this.mPkgLogUnitsMap.clear();
		this.mCurMills = System.currentTimeMillis();

		File logFile = new File(context.getFilesDir().getAbsolutePath() + "/" + "power_check_stats.log");
		if (logFile.exists()) {
			ArrayList oneLogLines = new ArrayList();
			try
			{

				logFileReader = new FileReader(logFile);
				recordBufferedReader = new BufferedReader(logFileReader);
				String line;
				while ((line = recordBufferedReader.readLine()) != null) {
					if (line.startsWith("======================================")) {
						parseLines(context, oneLogLines);
						oneLogLines.clear();
					} else {
						oneLogLines.add(line);
					}
				}
				parseLines(context, oneLogLines);
			} catch (IOException e) {
				if (recordBufferedReader != null)
					try {
						recordBufferedReader.close();
					} catch (IOException e1) {
						Log.e(TAG, "parseLogFile", e1);
					}
				if (logFileReader != null)
					try {
						logFileReader.close();
					} catch (IOException e1) {
					}
			}
			finally
			{
				if (recordBufferedReader != null)
					try {
						recordBufferedReader.close();
					} catch (IOException e) {
						Log.e(TAG, "parseLogFile", e);
					}
				if (logFileReader != null)
					try {
						logFileReader.close();
					} catch (IOException e) {
					}
			}
		}
	}

	/**
	 * Adds one record only if PowerCheckerLogUnit.parseUnit returns non-null and
	 * AndroidUtils.isThirdPartApp accepts its package. A record exactly 30 minutes old is not a
	 * background record, while one exactly five days old is still kept.
	 */
	public void parseLines(Context context, ArrayList oneLogLines) {
		PowerCheckerLogUnit logUnit = PowerCheckerLogUnit.parseUnit(oneLogLines);
		if ((logUnit != null) && (AndroidUtils.isThirdPartApp(context, logUnit.pkg))) {
			if (this.mCurMills - logUnit.rTime < 1800000L) {
				if (AndroidUtils.isProcessRunning(context, logUnit.pkg)) {
					this.mBgUnits.add(logUnit);
				}
			}
			if (this.mCurMills - logUnit.rTime <= 432000000L) {
				ArrayList logUnitList = (ArrayList)this.mPkgLogUnitsMap.get(logUnit.pkg);
				if (logUnitList == null) {
					logUnitList = new ArrayList();
					logUnitList.add(logUnit);
					this.mPkgLogUnitsMap.put(logUnit.pkg, logUnitList);
				} else {
					logUnitList.add(logUnit);
				}
				putPowerCheckerLogUnit(this.mPkgPowerCheckerTypes, logUnit, 2);
			}
		}
	}

	/**
	 * Reports packages with at least five record types whose newest rTime in mPkgLogUnitsMap is
	 * later than AndroidUtils.getAppConfigTime; other packages that meet the count are only
	 * logged.
	 */
	public HashMap getRecentlyTypes(Context context) {
		Set<String> pkgSet = this.mPkgPowerCheckerTypes.keySet();
		HashMap recentTypes = new HashMap();
		for (String pkg : pkgSet) {
			PowerCheckerType pkgType = (PowerCheckerType)this.mPkgPowerCheckerTypes.get(pkg);
			if (pkgType.allRecordTypes.size() >= 5) {
				ArrayList<PowerCheckerLogUnit> logUnitList = (ArrayList<PowerCheckerLogUnit>)this.mPkgLogUnitsMap.get(pkg);
				long latestTime = 0L;
				for (PowerCheckerLogUnit unit : logUnitList) {
					latestTime = unit.rTime > latestTime ? unit.rTime : latestTime;
				}

				if (latestTime > AndroidUtils.getAppConfigTime(context, pkg)) {
					recentTypes.put(pkg, pkgType);
				} else {
					Log.d(TAG, "pkg had been configed:  " + pkg);
				}
			}
		}
		return recentTypes;
	}

	/**
	 * Takes the recordTime string of the last background record and keeps only records with an
	 * equal string, so a single snapshot is reported, each package with time type 1.
	 */
	public HashMap getBgTypes(Context context) {
		HashMap bgTypes = new HashMap();
		int size = this.mBgUnits.size();
		if (size > 0) {
			String recordTime = ((PowerCheckerLogUnit)this.mBgUnits.get(size - 1)).recordTime;
			ArrayList bgLogUnits = new ArrayList();
			for (int i = 0; i < size; i++) {
				PowerCheckerLogUnit unit = (PowerCheckerLogUnit)this.mBgUnits.get(i);
				if (unit.recordTime.equals(recordTime)) {
					bgLogUnits.add(unit);
				}
			}
			for (int i = 0; i < bgLogUnits.size(); i++)
				putPowerCheckerLogUnit(bgTypes, (PowerCheckerLogUnit)bgLogUnits.get(i), 1);
		}
		return bgTypes;
	}

	/**
	 * Finds or creates the package's entry, sets the time type only on creation, and adds the
	 * record's type on every call.
	 */
	private void putPowerCheckerLogUnit(HashMap map, PowerCheckerLogUnit logUnit, int type)
	{
		PowerCheckerType pkgType;
		if (map.containsKey(logUnit.pkg)) {
			pkgType = (PowerCheckerType)map.get(logUnit.pkg);
		} else {
			pkgType = new PowerCheckerType();
			pkgType.setTimeType(type);
			pkgType.setPackageName(logUnit.pkg);
			map.put(logUnit.pkg, pkgType);
		}
		pkgType.addRecordType(logUnit.type);
	}
}
