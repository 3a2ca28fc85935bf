/*
 * Collects device and system events in one place and passes each one on to the components that
 * asked for it. Sources such as observers, receivers and framework callbacks call the notify
 * methods, and interested components register an Android Handler. Each event is posted to those
 * handlers as a Message, whose what code, arg1, arg2 and obj carry the data. There are two
 * registration schemes: framework RegistrantLists for screen, power key, user present, charging,
 * docked stack and display fold, and per-event lists of weakly held EventRegistrants that each
 * lock on the list itself. Some sources (power key, user present, float scene and the top-activity
 * callback) are only started when the first listener registers. The last value of power mode, fold
 * state, scenario id and off-hook state is kept for the getters, and the single instance is
 * reached through getInstance.
 */
package com.miui.powerkeeper.event;

import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RegistrantList;
import android.os.SystemClock;
import android.util.Log;
import android.util.Slog;
import android.view.IDockedStackListener;

import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.statemachine.CallStateReceiver;
import com.miui.powerkeeper.statemachine.ExtremePowerController;
import com.miui.powerkeeper.utils.CommonAdapter;
import com.miui.powerkeeper.utils.DisplayFoldStateObserver;
import com.miui.powerkeeper.utils.FloatSceneObserver;
import com.miui.powerkeeper.utils.PowerKeyPressObserver;
import com.miui.powerkeeper.utils.PowerLog;
import com.miui.powerkeeper.utils.ProcessObserver;
import com.miui.powerkeeper.utils.UserPresentObserver;
import com.xiaomi.mirror.IMirrorManager;
import com.xiaomi.mirror.MirrorManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import miui.process.ForegroundInfo;
import miui.process.IActivityChangeListener;
import miui.process.ProcessManager;

/**
 * We have several sources: 1)screen on/off 2) calling telephone 3) power key-press
 * 4) user present/no present
 */

public class EventsAggregator {

	/**
	 * Power mode numbers produced by toPowerMode and sent as arg1 of COMMON_MSG_POWER_MODE_CHANGED
	 * messages; MAX_POWER_MODE is one above POWER_MODE_SLEEP (5 + 1 = 6).
	 */
	public static final int POWER_MODE_DISABLE = 0;
	public static final int POWER_MODE_PERFORMANCE = 1;
	public static final int POWER_MODE_BALANCE = 2;
	public static final int POWER_MODE_NORMAL_SAVE = 3;
	public static final int POWER_MODE_ULTIMATE_SAVE = 4;
	public static final int POWER_MODE_SLEEP = 5;
	public static final int MAX_POWER_MODE = 6;

	private static final String TAG = "Power.Events";

	public static final int MSG_BASE = 0;
	public static final int STATE_4K_VIDEO_START = 1;
	public static final int STATE_8K_VIDEO_START = 2;
	public static final int STATE_VIDEO_END = 3;

	/**
	 * These codes become Message.what of the messages posted to registered handlers, so one
	 * handler that listens to several events tells them apart by what; the register methods that
	 * take a what argument use the caller's code instead.
	 */
	public static final int COMMON_MSG_PACKAGE_ADDED = -1;
	public static final int COMMON_MSG_PACKAGE_REMOVED = -2;
	public static final int COMMON_MSG_UID_REMOVED = -3;
	public static final int COMMON_MSG_SCREEN_ON = -4;
	public static final int COMMON_MSG_SCREEN_OFF = -5;
	public static final int COMMON_MSG_POWER_KEY_PRESSED = -6;
	public static final int COMMON_MSG_USER_PRESENT = -7;
	public static final int COMMON_MSG_CHARGING_STATE_CAHNGE = -8;
	public static final int COMMON_MSG_FOREGROUND_INFO_CHANGE = -9;
	public static final int COMMON_MSG_FOREGROUND_ACTIVITY_CHANGE = -10;
	public static final int COMMON_MSG_FOREGROUND_SERVICE_CHANGE = -11;
	public static final int COMMON_MSG_CALL_STATE_CHANGE = -12;
	public static final int COMMON_MSG_5_MINS_ALARM_HAPPENED = -13;
	public static final int COMMON_MSG_ACTIVE_STATE_CHANGE = -14;
	public static final int COMMON_MSG_USER_STATUS_CAHNGE = -15;
	public static final int COMMON_MSG_BATTERY_HEAT_STATE_CAHNGE = -16;
	public static final int COMMON_MSG_CLOUD_UPDATED = -17;
	public static final int COMMON_MSG_IME_CHANGE = -18;
	public static final int COMMON_MSG_SLEEP_MODE_STATE_CHANGE = -19;
	public static final int COMMON_MSG_BATTERY_LEVEL_CHANGE = -20;
	public static final int COMMON_MSG_PROCESS_DIED = -21;
	public static final int COMMON_MSG_POWER_MODE_CHANGED = -22;
	public static final int COMMON_MSG_FOREGROUND_PRETASK = -23;
	public static final int COMMON_MSG_INPUT_INFO_CHANGE = -24;
	public static final int COMMON_MSG_BRIGHT_FREEZE_CHANGED = -24;



	/**
	 * Bundles a flag with a payload so that notifyForPkgExistentState can hand both to listeners
	 * as a single msg.obj; mFlag holds one of the FLAG_ values 0, 1 or 2.
	 */
	public static class EventResult {
		public static final int FLAG_FALSE = 0;
		public static final int FLAG_TRUE = 1;
		public static final int FLAG_SPECTIAL = 2;
		public int mFlag;
		public Object mObj;

		public EventResult(int flag, Object obj) {
			mFlag = flag;
			mObj = obj;
		}

		/**
		 * Used by the debug log in notifyForPkgExistentState; for example flag 1 with payload "a"
		 * prints as {mFlag=1,mObj=a}, and the preset capacity of 128 avoids regrowth for short
		 * payloads.
		 */
		public String toString() {
			return new StringBuilder(128).append("{mFlag=").append(mFlag).append(",mObj=")
					.append(mObj).append('}').toString();
		}
	}

	/**
	 * Both flags are static final, so isLoggable is read once when the class loads; changing the
	 * log property later has no effect until the process restarts.
	 */
	private static final boolean DEBUG = Build.IS_DEBUGGABLE;
	private static final boolean DBG_EVENTS = Log.isLoggable("power.events", Log.DEBUG);

	// Send Common events objects to this singleton class, and here make these
	// events shared.
	private static volatile EventsAggregator sInstance = null;
	/**
	 * Always the application context, which getInstance passes in.
	 */
	private Context mContext;
	/**
	 * The collaborators are set only through setObserver and stay null until then, so the getters
	 * that use them return null or false.
	 */
	private ProcessObserver mProcessObserver;
	private UserPresentObserver mUserPresentObserver;
	private PowerKeyPressObserver mKeyPressObserver;
	private CallStateReceiver mCallStateReceiver;
	private ExtremePowerController mExtremePowerController;
	/**
	 * Reports folded until the first notifyDisplayFoldChanged call.
	 */
	private boolean mIsFolded = true;
	/**
	 * Makes the size test and the observer start or stop one step for the power-key and
	 * user-present lists, so two callers cannot both see an empty list and start the observer
	 * twice, or stop it while another caller registers.
	 */
	private final Object mLock = new Object();
	/**
	 * addUnique on these lists replaces any entry for the same handler, and their handlers receive
	 * msg.obj as an AsyncResult that carries the result and the registration's own args.
	 */
	private RegistrantList mScreenOnRegistrants = new RegistrantList();
	private RegistrantList mScreenOffRegistrants = new RegistrantList();
	private RegistrantList mPowerKeyPressedRegistrants = new RegistrantList();
	private RegistrantList mUserPresentRegistrants = new RegistrantList();
	private RegistrantList mChargingRegistrants = new RegistrantList();
	private RegistrantList mDockedStackRegistrants = new RegistrantList();

