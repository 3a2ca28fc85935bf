/*
 * Collects battery-overuse findings for kernel wakelocks, app wakelocks, Wi-Fi scans, background
 * GPS, process CPU time, wakeup alarms and mobile radio use, and turns them into readable records.
 * Each notify method builds a keyword and a description from battery stats, then either updates
 * the record already stored under its key in that category's map or constructs a new
 * PowerExceedRecord. Constructing a record also queues it in mPowerExceedRecords, and
 * notifyLoggingCompleted appends that queue to an on-disk log and empties it. The category maps
 * last until a cycle callback clears them, and dump and getJsonSummary read them in between.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BatteryStats;
import android.os.BatteryStats.Timer;
import android.os.BatteryStats.Uid;
import android.os.Build;
import android.os.Process;
import android.util.AtomicFile;
import android.util.Log;

import com.miui.powerkeeper.powerchecker.PowerCheckerUtils.TimerEntry;
import com.miui.powerkeeper.utils.PackageUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Power detect implementation
 *
 */
public class PowerCheckerDetectNotifier extends PowerCheckerNotifier{

	private static final String TAG = "PowerChecker.DetectNotifier";
	/**
	 * Name of the log file kept in the app's files directory, which notifyLoggingCompleted appends
	 * to on each flush.
	 */
	private static final String RECORD_FILE = "power_check_stats.log";
	
	/**
	 * Caps on how many timer entries go into a kernel wakelock description: ENTRY1 for the
	 * summary-only overload, ENTRY2 for the overload built around a top entry.
	 */
	private final static int MAX_SUMMARY_ENTRY1 = 10;
	private final static int MAX_SUMMARY_ENTRY2 = 5;
	
	/**
	 * Indexed by each record's mRecordType, which the notify methods set to 0 through 6 in this
	 * order, so a new type must be appended here at the index its notify method passes.
	 */
	static final String[] sRecordTypeStringMap = {
		"kernel_wakelock_hold_too_long",				//0
		"android_wakelock_hold_too_long",    			//1
		"wifi_scan_too_many_times",						//2
		"hold_gps_at_background_too_long",				//3
		"consume_too_much_cpu_at_background",			//4
		"alarm_wakeup_device_too_many_times",			//5
		"mobile_radio_active_too_many_times"			//6
	};
	
	/**
	 * Shared by every record's toString, toJson and writeLogFile to stamp the wall-clock record
	 * time.
	 */
	SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
	
	/**
	 * One map per category, keyed as noted, so a repeated finding for the same key updates one
	 * record instead of adding another; uid keys are boxed Integer values.
	 */
	private HashMap mPlatformWakelockRecords = new HashMap();			//lock name ==> PowerExceedRecord
	private HashMap mUidWifiScanRecords = new HashMap();				//uid ==> PowerExceedRecord
	private HashMap mUidBgGPSTimeRecords = new HashMap();				//uid ==> PowerExceedRecord
	private HashMap mUidPartialWaklockRecords = new HashMap();			//uid ==> PowerExceedRecord
	private HashMap mUidMobileRadioRecords = new HashMap();				//uid ==> PowerExceedRecord
	private HashMap mProcBgCPUTimeRecords = new HashMap();				//proc ==> PowerExceedRecord
	private HashMap mPkgWakeupTimesRecords = new HashMap();				//pkg ==> PowerExceedRecord
	
	/**
	 * Records created since the last notifyLoggingCompleted; PowerExceedRecord's constructor adds
	 * to it, and records that are only updated are not added again.
	 */
	ArrayList mPowerExceedRecords = new ArrayList();
	
	/**
	 * AtomicFile lets notifyLoggingCompleted rewrite the whole log and commit it in one step, or
	 * discard a failed write.
	 */
	private final AtomicFile mRecordFile;
	private Context mContext;
	private PackageManager mPackageManager;
	
	/**
	 * Resolves the record file under the context's files directory and keeps the PackageManager
	 * for version lookups in notifyUidWakeupsExceedLimit.
	 */
	public PowerCheckerDetectNotifier(Context context) {
		mContext = context;
		mPackageManager = mContext.getPackageManager();
		
		final File systemDir = new File(mContext.getFilesDir().getAbsolutePath());
        mRecordFile = new AtomicFile(new File(systemDir, RECORD_FILE));
	}
	
	/**
	 * Empties every category map and also the pending queue, so any record not yet written by
	 * notifyLoggingCompleted is dropped.
	 */
	private void clearPowerExceedRecords() {
		mPlatformWakelockRecords.clear();
		mUidPartialWaklockRecords.clear();
		mUidWifiScanRecords.clear();
		mUidBgGPSTimeRecords.clear();
		mPkgWakeupTimesRecords.clear();
		mProcBgCPUTimeRecords.clear();
		mUidMobileRadioRecords.clear();
		mPowerExceedRecords.clear();
	}
	
