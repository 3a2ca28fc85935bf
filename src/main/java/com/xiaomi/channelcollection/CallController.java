/*
 * Runs callables one at a time, timing each in nanoseconds and keeping the count, total, minimum
 * and maximum durations, plus the first start and last end timestamps. Durations also add to a
 * running budget. When that budget passes the per-window allowance, the next call first sleeps and
 * resets it, which spreads heavy work over time. The getters read back the collected statistics.
 */
package com.xiaomi.channelcollection;

import java.util.concurrent.Callable;

public class CallController<T> {
  private long mCount;
  private long mFirstCall;
  private long mLastCall;
  private long mLastCallsTimeNs;
  private long mMaxCallTimeNs;
  private long mMinCallTimeNs;
  private long mTotalCallstime;

  private final long mTimeWindowMs;

  private final long safeCallTimeNsMaxInSecond;

  public CallController(long safeCallTimeMsMaxInSecond) {
    this(safeCallTimeMsMaxInSecond, 1000L);
  }

  public CallController(long safeCallTimeMsMaxInSecond, long timeWindowMs) {
    this.safeCallTimeNsMaxInSecond = 1000000L * safeCallTimeMsMaxInSecond;
    this.mTimeWindowMs = timeWindowMs;
  }

  public T call(Callable<T> callable) {
    long time;
    Object result = null;
    // Throttle: once the accumulated call time exceeds the budget, sleep proportionally.
    if (this.mLastCallsTimeNs > this.safeCallTimeNsMaxInSecond) {
      // The sleep is a whole multiple of the window: with a 50 ms allowance and 120 ms
      // accumulated, 120/50 = 2, so the thread sleeps 2 × 1000 = 2000 ms before this call runs.
      time = this.mTimeWindowMs * (this.mLastCallsTimeNs / this.safeCallTimeNsMaxInSecond);
      this.mLastCallsTimeNs = 0L;
      if (time > 0L) {
        try {
          Thread.sleep(time);
        } catch (Exception exception) {
        }
      }
    }
    time = System.nanoTime();
    if (this.mFirstCall <= 0L) {
      this.mFirstCall = time;
    }
    try {
      // A callable that throws is logged and leaves the result null, but its elapsed time still
      // counts toward the statistics and the budget.
      result = callable.call();
    } catch (Exception e) {
      e.printStackTrace();
    }
    time = System.nanoTime() - time;
    this.mLastCall = System.nanoTime();
    this.mCount += 1L;
    if (this.mMaxCallTimeNs < time) {
      this.mMaxCallTimeNs = time;
    }
    if (time > 0L) {
      this.mTotalCallstime = this.mTotalCallstime + time;
      // Zero means no minimum has been recorded yet.
      if (this.mMinCallTimeNs == 0L || this.mMinCallTimeNs > time) {
        this.mMinCallTimeNs = time;
      }
    }
    this.mLastCallsTimeNs = this.mLastCallsTimeNs + Math.max(time, 0L);
    return (T) result;
  }

  public long getAvgTime() {
    if (this.mTotalCallstime > 0L && this.mCount > 0L) {
      return this.mTotalCallstime / this.mCount;
    }
    return 0L;
  }

  public long getCount() {
    return this.mCount;
  }

  public long getMaxCallTimeNs() {
    return this.mMaxCallTimeNs;
  }

  public long getMinCallTimeNs() {
    return this.mMinCallTimeNs;
  }

  public long getTotalDuration() {
    if (this.mLastCall > this.mFirstCall) {
      return this.mLastCall - this.mFirstCall;
    }
    return 0L;
  }
}
