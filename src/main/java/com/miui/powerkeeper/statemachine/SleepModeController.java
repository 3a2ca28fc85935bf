/*
 * Mirrors a system sleep-state broadcast (no sleep, two light levels, deep) into device settings.
 * The receiver posts each change to a handler on the power state machine's thread, which turns
 * features off or restores them, schedules or cancels a delayed kill of background apps, and
 * persists the new state so it survives a restart. A cloud setting can switch the whole mechanism
 * off; the receiver is then unregistered and the state is forced back to no sleep. Entering deep
 * sleep can record time and battery level, so that leaving it files a bug report when hourly drain
 * is too high. An inner introducer compares screen-off power consumed across a night time span
 * against a threshold.
 */
package com.miui.powerkeeper.statemachine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.LocalLog;
import android.util.Slog;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.R;
import com.miui.powerkeeper.TimeSpan;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.BugreportUtils;
import com.miui.powerkeeper.utils.PowerSaveSettingHelper;
import com.miui.powerkeeper.utils.Utils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miui.process.ProcessConfig;
import miui.process.ProcessManager;

public class SleepModeController {
	private static final String TAG = "Power.Sleep";
	private static final boolean DEBUG = Build.IS_DEBUGGABLE;
	private static final String ACTION_SLEEP_STATE_CHANGED = "action_sleep_state_changed";
	public static final String INTENT_EXTRA_CUR_STATE = "cur_state";
	public static final String INTENT_EXTRA_PRE_STATE = "pre_state";
	public static final String LAST_SLEEP_MODE = "last_sleep_mode";

	/**
	 * These codes match the integer extras of the sleep-state broadcast; light sleep 2 is numbered
	 * after deep, so numeric order does not follow sleep depth.
	 */
	private static final int STATE_NO_SLEEP = 0;
	private static final int STATE_LIGHT_SLEEP1 = 1;
	private static final int STATE_DEEP_SLEEP = 2;
	private static final int STATE_LIGHT_SLEEP2 = 3;

	private static final int MSG_MODE_CHANGED = 0;
	private static final int MSG_CLOUD_UPDATED = 1;
	private static final int MAX_LOCAL_LOG_LINES = 20;
	/**
	 * Battery levels allowed per hour of deep sleep before a bug report; used when the cloud
	 * parameter is missing or unparseable.
	 */
	private static final int DEFAULT_THRESHOLD = 3;
	private final Object mLock = new Object();

	private Context mContext;
	private MyHandler mHandler = null;
	private LocalLog mLocalLog = new LocalLog(MAX_LOCAL_LOG_LINES);
	private SleepProcessHelper mSleepProcessHelper;

	/**
	 * True only once light-sleep settings were really applied; charging makes the apply return
	 * before this is set, so a later light->deep step knows to apply them then.
	 */
	private boolean mLihgtSleepSettingApplied = false;
	/**
	 * The deep-sleep check fields are filled by prepareCatchBugreport and read by
	 * catchBugreportIfNeeded; -1 means no measurement yet, and dump prints the last results.
	 */
	private boolean mIsEnterDeepSleep = false;
	private long mEnterDeepSleepTime = -1;
	private int mEnterDeepSleepLevel = -1;
	private float mDeepSleepHours = -1;
	private int mDeepSleepConsumedPower = -1;
	/**
	 * Restored from persistent settings at construction and written back after every handled
	 * change.
	 */
	private int mCurState;
	/**
	 * Volatile because dump reads it without taking mLock.
	 */
	private volatile boolean mEnabled = false;
	private SleepModeIntroducer mIntroducler;

