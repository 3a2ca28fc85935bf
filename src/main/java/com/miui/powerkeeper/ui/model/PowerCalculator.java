/*
 * Attributes battery charge-counter changes and elapsed time to the package in the foreground, or
 * to the pseudo-package IDLE while the screen is off, using a stream of event-log records.
 * dispatchEvent sends activity resume and restart events to computePackageForeground and screen
 * toggles to computeScreenOff. Both decide which package is foreground and call
 * updatePowerForPackage and updatePowerForIdle. Those methods open or close a measuring interval
 * through countPower. Opening an interval stores the starting counter and time, and closing it
 * adds the differences to running totals, which getResult sorts and turns into percentages. The
 * maps are accessed while holding mLock, and pause/cont close and reopen the open intervals so
 * that paused stretches are not counted.
 */
package com.miui.powerkeeper.ui.model;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.miui.powerkeeper.PowerCalculatorResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Comparator;

public class PowerCalculator
{
  /**
   * Created lazily by getInstance, and the Context of the first call is the one kept.
   */
  private static PowerCalculator sInstance = null;

  private static final boolean DEBUG = Build.IS_DEBUGGABLE;
  private static final String TAG = "PowerCalculator";

  /**
   * Holds the same text as the "IDLE" literal that updatePowerForIdle uses as the pseudo-package
   * key in mPackageStats and the totals.
   */
  private static final String IDLE_PROCESS = "IDLE";
  /**
   * mLastScreenState and mCurrentScreenState hold the raw values of the last screen-toggle events,
   * and only a change between zero and non-zero triggers computeScreenOff or computeScreenOn.
   */
  private int mLastScreenState;
  private int mCurrentScreenState;
  /**
   * Last computed foreground flag per package, derived from mPackagePidForeground; a missing key
   * counts as false.
   */
  private Map<String, Boolean> mPackageForeground = new HashMap<String, Boolean>();
  /**
   * Per package, the pids whose activity was last resumed or restarted; a resume of another
   * package clears this package's set.
   */
  private Map<String, SparseBooleanArray> mPackagePidForeground = new HashMap<String, SparseBooleanArray>();
  /**
   * Packages, plus IDLE, with an open measuring interval; values are always true because entries
   * that would be false are removed instead of stored.
   */
  private Map<String, Boolean> mPackageStats = new HashMap<String, Boolean>();

  /**
   * mScreenOn is written in dispatchEvent outside mLock. mCalRunning is false between
   * pausePowerCalculator and contPowerCalculator, and during that time the update methods skip
   * countPower.
   */
  private volatile boolean mScreenOn = true;
  private volatile boolean mCalRunning = true;
  /**
   * Charge counter and wall time at which each open interval started, keyed like mPackageStats.
   */
  private Map<String, Long> mPackagePowerRecord = new HashMap<String, Long>();
  private Map<String, Long> mPackageTimeRecord = new HashMap<String, Long>();
  /**
   * Accumulated charge difference and time per package over closed intervals; getResult reports
   * these and setInitialList seeds them.
   */
  private Map<String, Long> mPackagePowerMap;
  private Map<String, Long> mPackageTimeMap;
  /**
   * Methods holding this lock call other methods that lock it again, which works because Java
   * monitors are reentrant.
   */
  private Object mLock = new Object();

  private Context mContext;

  public PowerCalculator(Context context)
  {
    mContext = context;
    mPackagePowerMap = new HashMap<String, Long>();
    mPackageTimeMap = new HashMap<String, Long>();
  }

  public static synchronized PowerCalculator getInstance(Context context)
  {
    if (sInstance == null)
      sInstance = new PowerCalculator(context);
    return sInstance;
  }

  /**
   * Replaces the current totals with values from saved results, and a null list leaves them
   * unchanged; countPower later adds new intervals onto these values.
   */
  public void setInitialList(ArrayList<PowerCalculatorResult> list)
  {
    if (list == null)
      return;
    synchronized (mLock)
    {
      mPackagePowerMap.clear();
      mPackageTimeMap.clear();
      for (PowerCalculatorResult item : list)
      {
        mPackagePowerMap.put(item.packageName, item.consumptionUah);
        mPackageTimeMap.put(item.packageName, item.time);
      }
    }
  }

