/*
 * Sets an ImageView to an installed package's icon, taken from the package manager. If the package
 * is not found, it falls back to the platform's default activity icon. One lazily created instance
 * holds the application context.
 */
package com.miui.powerkeeper.ui.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.ImageView;

/**
 * Puts an installed app's launcher icon into an image view.
 */
public class ApkIconHelper {
    private static final String TAG = "ApkIconHelper";
    private static ApkIconHelper sInstance;
    private final Context mContext;

    private ApkIconHelper(Context context) {
        // Keeps the application context, so the activity that creates the singleton is not held.
        mContext = context.getApplicationContext();
    }

    public static synchronized ApkIconHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ApkIconHelper(context);
        }
        return sInstance;
    }

    public void loadInstalledAppLauncher(ImageView imageView, String packageName) {
        try {
            imageView.setImageDrawable(mContext.getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no icon for " + packageName);
            imageView.setImageDrawable(mContext.getPackageManager().getDefaultActivityIcon());
        }
    }
}