	/**
	 * Clears old records only when start is true; a planned start keeps the records of the
	 * previous cycle.
	 */
	@Override
	protected void onStartSchedulePowerCheckerCycle(boolean start) {
		Log.i(TAG, "notify start a new schedule power check cycle");
		if (start) {
			Log.i(TAG, "start immediately, clear old records");
			clearPowerExceedRecords();
		}
	}
	
	/**
	 * Stopping always discards both the category records and the pending queue.
	 */
	@Override
	protected void onStopPowerCheckerImmediately() {
		Log.i(TAG, "notify stop power check cycle");
		clearPowerExceedRecords();
	}
	
	/**
	 * Rescheduling clears records whether or not it starts immediately.
	 */
	@Override
	protected void onReSchedulePowerChecker(boolean start) {
		Log.i(TAG, "notify re-schedule a power check cycle " + (start ? "immediately" : "planned"));
		clearPowerExceedRecords();
	}
	
	/**
	 * Builds one aggregate record under the fixed key "kernel_wakelocks" from up to
	 * MAX_SUMMARY_ENTRY1 entries, in list order.
	 */
	void notifyPlatformWakelockExceedLimit(int priority, ArrayList timerEntrys) {
		StringBuilder keyword = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		
		keyword.append("[kernel_wakelocks]:");
		keyword.append(sRecordTypeStringMap[0]);
		
		// Both bounds apply: with 3 entries the loop writes 3 lines, and with 25 it stops after
		// 10.
		for (int i = 0; i < timerEntrys.size() && i < MAX_SUMMARY_ENTRY1; i ++) {
			TimerEntry ent = (TimerEntry) timerEntrys.get(i);
			
			desc.append("Kernel Wake lock ");
			desc.append(ent.mName + ":");
			long time = PowerCheckerUtils.computeWakeLockTime(ent.mTimer, mBatteryStatsTime.batteryRealtime, WHICH);
			int count = ent.mTimer.getCountLocked(WHICH);
			PowerCheckerUtils.formatTimeMs(desc, time);
			desc.append(" (" + count + " times) realtime\n");
		}
		
		// Reuses the single aggregate record if present; update then decides from priority, time
		// and version whether the new description replaces the old one.
		if (mPlatformWakelockRecords.containsKey("kernel_wakelocks")) {
			PowerExceedRecord record = (PowerExceedRecord) mPlatformWakelockRecords.get("kernel_wakelocks");
			record.update(null, priority, mBatteryStatsTime.batteryRealtime, desc);
		} else {
			PowerExceedRecord rd = new PowerExceedRecord(this, 0, 0, "kernel_wakelocks", null, null, priority, keyword, desc, mBatteryStatsTime.whichBatteryRealtime);
			mPlatformWakelockRecords.put("kernel_wakelocks", rd);
		}
	}
	
	/**
	 * Builds a record keyed by the top wakelock's name, with the top entry first and then other
	 * entries from the list.
	 */
	void notifyPlatformWakelockExceedLimit(TimerEntry top, int priority, ArrayList timerEntrys) {
		StringBuilder keyword = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		
		keyword.append("[" + top.mName + "]:");
		keyword.append(sRecordTypeStringMap[0]);
		
		desc.append("Kernel Wake lock ");
		desc.append(top.mName + ":");
		long time = PowerCheckerUtils.computeWakeLockTime(top.mTimer, mBatteryStatsTime.batteryRealtime, WHICH);
		int count = top.mTimer.getCountLocked(WHICH);
		PowerCheckerUtils.formatTimeMs(desc, time);
		desc.append(" (" + count + " times) realtime\n");
		
		// Skipped entries still use up a slot: if top is at index 0 of a list of 8, indexes 1 to 4
		// are written, giving 4 extra lines, not 5.
		for (int i = 0; i < timerEntrys.size() && i < MAX_SUMMARY_ENTRY2; i ++) {
			TimerEntry ent = (TimerEntry) timerEntrys.get(i);
			if (ent.mName != null && ent.mName.equals(top.mName)) {
				continue;
			}
			
			desc.append("Kernel Wake lock ");
			desc.append(ent.mName + ":");
			time = PowerCheckerUtils.computeWakeLockTime(ent.mTimer, mBatteryStatsTime.batteryRealtime, WHICH);
			count = ent.mTimer.getCountLocked(WHICH);
			PowerCheckerUtils.formatTimeMs(desc, time);
			desc.append(" (" + count + " times) realtime\n");
		}
		
		// Keyed by top.mName, so each distinct top wakelock gets its own record beside the
		// aggregate one.
		if (mPlatformWakelockRecords.containsKey(top.mName)) {
			PowerExceedRecord record = (PowerExceedRecord) mPlatformWakelockRecords.get(top.mName);
			record.update(null, priority, mBatteryStatsTime.batteryRealtime, desc);
		} else {
			PowerExceedRecord rd = new PowerExceedRecord(this, 0, 0, top.mName, null, null, priority, keyword, desc, mBatteryStatsTime.whichBatteryRealtime);
			mPlatformWakelockRecords.put(top.mName, rd);
		}
	}
	
