/*
 * Static helpers for boolean flags in the app's default SharedPreferences, battery level from the
 * sticky battery broadcast, a list of non-system launcher apps, and pass-throughs of two build
 * flags. Each call is stateless and reaches preferences or services only through the given
 * Context.
 */
package com.miui.powerkeeper.ui.model;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import miui.os.Build;

public class MiuiUtils{
	/**
	 * Returns defaultValue when the key is absent.
	 */
	public static boolean getSharedPreferences(Context context, String key, boolean defaultValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(key, defaultValue);
	}

	public static void setSharedPreferences(
			Context context, String key, boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean(key, value);
		// commit writes synchronously, so the value is stored when this method returns.
		edit.commit();
	}

	public static boolean hasSharedPreferences(Context context,
			String ROG_POWER_SPLIT_HASH) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		// True for any stored key, whatever its value type.
		return sp.contains(ROG_POWER_SPLIT_HASH);

	}

	public static void removeSharedPreferences(Context context, String remove) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				context);
		SharedPreferences.Editor edit = sp.edit();
		edit.remove(remove);
		edit.commit();
	}

	public static int getBatteryPercentage(Intent intent) {
		int level = intent.getIntExtra("level", 0);
		int scale = intent.getIntExtra("scale", 100);
		// Integer percent, rounded down; missing extras default to level 0 and scale 100. Level
		// 45, scale 100 gives 45; level 3, scale 4 gives 300 / 4 = 75.
		return (level * 100) / scale;
	}

	public static int getBatteryPercent(Context context) {
		// A null receiver returns the current sticky battery intent without subscribing to
		// updates.
		Intent intent = context.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return getBatteryPercentage(intent);
	}

	public static ArrayList getThirdPartApps(Context context){  
		ArrayList list = new ArrayList();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// One entry per launcher activity, so a package with several launcher activities is added
		// once for each.
		List<ResolveInfo> lists = context.getPackageManager().queryIntentActivities(intent, 0);
		for (int i = 0; i < lists.size(); i++) {
			ApplicationInfo pkg = lists.get(i).activityInfo.applicationInfo;
			// Skips apps whose uid is below 10000, then any flagged as system apps.
			if (pkg.uid < 10000){
				continue;
			}
			if ((pkg.flags & ApplicationInfo.FLAG_SYSTEM) != 0){
				continue;
			}
			list.add(pkg.packageName);
		}
		return list;  
	}
	
	public static boolean isCTABuild(){
		return Build.IS_CTA_BUILD;
	}
	
	public static boolean isCTSBuild(){
		return Build.IS_CTS_BUILD;
	}
}
