/*
 * Watches the secure setting privacy_status_<package>. On each change, if privacy is no longer
 * enabled for this app, it deletes all stored Analytics events. Callbacks run on the
 * PowerKeeperManager thread through mHandler.
 */
package com.miui.powerkeeper.analysis;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MiuiSettings;
import android.provider.Settings;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.utils.Utils;
import com.xiaomi.analytics.Analytics;

public class PrivacyAuthorizationObserver {

	private final Handler mHandler = new Handler(PowerKeeperManager.getThread().getLooper());
    private ContentObserver mAuthorizeRecallObserver = new ContentObserver(mHandler) {

    	@Override
    	public void onChange(boolean selfChange) {
    		super.onChange(selfChange);
    		// The check uses the global Utils context and its own package, not the context passed
    		// to register.
    		if (!MiuiSettings.Privacy.isEnabled(Utils.APP_CONTEXT, Utils.APP_CONTEXT.getPackageName())) {
    			Analytics.getInstance(Utils.APP_CONTEXT).deleteAllEvents();
			}
    	}
    };

    public void register(Context context){
        String name = "privacy_status_" + context.getPackageName();
        Uri uri = Settings.Secure.getUriFor(name);
        // Passing true for descendants also reports changes under this setting's URI.
        context.getContentResolver().registerContentObserver(uri, true, mAuthorizeRecallObserver);
    }

    public void unregister(Context context){
        if(mAuthorizeRecallObserver!=null){
            context.getContentResolver().unregisterContentObserver(mAuthorizeRecallObserver);
        }
    }
}