	/**
	 * Describes a uid's network traffic, wakelocks and syncs, and files it in
	 * mUidPartialWaklockRecords under the uid.
	 */
	void notifyUidPartialWakelockExceedLimit(PowerExceedInfo info) {
		int uid = info.uid;
		int priority = info.priority;
		StringBuilder keyword = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		
		// System uids below Process.FIRST_APPLICATION_UID are named by number, others by package;
		// e.g. uid 1000 yields "1000:android_wakelock_hold_too_long".
		if (uid < Process.FIRST_APPLICATION_UID) {
			keyword.append(uid + ":");
			keyword.append(sRecordTypeStringMap[1]);
		} else {
			keyword.append(info.packageName + ":");
			keyword.append(sRecordTypeStringMap[1]);
		}
		
		// Each network section is written only if at least one of its four byte or packet counters
		// is positive, so an idle interface adds no line.
		if (info.info.mobileRxBytes > 0 || info.info.mobileTxBytes > 0
				|| info.info.mobileRxPackets > 0 || info.info.mobileTxPackets > 0) {
			desc.append("Mobile network: ");
			desc.append(PowerCheckerUtils.formatBytesLocked(info.info.mobileRxBytes) + " received, ");
			desc.append(PowerCheckerUtils.formatBytesLocked(info.info.mobileTxBytes) + " sent ");
			desc.append("(packets " + info.info.mobileRxPackets + " received, " + info.info.mobileTxPackets + " sent)\n");
		}
		
		if (info.info.wifiRxBytes > 0 || info.info.wifiTxBytes > 0
				|| info.info.wifiRxPackets > 0 || info.info.wifiTxPackets > 0) {
			desc.append("Wi-Fi network: ");
			desc.append(PowerCheckerUtils.formatBytesLocked(info.info.wifiRxBytes) + " received, ");
			desc.append(PowerCheckerUtils.formatBytesLocked(info.info.wifiTxBytes) + " sent ");
			desc.append("(packets " + info.info.wifiRxPackets + " received, " + info.info.wifiTxPackets + " sent)\n");
		}
		
		Uid u = info.uidObj;
		
		// One line per wakelock name held by the uid; map iteration order sets the line order.
		Map wakeStats = u.getWakelockStats();
		if (wakeStats.size() > 0) {
			Iterator it = wakeStats.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry wakelockEntry = (Map.Entry) it.next();
				Uid.Wakelock wakelock = (Uid.Wakelock) wakelockEntry.getValue();
				
				desc.append("Wake lock ");
				desc.append((String) wakelockEntry.getKey() + ":");
				
				long time = 0;
				int count = 0;
				String type = null;
				
				// The first non-null timer in the order full, partial, window decides time, count
				// and label; if none exists, time and count stay 0.
				BatteryStats.Timer timer = wakelock.getWakeTime(BatteryStats.WAKE_TYPE_FULL);
				if (timer != null) {
					time = PowerCheckerUtils.computeWakeLockTime(timer, mBatteryStatsTime.batteryRealtime, WHICH);
					count = timer.getCountLocked(WHICH);
					type = "full";
				}else{
					timer = wakelock.getWakeTime(BatteryStats.WAKE_TYPE_PARTIAL);
					if (timer != null) {
						time = PowerCheckerUtils.computeWakeLockTime(timer, mBatteryStatsTime.batteryRealtime, WHICH);
						count = timer.getCountLocked(WHICH);
						type = "partial";
					}else{
						timer = wakelock.getWakeTime(BatteryStats.WAKE_TYPE_WINDOW);
						if (timer != null) {
							time = PowerCheckerUtils.computeWakeLockTime(timer, mBatteryStatsTime.batteryRealtime, WHICH);
							count = timer.getCountLocked(WHICH);
							type = "window";
						}
					}
				}
				
				PowerCheckerUtils.formatTimeMs(desc, time);
				desc.append(type + " (" + count + " times) realtime\n");
			}
		}
		