	BroadcastReceiver mSleepModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras fall back to no sleep.
			if (intent == null || !ACTION_SLEEP_STATE_CHANGED.equals(intent.getAction())) {
				return;
			}
			int preState = intent.getIntExtra(INTENT_EXTRA_PRE_STATE, STATE_NO_SLEEP);
			int curState = intent.getIntExtra(INTENT_EXTRA_CUR_STATE, STATE_NO_SLEEP);
			Slog.d(TAG, "receive sleep changed, pre = " + getStateString(preState) + ", cur = " + getStateString(curState));
			// Handling is moved to the handler thread so it runs one at a time with cloud updates.
			Message msg = new Message();
			msg.what = MSG_MODE_CHANGED;
			msg.arg1 = preState;
			msg.arg2 = curState;
			mHandler.sendMessage(msg);
		}
	};

	private CloudFunctionConfig.ICloudFunctionListener mFunctionListener = new CloudFunctionConfig.ICloudFunctionListener() {
		@Override
		public void onCloudFunctionUpdated() {
			// Copied to a local because dispose sets the field to null.
			MyHandler handler = mHandler;
			if (handler != null) {
				handler.sendEmptyMessage(MSG_CLOUD_UPDATED);
			}
		}
	};

	public SleepModeController(Context context) {
		if(DEBUG) {
			Slog.d(TAG,"create SleepModeController");
		}
		mContext = context;
		//restore the state in last boot time
		mCurState = SimpleSettings.Misc.getInt(mContext, LAST_SLEEP_MODE,
				STATE_NO_SLEEP);
		mSleepProcessHelper = new SleepProcessHelper(mContext);
		// The state machine service's thread must already exist when this controller is built.
		mHandler = new MyHandler(PowerStateMachineService.getThread().getLooper());
		// Set before registering so a later cloud update compares against true; registering also
		// applies the current sticky state at once.
		mEnabled = true;
		this.registerSleepModeChangeReceiver();
		mIntroducler = new SleepModeIntroducer(mContext, mHandler.getLooper());
		// The first cloud check may turn the controller off again and unregister the receiver.
		mHandler.sendEmptyMessage(MSG_CLOUD_UPDATED);
	}

	private void applyDeepSleepSettingLocked(boolean enable){
		if(enable) {
			// While charging nothing is switched off and no drain measurement starts, so the
			// matching exit finds mIsEnterDeepSleep false and skips the report.
			if(Utils.isCharging(mContext)) {
				return;
			}
			PowerSaveSettingHelper.disableNotificationLightPulse(mContext, TAG);
			PowerSaveSettingHelper.disableWifi(mContext, TAG);
			PowerSaveSettingHelper.disableMobile(mContext, TAG);
			PowerSaveSettingHelper.disableGps(mContext, TAG);
			PowerSaveSettingHelper.disableWifiAp(mContext, TAG);
			prepareCatchBugreport();
		}
		else{
			PowerSaveSettingHelper.restoreNotificationLightPulse(mContext, TAG);
			PowerSaveSettingHelper.restoreWifi(mContext, TAG);
			PowerSaveSettingHelper.restoreMobile(mContext, TAG);
			PowerSaveSettingHelper.restoreGps(mContext, TAG);
			PowerSaveSettingHelper.restoreWifiAp(mContext, TAG);
			catchBugreportIfNeeded();
		}
	}

	private void applyLightSleepSettingLocked(boolean enable){
		if(enable) {
			if(Utils.isCharging(mContext)) {
				return;
			}
			PowerSaveSettingHelper.disableNFC(mContext, TAG);
			PowerSaveSettingHelper.disableWakeupForKeyguardNotification(mContext, TAG);
			// Bluetooth stays on while a device is connected or connecting; the restore path below
			// runs regardless.
			if(!Utils.isBlueToothConnectedOrConnecting(mContext)) {
				PowerSaveSettingHelper.disableBluetooth(mContext, TAG);
			}
		}
		else{
			PowerSaveSettingHelper.restoreNFC(mContext, TAG);
			PowerSaveSettingHelper.restoreWakeupForKeyguardNotification(mContext, TAG);
			PowerSaveSettingHelper.restoreBluetooth(mContext, TAG);
		}
		mLihgtSleepSettingApplied = enable;
	}

	/**
	 * From no sleep both setting groups are applied; from light sleep only the deep group, plus
	 * the light group if charging had blocked it earlier.
	 */
	private void becomeDeepSleepLocked() {
		if(mCurState == STATE_NO_SLEEP) {
			mLocalLog.log("sleep mode: no sleep->deep");
			applyLightSleepSettingLocked(true);
			applyDeepSleepSettingLocked(true);
		} else if(mCurState == STATE_LIGHT_SLEEP1 || mCurState == STATE_LIGHT_SLEEP2) {
			mLocalLog.log("sleep mode: light->deep");
			if(!mLihgtSleepSettingApplied) {
				applyLightSleepSettingLocked(true);
			}
			applyDeepSleepSettingLocked(true);
		}
		mCurState = STATE_DEEP_SLEEP;
	}

	/**
	 * Leaving deep sleep restores the deep group first, then the light group, reversing the order
	 * they were applied.
	 */
	private void becomeIdleLocked() {
		if(mCurState == STATE_LIGHT_SLEEP1 || mCurState == STATE_LIGHT_SLEEP2) {
			mLocalLog.log("sleep mode: light->no sleep");
			applyLightSleepSettingLocked(false);
		} else if(mCurState == STATE_DEEP_SLEEP) {
			mLocalLog.log("sleep mode: deep->no sleep");
			applyDeepSleepSettingLocked(false);
			applyLightSleepSettingLocked(false);
		}
		mCurState = STATE_NO_SLEEP;
	}

	/**
	 * From deep sleep only the deep group is restored and light settings stay in force; a
	 * light1<->light2 change only updates the state.
	 */
	private void becomeLightSleepLocked(int state) {
		if(mCurState == STATE_NO_SLEEP) {
			mLocalLog.log("sleep mode: no sleep->light");
			applyLightSleepSettingLocked(true);
		} else if(mCurState == STATE_DEEP_SLEEP) {
			//from deep sleep to light sleep
			mLocalLog.log("sleep mode: deep->light");
			applyDeepSleepSettingLocked(false);
		}
		mCurState = state;
	}

	private void catchBugreportIfNeeded() {
		if (!mIsEnterDeepSleep) {
			return;
		}
		// Cleared first so a single deep-sleep stay is judged at most once.
		mIsEnterDeepSleep = false;
		if (!SimpleSettings.Misc.getBoolean(mContext, "func_deep_sleep_check",
				false)) {
			return;
		}
		int threshold = DEFAULT_THRESHOLD;
		try {
			String value = CloudFunctionConfig.getFunctionParameters(mContext, "func_deep_sleep_check", null);
			if (value != null) {
				threshold = Integer.parseInt(value);
			}
		} catch (Exception e) {
		}
		long time = SystemClock.elapsedRealtime();
		int change = mEnterDeepSleepLevel - Utils.getCurBatteryLevel(mContext);
		// Milliseconds to hours, e.g. 5,400,000 ms gives 1.5.
		mDeepSleepHours = (time - mEnterDeepSleepTime) / (1000 * 60.0f * 60.0f);
		mDeepSleepConsumedPower = change;
		// report when more than threshold battery levels were consumed per hour of deep sleep
		boolean needBugreport = change > mDeepSleepHours * threshold;
		if (needBugreport) {
			BugreportUtils.catchBugReport(105, "sleepmode");
		}
		if (DEBUG) {
			Slog.d(TAG, "mDeepSleep ConsumedPower=" + mDeepSleepConsumedPower
					+ " hours=" + mDeepSleepHours + " threshold=" + threshold
					+ " needBugreport=" + needBugreport);
		}
	}

	private String getStateString(int state) {
		switch (state) {
		case STATE_NO_SLEEP:
			return "no sleep";
		case STATE_LIGHT_SLEEP1:
			return "light1";
		case STATE_DEEP_SLEEP:
			return "deep";
		case STATE_LIGHT_SLEEP2:
			return "light2";
		default:
			return "unknown";
		}
	}

	/**
	 * Reads the owner's cloud switch, defaulting to enabled. Turning off unregisters the receiver
	 * and forces a move to no sleep so every setting is restored; turning on re-registers and
	 * applies the sticky state. The whitelist is refreshed on every update.
	 */
	private void handleCloudUpdated() {
		synchronized (mLock) {
			boolean enabled = SimpleSettings.Misc.getBooleanForUser(mContext,
					"sleep_mode_cloud", true,
					UserHandle.USER_OWNER);
			if (mEnabled != enabled) {
				mEnabled = enabled;
				if (mEnabled) {
					registerSleepModeChangeReceiver();
				} else {
					mContext.unregisterReceiver((mSleepModeReceiver));
					// mCurState is passed as the previous state so no out-of-sync warning is
					// logged.
					handleSleepModeChanged(mCurState, STATE_NO_SLEEP);
				}
			}
			mSleepProcessHelper.updateCloudWhitelist();
		}
	}

	private void handleSleepModeChanged(int preState, int newState) {
		synchronized (mLock) {
			// A repeated state is a no-op. A mismatched preState is only logged; the transition
			// still starts from mCurState.
			if (mCurState == newState) {
				Slog.d(TAG, "already in state:" + newState);
			} else {
				if(mCurState != preState){
					Slog.e(TAG,"sleep state not sync: mCurState="+getStateString(mCurState)+",preState="+getStateString(preState));
				}
				Slog.d(TAG,"state change: "+getStateString(mCurState)+"->"+getStateString(newState));
				// Runs before the switch so the helper sees the old state before mCurState
				// changes.
				mSleepProcessHelper.handle(mCurState, newState);
				switch (newState) {
					case STATE_NO_SLEEP:
						becomeIdleLocked();
						break;
					case STATE_DEEP_SLEEP:
						becomeDeepSleepLocked();
						break;
					case STATE_LIGHT_SLEEP1:
						becomeLightSleepLocked(newState);
						break;
					case STATE_LIGHT_SLEEP2:
						becomeLightSleepLocked(newState);
						break;
				}
				// Persisted so the constructor can restore it after a restart.
				SimpleSettings.Misc.putInt(mContext, LAST_SLEEP_MODE, newState);
			}
		}
	}

	/**
	 * Records the starting point only when the deep-sleep check is switched on, and clears the
	 * previous results so dump shows -1 until the next exit.
	 */
	private void prepareCatchBugreport() {
		if (!SimpleSettings.Misc.getBoolean(mContext, "func_deep_sleep_check",
				false)) {
			return;
		}
		mEnterDeepSleepTime = SystemClock.elapsedRealtime();
		mEnterDeepSleepLevel = Utils.getCurBatteryLevel(mContext);
		mDeepSleepHours = -1;
		mDeepSleepConsumedPower = -1;
		mIsEnterDeepSleep = true;
	}

	/**
	 * registerReceiver returns the last sticky broadcast, whose current state is applied at once;
	 * with none, no sleep is assumed. Reached with mLock held from handleCloudUpdated, which works
	 * because Java monitors are reentrant.
	 */
	private void registerSleepModeChangeReceiver() {
		if (DEBUG) {
			Slog.d(TAG, "register sleep mode receiver");
		}
		IntentFilter intentFilter = new IntentFilter(ACTION_SLEEP_STATE_CHANGED);
		Intent stickIntent = mContext.registerReceiver(mSleepModeReceiver,
				intentFilter);
		int newState = STATE_NO_SLEEP;
		if (stickIntent != null) {
			if (DEBUG) {
				Slog.d(TAG, "handle sleep state when first start");
			}
			newState = stickIntent.getIntExtra(INTENT_EXTRA_CUR_STATE,
					STATE_NO_SLEEP);
		}
		handleSleepModeChanged(mCurState, newState);
	}

	/**
	 * Unregisters both receivers so no new broadcasts arrive, then clears queued handler messages
	 * and stops the introducer's night notifier.
	 */
	public void dispose(){
		if(DEBUG) {
			Slog.d(TAG,"SleepModeController dispose");
		}
		synchronized (mLock) {
			if (mEnabled) {
				mContext.unregisterReceiver((mSleepModeReceiver));
				mEnabled = false;
			}
		}
		mContext.unregisterReceiver(mSleepProcessHelper.mReceiver);
		mContext = null;
		mHandler.dispose();
		mHandler = null;
		mIntroducler.dispose();
    }

	public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
		pw.println("dump SleepModeController:");
		// The cloud switch is read as a raw string for user 0, showing "not exist" when unset.
		pw.println("mEnable:" + mEnabled + ", cloud enabled: "
				+ SimpleSettings.Misc.getStringForUser(mContext, "sleep_mode_cloud", "not exist", 0)
				+ ", user enabled: " + Utils.isSleepModeEnabled(mContext));
		pw.println("mDeepSleep ConsumedPower=" + mDeepSleepConsumedPower
				+ " hours=" + mDeepSleepHours + " check="
				+ SimpleSettings.Misc.getBoolean(mContext, "func_deep_sleep_check", false)
				+ " threshold="
				+ CloudFunctionConfig.getFunctionParameters(mContext, "func_deep_sleep_check", null));
		mSleepProcessHelper.dump(fd, pw, args);
		if (mLocalLog != null) {
			mLocalLog.dump(fd, pw, args);
		}
	}

	/**
	 * Both message types share one looper, so mode changes and cloud updates never overlap.
	 */
	class MyHandler extends Handler {
		MyHandler(Looper looper) {
			super(looper);
		}

		public void dispose() {
			this.removeMessages(MSG_MODE_CHANGED);
			this.removeMessages(MSG_CLOUD_UPDATED);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg == null) {
				return;
			}
			switch (msg.what) {
				case MSG_MODE_CHANGED: {
					handleSleepModeChanged(msg.arg1,msg.arg2);
				} break;
				case MSG_CLOUD_UPDATED: {
					handleCloudUpdated();
				} break;
			}
		}
	}

	/**
	 * Schedules a kill of background apps one minute after the phone enters sleep or moves from
	 * light to deep sleep, and cancels it when leaving sleep. Its constructor also registers the
	 * cloud listener for the whole controller.
	 */
	class SleepProcessHelper {
		private static final String ACTION_KILL_DELAY_ALARM = "miui.powerkeeper.sleep_kill_delay";
		private static final int DELAY = 60 * 1000; //1 min
		AlarmManager mAlarmManager;
		List<String> mCloudWhiteListApps = new ArrayList<String>();
		BroadcastReceiver mReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				killAppsInSleep();
			}
		};

		public SleepProcessHelper(Context context){
			mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			CloudFunctionConfig.getInstance().registerCloudFunctionConfig(
					mFunctionListener);
			IntentFilter intentFilter = new IntentFilter(ACTION_KILL_DELAY_ALARM);
			context.registerReceiver(mReceiver,intentFilter);
		}

		private void cancelPendingKillCommand(){
			if(DEBUG) {
				Slog.d(TAG,"cancelPendingKillCommand");
			}
			Intent intent = new Intent(ACTION_KILL_DELAY_ALARM);
			// Same action, request code and user as when scheduling, so this PendingIntent matches
			// the scheduled one and cancel removes it.
			PendingIntent pi = PendingIntent.getBroadcastAsUser(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT,UserHandle.OWNER);
			mAlarmManager.cancel(pi);
		}

		private void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
			pw.println("sleep mode mCloudWhiteListApps:");
			synchronized (mCloudWhiteListApps) {
				for (String ele : mCloudWhiteListApps) {
					pw.println(ele);
				}
			}
		}

		private void handle(int curState,int newState){
			// Returning here skips both scheduling and cancelling while charging.
			if(Utils.isCharging(mContext)) {
				return;
			}
			// Example: no sleep->light1 schedules, light1->deep reschedules, deep->light2 does
			// neither.
			if(curState == STATE_NO_SLEEP && (newState == STATE_LIGHT_SLEEP1 || newState == STATE_LIGHT_SLEEP2 || newState == STATE_DEEP_SLEEP)
					|| ((curState == STATE_LIGHT_SLEEP1 || curState == STATE_LIGHT_SLEEP2) && newState == STATE_DEEP_SLEEP)) {
				killAppsInSleepWithDelay();
			}
			if(newState == STATE_NO_SLEEP) {
				cancelPendingKillCommand();
			}
		}

		private void killAppsInSleep(){
			ProcessConfig config = new ProcessConfig(14);
			List<String> whitelist = new ArrayList<String>();
			// The kill whitelist joins the built-in resource list with the cloud entries.
			whitelist.addAll(new ArrayList<String>(Arrays.asList(mContext
					.getResources().getStringArray(
							R.array.sleep_white_list))));
			synchronized (mCloudWhiteListApps) {
				whitelist.addAll(mCloudWhiteListApps);
			}
			config.setWhiteList(whitelist);
			// Checked when the alarm fires, so apps are only killed if the phone is still in a
			// sleep state; mCurState is read here without mLock.
			if(mCurState != STATE_NO_SLEEP) {
				Slog.i(TAG, "kill apps in sleep mode");
				ProcessManager.kill(config);
			}
		}

		private void killAppsInSleepWithDelay(){
			if(DEBUG) {
				Slog.d(TAG,"killAppsInSleepWithDelay");
			}
			Intent intent = new Intent(ACTION_KILL_DELAY_ALARM);
			PendingIntent pi = PendingIntent.getBroadcastAsUser(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT, UserHandle.OWNER);
			//remove redundancy commands
			mAlarmManager.cancel(pi);
			// An RTC alarm does not wake the device, so the kill runs once it is next awake after
			// the minute.
			mAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + DELAY , pi);
		}

		private void updateCloudWhitelist() {
			String cloudParams = CloudFunctionConfig.getFunctionParameters2ForUser(
					mContext, "sleep_mode_cloud", "", UserHandle.USER_OWNER);
			// A missing or empty parameter keeps the previous list.
			if (cloudParams == null || cloudParams.equals("")) {
				return;
			}
			synchronized (mCloudWhiteListApps) {
				mCloudWhiteListApps.clear();
				try {
					// Entries are separated by semicolons, e.g. "a;b" becomes [a, b], replacing
					// the old list.
					String[] whitelist = cloudParams.split(";");
					for (String ele : whitelist) {
						mCloudWhiteListApps.add(ele);
					}
				} catch (Exception e) {
					Slog.e(TAG, "can't parse sleep param2: "
							+ cloudParams);
				}
			}
		}
	}


	/**
	 * Watches time span 0 of the time schedule manager. On entry it records the screen-off power
	 * counter, and on exit it passes the difference to doIntroduce. -1 marks a missing baseline,
	 * e.g. when the span starts before registration.
	 */
	class SleepModeIntroducer implements TimeSpan.ITimeSpanNotifier{
		private static final int MSG_REGISTER_NIGHT = 0;
		private static final int MSG_IN_TIME_SPAN = 1;
		private static final int MSG_OUT_TIME_SPAN = 2;
		private static final String NIGHT_POWER_ACTION = "miui.intent.action.NIGHT_POWER_ABNORMAL";
		private static final int INTRODUCE_THTRESHOLD = 15;
		private Handler mInnerHandler;
		private Context mInnerContext;
		private int mLastScreenOffPowerConsumed = -1;

		public SleepModeIntroducer(Context context,Looper looper){
			mInnerContext = context;
			mInnerHandler = new Handler(looper){
				@Override
				public void handleMessage(Message message) {
					switch(message.what){
						case MSG_REGISTER_NIGHT:
							registerNight();
							break;
						case MSG_IN_TIME_SPAN:
							mLastScreenOffPowerConsumed = Utils.getScreenOffPowerConsumed();
							break;
						case MSG_OUT_TIME_SPAN:
							int powerConsumed = Utils.getScreenOffPowerConsumed();
							// Example: 40 at entry and 60 at exit give delta 20, above the default
							// 15, so the broadcast is sent.
							if(mLastScreenOffPowerConsumed != -1){
								int delta = powerConsumed - mLastScreenOffPowerConsumed;
								doIntroduce(delta);
							}
							// The exit value becomes the baseline until the next span's entry
							// overwrites it.
							mLastScreenOffPowerConsumed = powerConsumed;
							break;
					}
				}
			};
			// Registration is posted so it runs on the looper's thread.
			mInnerHandler.sendEmptyMessage(MSG_REGISTER_NIGHT);
		}

		/**
		 * Only the pending registration message is removed; queued span messages stay.
		 */
		private void dispose(){
			mInnerHandler.removeMessages(MSG_REGISTER_NIGHT);
			unregisterNight();
		}

		/**
		 * The cloud parameter overrides the threshold; an empty or non-numeric value falls back to
		 * 15. The broadcast is limited to this app's own package.
		 */
		private void doIntroduce(int delta){
			int threshold = INTRODUCE_THTRESHOLD;
			try{
				String cloudParams = CloudFunctionConfig.getFunctionParametersForUser(
						mInnerContext, "sleep_mode_cloud", "", UserHandle.USER_OWNER);
				threshold = Integer.parseInt(cloudParams);
			}catch(Exception e){}
			if(delta > threshold){
				Intent intent = new Intent(NIGHT_POWER_ACTION);
				String pkg = mContext.getPackageName();
				intent.setPackage(pkg);
				mInnerContext.sendBroadcastAsUser(intent, UserHandle.OWNER);
				Slog.i(TAG, "sleep introduce: delta:" + delta + ", threshold: " + threshold);
			}
		}

		private void registerNight(){
			PowerKeeperManager.getInstance().getTimeScheduleManager().registerNotifier(0,this);
		}

		private void unregisterNight(){
			PowerKeeperManager.getInstance().getTimeScheduleManager().unregisterNotifier(0, this);
		}

		@Override
		public void inTimeSpan() {
			mInnerHandler.sendEmptyMessage(MSG_IN_TIME_SPAN);
		}

		@Override
		public void outTimeSpan() {
			mInnerHandler.sendEmptyMessage(MSG_OUT_TIME_SPAN);
		}
	}
    }
