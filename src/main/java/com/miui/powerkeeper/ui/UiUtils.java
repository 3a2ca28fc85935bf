/*
 * Reads system bar sizes and navigation/gesture settings, and sets a window flag on an activity
 * depending on whether a full-screen gesture line is showing. The two bar heights and the
 * navigation-bar result are cached in static fields after the first lookup, using -1 or null to
 * mean "not yet computed". adaptFullScreenGestureLine works out visibility on the calling thread
 * through isGestureLineVisible, which combines four checks. It then posts updateWindowConfig to
 * the activity's UI thread to add or clear the flag.
 */
package com.miui.powerkeeper.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.ServiceManager;
import android.provider.MiuiSettings;
import android.provider.Settings;
import android.util.Log;
import android.view.IWindowManager;
import android.view.Window;

import com.miui.powerkeeper.utils.CommonAdapter;

public class UiUtils {
    /**
     * -1 means not yet looked up; after the first call the field holds a pixel size or 0, so the
     * resource lookup runs once per process.
     */
    private static int mNavigationBarHeight = -1;
    private static int mStatusBarHeight = -1;

    public static int getNavigationBarHeight(Context context) {
        if (mNavigationBarHeight != -1) {
            return mNavigationBarHeight;
        }
        // Set to 0 before the lookup so that a missing resource is cached too; later calls then
        // return 0 at once instead of retrying.
        mNavigationBarHeight = 0;
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the framework has no such dimen, which is why only id > 0
        // is used.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            mNavigationBarHeight = resources.getDimensionPixelSize(id);
        }
        return mNavigationBarHeight;
    }

    public static int getStatusBarHeight(Context context) {
        if (mStatusBarHeight != -1) {
            return mStatusBarHeight;
        }
        mStatusBarHeight = 0;
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            mStatusBarHeight = resources.getDimensionPixelSize(id);
        }
        return mStatusBarHeight;
    }

    /**
     * null means unknown; after a successful check the Boolean holds the answer for every later
     * call.
     */
    private static Boolean mHasNavBar = null;

    /**
     * @return true: has navigation bar, false: not
     */
    public static boolean hasNavigationBar(Context context) {
        try {
            if (mHasNavBar != null) {
                return mHasNavBar;
            }
            IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
            mHasNavBar = CommonAdapter.hasNavigationBar(wm, context);
            return mHasNavBar;
        } catch (Exception e) {
            // On any failure, such as the window service being unavailable, this reports a
            // navigation bar without caching it, so the next call tries again.
            return true;
        }
    }

    public static boolean isScreenButtonHidden(Context context) {
        // There is no catch here, so an exception reaches the caller; isGestureLineVisible catches
        // it and returns false.
        return MiuiSettings.Global.getBoolean(context.getContentResolver(), "force_fsg_nav_bar");
    }

    public static boolean isSupportGestureLine(Context context) {
        try {
            return MiuiSettings.Global.getBoolean(context.getContentResolver(), "use_gesture_version_three");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static final String HIDE_GESTURE_LINE = "hide_gesture_line";
    private static final String FORCE_FSG_NAV_BAR = "force_fsg_nav_bar";
    private static final String USE_GESTURE_VERSION_THREE = "use_gesture_version_three";

    public static boolean isEnableGestureLine(Context context) {
        // An absent setting reads as 0, which counts as enabled; any nonzero value means the line
        // is hidden.
        return Settings.Global.getInt(context.getContentResolver(), "hide_gesture_line", 0) == 0;
    }

    public static boolean isGestureLineVisible(Activity activity) {
        // A missing, destroyed or finishing activity is reported as having no visible line.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return false;
        }
        try {
            // the gesture line is shown only when all of these hold
            boolean hasNavigationBar = UiUtils.hasNavigationBar(activity);
            boolean screenButtonHidden = UiUtils.isScreenButtonHidden(activity);
            boolean supportGestureLine = UiUtils.isSupportGestureLine(activity);
            boolean enableGestureLine = UiUtils.isEnableGestureLine(activity);
            return hasNavigationBar && screenButtonHidden && supportGestureLine && enableGestureLine;
        } catch (Exception e) {
            Log.e("GestureLine", "error:", e);
        }
        return false;
    }

    public static void adaptFullScreenGestureLine(final Activity context) {
        try {
            if (context == null || context.isDestroyed() || context.isFinishing()) {
                return;
            }
            // Visibility is worked out before posting, so the settings reads happen on the calling
            // thread and only the window change runs on the UI thread.
            final boolean visible = isGestureLineVisible(context);
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateWindowConfig(context, visible);
                }
            });
        } catch (Exception e) {
            Log.e("GestureLine", "error:", e);
        }
    }

    private static void updateWindowConfig(Activity activity, boolean visible) {
        // Checked again because the posted Runnable can run after the activity has started
        // finishing.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        Window localWindow = activity.getWindow();
        String text;
        if (visible) {
            // The same flag constant is added or cleared on each call, so repeating a call with
            // the same visibility leaves the window unchanged.
            localWindow.addFlags(134217728);
            text = "addFlags";
        } else {
            localWindow.clearFlags(134217728);
            text = "clearFlags";
        }
        Log.i("GestureLine", text);
    }


}