		// getSyncStats is called by reflection only on API 21 and up; any failure is logged and
		// the sync lines are left out, though lines already appended stay in desc.
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				Method getSyncStatsMethod = Uid.class.getDeclaredMethod("getSyncStats");
				Map syncStats = (Map) getSyncStatsMethod.invoke(u);
				if (syncStats.size() > 0) {
					Iterator it = syncStats.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry syncEntry = (Map.Entry) it.next();
						BatteryStats.Timer syncTimer = (BatteryStats.Timer) syncEntry.getValue();
						
						// Adds 500 before dividing by 1000 to round to the nearest unit: 1499
						// gives 1 and 1500 gives 2.
						long totalTime = (syncTimer.getTotalTimeLocked(mBatteryStatsTime.batteryRealtime, WHICH) + 500) / 1000;
						int count = syncTimer.getCountLocked(WHICH);
						desc.append("Sync ");
						desc.append((String) syncEntry.getKey() + ": ");
						// A sync with a rounded total of 0 is listed as "(not used)" rather than
						// with a zero time.
						if (totalTime != 0) {
							PowerCheckerUtils.formatTimeMs(desc, totalTime);
							desc.append("realtime (" + count + " times)\n");
						}else{
							desc.append("(not used)\n");
						}
					}
				}
			}catch (Exception e) {
				Log.e(TAG, "extract sync stasts info" , e);
			}
		}
		
		// For this type, update and the constructor both receive whichBatteryRealtime as the
		// record's battery time.
		if (mUidPartialWaklockRecords.containsKey(uid)) {
			PowerExceedRecord record = (PowerExceedRecord) mUidPartialWaklockRecords.get(uid);
			record.update(info.packageVersion, priority, mBatteryStatsTime.whichBatteryRealtime, desc);
		} else {
			PowerExceedRecord rd = new PowerExceedRecord(this, uid, 1, info.packageName, info.packageVersion, null, priority, keyword, desc, mBatteryStatsTime.whichBatteryRealtime);
			mUidPartialWaklockRecords.put(uid, rd);
		}
	}
	
	/**
	 * Records full Wi-Fi lock and scan time for a uid, each with its share of battery time.
	 */
	void notifyUidWifiScanExceedLimit(PowerExceedInfo info) {
		int uid = info.uid;
		int priority = info.priority;
		StringBuilder keyword = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		
		if (uid < Process.FIRST_APPLICATION_UID) {
			keyword.append(uid + ":");
			keyword.append(sRecordTypeStringMap[2]);
		} else {
			keyword.append(info.packageName + ":");
			keyword.append(sRecordTypeStringMap[2]);
		}
		
		desc.append("Full Wifi Lock: ");
		PowerCheckerUtils.formatTimeMs(desc, info.info.fullWifiLockTime);
		// The time is multiplied by 1000 before the ratio, matching the scale of
		// whichBatteryRealtime, which toString divides by 1000 before formatting it as
		// milliseconds.
		desc.append("(" + PowerCheckerUtils.formatRatioLocked(info.info.fullWifiLockTime * 1000, mBatteryStatsTime.whichBatteryRealtime) + ")\n");
		desc.append("Wifi Scan: ");
		PowerCheckerUtils.formatTimeMs(desc, info.info.wifiScanTime);
		desc.append("(" + PowerCheckerUtils.formatRatioLocked(info.info.wifiScanTime * 1000, mBatteryStatsTime.whichBatteryRealtime) + ")\n");
		
		if (mUidWifiScanRecords.containsKey(uid)) {
			PowerExceedRecord record = (PowerExceedRecord) mUidWifiScanRecords.get(uid);
			record.update(info.packageVersion, priority, mBatteryStatsTime.whichBatteryRealtime, desc);
		} else {
			PowerExceedRecord rd = new PowerExceedRecord(this, uid, 2, info.packageName, info.packageVersion, null, priority, keyword, desc, mBatteryStatsTime.whichBatteryRealtime);
			mUidWifiScanRecords.put(uid, rd);
		}
	}
	
	/**
	 * Records how long and how often a uid held the GPS sensor, keyed by uid.
	 */
	void notifyUidBgGPSTimeExceedLimit(PowerExceedInfo info) {
		int uid = info.uid;
		int priority = info.priority;
		StringBuilder keyword = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		
		if (uid < Process.FIRST_APPLICATION_UID) {
			keyword.append(uid + ":");
			keyword.append(sRecordTypeStringMap[3]);
		} else {
			keyword.append(info.packageName + ":");
			keyword.append(sRecordTypeStringMap[3]);
		}
		
		desc.append("Sensor GPS: ");
		PowerCheckerUtils.formatTimeMs(desc, info.info.gpsSensorHoldTime);
		desc.append("realtime (" + info.info.countGPS + " times)\n");
		
		if (mUidBgGPSTimeRecords.containsKey(uid)) {
			PowerExceedRecord record = (PowerExceedRecord) mUidBgGPSTimeRecords.get(uid);
			record.update(info.packageVersion, priority, mBatteryStatsTime.whichBatteryRealtime, desc);
		} else {
			PowerExceedRecord rd = new PowerExceedRecord(this, uid, 3, info.packageName, info.packageVersion, null, priority, keyword, desc, mBatteryStatsTime.whichBatteryRealtime);
			mUidBgGPSTimeRecords.put(uid, rd);
		}
	}
	
	/**
	 * Keys by process name instead of uid, so two processes of one uid get separate records; the
	 * package name is passed as null so output shows the process name.
	 */
	void notifyUidCPUTimeExceedLimit(PowerExceedInfo info) {
		int uid = info.uid;
		int priority = info.priority;
		String proc = info.proc;
		CpuTime cpuTime = info.cpuTime;
		StringBuilder keyword = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		
		keyword.append(proc + ":");
		keyword.append(sRecordTypeStringMap[4]);
		
		desc.append("Proc " + proc + ":\n");
		desc.append("CPU: " + cpuTime.toString() + "\n");
		
		// Process names are the map keys, so a record exists for each distinct process reported.
		if (mProcBgCPUTimeRecords.containsKey(proc)) {
			PowerExceedRecord record = (PowerExceedRecord) mProcBgCPUTimeRecords.get(proc);
			record.update(info.packageVersion, priority, mBatteryStatsTime.whichBatteryRealtime, desc);
		} else {
			PowerExceedRecord rd = new PowerExceedRecord(this, uid, 4, null, info.packageVersion, proc, priority, keyword, desc, mBatteryStatsTime.whichBatteryRealtime);
			mProcBgCPUTimeRecords.put(proc, rd);
		}
	}
	
	/**
	 * Records the wakeup alarm count for a package, keyed by package name.
	 */
	void notifyUidWakeupsExceedLimit(PowerExceedInfo info) {
		int uid = info.uid;
		int priority = info.priority;
		String pkg = info.pkg;
		int wakeupTimes = info.wakeupTimes;
		StringBuilder keyword = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		
		keyword.append(pkg + ":");
		keyword.append(sRecordTypeStringMap[5]);
		
		desc.append("Apk " + pkg + ":" + wakeupTimes + " wakeup alarms\n");
		// The version comes from PackageUtil via the PackageManager rather than from
		// info.packageVersion, and it feeds update's version-change check.
		String version = PackageUtil.getAppVersion(mPackageManager, pkg);
		

		if (mPkgWakeupTimesRecords.containsKey(pkg)) {
			PowerExceedRecord record = (PowerExceedRecord) mPkgWakeupTimesRecords.get(pkg);
			record.update(version, priority, mBatteryStatsTime.whichBatteryRealtime, desc);
		} else {
			PowerExceedRecord rd = new PowerExceedRecord(this, uid, 5, pkg, version, null, priority, keyword, desc, mBatteryStatsTime.whichBatteryRealtime);
			mPkgWakeupTimesRecords.put(pkg, rd);
		}
	}
	
	/**
	 * Records mobile traffic and radio-active time for a uid, plus the active time divided by the
	 * packet count.
	 */
	void notifyUidMobileRadioActiveExceedLimit(PowerExceedInfo info) {
		int uid = info.uid;
		int priority = info.priority;
		StringBuilder keyword = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		
		if (uid < Process.FIRST_APPLICATION_UID) {
			keyword.append(uid + ":");
			keyword.append(sRecordTypeStringMap[6]);
		} else {
			keyword.append(info.packageName + ":");
			keyword.append(sRecordTypeStringMap[6]);
		}
		
		if (info.info.mobileRxBytes > 0 || info.info.mobileTxBytes > 0
				|| info.info.mobileRxPackets > 0 || info.info.mobileTxPackets > 0) {
			desc.append("Mobile network: ");
			desc.append(PowerCheckerUtils.formatBytesLocked(info.info.mobileRxBytes) + " received, ");
			desc.append(PowerCheckerUtils.formatBytesLocked(info.info.mobileTxBytes) + " sent ");
			desc.append("(packets " + info.info.mobileRxPackets + " received, " + info.info.mobileTxPackets + " sent)\n");
		}
		
		desc.append("Mobile radio active: ");
		PowerCheckerUtils.formatTimeMs(desc, info.info.mobileActiveTime);
		desc.append("(" + PowerCheckerUtils.formatRatioLocked(info.info.mobileActiveTime * 1000, mBatteryStatsTime.whichBatteryRealtime) + ") ");
		desc.append(info.info.mobileActiveCount + "x");
		
		// A zero packet total becomes 1 to avoid dividing by zero: 3000 active time with 0 packets
		// gives 3000 per packet instead of a failure.
		long totalPackets = info.info.mobileRxPackets + info.info.mobileTxPackets;
		if (totalPackets == 0) {
			totalPackets = 1;
		}
		desc.append(" @ " + PowerCheckerUtils.makemAh((double) info.info.mobileActiveTime / totalPackets) + " mspp\n");
		
		if (mUidMobileRadioRecords.containsKey(uid)) {
			PowerExceedRecord record = (PowerExceedRecord) mUidMobileRadioRecords.get(uid);
			record.update(info.packageVersion, priority, mBatteryStatsTime.whichBatteryRealtime, desc);
		} else {
			PowerExceedRecord rd = new PowerExceedRecord(this, uid, 6, info.packageName, info.packageVersion, null, priority, keyword, desc, mBatteryStatsTime.whichBatteryRealtime);
			mUidMobileRadioRecords.put(uid, rd);
		}
	}
	
	/**
	 * Appends all pending records to the log file and empties the queue, whether the write
	 * succeeded or not.
	 */
	void notifyLoggingCompleted() {
		FileOutputStream fos = null;
		
		try {
            byte[] readed;
            // A missing file counts as empty, so the first flush creates the log with just the new
            // records.
            try {
                readed = mRecordFile.readFully();
            } catch (FileNotFoundException e) {
                readed = new byte[0];
            }

            // AtomicFile writes a fresh file, so the old bytes are copied in first to keep earlier
            // entries; without this each flush would overwrite the log.
            fos = mRecordFile.startWrite();
            fos.write(readed);

            FileDescriptor fd = fos.getFD();
            // Each writeLogFile flushes this writer, so the text reaches fos before finishWrite
            // commits it.
            PrintWriter pw = new PrintWriter(fos);

            Iterator ite = mPowerExceedRecords.iterator();
            while (ite.hasNext()) {
                PowerExceedRecord rd = (PowerExceedRecord) ite.next();
                rd.writeLogFile(fd, pw);
            }

            // Commits the new contents so the log holds the old bytes plus the new records.
            mRecordFile.finishWrite(fos);
        } catch (IOException e) {
            // On an I/O error failWrite discards the partial write and leaves the previous file as
            // it was; the pending records are still cleared below.
            if (fos != null) {
                mRecordFile.failWrite(fos);
            }
        }
		
		// Emptied after every attempt, so a failed write loses those records from the file.
		mPowerExceedRecords.clear();
	}
	
	/**
	 * Prints each non-empty category with a heading and then every record's toString; record order
	 * within a category follows map iteration.
	 */
	public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
		pw.println("-------------PowerCheckerDetectNotifier-------------");
		if (mPlatformWakelockRecords.size() > 0) {
			pw.println("kernel wakelock hold long exceeded the limit:");
			Iterator it = mPlatformWakelockRecords.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				PowerExceedRecord rd = (PowerExceedRecord) entry.getValue();
				pw.println(rd.toString());
			}
		}
		
		if (mUidPartialWaklockRecords.size() > 0) {
			pw.println("android wakelock hold long exceeded the limit:");
			Iterator it = mUidPartialWaklockRecords.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				PowerExceedRecord rd = (PowerExceedRecord) entry.getValue();
				pw.println(rd.toString());
			}
		}
		
		if (mUidWifiScanRecords.size() > 0) {
			pw.println("applicaiton scan wifi too many exceeded the limit:");
			Iterator it = mUidWifiScanRecords.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				PowerExceedRecord rd = (PowerExceedRecord) entry.getValue();
				pw.println(rd.toString());
			}
		}
		
		if (mUidBgGPSTimeRecords.size() > 0) {
			pw.println("application hold GPS too long exceed the limit:");
			Iterator it = mUidBgGPSTimeRecords.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				PowerExceedRecord rd = (PowerExceedRecord) entry.getValue();
				pw.println(rd.toString());
			}
		}
		
		if (mProcBgCPUTimeRecords.size() > 0) {
			pw.println("process use too many cpu resource exceeded the limit:");
			Iterator it = mProcBgCPUTimeRecords.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				PowerExceedRecord rd = (PowerExceedRecord) entry.getValue();
				pw.println(rd.toString());
			}
		}

		if (mPkgWakeupTimesRecords.size() > 0) {
			pw.println("application wakeup deivce too many times exceeded the limit:");
			Iterator it = mPkgWakeupTimesRecords.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				PowerExceedRecord rd = (PowerExceedRecord) entry.getValue();
				pw.println(rd.toString());
			}
		}
		
		if (mUidMobileRadioRecords.size() > 0) {
			pw.println("applicaiton use too many mobile radio exceeded the limit:");
			Iterator it = mUidMobileRadioRecords.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				PowerExceedRecord rd = (PowerExceedRecord) entry.getValue();
				pw.println(rd.toString());
			}
		}
		
		pw.println("-----------------------------------------------");
		pw.println();
	}

	/**
	 * 获取检测记录的JSON摘要
	 * @param minPriority 只提取优先级不低于minPriority的记录
	 * @return 摘要
	 */
	public JSONObject getJsonSummary(int minPriority) {
		// A category key is added whenever its map is non-empty, so a key can hold an empty array
		// when no record meets minPriority; on a JSON error the partly filled object is still
		// returned.
		JSONObject object = null;
		try {
			object = new JSONObject();
			if (mPlatformWakelockRecords.size() > 0) {
				JSONArray array = new JSONArray();
				Iterator it = mPlatformWakelockRecords.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					// Keeps records with priority equal to or above minPriority: with minPriority
					// 2, priorities 2 and 3 are kept and 1 is dropped.
					if (((PowerExceedRecord) entry.getValue()).mPriority >= minPriority) {
						array.put(((PowerExceedRecord) entry.getValue()).toJson());
					}
				}
				object.put("kernel_wakelock", array);
			}

			if (mUidPartialWaklockRecords.size() > 0) {
				JSONArray array = new JSONArray();
				Iterator it = mUidPartialWaklockRecords.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					if (((PowerExceedRecord) entry.getValue()).mPriority >= minPriority) {
						array.put(((PowerExceedRecord) entry.getValue()).toJson());
					}
				}
				object.put("partial_wakelock", array);
			}

			if (mUidWifiScanRecords.size() > 0) {
				JSONArray array = new JSONArray();
				Iterator it = mUidWifiScanRecords.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					if (((PowerExceedRecord) entry.getValue()).mPriority >= minPriority) {
						array.put(((PowerExceedRecord) entry.getValue()).toJson());
					}
				}
				object.put("wifi_scan", array);
			}

			if (mUidBgGPSTimeRecords.size() > 0) {
				JSONArray array = new JSONArray();
				Iterator it = mUidBgGPSTimeRecords.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					if (((PowerExceedRecord) entry.getValue()).mPriority >= minPriority) {
						array.put(((PowerExceedRecord) entry.getValue()).toJson());
					}
				}
				object.put("sensor_GPS", array);
			}

			if (mProcBgCPUTimeRecords.size() > 0) {
				JSONArray array = new JSONArray();
				Iterator it = mProcBgCPUTimeRecords.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					if (((PowerExceedRecord) entry.getValue()).mPriority >= minPriority) {
						array.put(((PowerExceedRecord) entry.getValue()).toJson());
					}
				}
				object.put("cpu_time", array);
			}

			if (mPkgWakeupTimesRecords.size() > 0) {
				JSONArray array = new JSONArray();
				Iterator it = mPkgWakeupTimesRecords.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					if (((PowerExceedRecord) entry.getValue()).mPriority >= minPriority) {
						array.put(((PowerExceedRecord) entry.getValue()).toJson());
					}
				}
				object.put("wakeup_alarm", array);
			}

			if (mUidMobileRadioRecords.size() > 0) {
				JSONArray array = new JSONArray();
				Iterator it = mUidMobileRadioRecords.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					if (((PowerExceedRecord) entry.getValue()).mPriority >= minPriority) {
						array.put(((PowerExceedRecord) entry.getValue()).toJson());
					}
				}
				object.put("mobile_radio", array);
			}

		} catch (JSONException e) {
			// object was created before the error, so the caller gets the categories added so far
			// instead of null.
			Log.e(TAG, "getJsonSummary" , e);
		}

		return object;
	}

	/**
	 * Encapsulation of power record item
	 *
	 */
	static class PowerExceedRecord {
		private int mUid;
		private String mPackageName;
		private String mPackageVersion;
		private String mProcName;
		
		/**
		 * Index into sRecordTypeStringMap; toJson reads it there, so values outside 0 to 6 fail
		 * when converting to JSON.
		 */
		int mRecordType;
		int mPriority;
		private long mRecordTime;
		private long mBatteryRealTime;
		private StringBuilder mKeywords;
		private StringBuilder mSummaryDesc;
		/**
		 * Taken from LogCatcher for the uid; writeLogFile includes its buffer only if the request
		 * ran and captured text.
		 */
		LogCatcher.LoggingRequest mLogRequest;
		
		final PowerCheckerDetectNotifier notifier;
		
		/**
		 * Registers itself in the notifier's pending queue, so constructing a record is what
		 * queues it for the next log flush.
		 */
		protected PowerExceedRecord(PowerCheckerDetectNotifier notifier,
				int uid, int recordType, String pkgName, String pkgVersion, String procName,
				int priority, StringBuilder keywords, StringBuilder summaryDesc, long batteryRealTime) {
			this.notifier = notifier;
			mUid = uid;
			mRecordType = recordType;
			mRecordTime = System.currentTimeMillis();
			mBatteryRealTime = batteryRealTime;
			mPackageName = pkgName;
			mPackageVersion = pkgVersion;
			mProcName = procName;
			mPriority = priority;
			mKeywords = keywords;
			mSummaryDesc = summaryDesc;
			
			mLogRequest = LogCatcher.getInstance().getLoggingRequest(uid);
			notifier.mPowerExceedRecords.add(this);
		}
		
		/**
		 * Null-aware comparison: both null is unchanged, exactly one null is changed, otherwise
		 * the strings are compared with equals.
		 */
		private boolean isVersionChanged(String version) {
			if (mPackageVersion != null || version != null) {
				if (mPackageVersion == null || version == null) {
					return true;
				}
				
				return !version.equals(mPackageVersion);
			}
			
			return false;
		}
		
		/**
		 * Replaces version, priority, time, description and log request only when realTime is
		 * newer, priority is higher or the version changed; the keyword set at construction is
		 * never replaced.
		 */
		public void update(String version, int priority, long realTime, StringBuilder summaryDesc) {
			if (realTime > mBatteryRealTime || priority > mPriority) {
				mPackageVersion = version;
				mPriority = priority;
				mRecordTime = System.currentTimeMillis();
				mBatteryRealTime = realTime;
				mSummaryDesc = summaryDesc;
				mLogRequest = LogCatcher.getInstance().getLoggingRequest(mUid);
			} else if(isVersionChanged(version)) {
				mPackageVersion = version;
				mPriority = priority;
				mRecordTime = System.currentTimeMillis();
				mBatteryRealTime = realTime;
				mSummaryDesc = summaryDesc;
				mLogRequest = LogCatcher.getInstance().getLoggingRequest(mUid);
			}
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("priority:" + mPriority + "\n");
			sb.append("keyword: " + mKeywords + "\n");
			sb.append("uid = " + mUid + "\n");
			// Records created with a null package name, such as CPU records, show the process name
			// in this field.
			sb.append("package_name = " + (mPackageName != null ? mPackageName : mProcName) + "\n");
			sb.append("record_time: " + notifier.mDateFormatter.format(new Date(mRecordTime)) + "\n");
			
			StringBuilder bat = new StringBuilder();
			// The stored battery time is divided by 1000 before formatting as milliseconds.
			PowerCheckerUtils.formatTimeMs(bat, mBatteryRealTime / 1000);
			sb.append("time_on_battery: " + bat.toString() + "\n");
			
			if (mPackageVersion != null) {
				sb.append("summary description:\n" + "Version: " + mPackageVersion + "\n" + mSummaryDesc);
			}else {
				sb.append("summary description:\n" + mSummaryDesc);
			}
			return sb.toString();
		}
		
		/**
		 * Returns null if any put fails, so callers that insert the result get a null element.
		 */
		public JSONObject toJson() {
			JSONObject object = null;
			
			try {
				object = new JSONObject();
				object.put("priority", mPriority);
				object.put("keyword", mKeywords);
				object.put("uid" , mUid);
				object.put("package_name", (mPackageName != null ? mPackageName : mProcName));
				object.put("type", PowerCheckerDetectNotifier.sRecordTypeStringMap[mRecordType]);
				object.put("record_time", notifier.mDateFormatter.format(new Date(mRecordTime)));
				// time_on_battery is the stored battery time divided by 1000, the same value the
				// text fields format.
				object.put("time_on_battery", mBatteryRealTime / 1000);
				
				StringBuilder bat = new StringBuilder();
				PowerCheckerUtils.formatTimeMs(bat, mBatteryRealTime / 1000);
				if (mPackageVersion != null) {
					object.put("summary", "Version:" + mPackageVersion + "\nTime on Battery:" + bat.toString() + "\n" + mSummaryDesc);
				}else {
					object.put("summary", "Time on Battery:" + bat.toString() + "\n" + mSummaryDesc);
				}
				
			}catch (JSONException e) {
				Log.e(PowerCheckerDetectNotifier.TAG, "toJson", e);
				object = null;
			}
			
			return object;
		}
		
		/**
		 * Writes one block per record; name falls back from package to process to uid, then the
		 * summary and any captured system log.
		 */
		public void writeLogFile(FileDescriptor fd, PrintWriter pw) {
			pw.println("======================================");
			
			pw.println("Keyword: " + mKeywords);
			StringBuilder sb = new StringBuilder();
			// Each record type sets a package name, a process name or neither, and this chain
			// picks the first present, ending with the numeric uid.
			if (mPackageName != null) {
				sb.append(mPackageName);
			}else if (mProcName != null) {
				sb.append(mProcName);
			}else{
				sb.append(mUid);
			}
			
			pw.println("Package Name: " + sb.toString() + " (uid = " + mUid + ")");
			pw.println("Record Time: " + notifier.mDateFormatter.format(new Date(mRecordTime)));
			
			StringBuilder bat = new StringBuilder();
			PowerCheckerUtils.formatTimeMs(bat, mBatteryRealTime / 1000);
			pw.println("Time on Battery: " + bat.toString());
			
			pw.println("Summary:");
			if (mPackageVersion != null) {
				pw.println("Version: " + mPackageVersion);
			}
			pw.println(mSummaryDesc);
			
			// The log buffer is printed only if the log request exists, ran, and captured a
			// non-empty buffer.
			if (mLogRequest != null && mLogRequest.mLogcatRun && mLogRequest.mLogBuffer.length() > 0) {
				pw.println("System Log:");
				pw.println(mLogRequest.mLogBuffer.toString());
			}
			
			// Flushing here pushes this record's text to the output stream before the caller
			// commits the file.
			pw.flush();
		}
	}
}
