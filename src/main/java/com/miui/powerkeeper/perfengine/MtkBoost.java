/*
 * Turns a performance boost on and off through two paths: broadcasts to the package named on each
 * intent (perfByJoyose) and reflective calls into android.util.MtkBoostFramework (perfInvoke). All
 * three methods share the static mSIsBoost flag. An acquire goes out only when no boost is
 * recorded and a release only when one is, so a boost taken by any path blocks further acquires
 * until a release clears the flag. perfInvoke keeps the handle returned by its acquire in mSHandle
 * and passes it to the later release.
 */
package com.miui.powerkeeper.perfengine;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.miui.powerkeeper.utils.PowerLog;

import java.lang.reflect.Method;

public class MtkBoost {

    public static final String ACTION_MTK_PERF_LOCK_ACQUIRE = "joyo_mtk_perfLockAcquire";
    public static final String ACTION_MTK_PERF_LOCK_RELEASE_HANDLER = "joyo_mtk_perfLockReleaseHandler";

	private static final String TAG = "PeGameController_MtkBoost";
    /**
     * Handle from the last reflective acquire; only perfInvoke reads or writes it, and a release
     * does not reset it.
     */
    public static int mSHandle = 0;
    /**
     * volatile so a flag set on one thread is seen by callers on other threads.
     */
    public static volatile boolean mSIsBoost = false;

    /**
     * Returns the acquire command string for a device name; an empty or null result makes
     * perfByJoyose skip the boost.
     */
    private static native String nativeGetCMD(String deviceName);

        /**
         * Example: with enable true and no boost held, a non-empty Build.DEVICE and a non-empty
         * native command send one acquire broadcast carrying that command in the "cmd" extra, and
         * the flag is set. A second true call only logs, and a false call sends the release
         * broadcast and clears the flag. An empty device name or command sends nothing and leaves
         * the flag false, so a later call can try again.
         */
        public static void perfByJoyose(Context context, boolean enable) {
                if (enable == true) {
                        if (mSIsBoost == false) {
                                String deviceName = Build.DEVICE;

                                if (TextUtils.isEmpty(deviceName)) {
                                        if (PowerLog.V) {
                                                PowerLog.v(TAG, "perfByJoyose deviceName is empty");
                                        }
                                } else {
                                        String cmd = nativeGetCMD(deviceName);
                                        if (TextUtils.isEmpty(cmd)) {
                                                if (PowerLog.V) {
                                                        PowerLog.v(TAG, "perfByJoyose cmd is empty return");
                                                }
                                        } else {
                                                if (PowerLog.V) {
                                                        PowerLog.v(TAG, "perfByJoyose native cmd:" + cmd);
                                                }
                                                Intent intent = new Intent(ACTION_MTK_PERF_LOCK_ACQUIRE);
                                                intent.putExtra("cmd", cmd);
                                                intent.setPackage("com.xiaomi.joyose");
                                                context.sendBroadcast(intent);
												Log.w(TAG, "perfByJoyose perfLockAcquire");
                                                mSIsBoost = true;
                                        }
                                }
                        } else {
							Log.w(TAG, "perfByJoyose acquire return, already boost");
						}
                } else {
                        if (mSIsBoost == true) {
                                Intent intent = new Intent(ACTION_MTK_PERF_LOCK_RELEASE_HANDLER);
                                intent.setPackage("com.xiaomi.joyose");
                                context.sendBroadcast(intent);
								Log.w(TAG, "perfByJoyose perfLockRelease");
                                mSIsBoost = false;
                        } else {
							Log.w(TAG, "perfByJoyose release return, already no boost");
						}
                }
        }

        /**
         * Sends the same acquire broadcast but with a caller-supplied command instead of the
         * native lookup. It has no release of its own, so the boost it sets is ended by
         * perfByJoyose(context, false).
         */
        public static void perfByJoyose(Context context, String perfLock) {
                if (mSIsBoost == false) {
                        if (TextUtils.isEmpty(perfLock)) {
                                if (PowerLog.V) {
                                        PowerLog.v(TAG, "perfByJoyose cmd is empty");
                                }
                        } else {
                                Intent intent = new Intent(ACTION_MTK_PERF_LOCK_ACQUIRE);
                                intent.putExtra("cmd", perfLock);
                                intent.setPackage("com.xiaomi.joyose");
                                context.sendBroadcast(intent);
								Log.w(TAG, "perfByJoyose perfLockAcquire");
                                mSIsBoost = true;
                        }
                } else {
					Log.w(TAG, "perfByJoyose acquire return, already boost");
				}
        }

	/**
	 * Looks the class up by name on every call. If the class or method is absent, Class.forName or
	 * getDeclaredMethod throws and the catch only logs, leaving the flag unchanged so a later call
	 * can retry.
	 */
	public static void perfInvoke(boolean enable){
	  try{
	    Class mtkClass = Class.forName("android.util.MtkBoostFramework");
	    if(mtkClass == null){
	      if (PowerLog.V){
	        PowerLog.v(TAG,"perfInvoke mtkClass == null");
	      }
	      return;
	    }
	    if (enable == true){
	      if (mSIsBoost == false) {
		Method perfLockAcquire = mtkClass.getDeclaredMethod("perfLockAcquire", int.class, int[].class);
		if (PowerLog.V){
		  PowerLog.v(TAG,"perfInvoke perfLockAcquire="+perfLockAcquire);
		}

		// pairs of perf lock hint id and value
		int perfLockParams[] =
		  new int[]{
		    16777216, 0,
		    21005056, 100,
		    33669120, 60,
		    33669376, 60,
		    33685504, 15,
		    21037056, 1,
		    4259840, 1,
		    33718272, 1,
		    21119232, 0,
		    21119488, 1,
		    54525952, 2,
		    21118976, 40000000,
		    50331648, 8, //1 << 3
		    46219264, 1,
		    21086208, 1,
		  };
		if (perfLockAcquire != null) {
			// A new instance is created on each call, so acquire and release go through separate
			// objects and only mSHandle links them.
			Object mInstance = mtkClass.newInstance();
		  // The returned Integer is unboxed into mSHandle before the flag is set; if invoke
		  // throws, neither one changes.
		  mSHandle = (Integer) perfLockAcquire.invoke(mInstance, 0, perfLockParams);
		  if (PowerLog.V){
		    PowerLog.v(TAG,"perfInvoke perfLockAcquire.invoke handle:"+mSHandle);
		  }
		  mSIsBoost = true;
		}
	      } else {
		Log.w(TAG, "perfInvoke acquire return, already boost");
	      }
	    }else{
	      if (mSIsBoost == true) {
		Method perfLockRelease =  mtkClass.getDeclaredMethod("perfLockReleaseHandler", int.class);
		if (PowerLog.V){
		  PowerLog.v(TAG,"perfInvoke perfLockReleaseHandler="+perfLockRelease);
		}
		if (perfLockRelease != null) {
			Object mInstance = mtkClass.newInstance();
		  perfLockRelease.invoke(mInstance, mSHandle);
		  if (PowerLog.V){
		    PowerLog.v(TAG,"perfInvoke perfLockReleaseHandler.invoke handle:"+mSHandle);
		  }
		  // The flag is cleared only after the release call returns, so a throwing release leaves
		  // the boost recorded.
		  mSIsBoost = false;
		}

	      } else {
		Log.w(TAG, "perfInvoke release return, already no boost");
	      }
	    }
	  }catch(Exception e){
	    Log.w(TAG,"perfInvoke Exception e:"+e.getMessage());
	  }
	}

}