	private RegistrantList mDisplayFoldRegistrants = new RegistrantList();
	/**
	 * Each list is also its own lock: register, unregister and notify all synchronize on it, so
	 * iteration never meets a concurrent add or remove. The capacities are only sizing hints.
	 */
	private ArrayList<EventRegistrant> mVideoRecordStateRegistrants = new ArrayList<EventRegistrant>(2);
	private ArrayList<EventRegistrant> mForegroundInfoRegistrants = new ArrayList<EventRegistrant>(2);
	private ArrayList<EventRegistrant> mInputInfoRegistrants = new ArrayList<EventRegistrant>(2);
	private ArrayList<EventRegistrant> mForegroundActivityRegistrants = new ArrayList<EventRegistrant>(4);
	private ArrayList<EventRegistrant> mForegroundServiceRegistrants = new ArrayList<EventRegistrant>(4);
	private ArrayList<EventRegistrant> mPreTaskRegistrants = new ArrayList<EventRegistrant>(4);
	private ArrayList<EventRegistrant> mCallStateRegistrants = new ArrayList<EventRegistrant>(2);
	private ArrayList<EventRegistrant> mExtremePowerRegistrants = new ArrayList<EventRegistrant>(2);
	private ArrayList<EventRegistrant> mPkgExistentStateRegistrants = new ArrayList<EventRegistrant>(2);
	private ArrayList<EventRegistrant> mAlarmHappenRegistrants = new ArrayList<EventRegistrant>(2);
	private ArrayList<EventRegistrant> mActiveRegistrants = new ArrayList<EventRegistrant>(2);
	private ArrayList<EventRegistrant> mFreezeRegistrants = new ArrayList<EventRegistrant>(4);
	private ArrayList<EventRegistrant> mUserStatusRegistrants = new ArrayList<EventRegistrant>(2);
	private ArrayList<EventRegistrant> mBatteryHeatRegistrants = new ArrayList<EventRegistrant>(2);
	private ArrayList<EventRegistrant> mPkgAddedRegistrants = new ArrayList<EventRegistrant>(4);
	private ArrayList<EventRegistrant> mPkgRemovedRegistrants = new ArrayList<EventRegistrant>(4);
	private ArrayList<EventRegistrant> mUidRemovedRegistrants = new ArrayList<EventRegistrant>(2);
	private ArrayList<EventRegistrant> mCloudUpdateRegistrants = new ArrayList<EventRegistrant>(4);
	private ArrayList<EventRegistrant> mImeChangedRegistrants = new ArrayList<EventRegistrant>(4);
	private ArrayList<EventRegistrant> mSleepModeStateRegistrants = new ArrayList<EventRegistrant>(4);
	private ArrayList<EventRegistrant> mBatteryLevelRegistrants = new ArrayList<EventRegistrant>(4);
	private ArrayList<EventRegistrant> mProcessDiedRegistrants = new ArrayList<EventRegistrant>(4);
	private ArrayList<EventRegistrant> mPowerModeRegistrants = new ArrayList<EventRegistrant>(4);
	/**
	 * -1 means the mode has not been read yet; getPowerMode fills it in on first use.
	 */
	private int mPowerMode = -1;

	/**
	 * Keeps the handler only weakly, so a registered component that goes away can be garbage
	 * collected without unregistering; its dead entry leaves the list at the next register or
	 * unregister call on that list.
	 */
	class EventRegistrant {
		WeakReference<Handler> refH;
		int what;

		EventRegistrant(Handler handler, int what) {
			this.refH = new WeakReference<Handler>(handler);
			this.what = what;
		}

		/**
		 * Returns null both after refH was cleared and after the referent was collected, which
		 * lets removeRegistrants treat the two cases alike as dead entries.
		 */
		Handler getHandler() {
			WeakReference<Handler> wr = this.refH;

			return (wr == null) ? null : wr.get();
		}

		/**
		 * When the handler has been collected, refH is cleared so that later calls skip it
		 * cheaply. Posting at the current uptime queues the message as sendMessage would, so the
		 * handler runs on its own looper thread after the notify method has returned.
		 */
		void notifyResult(int arg1, int arg2) {
			WeakReference<Handler> wr = this.refH;
			if (wr != null) {
				Handler h = wr.get();
				if (h == null) {
					this.refH = null;
				} else {
					Message msg = Message.obtain(h, this.what, arg1, arg2);
					h.sendMessageAtTime(msg, SystemClock.uptimeMillis());
				}
			}
		}

		/**
		 * Same delivery as the two-int form, with obj also set on the message.
		 */
		void notifyResult(int arg1, int arg2, Object obj) {
			WeakReference<Handler> wr = this.refH;
			if (wr != null) {
				Handler h = wr.get();
				if (h == null) {
					this.refH = null;
				} else {
					Message msg = Message.obtain(h, this.what, arg1, arg2, obj);
					h.sendMessageAtTime(msg, SystemClock.uptimeMillis());
				}
			}
		}

		/**
		 * Only obj is set here; arg1 and arg2 of the obtained message are 0.
		 */
		void notifyResult(Object obj) {
			WeakReference<Handler> wr = this.refH;
			if (wr != null) {
				Handler h = wr.get();
				if (h == null) {
					this.refH = null;
				} else {
					Message msg = Message.obtain(h, this.what, obj);
					h.sendMessageAtTime(msg, SystemClock.uptimeMillis());
				}
			}
		}
	}

	/**
	 * The docked-stack, input and display-fold callbacks are registered at once, so those events
	 * flow from the moment the singleton exists. The user-present and power-key observers are only
	 * created here; the first registration for each starts it.
	 */
	private EventsAggregator(Context context) {

		// Must be assigned before monitorInputInfo runs, because that method passes mContext to
		// MirrorManager.get.
		mContext = context;
		// Both observers get this so they can call back into the notify methods;
		// registerForUserPresent and registerForPowerKeyPressed start them.
		mUserPresentObserver = new UserPresentObserver(context, this);
		mKeyPressObserver = new PowerKeyPressObserver(context, this);
		monitorDockedStack();
		monitorInputInfo();
		// Registers with the window manager on foldable devices only.
		new DisplayFoldStateObserver(this);
	}

	/**
	 * Double-checked locking on the volatile sInstance: the first call with a non-null context
	 * creates the instance, and later calls return it whatever context they pass. A null context
	 * before creation returns null.
	 */
	public static EventsAggregator getInstance(Context context) {
		if (context != null && sInstance == null) {
			synchronized (EventsAggregator.class) {
				if (sInstance == null) {
					PowerLog.recordKey("init EventsAggregator context=" + context);
					// The application context is kept so the singleton does not hold an activity
					// or service context alive.
					sInstance = new EventsAggregator(context.getApplicationContext());
				}
			}
		}
		return sInstance;
	}