  /**
   * Drops the accumulated totals only; open intervals in mPackagePowerRecord remain and still add
   * their difference when they close.
   */
  public void resetPowerCalculator(long chargeCounter, long systemTime)
  {
    synchronized (mLock)
    {
      mPackagePowerMap.clear();
      mPackageTimeMap.clear();
      Log.i(TAG, "resetPowerCalculator");
    }
  }

  /**
   * Closes every open interval at the given counter and time, so nothing is counted until
   * contPowerCalculator; a call while already paused does nothing. mPackageStats is kept, so cont
   * knows which intervals to reopen.
   */
  public void pausePowerCalculator(long chargeCounter, long systemTime)
  {
    synchronized (mLock)
    {
      if (mCalRunning)
      {
        for (Map.Entry<String, Boolean> entry : mPackageStats.entrySet())
          if (entry.getValue())
            countPower(chargeCounter, systemTime, entry.getKey(),
                false);
        mCalRunning = false;
        Log.i(TAG, "pausePowerCalculator");
      }
    }
  }

  /**
   * Reopens an interval, starting at the given counter and time, for each entry still in
   * mPackageStats; a call while already running does nothing.
   */
  public void contPowerCalculator(long chargeCounter, long systemTime)
  {
    synchronized (mLock)
    {
      if (!mCalRunning)
      {
        mCalRunning = true;
        for (Map.Entry<String, Boolean> entry : mPackageStats.entrySet())
          if (entry.getValue())
            countPower(chargeCounter, systemTime, entry.getKey(),
                true);
        Log.i(TAG, "contPowerCalculator");
      }
    }
  }

  /**
   * Returns one PowerCalculatorResult per package, largest charge first, with its share as an
   * integer percent of the sum. For totals 300 and 100 the sum is 400, giving 300*100/400 = 75 and
   * 25. Any exception is logged, and the list built so far is returned.
   */
  public ArrayList getResult()
  {
    synchronized (mLock)
    {
      ArrayList PowerCalculatorResult = new ArrayList();
      try
      {
        // Replaces the totals map with a LinkedHashMap in sorted order, so the loop below emits
        // results largest first.
        mPackagePowerMap = sortMapByValue(mPackagePowerMap);
        if (mPackagePowerMap != null)
        {
          Iterator iter = mPackagePowerMap.keySet().iterator();
          long countCost = 0;
          Long temp = null;
          String key = null;
          while (iter.hasNext())
          {
            key = (String)iter.next();
            temp = (Long)mPackagePowerMap.get(key);
            countCost += temp.longValue();
          }
          for (String keyp : mPackagePowerMap.keySet())
          {
            Log.d(TAG, "key = " + keyp + " value = " + mPackagePowerMap.get(keyp) + " time = " + mPackageTimeMap.get(keyp));
            PowerCalculatorResult.add(new PowerCalculatorResult(keyp, ((Long)mPackagePowerMap.get(keyp)).longValue(), ((Long)mPackageTimeMap.get(keyp)).longValue(), ((Long)mPackagePowerMap.get(keyp)).longValue() * 100L / countCost));
          }
        }
      }
      catch (Exception e)
      {
        Log.e(TAG, "PowerCalculator getResult", e);
      }
      return PowerCalculatorResult;
    }
  }

