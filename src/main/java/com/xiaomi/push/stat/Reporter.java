/*
 * Forwards statistics events to a delegate IReporter installed through init, behind a lazily
 * created singleton; every tracking call is silently dropped while no delegate is set.
 */
package com.xiaomi.push.stat;

import java.util.HashMap;
import java.util.Map;

public class Reporter implements IReporter {


  /**
   * The holder class is loaded on first call, so the instance is created lazily and thread-safely
   * by class initialization.
   */
  public static Reporter getInstance(){
    return InstanceHolder.sInstance;
  }


  private Reporter() {

  }

  private IReporter mReporter;


  /**
   * Replaces any earlier delegate; passing null turns reporting off.
   */
  public  void init(IReporter reporter) {
    mReporter = reporter;
  }



  @Override
  public  void trackEvent(IReportEvent event) {
    if (mReporter != null) {
      mReporter.trackEvent(event);
    }
  }

  public void trackRDEvent(String rdKey, Object rdPackage) {
    if (mReporter != null) {
      Map<String,Object> params = new HashMap<>();
      params.put("key",rdKey);
      // A null package is sent as an empty string; anything else is sent as its String.valueOf
      // text.
      params.put("package",rdPackage == null ? "" : String.valueOf(rdPackage));
      mReporter.trackEvent("rd_event",params);
    }
  }


  @Override
  public void trackEvent(String eventName, Map<String, Object> params) {
    if (mReporter != null) {
      mReporter.trackEvent(eventName, params);
    }
  }

  private static class InstanceHolder {
    private static Reporter sInstance = new Reporter();
  }


}
