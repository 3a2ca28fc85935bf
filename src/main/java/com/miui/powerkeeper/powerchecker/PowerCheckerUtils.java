/*
 * Formats battery-stats values for display: durations as days, hours, minutes and seconds with a
 * millisecond tail, percentages, byte sizes scaled to KB/MB/GB, and mAh figures. It also rounds a
 * wake-lock timer's total and sorts timer entries longest first. formatRatioLocked and
 * formatBytesLocked share one static StringBuilder and Formatter, so each clears the buffer first,
 * and their calls must not overlap.
 */
package com.miui.powerkeeper.powerchecker;

import android.os.BatteryStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.Locale;

public class PowerCheckerUtils
{
  private static final long BYTES_PER_GB = 1073741824L;
  private static final long BYTES_PER_KB = 1024L;
  private static final long BYTES_PER_MB = 1048576L;
  private static StringBuilder mFormatBuilder = new StringBuilder(32);
  private static Formatter mFormatter;
  // Sorts entries by descending time
  static final Comparator<TimerEntry> timerComparator = new Comparator<TimerEntry>()
  {
    public int compare(TimerEntry first, TimerEntry second)
    {
      // Returning 1 when first is smaller puts larger times earlier in the list.
      if (first.mTime < second.mTime) {
        return 1;
      }
      if (first.mTime > second.mTime) {
        return -1;
      }
      return 0;
    }
  };
  
  static
  {
    mFormatter = new Formatter(mFormatBuilder);
  }
  
  /**
   * Once a larger unit is printed, used is nonzero, so every smaller unit prints even when zero:
   * 3605 gives "1h 0m 5s ".
   */
  private static final void formatTimeRaw(StringBuilder builder, long seconds)
  {
    long days = seconds / 86400L;
    if (0L != days)
    {
      builder.append(days);
      builder.append("d ");
    }
    long used = days * 86400L;
    long hours = (seconds - used) / 3600L;
    if ((0L != hours) || (0L != used))
    {
      builder.append(hours);
      builder.append("h ");
    }
    used += hours * 3600L;
    long minutes = (seconds - used) / 60L;
    if ((0L != minutes) || (0L != used))
    {
      builder.append(minutes);
      builder.append("m ");
    }
    used += 60L * minutes;
    if ((0L != seconds) || (0L != used))
    {
      builder.append(seconds - used);
      builder.append("s ");
    }
  }
  
  public static final void formatTime(StringBuilder builder, long time)
  {
    // time is in hundredths of a second; the remainder times 10 gives milliseconds, so 12345
    // becomes "2m 3s 450ms ".
    long seconds = time / 100L;
    formatTimeRaw(builder, seconds);
    builder.append((time - 100L * seconds) * 10L);
    builder.append("ms ");
  }
  
  public static final void formatTimeMs(StringBuilder builder, long time)
  {
    // time is in milliseconds here, so the remainder is appended unscaled.
    long seconds = time / 1000L;
    formatTimeRaw(builder, seconds);
    builder.append(time - 1000L * seconds);
    builder.append("ms ");
  }
  
  public static final String formatRatioLocked(long num, long den)
  {
    // A zero denominator yields a placeholder instead of dividing.
    if (den == 0L) {
      return "--%";
    }
    mFormatBuilder.setLength(0);
    mFormatter.format("%.1f%%", new Object[] { Float.valueOf((float)num / (float)den * 100.0F) });
    return mFormatBuilder.toString();
  }
  
  public static final String formatBytesLocked(long bytes)
  {
    mFormatBuilder.setLength(0);
    // Small values return before the formatter is used, so plain bytes never show decimals.
    if (bytes < 1024L) {
      return bytes + "B";
    }
    if (bytes < 1048576L) {
      mFormatter.format("%.2fKB", new Object[] { Double.valueOf(bytes / 1024.0D) });
    } else if (bytes < 1073741824L) {
      mFormatter.format("%.2fMB", new Object[] { Double.valueOf(bytes / 1048576.0D) });
    } else {
      mFormatter.format("%.2fGB", new Object[] { Double.valueOf(bytes / 1073741824.0D) });
    }
    return mFormatBuilder.toString();
  }
  
  public static long computeWakeLockTime(BatteryStats.Timer timer, long elapsedRealtimeUs, int which)
  {
    if (timer != null) {
      // Adding 500 before dividing by 1000 rounds to the nearest unit: 1500 becomes 2, 1499
      // becomes 1.
      return (timer.getTotalTimeLocked(elapsedRealtimeUs, which) + 500L) / 1000L;
    }
    return 0L;
  }
  
  public static void sortTimerEntry(ArrayList entries)
  {
    Collections.sort(entries, timerComparator);
  }
  
  public static String makemAh(double power)
  {
    if (power == 0.0D) {
      return "0";
    }
    String format;
    // Each smaller decade adds one decimal place so small values keep digits: 0.0042 uses "%.5f"
    // giving "0.00420". Locale.ENGLISH keeps '.' as the separator.
    if (power < 1.0E-005D) {
      format = "%.8f";
    } else if (power < 1.0E-004D) {
      format = "%.7f";
    } else if (power < 0.001D) {
      format = "%.6f";
    } else if (power < 0.01D) {
      format = "%.5f";
    } else if (power < 0.1D) {
      format = "%.4f";
    } else if (power < 1.0D) {
      format = "%.3f";
    } else if (power < 10.0D) {
      format = "%.2f";
    } else if (power < 100.0D) {
      format = "%.1f";
    } else {
      format = "%.0f";
    }
    return String.format(Locale.ENGLISH, format, new Object[] { Double.valueOf(power) });
  }

  /**
   * Holds a timer with its precomputed time; the comparator sorts on mTime alone.
   */
  static final class TimerEntry
  {
    final int mId;
    final String mName;
    final BatteryStats.Timer mTimer;
    final long mTime;

    TimerEntry(String name, int id, BatteryStats.Timer timer, long time)
    {
      this.mName = name;
      this.mId = id;
      this.mTimer = timer;
      this.mTime = time;
    }
  }
}