  /**
   * Routes one parsed event-log record by tag. Only the AM_RESTART_ACTIVITY and AM_RESUME_ACTIVITY
   * cases, through computePackageForeground, and the Screen_toggled case change state. The other
   * cases parse their payload and log only when the component name cannot be parsed. Exceptions
   * such as a wrong payload type or a short array are logged by message, and the event is dropped.
   */
  public void dispatchEvent(PowerAnalyzeEventLog event)
  {
    int pid = event.getProcessId();
    int tid = event.getThreadId();
    long time = event.getTimeNanos();
    try
    {
      switch (event.getTag())
      {
      case 30001:
      {
        Object[] data = (Object[])(Object[])event.getData();
        // For this tag the component string is at index 3 of the payload; unflattenFromString
        // returns null when the string is not in package/class form, which leads to the
        // parse-error log.
        ComponentName tagDate = ComponentName.unflattenFromString(data[3].toString());
        if (tagDate == null)
        {
          StringBuilder sb = new StringBuilder();
          for (Object obj : data)
          {
            sb.append(obj.toString());
            sb.append(" ");
          }
          Log.e(TAG, "AM_FINISH_ACTIVITY Parse Error: " + sb.toString());
        }
        else
        {
          String allMessage = "AM_FINISH_ACTIVITY, time = " + time + " pid = " + pid + " tid = " + tid + " packageName = " + tagDate.getPackageName() + " className = " + tagDate.getClassName();
        }
        break;
      }
      case 30006:
      {
        Object[] data = (Object[])(Object[])event.getData();
        ComponentName tagDate2 = ComponentName.unflattenFromString(data[3].toString());
        if (tagDate2 == null)
        {
          StringBuilder sb = new StringBuilder();
          for (Object obj : data)
          {
            sb.append(obj.toString());
            sb.append(" ");
          }
          Log.e(TAG, "AM_RESTART_ACTIVITY Parse Error: " + sb.toString());
        }
        else
        {
          String packageName = tagDate2.getPackageName();
          String allMessage = "AM_RESTART_ACTIVITY, time = " + time + " pid = " + pid + " tid = " + tid + " packageName = " + packageName + " className = " + tagDate2.getClassName();

          computePackageForeground(event, packageName);
        }
        break;
      }
      case 30007:
      {
        Object[] data = (Object[])(Object[])event.getData();
        ComponentName tagDate = ComponentName.unflattenFromString(data[3].toString());
        if (tagDate == null)
        {
          StringBuilder sb = new StringBuilder();
          for (Object obj : data)
          {
            sb.append(obj.toString());
            sb.append(" ");
          }
          Log.e(TAG, "AM_RESUME_ACTIVITY Parse Error: " + sb.toString());
        }
        else
        {
          String packageName = tagDate.getPackageName();
          String allMessage = "AM_RESUME_ACTIVITY, time = " + time + " pid = " + pid + " tid = " + tid + " packageName = " + packageName + " className = " + tagDate.getClassName();

          computePackageForeground(event, packageName);
        }
        break;
      }
      case 30011:
      {
        String allMessage = "AM_PROC_DIED, time = " + time + " pid = " + pid + " tid = " + tid + " processName = " + ((Object[])(Object[])event.getData())[2].toString();
        break;
      }
      case 30013:
      {
        Object[] data = (Object[])(Object[])event.getData();
        // For this tag the component string is at index 2.
        ComponentName tagDate = ComponentName.unflattenFromString(data[2].toString());
        if (tagDate == null)
        {
          StringBuilder sb = new StringBuilder();
          for (Object obj : data)
          {
            sb.append(obj.toString());
            sb.append(" ");
          }
          Log.e(TAG, "AM_PAUSE_ACTIVITY Parse Error: " + sb.toString());
        }
        else
        {
          String allMessage = "AM_PAUSE_ACTIVITY, time = " + time + " pid = " + pid + " tid = " + tid + " packageName = " + tagDate.getPackageName() + " className = " + tagDate.getClassName();
        }
        break;
      }
      case 30014:
      {
        Object[] data = (Object[])(Object[])event.getData();
        // Here the component is at index 5, and index 3 holds the process name.
        ComponentName tagDate = ComponentName.unflattenFromString(data[5].toString());
        if (tagDate == null)
        {
          StringBuilder sb = new StringBuilder();
          for (Object obj : data)
          {
            sb.append(obj.toString());
            sb.append(" ");
          }
          Log.e(TAG, "AM_PROC_START Parse Error: " + sb.toString());
        }
        else
        {
          String allMessage = "AM_PROC_START, time = " + time + " pid = " + pid + " tid = " + tid + " packageName = " + tagDate.getPackageName() + " className = " + tagDate.getClassName() + " processsName = " + data[3].toString();
        }
        break;
      }
      case 30018:
      {
        Object[] data = (Object[])(Object[])event.getData();
        ComponentName tagDate = ComponentName.unflattenFromString(data[3].toString());
        if (tagDate == null)
        {
          StringBuilder sb = new StringBuilder();
          for (Object obj : data)
          {
            sb.append(obj.toString());
            sb.append(" ");
          }
          Log.e(TAG, "AM_DESTROY_ACTIVITY Parse Error: " + sb.toString());
        }
        else
        {
          String allMessage = "AM_DESTROY_ACTIVITY, time = " + time + " pid = " + pid + " tid = " + tid + " packageName = " + tagDate.getPackageName() + " className = " + tagDate.getClassName();
        }
        break;
      }
      case 30023:
      {
        String allMessage = "AM_KILL, time = " + time + " pid = " + pid + " tid = " + tid + " processName = " + ((Object[])(Object[])event.getData())[2].toString();
        break;
      }
      case 30039:
      {
        String allMessage = "AM_CRASH, time = " + time + " pid = " + pid + " tid = " + tid + " processName = " + ((Object[])(Object[])event.getData())[2].toString();
        break;
      }
      case 70000:
      {
        Integer tagData = (Integer)event.getData();
        String allMessage = "Screen_toggled, time = " + time + " pid = " + pid + " tid = " + tid + " screen_toggled = " + tagData;

        // Any non-zero value counts as screen on, and mScreenOn is set before computeScreenOff
        // runs, which requires it to be false.
        mCurrentScreenState = tagData.intValue();
        mScreenOn = tagData.intValue() > 0;
        // Only transitions count: 1 then 0 calls computeScreenOff, 0 then 1 calls computeScreenOn,
        // and repeated equal values do nothing. mLastScreenState starts at 0, so the first
        // non-zero event is treated as a switch to on.
        if (mLastScreenState != 0 && mCurrentScreenState == 0) {
          computeScreenOff(event);
        } else if (mLastScreenState == 0 && mCurrentScreenState != 0) {
          computeScreenOn(event);
        }
        mLastScreenState = tagData.intValue();
        break;
      }
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "dispatch event: " + e.getMessage());
    }
  }

