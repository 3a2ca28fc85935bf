package com.miui.powerkeeper.powerchecker;

import android.os.Binder;
import android.util.Log;
import android.util.Slog;

import java.util.List;

/**
 * Binder entry points. Uid 1000 is the Android system uid. Per-uid calls accept the system or the
 * uid itself; feature-wide controls accept only the system. A rejected call only logs and returns
 * nothing, null or false, and never throws.
 */
class PowerCheckerService$MyBinderService
  extends IPowerChecker$Stub
{
  final PowerCheckerService service;
  
  PowerCheckerService$MyBinderService(PowerCheckerService service)
  {
    super();
    this.service = service;
  }
  
  /**
   * A later call for the same uid overwrites the earlier state.
   */
  public void enableUidPowerCheck(int uid, boolean enabled)
  {
    int callingUid = Binder.getCallingUid();
    if ((callingUid != 1000) && (callingUid != uid))
    {
      Slog.d("PowerCheckerService", "uid " + callingUid + " have no permission to enableUidPowerCheck for uid " + uid);
      return;
    }
    synchronized (this.service.mLock)
    {
      this.service.mUidPowerCheckerStates.put(uid, enabled);
      return;
    }
  }
  
  /**
   * Returns null both when permission is refused and when no tags were stored for the uid.
   */
  public List getUidLogTags(int uid)
  {
    List tags = null;
    int callingUid = Binder.getCallingUid();
    if ((callingUid != 1000) && (callingUid != uid))
    {
      Slog.d("PowerCheckerService", "uid " + callingUid + " have no permission to getUidLogTags for uid " + uid);
      return null;
    }
    synchronized (this.service.mLock)
    {
      tags = (List)this.service.mUidLogTags.get(uid);
      return tags;
    }
  }
  
  /**
   * Refused for every caller but the system; reSchedulePowerCheckerInternal is passed enable as
   * given.
   */
  public void reSchedulePowerChecker(boolean enable)
  {
    if (Binder.getCallingUid() != 1000)
    {
      Log.d("PowerCheckerService", "Only system user can start/stop PowerChecker feature");
      return;
    }
    this.service.reSchedulePowerCheckerInternal(enable);
  }
  
  public void setPlatformWakelockContributeLimitRatio(int ratio)
  {
    if (Binder.getCallingUid() != 1000)
    {
      Slog.d("PowerCheckerService", "Only system user can setPlatformWakelockContributeLimitRatio");
      return;
    }
    this.service.setPlatformWakelockContributeLimitRatioInternal(ratio);
  }
  
  /**
   * Returns false for a refused caller or null tags, and true once the list is stored.
   */
  public boolean setUidLogTags(int uid, List tags)
  {
    int callingUid = Binder.getCallingUid();
    if ((callingUid != 1000) && (callingUid != uid))
    {
      Slog.d("PowerCheckerService", "uid " + callingUid + " have no permission to setUidLogTags for uid " + uid);
      return false;
    }
    if (tags == null)
    {
      Slog.e("PowerCheckerService", "setUidLogTags: Invalid argument");
      return false;
    }
    synchronized (this.service.mLock)
    {
      // The previous list is emptied before being replaced, so anyone still holding that list sees
      // it empty.
      List oldTags = (List)this.service.mUidLogTags.get(uid);
      if (oldTags != null) {
        oldTags.clear();
      }
      // The caller's list object is stored as given, not copied here.
      this.service.mUidLogTags.put(uid, tags);
      return true;
    }
  }
  
  public void setUidAverageWakeupIntervalLimit(int uid, int limit)
  {
    int callingUid = Binder.getCallingUid();
    if ((callingUid != 1000) && (callingUid != uid))
    {
      Slog.d("PowerCheckerService", "uid " + callingUid + " have no permission to setUidAverageWakeupIntervalLimit for uid " + uid);
      return;
    }
    // Delegates without taking mLock here; limit is passed on unchecked.
    this.service.setUidAverageWakeupIntervalLimitInternal(uid, limit);
  }
  
  public void setUidBackgroundCPUTimeLimitRatio(int uid, int ratio)
  {
    int callingUid = Binder.getCallingUid();
    if ((callingUid != 1000) && (callingUid != uid))
    {
      Slog.d("PowerCheckerService", "uid " + callingUid + " have no permission to setUidBackgroundCPUTimeLimitRatio for uid " + uid);
      return;
    }
    this.service.setUidBackgroundCPUTimeLimitRatioInternal(uid, ratio);
  }
  
  public void setUidBackgroundGPSTimeLimitRatio(int uid, int ratio)
  {
    int callingUid = Binder.getCallingUid();
    if ((callingUid != 1000) && (callingUid != uid))
    {
      Slog.d("PowerCheckerService", "uid " + callingUid + " have no permission to setUidBackgroundGPSTimeLimitRatio for uid " + uid);
      return;
    }
    this.service.setUidBackgroundGPSTimeLimitRatioInternal(uid, ratio);
  }
  
  public void setUidMobileRadioActiveLimitRatio(int uid, int ratio)
  {
    int callingUid = Binder.getCallingUid();
    if ((callingUid != 1000) && (callingUid != uid))
    {
      Slog.d("PowerCheckerService", "uid " + callingUid + " have no permission to setUidMobileRadioActiveLimitRatio for uid " + uid);
      return;
    }
    this.service.setUidMobileRadioActiveLimitRatioInternal(uid, ratio);
  }
  
  public void setUidPartialWakelockLimitRatio(int uid, int ratio)
  {
    int callingUid = Binder.getCallingUid();
    if ((callingUid != 1000) && (callingUid != uid))
    {
      Slog.d("PowerCheckerService", "uid " + callingUid + " have no permission to setUidPartialWakelockLimitRatio for uid " + uid);
      return;
    }
    this.service.setUidPartialWakelockLimitRatioInternal(uid, ratio);
  }
  
  public void setUidWifiScanLimitRatio(int uid, int ratio)
  {
    int callingUid = Binder.getCallingUid();
    if ((callingUid != 1000) && (callingUid != uid))
    {
      Slog.d("PowerCheckerService", "uid " + callingUid + " have no permission to setUidWifiScanLimitRatio for uid " + uid);
      return;
    }
    this.service.setUidWifiScanLimitRatioInternal(uid, ratio);
  }
  
  public void startSchedulePowerChecker(boolean enable)
  {
    if (Binder.getCallingUid() != 1000)
    {
      Slog.d("PowerCheckerService", "Only system user can start/stop PowerChecker feature");
      return;
    }
    this.service.startSchedulePowerCheckerInternal(enable);
  }
  
  public void stopPowerCheckerImmediately()
  {
    if (Binder.getCallingUid() != 1000)
    {
      Slog.d("PowerCheckerService", "Only system user can start/stop PowerChecker feature");
      return;
    }
    this.service.stopPowerCheckerImmediatelyInternal();
  }
  
  public void triggerPowerChecker()
  {
    if (Binder.getCallingUid() != 1000)
    {
      Slog.d("PowerCheckerService", "Only system user can trigger PowerChecker feature");
      return;
    }
    this.service.triggerPowerCheckerInternal();
  }
}
