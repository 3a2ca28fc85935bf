/*
 * Static helpers for the heads-up feature: reading do-not-disturb and the floating setting,
 * checking that an activity's manifest meta-data declares a style, moving keys between push extra
 * maps and notification extras, parsing style and UI type, hiding status-bar items, and choosing a
 * card's title and text. Platform methods that are not public, getZenMode and the status-bar
 * disable call, are reached by reflection through JavaCalls.
 */
package com.xiaomi.push.headsup;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.channel.commonutils.reflect.JavaCalls;
import com.xiaomi.push.service.NotificationUtils;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.P)
class HeadsUpUtils {

	/**
	 * These bits are ORed into the mask disableStatusBar sends when hiding.
	 */
	private static final int DISABLE_SYSTEM_INFO = 0x00100000;
	private static final int DISABLE_CLOCK = 0x00800000;
	private static final int DISABLE_NOTIFICATION_ICONS = 0x00020000;


	/**
	 * 是否处于勿扰模式且禁止了悬浮通知显示
	 * 
	 * @param c 系统context
	 * @return 勿扰模式下禁止悬浮时返回true
	 */
	static boolean isDndModeAndDisableFloat(Context c) {
		// 1、检测免打扰模式
		if (!isDndMode(c)) {
			return false;
		}

		// 2、检测是否支持悬浮通知
		try {
			// A value of 1, which is also the default when the setting is absent, makes this
			// return true; any exception is logged and gives false.
			int floatMode = Settings.System.getInt(c.getContentResolver(), "show_notification", 1);
			HeadsUpLog.d("isDndMode disable float:" + floatMode);
			return floatMode == 1;
		} catch (Exception e) {
			HeadsUpLog.w("isDndMode disable float error:" + e);
		}
		return false;
	}

	static boolean isDndMode(Context c) {
		// getZenMode 返回 1 即 ZEN_MODE_IMPORTANT_INTERRUPTIONS
		NotificationManager n = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only zen mode 1 counts as do-not-disturb; any other mode or a null result returns false.
		Integer zenMode = (Integer) JavaCalls.callMethod(n, "getZenMode");
		HeadsUpLog.d("isDndMode getZenMode:" + zenMode);
		return zenMode != null && zenMode == 1;
	}

	static boolean checkComponentSupportStyle(Context context, ComponentName componentName, int headsUpStyle) {
		// 检查 componentName 是否在mainfest中
		try {
			Intent intent = new Intent();
			intent.setComponent(componentName);

			// getActivityInfo throws when the component is not installed, and the catch turns that
			// into false; style 0 passes as soon as the activity exists.
			ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);

			if (headsUpStyle == 0) {
				return true;
			}

			Bundle bundle = activityInfo.metaData;
			if (bundle != null) {
				String supportStyle = bundle.getString("supportStyle");
				String targetStyleName = HeadsUpConstants.getStyleStr(headsUpStyle);
				HeadsUpLog.d("check supportStyle:" + targetStyleName + " in " + supportStyle);
				// supportStyle lists names separated by '|', for example "a|b", and a match needs
				// the exact name from HeadsUpConstants.getStyleStr; when the key is absent, split
				// throws and the catch returns false.
				for (String styleName : supportStyle.split("\\|")) {
					if (styleName.equals(targetStyleName)) {
						return true;
					}
				}
			}

		} catch (Exception e) {
		}
		return false;
	}

	static void cpNotificationToMap(Notification n, Map<String, String> map, String key) {
		if (n == null || map == null || TextUtils.isEmpty(key)) {
			HeadsUpLog.w("cp n to map fail:" + key);
			return;
		}

		NotificationUtils.cpBundleToMap(n.extras, map, key);
	}

	/**
	 * Extras are created when missing so the copy has a target; bad arguments are only logged.
	 */
	static void cpMapToNotification(Map<String, String> map, Notification n, String key) {
		if (map != null && n != null && !TextUtils.isEmpty(key)) {
			if (n.extras == null) {
				n.extras = new Bundle();
			}
			NotificationUtils.cpMapToBundle(map, n.extras, key);
		} else {
			HeadsUpLog.w("cp map to n fail:" + key);
		}
	}

	/**
	 * Both resolvers are called with either a map or a notification and read the key through
	 * NotificationUtils.getValue, falling back to -1 when the value does not parse.
	 */
	static int resolveHeadsUpUiType(Object object) {
		return ToolUtils.parseInt(NotificationUtils.getValue(object, "headsup_ui_type", ""), -1);
	}

	static int resolveHeadsUpStyle(Object object) {
		return ToolUtils.parseInt(NotificationUtils.getValue(object, "headsup_style", ""), -1);
	}

	static boolean disableStatusBar(Context context, boolean isHiddenNotification) {
		boolean succ = false;

		try {
			final Object statusBarManager = context.getSystemService("statusbar");
			if (statusBarManager != null) {
				// 隐藏或打开，显示时要传全量标识位
				final int disableFlags = isHiddenNotification ? (DISABLE_SYSTEM_INFO | DISABLE_CLOCK | DISABLE_NOTIFICATION_ICONS) : 0x00000000;
				JavaCalls.callMethodOrThrow(statusBarManager, "disable", disableFlags);
				// succ turns true only when the reflective call returned without throwing.
				succ = true;
			}
		} catch (Exception e) {
			HeadsUpLog.w("disable statusbar error:" + e);
		}

		HeadsUpLog.d("disable statusbar succ:" + succ + " isHidden:" + isHiddenNotification);
		return succ;
	}

	/**
	 * 提取通知内容
	 * 
	 * @param n 系统通知对象
	 * @return 返回内容
	 */
	static String resolveContent(Notification n) {
		// A non-empty headsup_desc wins over the notification's usual text; null extras or no text
		// give an empty string, never null.
		CharSequence data = null;
		if (n.extras != null) {
			data = n.extras.getCharSequence("headsup_desc");
			if (TextUtils.isEmpty(data)) {
				data = NotificationUtils.resolveContent(n);
			}
		}

		return data != null ? data.toString() : "";
	}

	/**
	 * 提取通知标题
	 * 
	 * @param n 系统通知对象
	 * @return 返回内容
	 */
	static String resolveTitle(Notification n) {
		// Same order as resolveContent: a non-empty headsup_title first, then the notification's
		// usual title, then an empty string.
		CharSequence data = null;
		if (n.extras != null) {
			data = n.extras.getCharSequence("headsup_title");
			if (TextUtils.isEmpty(data)) {
				data = NotificationUtils.resolveTitle(n);
			}
		}

		return data != null ? data.toString() : "";
	}

}