  /**
   * Copies the entries into a LinkedHashMap ordered by descending value through
   * MapValueComparator, and returns null for a null map; values must be Long or the comparator
   * throws ClassCastException.
   */
  private Map sortMapByValue(Map map)
  {
    if (map != null)
    {
      Map sortedMap = new LinkedHashMap();
      List entryList = new ArrayList(map.entrySet());
      Collections.sort(entryList, new MapValueComparator(this));

      Iterator iter = entryList.iterator();
      Map.Entry tmpEntry = null;
      while (iter.hasNext())
      {
        tmpEntry = (Map.Entry)iter.next();
        sortedMap.put(tmpEntry.getKey(), tmpEntry.getValue());
      }
      return sortedMap;
    }
    return null;
  }

  /**
   * Marks the event's pid as foreground for packageName, clears the pid sets of every other
   * package, and then recomputes the foreground flag of every known package. Afterwards only
   * packageName can be foreground, and each package whose flag flipped has its interval opened or
   * closed.
   */
  private void computePackageForeground(PowerAnalyzeEventLog eventLog, String packageName)
  {
    if (DEBUG)
      Log.d(TAG, "computePackageForeground: packageName = " + packageName);
    synchronized (mLock)
    {
      int pid = eventLog.getProcessId();

      SparseBooleanArray pidsForeground = (SparseBooleanArray)mPackagePidForeground.get(packageName);
      if (pidsForeground == null)
      {
        pidsForeground = new SparseBooleanArray(2);
        mPackagePidForeground.put(packageName, pidsForeground);
      }
      pidsForeground.put(pid, true);

      for (Map.Entry entry : mPackagePidForeground.entrySet())
      {
        String pkgName = (String)entry.getKey();
        if (!pkgName.equals(packageName))
        {
          SparseBooleanArray pidsFG = (SparseBooleanArray)entry.getValue();
          pidsFG.clear();
        }
        // This call also runs for packageName itself, so its own flag becomes true if it was
        // false.
        computePackageForegroundLocked(eventLog, pkgName);
      }
    }
  }