	/**
	 * Of these callbacks, only the docked-stack-exists change reaches listeners, as a Boolean
	 * result; the others only log when DBG_EVENTS is set.
	 */
	private void monitorDockedStack() {
		IDockedStackListener dockedStackListener = new IDockedStackListener.Stub() {

			@Override
			public void onDividerVisibilityChanged(boolean visible) {
				if (DBG_EVENTS) Slog.d(TAG, "onDividerVisibilityChanged visible=" + visible);
			}
			@Override
			public void onDockedStackExistsChanged(boolean exists) {
				if (DBG_EVENTS) Slog.d(TAG, "onDockedStackExistsChanged exists=" + exists);
				mDockedStackRegistrants.notifyResult(Boolean.valueOf(exists));
			}
			@Override
			public void onDockedStackMinimizedChanged(boolean minimized, long animDuration,
													  boolean isHomeStackResizable) {
				if (DBG_EVENTS) Slog.d(TAG, "onDockedStackMinimizedChanged minimized=" + minimized
						+ " animDuration=" + animDuration + " isHomeStackResizable=" + isHomeStackResizable);
			}
			@Override
			public void onAdjustedForImeChanged(boolean adjustedForIme, long animDuration) {
				if (DBG_EVENTS) Slog.d(TAG, "onAdjustedForImeChanged adjustedForIme=" + adjustedForIme
						+ " animDuration=" + animDuration);
			}
			@Override
			public void onDockSideChanged(int newDockSide) {
				if (DBG_EVENTS) Slog.d(TAG, "onDockSideChanged newDockSide=" + newDockSide);
			}
		};
		// A failed registration is printed and swallowed so the constructor still finishes;
		// docked-stack listeners then receive nothing.
		try {
			CommonAdapter.registerDockedStackListener(dockedStackListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The mirror callback forwards its input state and app type unchanged as arg1 and arg2 of the
	 * input info messages.
	 */
	private void monitorInputInfo() {
		MirrorManager manager = MirrorManager.get(mContext);
		manager.regAcceptInputCallback(new IMirrorManager.AcceptInputCallback(){
			@Override
			public void onAcceptInputStatus(int inputState, int appType){
				notifyForInputInfo(inputState, appType);
			}
		});
	}

	/**
	 * Walks backwards so that removing index i does not shift the entries still to be visited. It
	 * drops the entries for h and any whose handler is gone, and callers must hold the lock of
	 * regs. Example: [A, dead, B] with h = B removes B at i=2 and dead at i=1, leaving [A].
	 */
	private void removeRegistrants(ArrayList<EventRegistrant> regs, Handler h) {
		for (int i = regs.size() - 1; i >= 0; i--) {
			EventRegistrant reg = regs.get(i);
			Handler rH = reg.getHandler();

			if (rH == null || rH == h) {
				regs.remove(i);
			}
		}
	}

	/**
	 * Clears and then nulls four RegistrantLists; the register, unregister and notify methods for
	 * screen on/off, power key and user present dereference these fields, so this must follow the
	 * last such call.
	 */
	public void dispose() {
		mScreenOnRegistrants.removeCleared();
		mScreenOnRegistrants = null;

		mScreenOffRegistrants.removeCleared();
		mScreenOffRegistrants = null;

		mPowerKeyPressedRegistrants.removeCleared();
		mPowerKeyPressedRegistrants = null;

		mUserPresentRegistrants.removeCleared();
		mUserPresentRegistrants = null;
	}

	public Context getAppContext() {
		return mContext;
	}

	public boolean getFoldedStatus() {
		return mIsFolded;
	}

	/**
	 * Delegates to the process observer; null until setObserver has been given a ProcessObserver.
	 */
	public ForegroundInfo getForegroundInfo() {
		return (mProcessObserver == null) ? null : mProcessObserver.getAppInfo();
	}

	/**
	 * Reads the user's configuration string only while the cache still holds -1; after that the
	 * value set by notifyPowerModeListeners is returned.
	 */
	public int getPowerMode() {
		if (mPowerMode == -1) {
			String conf = GlobalFeatureConfigureHelper.getUserConfigure(mContext);
			mPowerMode = toPowerMode(conf);
		}
		return mPowerMode;
	}

	public boolean isExtremePowerEnabled() {
		return (mExtremePowerController == null) ? false : mExtremePowerController.isExtremePowerEnabled();
	}

	/**
	 * Gates display-fold registration; it is false on API level P or lower whatever the device,
	 * and otherwise true only when the device name matches the list.
	 */
	public boolean isFlodAbleDevice() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			return false;
		}
		final String[] deviceWhiteList = {"cetus"};
		boolean inWhiteList = ArrayUtils.contains(deviceWhiteList, Build.DEVICE) || ArrayUtils.contains(deviceWhiteList, Build.DEVICE + "in");
		return inWhiteList;
	}

	public boolean isInCall() {
		return (mCallStateReceiver == null) ? false : mCallStateReceiver.isInCall();
	}

	/**
	 * The int-pair notifiers send the id as arg1 and a boolean as 1 or 0 in arg2; for example uid
	 * 10123 becoming active gives arg1 10123 and arg2 1.
	 */
	public void notifyActiveListeners(int uid, boolean active) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyActiveListeners uid=" + uid + " isActive=" + active);
		synchronized (mActiveRegistrants) {
			for (EventRegistrant r : mActiveRegistrants) {
				r.notifyResult(uid, active ? 1 : 0);
			}
		}
	}

