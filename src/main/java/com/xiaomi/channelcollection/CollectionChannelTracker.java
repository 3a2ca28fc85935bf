/*
 * Accumulates counters for one channel collection pass. Channel totals and payload size are added
 * to, the pack count goes up by one per call, and the app total is set outright. The start time is
 * fixed in epoch milliseconds when the tracker is built.
 */
package com.xiaomi.channelcollection;

import com.xiaomi.push.service.NotificationUtils;

public class CollectionChannelTracker {
  private final long mCollectionTime = System.currentTimeMillis();
  private long mChannelCount;
  private long mPackCount;
  private long mTotalApp;
  private long mTotalSize;

  public void addChannelCount(long count) {
    this.mChannelCount += count;
  }

  public void addTotalSize(long size) {
    this.mTotalSize += size;
  }

  public long getChannelCount() {
    return this.mChannelCount;
  }

  public long getCollectionTime() {
    return this.mCollectionTime;
  }

  public long getPackCount() {
    return this.mPackCount;
  }

  public long getTotalApp() {
    return this.mTotalApp;
  }

  public long getTotalSize() {
    return this.mTotalSize;
  }

  public void incrementPackCount() {
    this.mPackCount += 1L;
  }

  /**
   * Reports the batch-switch capability as 1 or 0.
   */
  public int isBatch() {
    return NotificationUtils.hasBatchSwitchInterface()
        ? 1
        : 0;
  }

  public void setTotalApp(long totalApp) {
    this.mTotalApp = totalApp;
  }
}