  /**
   * Only logs under DEBUG.
   */
  private void computeScreenOn(PowerAnalyzeEventLog eventLog)
  {
    if (DEBUG)
      Log.d(TAG, "screen is on");
  }
  /**
   * Closes the intervals of all foreground packages and opens the IDLE interval. The check on
   * mScreenOn passes because dispatchEvent has already set it to false for a zero screen value.
   */
  private void computeScreenOff(PowerAnalyzeEventLog eventLog)
  {
    if (DEBUG)
      Log.d(TAG, "screen is off");
    synchronized (mLock)
    {
      if ((!mScreenOn))
      {

        for (Map.Entry entry : mPackageForeground.entrySet())
          if (((Boolean)entry.getValue()).booleanValue())
          {
            // The flag is cleared before updatePowerForPackage, so the stored state matches the
            // interval that is being closed.
            entry.setValue(Boolean.valueOf(false));
            updatePowerForPackage(eventLog, (String)entry.getKey());
          }
        updatePowerForIdle(eventLog);
      }
    }
  }

  /**
   * A package is foreground if any of its pids is marked true. The flag, the package interval and
   * the IDLE interval are updated only when this result differs from mPackageForeground.
   * packageName must already have an entry in mPackagePidForeground.
   */
  private void computePackageForegroundLocked(PowerAnalyzeEventLog eventLog, String packageName)
  {
    synchronized (mLock)
    {
      SparseBooleanArray pidsForeground = (SparseBooleanArray)mPackagePidForeground.get(packageName);
      int count = pidsForeground.size();
      boolean packageForeground = false;
      for (int i = 0; i < count; ++i)
        if (pidsForeground.valueAt(i))
        {
          packageForeground = true;
          break;
        }
      boolean oldPackageForeground = false;
      if (mPackageForeground.containsKey(packageName))
        oldPackageForeground = ((Boolean)mPackageForeground.get(packageName)).booleanValue();
      if (DEBUG)
        Log.d(TAG, "computePackageForegroundLocked, packageName: " + packageName + " oldPackageForeground: " + oldPackageForeground + " packageForeground: " + packageForeground);
      if (oldPackageForeground != packageForeground)
      {
        mPackageForeground.put(packageName, Boolean.valueOf(packageForeground));
        updatePowerForPackage(eventLog, packageName);
        updatePowerForIdle(eventLog);
      }
    }
  }

  /**
   * True only when the package's stored flag is true and the screen is on.
   */
  private boolean isPackageForeground(String packageName)
  {
    return (mPackageForeground.containsKey(packageName)) ? ((((Boolean)mPackageForeground.get(packageName)).booleanValue()) && (this.mScreenOn)) : false;
  }

  /**
   * Compares the effective foreground state with whether mPackageStats shows an open interval,
   * where a missing entry means closed. On a difference it opens the interval (true) or closes it
   * (false), but only while mCalRunning. mPackageStats is updated either way, so pause/cont still
   * see the right set.
   */
  private void updatePowerForPackage(PowerAnalyzeEventLog eventLog, String packageName)
  {
    boolean packageForeground = isPackageForeground(packageName);
    boolean foregroundChanged = packageForeground;
    if (mPackageStats.containsKey(packageName))
      foregroundChanged = packageForeground != ((Boolean)mPackageStats.get(packageName)).booleanValue();
    if (!(packageForeground))
      mPackageStats.remove(packageName);
    else
      mPackageStats.put(packageName, Boolean.valueOf(packageForeground));
    if ((foregroundChanged) && 
      (DEBUG)) Log.d(TAG, "updatePowerForPackage: packageName: " + packageName + " packageForeground: " + packageForeground);
    if ((foregroundChanged) && (mCalRunning))
      countPower(eventLog, packageName, packageForeground);
  }

