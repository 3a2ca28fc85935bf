/*
 * Decides whether a pushed notification is shown as a floating heads-up card instead of in the
 * status bar, and handles that card around the lock screen. handleNotify runs the checks in
 * canHeadsUp and isSupport, copies heads-up keys from the push extra map into the notification's
 * extras, builds a HeadsUpNotification through the caller's factory and hands it to
 * ViewDisplayController. The controller's show and dismiss callbacks start or stop
 * NotificationPlayer, report the event, and pass the card to the listener registered for its style
 * and to the one registered under -1. A card that must wait for unlock is held in
 * mLastSnoozedCache until onReceive gets the user-present broadcast and re-posts it after a delay.
 */
package com.xiaomi.push.headsup;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.SparseArray;

import com.xiaomi.channel.commonutils.android.MIUIUtils;
import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.push.extension.QueuedWork;
import com.xiaomi.push.service.MIPushNotificationHelper;
import com.xiaomi.push.service.NotificationManagerHelper;
import com.xiaomi.push.service.NotificationUtils;

import java.util.List;
import java.util.Map;

/**
 * 提供给外部模块的总入口
 */
@TargetApi(Build.VERSION_CODES.P)
public class HeadsUpManager {

	// 悬浮通知总控制器
	private ViewDisplayController mViewDisplay;
	// 播放服务
	private NotificationPlayer mPlayer;
	// 服务单例
	private static volatile HeadsUpManager sInstance;
	// 回调接口
	private SparseArray<HeadsUpNotificationListener> mListeners;
	// 最后一次被snooze的
	private volatile HeadsUpNotification mLastSnoozedCache;

	private HeadsUpManager() {
	}

	private HeadsUpManager(Context context) {
		mListeners = new SparseArray<HeadsUpNotificationListener>();
		mViewDisplay = new ViewDisplayController(context);
		mViewDisplay.setOnVisibilityChangedListener(new ViewDisplayController.OnVisibilityChangedListener() {
			public void onShow(HeadsUpNotification dataIfShown) {
				mPlayer.play(getContext(), dataIfShown);
				HeadsUpReport.reportShow(dataIfShown);

				// Listeners are keyed by style, and key -1 is a catch-all that hears about every
				// shown card; the identity check stops one listener registered under both keys
				// from being called twice.
				HeadsUpNotificationListener listener = null;
				if (dataIfShown != null) {
					listener = mListeners.get(dataIfShown.style);
					// 回调给子类服务
					if (listener != null) {
						listener.onNotificationPosted(dataIfShown);
					}
					// 回调给全局服务
					HeadsUpNotificationListener wildcardListener = mListeners.get(-1);
					if (wildcardListener != null && wildcardListener != listener) {
						wildcardListener.onNotificationPosted(dataIfShown);
					}
				}
			}

			public void onDismiss(int dismissId, HeadsUpNotification dataIfDismissed) {
				mPlayer.stop(getContext(), "dismiss");
				HeadsUpReport.reportCancel(dataIfDismissed, dismissId);

				HeadsUpNotificationListener listener = null;
				if (dataIfDismissed != null) {
					listener = mListeners.get(dataIfDismissed.style);
					// 回调给子类服务
					if (listener != null) {
						// Only the style listener's answer is stored in actionAfterRemoved; the
						// return value of the -1 listener is discarded.
						dataIfDismissed.actionAfterRemoved = listener.onNotificationRemoved(dataIfDismissed, dismissId);
					}
					// 回调给全局服务
					HeadsUpNotificationListener wildcardListener = mListeners.get(-1);
					if (wildcardListener != null && wildcardListener != listener) {
						wildcardListener.onNotificationRemoved(dataIfDismissed, dismissId);
					}
				}
			}
		});
		mPlayer = new NotificationPlayer();
	}

	/**
	 * 创建工厂
	 */
	public interface BuilderFactory {
		HeadsUpNotification.Builder createCustomBuilder(int style, int headsUpUIType);
	}

	private Context getContext() {
		return mViewDisplay.getContext();
	}

	/**
	 * Returns true unconditionally, so every isOsSupport guard in this class passes and
	 * getInstance always takes the full constructor.
	 */
	private static boolean isOsSupport() {
		return true;
	}

