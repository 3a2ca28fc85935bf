/*
 * Installs an app from the system image on request. An "install" intent names the app and its
 * package, and the package manager is asked whether that package exists. Only when it is absent
 * and the apk file is present is the silent install helper called. IntentService handles each
 * intent on one worker thread in turn, so two requests never install at the same time.
 */
package com.miui.powerkeeper.googlebase;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.miui.powerkeeper.utils.Utils;

import java.io.File;

/**
 * Action "install" with extras appName and packageName: installs the app's apk kept on the system
 * image under /system/data-app/<appName>/<appName>.apk, unless the package is already there.
 */
public class GoogleBaseAppInstallService extends IntentService {
    private static final String TAG = "PowerKeeper.GoogleBaseAppInstall";
    private static final String APK_DIR = "/system/data-app/";

    public GoogleBaseAppInstallService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"install".equals(intent.getAction())) {
            return;
        }
        String appName = intent.getStringExtra("appName");
        String packageName = intent.getStringExtra("packageName");
        if (appName == null || packageName == null) {
            Log.e(TAG, "no app to install");
            return;
        }
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            Log.d(TAG, packageName + " already installed");
            return;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed yet
        }
        // For appName Foo the file is /system/data-app/Foo/Foo.apk.
        File apk = new File(APK_DIR + appName, appName + ".apk");
        if (!apk.exists()) {
            Log.e(TAG, "apk not found: " + apk);
            return;
        }
        Utils.installApkSilently(this, apk.getPath());
    }
}