  /**
   * Uses the same scheme for IDLE, whose interval should be open exactly while the screen is off.
   */
  private void updatePowerForIdle(PowerAnalyzeEventLog eventLog)
  {
    boolean screenOff = !(this.mScreenOn);
    boolean foregroundChanged = screenOff;
    if (mPackageStats.containsKey("IDLE"))
      foregroundChanged = screenOff != ((Boolean)mPackageStats.get("IDLE")).booleanValue();
    if (!(screenOff))
      mPackageStats.remove("IDLE");
    else
      mPackageStats.put("IDLE", Boolean.valueOf(screenOff));
    if ((foregroundChanged) && 
      (DEBUG)) Log.d(TAG, "updatePowerForIdle: packageName: IDLE packageForeground: " + screenOff);
    if ((foregroundChanged) && (mCalRunning))
      countPower(eventLog, "IDLE", screenOff);
  }

  /**
   * Takes the charge counter and wall-clock time carried by the event.
   */
  private void countPower(PowerAnalyzeEventLog eventLog, String packageName, boolean packageForeground)
  {
    countPower(eventLog.getChargeCount(), eventLog.getSystemTimeMillis(), packageName, packageForeground);
  }

  /**
   * With packageForeground true, records the starting counter and time and replaces any earlier
   * start. With false, adds the counter difference and the elapsed time to the totals. For
   * example, a start of 5000 at 1000 ms and an end of 5600 at 4000 ms adds 600 and 3000 ms. A
   * difference of zero or less discards the start and adds nothing, not even time, and without a
   * recorded start nothing happens.
   */
  private void countPower(long chargeCounter, long systemTime, String packageName, boolean packageForeground)
  {
    if (packageForeground)
    {
      mPackagePowerRecord.put(packageName, Long.valueOf(chargeCounter));
      mPackageTimeRecord.put(packageName, Long.valueOf(systemTime));
    }
    else
    {
      Long powerMs;
      Long systemTimeMs;
      if (mPackagePowerRecord.containsKey(packageName))
      {
        powerMs = (Long)mPackagePowerRecord.get(packageName);
        long tmpPower = chargeCounter;
        if (DEBUG)
          Log.d(TAG, "countPower: packageName = " + packageName + " lastPower = " + powerMs + " currentPower = " + tmpPower);
        powerMs = Long.valueOf(tmpPower - powerMs.longValue());
        if (powerMs.longValue() <= 0)
        {
          mPackagePowerRecord.remove(packageName);
          mPackageTimeRecord.remove(packageName);
          return;
        }
        if (mPackagePowerMap.containsKey(packageName))
          powerMs = Long.valueOf(powerMs.longValue() + ((Long)mPackagePowerMap.get(packageName)).longValue());
        mPackagePowerMap.put(packageName, powerMs);

        systemTimeMs = (Long)mPackageTimeRecord.get(packageName);
        long tmpTime = systemTime;
        if (DEBUG)
          Log.d(TAG, "countPower: lastTime = " + systemTimeMs + " currentTime = " + tmpTime);
        systemTimeMs = Long.valueOf(tmpTime - systemTimeMs.longValue());

        if (mPackageTimeMap.containsKey(packageName))
          systemTimeMs = Long.valueOf(systemTimeMs.longValue() + ((Long)mPackageTimeMap.get(packageName)).longValue());

        mPackageTimeMap.put(packageName, systemTimeMs);
      }
    }
  }

	/**
	 * Orders entries by descending Long value, because it compares the second entry against the
	 * first.
	 */
	static class MapValueComparator
			implements Comparator<Map.Entry>
	{
		final PowerCalculator mCalculator;

		MapValueComparator(PowerCalculator calculator)
		{
			mCalculator = calculator;
		}

		public int compare(Map.Entry me1, Map.Entry me2)
		{
			return ((Long)me2.getValue()).compareTo((Long)me1.getValue());
		}
	}
}