	/**
	 * 是否支持悬浮通知
	 * 
	 * @return 支持返回true
	 */
	private boolean isSupport() {
		// The checks run in order (running as XMSF per MIUIUtils, platform, then do-not-disturb
		// with floating disabled); the first one that fails logs its reason and returns false.
		if (!MIUIUtils.isXMSF(getContext())) {
			HeadsUpLog.w("not support, because other app");
			return false;
		}

		if (!isOsSupport()) {
			HeadsUpLog.w("not support, because platform too old");
			return false;
		}

		// 检测免打扰
		if (HeadsUpUtils.isDndModeAndDisableFloat(getContext())) {
			HeadsUpLog.w("not support, because is dnd mode disable float");
			return false;
		}

		return true;
	}

	/**
	 * Besides dismissing a visible card with this id, the lock-screen cache is dropped when it
	 * holds the same id, so a cancelled message is not re-posted at unlock.
	 */
	private void cancel(int id) {
		HeadsUpLog.d("cancel notification " + id);
		mViewDisplay.dismiss(id);
		HeadsUpNotification lastSnoozed = mLastSnoozedCache;
		if (lastSnoozed != null && lastSnoozed.id == id) {
			mLastSnoozedCache = null;
			HeadsUpLog.d("cancel cache notification " + id);
		}
	}

	/**
	 * 是否可以展示悬浮通知
	 * 
	 * @param extraMap
	 *            push sdk解析的参数插件
	 * @param pkgName
	 *            目标包名
	 * @return 可以展示返回true
	 */
	public boolean canHeadsUp(Map<String, String> extraMap, String pkgName) {
		if (!isOsSupport()) {
			HeadsUpLog.w("canup not support");
			return false;
		}

		// A missing map or an empty package name rejects before any setting or package lookup.
		if (extraMap == null || TextUtils.isEmpty(pkgName)) {
			return false;
		}

		// 是否是悬浮通知
		boolean isHeadsUpMode = Boolean.parseBoolean(extraMap.get("is_headsup_mode"));
		// 是否使用点击动作的组件
		boolean isUseClickAction = Boolean.parseBoolean(extraMap.get("use_clicked_activity"));
		// 是否是动作的组件支持
		boolean isManifest = false;
		// isManifest stays false unless use_clicked_activity is "true", so without that key
		// canHeadsUp returns false; with it, the package's clicked activity must declare the
		// requested style in its meta-data.
		if (isUseClickAction) {
			isManifest = HeadsUpUtils.checkComponentSupportStyle(getContext(), MIPushNotificationHelper.getClickedActivity(pkgName), HeadsUpUtils.resolveHeadsUpStyle(extraMap));
		}
		// The MIUI floor falls back to 12 when headsup_min_support_miui is not given; for example
		// visual version 11 against the default 12 rejects.
		int visualMiuiVersionCode = MIUIUtils.getVisualMiuiVersionCode(getContext());
		// 最小支持miui版本
		int minSupportMiui = ToolUtils.parseInt(extraMap.get("headsup_min_support_miui"), 12);
		HeadsUpLog.d("isHeadsUpMode:" + isHeadsUpMode + " isManifest:" + isManifest + " visualMiuiVesion:" + visualMiuiVersionCode + " minSupportMiui:" + minSupportMiui);
		// isSupport comes last, so the settings and do-not-disturb lookups run only when the
		// map-based checks already passed.
		return isHeadsUpMode && isManifest && visualMiuiVersionCode >= minSupportMiui && isSupport();
	}

	/**
	 * 通知栏消除
	 * 
	 * @param pkgName
	 *            目标包
	 */
	public void clearHeadsUpNotification(String pkgName) {
		if (!isSupport()) {
			return;
		}

		HeadsUpNotification currentCardInfo = mViewDisplay.getCurrentCardInfo();
		// Only the card currently on screen can be cleared, and only when it belongs to pkgName; a
		// card held in the unlock cache is left alone.
		if (currentCardInfo != null && !TextUtils.isEmpty(pkgName) && pkgName.equals(currentCardInfo.pkgName)) {
			cancel(currentCardInfo.id);
		} else {
			HeadsUpLog.d("not support to clear notification");
		}
	}