	/**
	 * The time travels boxed as a Long in msg.obj.
	 */
	public void notifyAlarmHappenListeners(long nowtime) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyAlarmHappenListeners elapsedRealtime=" + nowtime);
		synchronized (mAlarmHappenRegistrants) {
			for (EventRegistrant r : mAlarmHappenRegistrants) {
				r.notifyResult(Long.valueOf(nowtime));
			}
		}
	}

	public void notifyBatteryHeatListeners(boolean heat) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyBatteryHeatListeners isHeat=" + heat);
		synchronized (mBatteryHeatRegistrants) {
			for (EventRegistrant r : mBatteryHeatRegistrants) {
				r.notifyResult(Boolean.valueOf(heat));
			}
		}
	}

	/**
	 * The three values pass straight through as arg1, arg2 and obj; the log reads what as the new
	 * level and value as the old one.
	 */
	public void notifyBatteryLevelListeners(int what, int value, Object obj) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyBatteryLevelListeners newLevel=" + what + " old=" + value + " other=" + obj);
		synchronized (mBatteryLevelRegistrants) {
			for (EventRegistrant r : mBatteryLevelRegistrants) {
				r.notifyResult(what, value, obj);
			}
		}
	}

	/**
	 * obj is null, so handlers only learn that an update happened, from the what code.
	 */
	public void notifyCloudUpdateListeners() {
		if (DBG_EVENTS) Slog.d(TAG, "notifyCloudUpdateListeners");
		synchronized (mCloudUpdateRegistrants) {
			for (EventRegistrant r : mCloudUpdateRegistrants) {
				r.notifyResult(null);
			}
		}
	}

	public void notifyDisplayFoldChanged(boolean isFolded) {
		// The cache is updated before notifying, so a listener that calls getFoldedStatus sees the
		// new state.
		mIsFolded = isFolded;
		mDisplayFoldRegistrants.notifyResult(Boolean.valueOf(isFolded));
	}

	public void notifyForCallState(boolean isInCall) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyForCallState isInCall=" + isInCall);
		synchronized (mCallStateRegistrants) {
			for (EventRegistrant r : mCallStateRegistrants) {
				r.notifyResult(Boolean.valueOf(isInCall));
			}
		}
	}

	public void notifyForCharging(boolean charging) {
		// Handlers get msg.obj as an AsyncResult whose result is this Boolean.
		mChargingRegistrants.notifyRegistrants(new AsyncResult(null, Boolean.valueOf(charging), null));
	}

	public void notifyForExtremePower(boolean enable_ep) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyForExtremePower enable=" + enable_ep);
		synchronized (mExtremePowerRegistrants) {
			for (EventRegistrant r : mExtremePowerRegistrants) {
				r.notifyResult(Boolean.valueOf(enable_ep));
			}
		}
	}

	public void notifyForForegroundInfo(ForegroundInfo info) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyForForegroundInfo appInfo=" + info);
		synchronized (mForegroundInfoRegistrants) {
			for (EventRegistrant r : mForegroundInfoRegistrants) {
				r.notifyResult(info);
			}
		}
	}

	/**
	 * b must be non-null when DBG_EVENTS is on, since the log reads from it. The same Bundle
	 * instance goes to every listener, so a change made by one listener is seen by the others.
	 */
	public void notifyForFreeze(Bundle b) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyForFreeze: " + b.getChar("freeze"));
		synchronized (mFreezeRegistrants) {
			for (EventRegistrant r : mFreezeRegistrants) {
				r.notifyResult(b);
			}
		}
	}

	/**
	 * inputState goes in arg1 and appType in arg2; the log prints only the state.
	 */
	public void notifyForInputInfo(int inputState, int appType) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyForInputInfo appInfo=" + inputState);
		synchronized (mInputInfoRegistrants) {
			for (EventRegistrant r : mInputInfoRegistrants) {
				r.notifyResult(inputState, appType);
			}
		}
	}

	/**
	 * The EventResult is posted whole as msg.obj.
	 */
	public void notifyForPkgExistentState(EventResult result) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyForPkgExistentState result=" + result);
		synchronized (mPkgExistentStateRegistrants) {
			for (EventRegistrant r : mPkgExistentStateRegistrants) {
				r.notifyResult(result);
			}
		}
	}

	/**
	 * The handlers receive no result; each one gets back its own registration args as
	 * AsyncResult.userObj.
	 */
	public void notifyForPowerKeyPressed() {
		if (DEBUG) Slog.d(TAG, "power key pressed");
		mPowerKeyPressedRegistrants.notifyRegistrants();
	}

	public void notifyForUserPresent() {
		if (DEBUG) Slog.d(TAG, "user present");
		mUserPresentRegistrants.notifyRegistrants();
	}

	public void notifyForVideoRecordState(int state) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyForVideoRecordState videoState=" + state);
		synchronized (mVideoRecordStateRegistrants) {
			for (EventRegistrant r : mVideoRecordStateRegistrants) {
				r.notifyResult(Integer.valueOf(state));
			}
		}
	}

	public void notifyForegroundActivityChangeListeners(int uid, boolean isForeground) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyForegroundActivityChangeListeners uid=" + uid + " isForeground=" + isForeground);
		synchronized (mForegroundActivityRegistrants) {
			for (EventRegistrant r : mForegroundActivityRegistrants) {
				r.notifyResult(uid, isForeground ? 1 : 0);
			}
		}
	}

	public void notifyForegroundPreTaskChangeListeners(int uid, boolean isForeground) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyForegroundPreTaskChangeListeners uid=" + uid + " isForeground=" + isForeground);
		synchronized (mPreTaskRegistrants) {
			for (EventRegistrant r : mPreTaskRegistrants) {
				r.notifyResult(uid, isForeground ? 1 : 0);
			}
		}
	}

	public void notifyForegroundServiceChangeListeners(int uid, boolean isForeground) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyForegroundServiceChangeListeners uid=" + uid + " isForeground=" + isForeground);
		synchronized (mForegroundServiceRegistrants) {
			for (EventRegistrant r : mForegroundServiceRegistrants) {
				r.notifyResult(uid, isForeground ? 1 : 0);
			}
		}
	}

	public void notifyImeChangedListeners(int arg1, int uid) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyImeChangedListeners uid=" + uid);
		synchronized (mImeChangedRegistrants) {
			for (EventRegistrant r : mImeChangedRegistrants) {
				r.notifyResult(arg1, uid);
			}
		}
	}

	public void notifyPackageAddedListeners(int arg1, int uid, String pkgName) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyPackageAddedListeners uid=" + uid + " pkg=" + pkgName);
		synchronized (mPkgAddedRegistrants) {
			for (EventRegistrant r : mPkgAddedRegistrants) {
				r.notifyResult(arg1, uid, pkgName);
			}
		}
	}

	public void notifyPackageRemovedListeners(int arg1, int uid, String pkgName) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyPackageRemovedListeners uid=" + uid + " pkg=" + pkgName);
		synchronized (mPkgRemovedRegistrants) {
			for (EventRegistrant r : mPkgRemovedRegistrants) {
				r.notifyResult(arg1, uid, pkgName);
			}
		}
	}

	public void notifyPowerModeListeners(String newMode) {
		// The cache is updated before listeners are told, so getPowerMode agrees with the message;
		// arg2 is always -1. For example "sleep" sends arg1 5.
		mPowerMode = toPowerMode(newMode);
		Log.i(TAG, "notifyPowerModeListeners, newMode:" + newMode + ", mPowerMode:" + mPowerMode);
		PowerLog.recordKey("enter mode=" + mPowerMode);
		synchronized (mPowerModeRegistrants) {
			for (EventRegistrant r : mPowerModeRegistrants) {
				r.notifyResult(mPowerMode, -1);
			}
		}
	}

	public void notifyProcessDiedListeners(int uid, int pid) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyProcessDiedListeners uid=" + uid + " pid=" + pid);
		synchronized (mProcessDiedRegistrants) {
			for (EventRegistrant r : mProcessDiedRegistrants) {
				r.notifyResult(uid, pid);
			}
		}
	}

	/**
	 * One entry point for both screen states; the flag picks which list is told.
	 */
	public void notifyScreenStateChanged(boolean on) {
		if (DEBUG) Slog.d(TAG, "screen on: " + on);
		(on ? mScreenOnRegistrants : mScreenOffRegistrants).notifyRegistrants();
	}

	public void notifySleepStateListeners(boolean enterSleep) {
		if (DBG_EVENTS) Slog.d(TAG, "notifySleepStateListeners isEnter=" + enterSleep);
		synchronized (mSleepModeStateRegistrants) {
			for (EventRegistrant r : mSleepModeStateRegistrants) {
				r.notifyResult(Boolean.valueOf(enterSleep));
			}
		}
	}

	public void notifyUidRemovedListeners(int arg1, int uid) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyUidRemovedListeners uid=" + uid);
		synchronized (mUidRemovedRegistrants) {
			for (EventRegistrant r : mUidRemovedRegistrants) {
				r.notifyResult(arg1, uid);
			}
		}
	}

	public void notifyUserStatusListeners(int id, boolean active) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyUserStatusListeners userId=" + id + " enable=" + active);
		synchronized (mUserStatusRegistrants) {
			for (EventRegistrant r : mUserStatusRegistrants) {
				r.notifyResult(id, active ? 1 : 0);
			}
		}
	}

	/**
	 * Removing before adding keeps at most one entry per handler and purges dead ones, so
	 * registering the same handler again is harmless and keeps one delivery per event.
	 */
	public void registerActiveListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_ACTIVE_STATE_CHANGE);

		synchronized (mActiveRegistrants) {
			removeRegistrants(mActiveRegistrants, handler);
			mActiveRegistrants.add(r);
		}
	}

	public void registerAlarmHappenListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_5_MINS_ALARM_HAPPENED);
		synchronized (mAlarmHappenRegistrants) {
			removeRegistrants(mAlarmHappenRegistrants, handler);
			mAlarmHappenRegistrants.add(r);
		}
	}

	public void registerBatteryHeatListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_BATTERY_HEAT_STATE_CAHNGE);
		synchronized (mBatteryHeatRegistrants) {
			removeRegistrants(mBatteryHeatRegistrants, handler);
			mBatteryHeatRegistrants.add(r);
		}
	}

	public void registerBatteryLevelListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_BATTERY_LEVEL_CHANGE);
		synchronized (mBatteryLevelRegistrants) {
			removeRegistrants(mBatteryLevelRegistrants, handler);
			mBatteryLevelRegistrants.add(r);
		}
	}

	public void registerCloudUpdateListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_CLOUD_UPDATED);
		synchronized (mCloudUpdateRegistrants) {
			removeRegistrants(mCloudUpdateRegistrants, handler);
			mCloudUpdateRegistrants.add(r);
		}
	}

	public void registerForCallState(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_CALL_STATE_CHANGE);

		synchronized (mCallStateRegistrants) {
			removeRegistrants(mCallStateRegistrants, handler);
			mCallStateRegistrants.add(r);
		}
	}

	public void registerForCharging(Handler handler) {
		// No args are attached, so the AsyncResult userObj is null for charging messages.
		mChargingRegistrants.addUnique(handler, COMMON_MSG_CHARGING_STATE_CAHNGE, null);
	}

	public void registerForDisplayFold(Handler handler, int what) {
		if (DBG_EVENTS) Slog.i(TAG, "registerForDisplayFold h = " + handler);
		// On devices that are not foldable the registration is dropped without notice, so the
		// handler never hears of fold changes.
		if (!isFlodAbleDevice()) {
			return;
		}
		mDisplayFoldRegistrants.addUnique(handler, what, null);

	}

	public void registerForDockedStack(Handler handler, int what) {
		if (DBG_EVENTS) Slog.i(TAG, "registerForDockedStack h=" + handler);
		mDockedStackRegistrants.addUnique(handler, what, null);
	}

	public void registerForExtremePower(Handler handler, int what) {
		// The caller chooses the what code here, unlike the fixed-code listeners.
		EventRegistrant r = new EventRegistrant(handler, what);

		synchronized (mExtremePowerRegistrants) {
			removeRegistrants(mExtremePowerRegistrants, handler);
			mExtremePowerRegistrants.add(r);
		}
	}

	public void registerForForegroundInfo(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_FOREGROUND_INFO_CHANGE);

		synchronized (mForegroundInfoRegistrants) {
			removeRegistrants(mForegroundInfoRegistrants, handler);
			mForegroundInfoRegistrants.add(r);
		}
	}

	public void registerForFreezeState(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_BRIGHT_FREEZE_CHANGED);
		synchronized (mFreezeRegistrants) {
			removeRegistrants(mFreezeRegistrants, handler);
			mFreezeRegistrants.add(r);
		}
	}

	public void registerForInputInfo(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_INPUT_INFO_CHANGE);
		synchronized (mInputInfoRegistrants) {
			removeRegistrants(mInputInfoRegistrants, handler);
			mInputInfoRegistrants.add(r);
		}
	}

	public void registerForPkgExistentState(Handler handler, int what) {
		EventRegistrant r = new EventRegistrant(handler, what);

		synchronized (mPkgExistentStateRegistrants) {
			removeRegistrants(mPkgExistentStateRegistrants, handler);
			mPkgExistentStateRegistrants.add(r);
		}
	}

	public void registerForPowerKeyPressed(Handler caller, Object args) {
		synchronized (mLock) {
			// The first registrant starts the key observer; the test and the add are kept together
			// under mLock.
			if (mPowerKeyPressedRegistrants.size() == 0) {
				// First time. Start observer.
				mKeyPressObserver.start();
			}

			mPowerKeyPressedRegistrants.addUnique(caller, COMMON_MSG_POWER_KEY_PRESSED, args);
		}
	}

	public void registerForScreenOff(Handler caller, Object args) {
		if (DEBUG) Slog.d(TAG, "registerforScreenOff");
		mScreenOffRegistrants.addUnique(caller, COMMON_MSG_SCREEN_OFF, args);
	}

	public void registerForScreenOn(Handler caller, Object args) {
		mScreenOnRegistrants.addUnique(caller, COMMON_MSG_SCREEN_ON, args);
	}

	public void registerForUserPresent(Handler caller, Object args) {
		synchronized (mLock) {
			// Starts the user-present observer only for the first registrant.
			if (mUserPresentRegistrants.size() == 0) {
				mUserPresentObserver.start();
			}
			mUserPresentRegistrants.addUnique(caller, COMMON_MSG_USER_PRESENT, args);
		}
	}

	public void registerForVideoRecordState(Handler handler, int what) {
		EventRegistrant r = new EventRegistrant(handler, what);

		synchronized (mVideoRecordStateRegistrants) {
			removeRegistrants(mVideoRecordStateRegistrants, handler);
			mVideoRecordStateRegistrants.add(r);
		}
	}

	public void registerForegroundActivityChangeListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_FOREGROUND_ACTIVITY_CHANGE);

		synchronized (mForegroundActivityRegistrants) {
			removeRegistrants(mForegroundActivityRegistrants, handler);
			mForegroundActivityRegistrants.add(r);
		}
	}

	public void registerForegroundPreTaskChangeListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_FOREGROUND_PRETASK);
		synchronized (mPreTaskRegistrants) {
			removeRegistrants(mPreTaskRegistrants, handler);
			mPreTaskRegistrants.add(r);
		}
	}

	public void registerForegroundServiceChangeListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_FOREGROUND_SERVICE_CHANGE);
		synchronized (mForegroundServiceRegistrants) {
			removeRegistrants(mForegroundServiceRegistrants, handler);
			mForegroundServiceRegistrants.add(r);
		}
	}

	public void registerImeChangedListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_IME_CHANGE);
		synchronized (mImeChangedRegistrants) {
			removeRegistrants(mImeChangedRegistrants, handler);
			mImeChangedRegistrants.add(r);
		}
	}

	public void registerPackageAddedListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_PACKAGE_ADDED);
		synchronized (mPkgAddedRegistrants) {
			removeRegistrants(mPkgAddedRegistrants, handler);
			mPkgAddedRegistrants.add(r);
		}
	}

	public void registerPackageRemovedListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_PACKAGE_REMOVED);
		synchronized (mPkgRemovedRegistrants) {
			removeRegistrants(mPkgRemovedRegistrants, handler);
			mPkgRemovedRegistrants.add(r);
		}
	}

	public void registerPowerModeListener(Handler handler) {
		// Loads the mode before the registrant exists so that the first message carries a real
		// value.
		mPowerMode = getPowerMode();
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_POWER_MODE_CHANGED);
		synchronized (mPowerModeRegistrants) {
			removeRegistrants(mPowerModeRegistrants, handler);
			mPowerModeRegistrants.add(r);
			// The new handler gets the current mode at once instead of waiting for a change.
			// Because this runs under the same lock as notifyPowerModeListeners, this message is
			// queued before any later change message for this handler.
			r.notifyResult(mPowerMode, -1); // someone join, instantly notify
		}
	}

	public void registerProcessDiedListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_PROCESS_DIED);
		synchronized (mProcessDiedRegistrants) {
			removeRegistrants(mProcessDiedRegistrants, handler);
			mProcessDiedRegistrants.add(r);
		}
	}

	public void registerSleepStateListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_SLEEP_MODE_STATE_CHANGE);
		synchronized (mSleepModeStateRegistrants) {
			removeRegistrants(mSleepModeStateRegistrants, handler);
			mSleepModeStateRegistrants.add(r);
		}
	}

	public void registerUidRemovedListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_UID_REMOVED);
		synchronized (mUidRemovedRegistrants) {
			removeRegistrants(mUidRemovedRegistrants, handler);
			mUidRemovedRegistrants.add(r);
		}
	}

	public void registerUserStatusListener(Handler handler) {
		EventRegistrant r = new EventRegistrant(handler, COMMON_MSG_USER_STATUS_CAHNGE);

		synchronized (mUserStatusRegistrants) {
			removeRegistrants(mUserStatusRegistrants, handler);
			mUserStatusRegistrants.add(r);
		}
	}

	/**
	 * Picks the slot by runtime type; other types are logged and ignored, and a second object of
	 * the same type replaces the first.
	 */
	public void setObserver(Object o) {
		if (o instanceof ProcessObserver) {
			mProcessObserver = (ProcessObserver) o;
		} else if (o instanceof CallStateReceiver) {
			mCallStateReceiver = (CallStateReceiver) o;
		} else if (o instanceof ExtremePowerController) {
			mExtremePowerController = (ExtremePowerController) o;
		}else {
			Slog.w(TAG, "setObserver ignore observer=" + o);
		}
	}

	/**
	 * key must be non-null, since equals is called on it. For example "performance" gives 1,
	 * "ultimate" gives 3 (normal save, not ultimate save), "ultimate_extra" gives 4, "sleep" gives
	 * 5 and "disable" gives 0; any other string gives POWER_MODE_BALANCE (2).
	 */
	public int toPowerMode(String key) {
		if (key.equals("performance")){
			return POWER_MODE_PERFORMANCE;
		} else if (key.equals("ultimate")) {
			return POWER_MODE_NORMAL_SAVE;
		} else if (key.equals("ultimate_extra")) {
			return POWER_MODE_ULTIMATE_SAVE;
		} else if (key.equals("sleep")) {
			return POWER_MODE_SLEEP;
		} else if (key.equals("disable")) {
			return POWER_MODE_DISABLE;
		} else {
			return POWER_MODE_BALANCE;
		}
	}

	public void unregisterActiveListener(Handler handler) {
		synchronized (mActiveRegistrants) {
			removeRegistrants(mActiveRegistrants, handler);
		}
	}

	public void unregisterAlarmHappenListener(Handler handler) {
		synchronized (mAlarmHappenRegistrants) {
			removeRegistrants(mAlarmHappenRegistrants, handler);
		}
	}

	public void unregisterBatteryHeatListener(Handler handler) {
		synchronized (mBatteryHeatRegistrants) {
			removeRegistrants(mBatteryHeatRegistrants, handler);
		}
	}

	public void unregisterBatteryLevelListener(Handler handler) {
		synchronized (mBatteryLevelRegistrants) {
			removeRegistrants(mBatteryLevelRegistrants, handler);
		}
	}

	public void unregisterCloudUpdateListener(Handler handler) {
		synchronized (mCloudUpdateRegistrants) {
			removeRegistrants(mCloudUpdateRegistrants, handler);
		}
	}

	public void unregisterForCallState(Handler handler) {
		synchronized (mCallStateRegistrants) {
			removeRegistrants(mCallStateRegistrants, handler);
		}
	}

	public void unregisterForCharging(Handler caller) {
		// RegistrantList.remove drops every entry for this handler along with any whose handler is
		// gone.
		mChargingRegistrants.remove(caller);
	}

	public void unregisterForDisplayFold(Handler handler) {
		if (DBG_EVENTS) Slog.i(TAG, "unregisterForDisplayFold h = " + handler);
		// Non-foldable devices never added anyone, so there is nothing to remove.
		if (!isFlodAbleDevice()) {
			return;
		}
		mDisplayFoldRegistrants.remove(handler);
	}

	public void unregisterForDockedStack(Handler handler) {
		if (DBG_EVENTS) Slog.i(TAG, "unregisterForDockedStack h=" + handler);
		mDockedStackRegistrants.remove(handler);
	}

	public void unregisterForExtremePower(Handler handler) {
		synchronized (mExtremePowerRegistrants) {
			removeRegistrants(mExtremePowerRegistrants, handler);
		}
	}

	public void unregisterForForegroundInfo(Handler handler) {
		synchronized (mForegroundInfoRegistrants) {
			removeRegistrants(mForegroundInfoRegistrants, handler);
		}
	}

	public void unregisterForFreezeState(Handler handler) {
		synchronized (mFreezeRegistrants) {
			removeRegistrants(mFreezeRegistrants, handler);
		}
	}

	public void unregisterForInputInfo(Handler handler) {
		synchronized (mInputInfoRegistrants) {
			removeRegistrants(mInputInfoRegistrants, handler);
		}
	}

	public void unregisterForPkgExistentState(Handler handler) {
		synchronized (mPkgExistentStateRegistrants) {
			removeRegistrants(mPkgExistentStateRegistrants, handler);
		}
	}

	public void unregisterForPowerKeyPressed(Handler caller) {
		synchronized (mLock) {
			mPowerKeyPressedRegistrants.remove(caller);
			// The observer is stopped whenever the list is empty after removal, including when the
			// caller was never registered.
			if (mPowerKeyPressedRegistrants.size() == 0) {
				mKeyPressObserver.stop();
			}
		}
	}

	public void unregisterForScreenOff(Handler caller) {
		if (DEBUG) Slog.d(TAG, "unregisterforScreenOff");
		mScreenOffRegistrants.remove(caller);
	}

	public void unregisterForScreenOn(Handler caller) {
		mScreenOnRegistrants.remove(caller);
	}

	public void unregisterForUserPresent(Handler caller) {
		synchronized (mLock) {
			mUserPresentRegistrants.remove(caller);
			// Same rule as for the power key: an empty list after removal stops the observer.
			if (mUserPresentRegistrants.size() == 0) {
				mUserPresentObserver.stop();
			}
		}
	}

	public void unregisterForVideoRecordState(Handler handler) {
		synchronized (mVideoRecordStateRegistrants) {
			removeRegistrants(mVideoRecordStateRegistrants, handler);
		}
	}

	public void unregisterForegroundActivityChangeListener(Handler handler) {
		synchronized (mForegroundActivityRegistrants) {
			removeRegistrants(mForegroundActivityRegistrants, handler);
		}
	}

	public void unregisterForegroundPreTaskChangeListener(Handler handler) {
		synchronized (mPreTaskRegistrants) {
			removeRegistrants(mPreTaskRegistrants, handler);
		}
	}

	public void unregisterForegroundServiceChangeListener(Handler handler) {
		synchronized (mForegroundServiceRegistrants) {
			removeRegistrants(mForegroundServiceRegistrants, handler);
		}
	}

	public void unregisterImeChangedListener(Handler handler) {
		synchronized (mImeChangedRegistrants) {
			removeRegistrants(mImeChangedRegistrants, handler);
		}
	}

	public void unregisterPackageAddedListener(Handler handler) {
		synchronized (mPkgAddedRegistrants) {
			removeRegistrants(mPkgAddedRegistrants, handler);
		}
	}

	public void unregisterPackageRemovedListener(Handler handler) {
		synchronized (mPkgRemovedRegistrants) {
			removeRegistrants(mPkgRemovedRegistrants, handler);
		}
	}

	public void unregisterPowerModeListener(Handler handler) {
		synchronized (mPowerModeRegistrants) {
			removeRegistrants(mPowerModeRegistrants, handler);
		}
	}

	public void unregisterProcessDiedListener(Handler handler) {
		synchronized (mProcessDiedRegistrants) {
			removeRegistrants(mProcessDiedRegistrants, handler);
		}
	}

	public void unregisterSleepStateListener(Handler handler) {
		synchronized (mSleepModeStateRegistrants) {
			removeRegistrants(mSleepModeStateRegistrants, handler);
		}
	}

	public void unregisterUidRemovedListener(Handler handler) {
		synchronized (mUidRemovedRegistrants) {
			removeRegistrants(mUidRemovedRegistrants, handler);
		}
	}

	public void unregisterUserStatusListener(Handler handler) {
		synchronized (mUserStatusRegistrants) {
			removeRegistrants(mUserStatusRegistrants, handler);
		}
	}

	/**
	 * Later event codes follow the same scheme as the ones above.
	 */
	public static final int COMMON_MSG_AUDIO_DISGUISE = -27;
	public static final int COMMON_MSG_IEC_STATE_CHANGE = -28;
	public static final int COMMON_MSG_CURRENT_ACTIVITY_CHANGE = -29;
	public static final int COMMON_MSG_FLOAT_SCENE_CHANGE = -31;
	public static final int COMMON_MSG_SCENARIO_CHANGE = -32;
	public static final int COMMON_MSG_SMART_POWER_SCENARIO_ID_CHANGE = -34;
	public static final int COMMON_MSG_OFF_HOOK_CALL_STATE_CHANGE = -36;
	public static final int COMMON_MSG_BOARD_TEMPERATURE_CHANGE = -37;
	public static final int COMMON_MSG_AMBIENT_TEMPERATURE_CHANGE = -38;
	public static final int COMMON_MSG_FLASH_TEMPERATURE_CHANGE = -39;
	public static final int COMMON_MSG_FLASH_STATE_CHANGE = -40;

	/**
	 * Each list is final and again serves as its own lock, through the helper methods below.
	 */
	private final ArrayList<EventRegistrant> mAudioDisguiseRegistrants = new ArrayList<EventRegistrant>(2);
	private final ArrayList<EventRegistrant> mIECStateRegistrants = new ArrayList<EventRegistrant>(2);
	private final ArrayList<EventRegistrant> mCurrentActivityRegistrants = new ArrayList<EventRegistrant>(2);
	private final ArrayList<EventRegistrant> mFloatSceneRegistrants = new ArrayList<EventRegistrant>(2);
	private final ArrayList<EventRegistrant> mScenarioRegistrants = new ArrayList<EventRegistrant>(4);
	private final ArrayList<EventRegistrant> mSmartPowerScenarioRegistrants = new ArrayList<EventRegistrant>(4);
	private final ArrayList<EventRegistrant> mOffHookCallStateRegistrants = new ArrayList<EventRegistrant>(4);
	private final ArrayList<EventRegistrant> mBoardTemperatureRegistrants = new ArrayList<EventRegistrant>(4);
	private final ArrayList<EventRegistrant> mAmbientTemperatureRegistrants = new ArrayList<EventRegistrant>(2);
	private final ArrayList<EventRegistrant> mFlashTemperatureRegistrants = new ArrayList<EventRegistrant>(2);
	private final ArrayList<EventRegistrant> mFlashStateRegistrants = new ArrayList<EventRegistrant>(2);
	/**
	 * Started by the first float-scene registration.
	 */
	private FloatSceneObserver mFloatSceneObserver;
	/**
	 * The last values seen, for the getters below; 0 and false until the first report.
	 */
	private volatile long mThermalScenarioId = 0;
	/**
	 * volatile so that the getters on other threads see the last write without taking a lock.
	 */
	private volatile boolean mIsOffHookInCall = false;
	/**
	 * The array reference is stored as given, without a copy.
	 */
	private volatile int[] mIECBatteryTemps;

	/**
	 * The vendor framework's report of the top activity; registered while anyone listens. The
	 * listeners get the new activity's class name as msg.obj.
	 */
	private final IActivityChangeListener.Stub mActivityChangeListener = new IActivityChangeListener.Stub() {
		@Override
		public void onActivityChanged(ComponentName preName, ComponentName curName) {
			// A null current name is dropped; only the new activity is forwarded, and the previous
			// name is not used.
			if (curName != null) {
				notifyRegistrants(mCurrentActivityRegistrants, curName.getClassName());
			}
		}
	};

	/**
	 * Shared form of the register pattern: purge this handler and dead entries, then add, all
	 * under the list's lock.
	 */
	private void addRegistrant(ArrayList<EventRegistrant> regs, Handler handler, int what) {
		EventRegistrant r = new EventRegistrant(handler, what);
		synchronized (regs) {
			removeRegistrants(regs, handler);
			regs.add(r);
		}
	}

	private void removeRegistrant(ArrayList<EventRegistrant> regs, Handler handler) {
		synchronized (regs) {
			removeRegistrants(regs, handler);
		}
	}

	/**
	 * Delivers obj only, so arg1 and arg2 are 0 on these messages.
	 */
	private void notifyRegistrants(ArrayList<EventRegistrant> regs, Object obj) {
		synchronized (regs) {
			for (EventRegistrant r : regs) {
				r.notifyResult(obj);
			}
		}
	}

	public void registerAudioDisguise(Handler handler) {
		addRegistrant(mAudioDisguiseRegistrants, handler, COMMON_MSG_AUDIO_DISGUISE);
	}

	public void unregisterAudioDisguise(Handler handler) {
		removeRegistrant(mAudioDisguiseRegistrants, handler);
	}

	public void registerIECStateChanged(Handler handler) {
		addRegistrant(mIECStateRegistrants, handler, COMMON_MSG_IEC_STATE_CHANGE);
	}

	/**
	 * The IEC (thermal certification test) state, delivered as an Integer in msg.obj.
	 */
	public void notifyIECStateChanged(int state) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyIECStateChanged state=" + state);
		notifyRegistrants(mIECStateRegistrants, Integer.valueOf(state));
	}

	/**
	 * Keeps the battery temperatures at which the IEC policy kills apps.
	 */
	public void notifyIECStateBatteryChanged(int[] temps) {
		mIECBatteryTemps = temps;
		if (DBG_EVENTS) Slog.d(TAG, "notifyIECStateBatteryChanged temps=" + java.util.Arrays.toString(temps));
	}

	public void registerCurrentActivityChangeListener(Handler handler) {
		synchronized (mCurrentActivityRegistrants) {
			// The framework listener is registered only when the list is empty at that moment;
			// holding the list lock keeps two first registrations from both registering it. The
			// nested lock taken in addRegistrant is reentrant.
			if (mCurrentActivityRegistrants.isEmpty()) {
				ProcessManager.registerActivityChangeListener(null, null, mActivityChangeListener);
			}
			addRegistrant(mCurrentActivityRegistrants, handler, COMMON_MSG_CURRENT_ACTIVITY_CHANGE);
		}
	}

	public void registerForFloatSceneEvent(Handler handler) {
		synchronized (mFloatSceneRegistrants) {
			// The observer object is created once and reused across start and stop cycles.
			if (mFloatSceneObserver == null) {
				mFloatSceneObserver = new FloatSceneObserver(this);
			}
			if (mFloatSceneRegistrants.isEmpty()) {
				mFloatSceneObserver.start();
			}
			addRegistrant(mFloatSceneRegistrants, handler, COMMON_MSG_FLOAT_SCENE_CHANGE);
		}
	}

	public void unregisterForFloatSceneEvent(Handler handler) {
		synchronized (mFloatSceneRegistrants) {
			// The observer stops as soon as the list is empty after removal, which can also happen
			// when only dead entries were purged.
			removeRegistrants(mFloatSceneRegistrants, handler);
			if (mFloatSceneRegistrants.isEmpty() && mFloatSceneObserver != null) {
				mFloatSceneObserver.stop();
			}
		}
	}

	public void notifyForFloatSceneEvent(FloatSceneObserver.FloatWindowState state) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyForFloatSceneEvent " + state);
		// The state object itself is the msg.obj for every listener.
		notifyRegistrants(mFloatSceneRegistrants, state);
	}

	public void registerScenarioListener(Handler handler) {
		addRegistrant(mScenarioRegistrants, handler, COMMON_MSG_SCENARIO_CHANGE);
	}

	public void unregisterScenarioListener(Handler handler) {
		removeRegistrant(mScenarioRegistrants, handler);
	}

	/**
	 * The thermal scenario id, delivered as an Integer in msg.obj.
	 */
	public void notifyScenarioChanged(int scenarioId) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyScenarioChanged scenarioId=" + scenarioId);
		notifyRegistrants(mScenarioRegistrants, Integer.valueOf(scenarioId));
	}

	public void registerSmartPowerScenarioIdChanged(Handler handler) {
		addRegistrant(mSmartPowerScenarioRegistrants, handler, COMMON_MSG_SMART_POWER_SCENARIO_ID_CHANGE);
	}

	public void unregisterSmartPowerScenarioIdChanged(Handler handler) {
		removeRegistrant(mSmartPowerScenarioRegistrants, handler);
	}

	/**
	 * The scenario id bits of the system's smart-power service, delivered as a Long in msg.obj.
	 */
	public void notifySmartPowerScenarioIdChanged(long scenarioId) {
		// The cache is written before listeners are told, so getThermalScenarioId matches the
		// value they receive.
		mThermalScenarioId = scenarioId;
		notifyRegistrants(mSmartPowerScenarioRegistrants, Long.valueOf(scenarioId));
	}

	public long getThermalScenarioId() {
		return mThermalScenarioId;
	}

	public void registerForOffHookCallState(Handler handler) {
		addRegistrant(mOffHookCallStateRegistrants, handler, COMMON_MSG_OFF_HOOK_CALL_STATE_CHANGE);
	}

	public void unregisterForOffHookCallState(Handler handler) {
		removeRegistrant(mOffHookCallStateRegistrants, handler);
	}

	/**
	 * A call is answered or dialled (off hook), delivered as a Boolean in msg.obj.
	 */
	public void notifyForOffHookCallState(boolean offHook) {
		// The cached flag is set first, so isOffHookInCall answers consistently for listeners.
		mIsOffHookInCall = offHook;
		notifyRegistrants(mOffHookCallStateRegistrants, Boolean.valueOf(offHook));
	}

	public boolean isOffHookInCall() {
		return mIsOffHookInCall;
	}

	public void registerForBoardTemperature(Handler handler) {
		addRegistrant(mBoardTemperatureRegistrants, handler, COMMON_MSG_BOARD_TEMPERATURE_CHANGE);
	}

	public void unregisterForBoardTemperature(Handler handler) {
		removeRegistrant(mBoardTemperatureRegistrants, handler);
	}

	/**
	 * The board sensor temperature in millidegrees, delivered as an Integer in msg.obj.
	 */
	public void notifyForBoardTemperature(int temperature) {
		if (DBG_EVENTS) Slog.d(TAG, "notifyForBoardTemperature temperature=" + temperature);
		notifyRegistrants(mBoardTemperatureRegistrants, Integer.valueOf(temperature));
	}

	public void registerForAmbientTemperature(Handler handler) {
		addRegistrant(mAmbientTemperatureRegistrants, handler, COMMON_MSG_AMBIENT_TEMPERATURE_CHANGE);
	}

	public void registerForFlashTemperature(Handler handler) {
		addRegistrant(mFlashTemperatureRegistrants, handler, COMMON_MSG_FLASH_TEMPERATURE_CHANGE);
	}

	public void registerForFlashStateChanged(Handler handler) {
		addRegistrant(mFlashStateRegistrants, handler, COMMON_MSG_FLASH_STATE_CHANGE);
	}

	/**
	 * The camera flash is on or off, delivered as a Boolean in msg.obj.
	 */
	public void notifyForFlashStateChanged(boolean on) {
		notifyRegistrants(mFlashStateRegistrants, Boolean.valueOf(on));
	}

	/**
	 * The flash temperature as read from its node, delivered as an Integer in msg.obj.
	 */
	public void notifyForFlashTemperature(int temperature) {
		notifyRegistrants(mFlashTemperatureRegistrants, Integer.valueOf(temperature));
	}

	/**
	 * The reason only goes to the log; listeners get the same Boolean as from the one-argument form.
	 */
	public void notifySleepStateListeners(boolean enterSleep, String reason) {
		if (DBG_EVENTS) Slog.d(TAG, "notifySleepStateListeners reason=" + reason);
		// Delegates so that delivery goes through the one-argument form's lock and list.
		notifySleepStateListeners(enterSleep);
	}
}