	/**
	 * 是否已处理，如果false，则需要继续调用NotificationManager通知系统弹出状态栏
	 * 
	 * @param extraMap
	 *            push sdk解析的参数
	 * @param id
	 *            系统通知id
	 * @param n
	 *            系统通知
	 * @param factory
	 *            构造器工厂
	 * @return 是否已处理
	 */
	public boolean handleNotify(Map<String, String> extraMap, int id, Notification n, BuilderFactory factory) {
		if (!isOsSupport()) {
			HeadsUpLog.w("notify not support");
			return false;
		}

		// 如果正在播放提示音，收到下一个消息就停止声音
		mPlayer.stop(getContext(), "notify");

		String pkgName = NotificationUtils.getTargetPackage(n);
		// On rejection, cancel removes any visible card or cached entry with this id before the
		// caller posts the notification to the status bar.
		if (!canHeadsUp(extraMap, pkgName)) {
			HeadsUpLog.w("not notify by headsup:" + id);
			cancel(id);
			return false;
		}

		int style = HeadsUpUtils.resolveHeadsUpStyle(extraMap);
		int appUIType = HeadsUpUtils.resolveHeadsUpUiType(extraMap);

		HeadsUpNotification.Builder builder = null;
		if (factory != null) {
			// The factory picks a builder for the style and UI type, both -1 when their keys are
			// absent; a null factory or null builder sends the message to the status bar.
			builder = factory.createCustomBuilder(style, appUIType);
		}

		if (builder == null) {
			HeadsUpLog.w("not notify by headsup:" + id);
			cancel(id);
			return false;
		}

		// The keys are copied into the notification because later steps read them from there:
		// setNotification resolves the style from n, and onReceive reads headsup_rs_dsec from
		// hun.n.
		HeadsUpUtils.cpMapToNotification(extraMap, n, "is_headsup_mode");
		HeadsUpUtils.cpMapToNotification(extraMap, n, "headsup_style");
		HeadsUpUtils.cpMapToNotification(extraMap, n, "headsup_timeout");
		HeadsUpUtils.cpMapToNotification(extraMap, n, "headsup_title");
		HeadsUpUtils.cpMapToNotification(extraMap, n, "headsup_desc");
		HeadsUpUtils.cpMapToNotification(extraMap, n, "mipush_custom_extra");
		// 专为重新规划时添加
		HeadsUpUtils.cpMapToNotification(extraMap, n, "headsup_rs_dsec");

		// build fills in a DefaultCardView when the factory's builder set no content view.
		HeadsUpNotification hun = builder.setId(id).setNotification(n).build();

		// 锁屏显示策略判断
		if (ToolUtils.isKeyguardLocked(getContext())) {
			int mode = hun.keyguardLockedMode;
			if (mode == HeadsUpNotification.MODE_DISCARDED_WHEN_KEYGUARD_LOCKED) {
				HeadsUpLog.w("discard this message in keyguard locked mode");
				return true;
			}

			if (mode == HeadsUpNotification.MODE_RECOVERED_WHEN_KEYGUARD_UNLOCKED) {
				HeadsUpLog.w("cache this message to wait keyguard unlocked");
				HeadsUpNotification lastSnoozed = mLastSnoozedCache;
				// Only one card is cached; a newer one replaces it, and listeners learn which card
				// was dropped through onSnoozedNotificationReplaced.
				if (lastSnoozed != null) {
					HeadsUpNotificationListener listener = mListeners.get(lastSnoozed.style);
					// 回调给子类服务
					if (listener != null) {
						listener.onSnoozedNotificationReplaced(lastSnoozed, hun);
					}
					// 回调给全局服务
					HeadsUpNotificationListener wildcardListener = mListeners.get(-1);
					if (wildcardListener != null && wildcardListener != listener) {
						wildcardListener.onSnoozedNotificationReplaced(lastSnoozed, hun);
					}
				}
				mLastSnoozedCache = hun;
				return false;
			}

			if (mode == HeadsUpNotification.MODE_STATUSBAR_WHEN_KEYGUARD_LOCKED) {
				HeadsUpLog.w("notify to statusbar because keyguard locked " + id);
				return false;
			}
		}

		// 通知渠道是否已关闭
		if (hun.discardWhenChannelClosed) {
			// The channel is looked up among the target package's channels; IMPORTANCE_NONE means
			// the user blocked it, so returning true drops the message without the caller posting
			// it either.
			NotificationChannel notificationChannel = NotificationManagerHelper.from(getContext(), pkgName).getNotificationChannel(hun.n.getChannelId());
			if (notificationChannel != null && notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
				HeadsUpLog.w("discard this message, because channel closed");
				return true;
			}
		}

		notify(hun);
		return true;
	}

	private void notify(HeadsUpNotification n) {
		// A negative style, such as the -1 given when headsup_style is absent, is logged and not
		// shown.
		if (n == null || n.style < 0) {
			HeadsUpLog.w("notify fail, because params invalid: " + n);
			return;
		}
		mViewDisplay.show(n);
	}


	/**
	 * Runs after unlock: searches the package's active notifications for the cached id with
	 * is_headsup_mode in its extras, which handleNotify copied there. Only when found is the
	 * status-bar copy cancelled and the same object shown again through recoverBuilder, marked
	 * recovered and with suppressEffects set; if the user already removed it, nothing is shown.
	 */
	private void tryScheduleNotificationInQueued(HeadsUpNotification hun) {
		NotificationManagerHelper notificationManagerHelper = NotificationManagerHelper.from(getContext(), hun.pkgName);
		List<StatusBarNotification> list = notificationManagerHelper.getActiveNotifications();

		// 从通知栏中找到这条通知
		StatusBarNotification sourceSbn = null;
		if (list != null && list.size() > 0) {
			for (StatusBarNotification sbn : list) {
				if (sbn.getNotification() == null) {
					continue;
				}

				// 判断是否是悬浮，判断id是否相同
				if (sbn.getId() == hun.id && Boolean.parseBoolean(sbn.getNotification().extras.getString("is_headsup_mode"))) {
					sourceSbn = sbn;
					break;
				}
			}
		}

		// 从bar中干掉且自己控制
		if (sourceSbn != null) {
			notificationManagerHelper.cancel(sourceSbn.getId());
			HeadsUpLog.d("cancel and reschedule:" + sourceSbn);

			HeadsUpNotification.Builder builder = HeadsUpNotification.Builder.recoverBuilder(getContext(), hun);
			builder.setSuppressEffects(true);
			notify(builder.build());
		}
	}

	/**
	 * 提供给系统接收器映射过来，目前处理锁屏和解锁动作
	 * 
	 * @param intent
	 *            数据
	 */
	public void onReceive(Intent intent) {
		if (!isOsSupport()) {
			HeadsUpLog.w("receive not support");
			return;
		}

		if (intent == null) {
			return;
		}

		String intentAction = intent.getAction();
		HeadsUpLog.d("receiver action:" + intentAction);

		// Screen off only tells the display controller that the keyguard is locking; the cache is
		// not touched.
		if (Intent.ACTION_SCREEN_OFF.equals(intentAction)) {
			mViewDisplay.keyguardLocked();
			return;
		}

		if (Intent.ACTION_USER_PRESENT.equals(intentAction)) {
			// 取出缓存后立即置空
			final HeadsUpNotification hun = mLastSnoozedCache;
			mLastSnoozedCache = null;
			HeadsUpLog.d("reschedule hun:" + hun);
			if (hun == null) {
				return;
			}

			// 当消息通发现通知栏上还有这条对象悬浮通知，则把它干掉然后再重新循环利用

			String resultSec = (String) NotificationUtils.resolveNotification(hun.n, "headsup_rs_dsec");
			// headsup_rs_dsec holds seconds as a float, 1.0 by default; for example "2.5" gives
			// 2500 ms, and the long cast drops any part below a millisecond.
			float sec = ToolUtils.parseFloat(resultSec, 1.0F);
			long delayMillis = (long) (sec * 1000);
			HeadsUpLog.d("reschedule sec:" + resultSec + " " + delayMillis);

			// 消息队列
			QueuedWork.postDelayed(new Runnable() {
				@Override
				public void run() {
					tryScheduleNotificationInQueued(hun);
				}
			}, delayMillis);
		}

	}

	/**
	 * 注册服务端回调
	 * 
	 * @param style
	 *            指定styleId
	 * @param listener
	 *            监听器
	 */
	public void registerListener(int style, HeadsUpNotificationListener listener) {
		if (!isOsSupport()) {
			HeadsUpLog.w("register not support");
			return;
		}

		if (listener == null) {
			return;
		}

		// Writes are serialized on the listener interface's class object; put replaces any
		// listener already stored for that style, and style -1 registers the catch-all.
		synchronized (HeadsUpNotificationListener.class) {
			mListeners.put(style, listener);
		}
	}

	/**
	 * 注销服务端回调
	 * 
	 * @param style
	 *            指定styleId
	 */
	public void unregisterListener(int style) {
		if (!isOsSupport()) {
			HeadsUpLog.w("unregister not support");
			return;
		}

		synchronized (HeadsUpNotificationListener.class) {
			mListeners.remove(style);
		}
	}

	/**
	 * 全局获取服务单例
	 * 
	 * @param c 系统context
	 */
	public static HeadsUpManager getInstance(Context c) {
		// Double-checked locking on the volatile field makes one instance per process; the
		// application context is kept so the singleton holds no Activity. c must be non-null on
		// the first call.
		if (sInstance == null) {
			synchronized (HeadsUpManager.class) {
				if (sInstance == null) {
					if (isOsSupport()) {
						sInstance = new HeadsUpManager(c.getApplicationContext());
					} else {
						sInstance = new HeadsUpManager();
					}
				}
			}
		}

		return sInstance;
	}

}
