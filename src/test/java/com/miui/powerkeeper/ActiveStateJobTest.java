/*
 * Robolectric tests of app-active state. One serves an app's audio activity from a stub active-app
 * content provider and checks that the app's AppActiveConfigure row reads "true", then goes away
 * when the package is removed. The other starts background periods for two apps through the
 * checker's foreground observer and checks that a single alarm past both deadlines makes both apps
 * inactive. Both tests poll with 20 ms sleeps, at most 50 times, until the expected state shows
 * up.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.miui.powerkeeper.controller.ActiveStateController;
import com.miui.powerkeeper.provider.AppActiveConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class ActiveStateJobTest extends ManagerJobsBase {
    /** Whetstone's active-app provider: (type, package, uid, pid, level) rows of playing apps. */
    public static class WhetstoneActiveProvider extends ContentProvider {
        /**
         * Rows in column order type, package_name, uid, pid, level; static so the test can fill it
         * while Robolectric creates the provider instance.
         */
        static final List<Object[]> sRows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"type", "package_name", "uid", "pid", "level"});
            String last = uri.getLastPathSegment();
            for (Object[] row : sRows) {
                // A querybytype path returns every row; any other path returns the rows whose uid
                // matches the text after the last '|', so ".../com.example.music|10140" matches
                // uid 10140.
                if (uri.getPath().contains("querybytype") || last.endsWith("|" + row[2])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private String activeRow(int uid) throws Exception {
        try (Cursor c = mApp.getContentResolver().query(AppActiveConfigure.CONTENT_URI, null,
                "uid=?", new String[] {String.valueOf(uid)}, null)) {
            // Null when there is no row for the uid, which is how the removal check below sees the
            // row gone.
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("active")) : null;
        }
    }

    /** App-active rows follow an app's audio while it is in the background. */
    @Test
    public void activeRowsFollowBackgroundAudio() throws Exception {
        // Registered before startApp, so the app's queries to that authority reach the stub.
        Robolectric.setupContentProvider(WhetstoneActiveProvider.class, "com.miui.whetstone");
        install("com.example.music", 10140);
        PowerKeeperManager manager = startApp();
        ActiveStateController states = manager.getActiveStateController();
        manager.getAppActiveChecker().enable();
        states.enable();
        Bundle withActive = new Bundle();
        withActive.putInt("POLICY", 3); // restricted in the background unless active
        states.setUidPolicy(10140, withActive);

        // Whetstone reports the app playing audio.
        WhetstoneActiveProvider.sRows.add(new Object[] {2, "com.example.music", 10140, 4321, 0});
        // The URI ends in package|uid, the form the stub matches by uid.
        mApp.getContentResolver().notifyChange(Uri.parse(
                "content://com.miui.whetstone/activepolicymanager/querybyapp/com.example.music|10140"), null);
        // Each pass idles the main looper and sleeps 20 ms, so the wait lasts about one second at
        // most.
        for (int i = 0; i < 50 && !"true".equals(activeRow(10140)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("true", activeRow(10140));

        // The app goes away: its row goes with it.
        packageRemoved("com.example.music", 10140);
        for (int i = 0; i < 50 && activeRow(10140) != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(activeRow(10140));
    }

    /** An alarm past two background apps' deadlines ends both apps' periods at once. */
    @Test
    public void alarmEndsEveryDuePeriod() throws Exception {
        CoreTestSupport.startAfresh(mApp);
        // Stubs isInteractive to true, so the screen counts as on when the apps leave the
        // foreground.
        addService(android.content.Context.POWER_SERVICE, android.os.IPowerManager.class, "isInteractive", args -> true);
        PowerKeeperManager manager = startApp();
        AppActiveChecker checker = manager.getAppActiveChecker();
        checker.enable();
        Bundle policy = new Bundle();
        policy.putInt(AppActiveChecker.KEY_POLICY, AppActiveChecker.POLICY_ACTIVE_CHECKER_ENABLE);
        policy.putInt(AppActiveChecker.KEY_DELAY_PERIOD_MINUTE, 10);
        // The checker's private observer, and below its alarm listener, are read by reflection so
        // the test can feed them events directly.
        PowerKeeperInterface.IForegroundActivitiesChangedListener activities =
                ReflectionHelpers.getField(checker, "mProcessObserver");
        for (int uid : new int[] {10141, 10142}) {
            checker.setUidPolicy(uid, policy);
            // Waits until getUidPolicy reports the 10-minute delay, so the period below starts
            // under the new policy.
            for (int i = 0; i < 50 && checker.getUidPolicy(uid).getInt(AppActiveChecker.KEY_DELAY_PERIOD_MINUTE) != 10; i++) {
                Thread.sleep(20);
            }
            // the app leaves the foreground with the screen on: a 10-minute period starts
            activities.onForegroundActivitiesChanged(uid, true);
            activities.onForegroundActivitiesChanged(uid, false);
            // Right after leaving the foreground the app is still active, as its period has only
            // begun.
            assertTrue(checker.getAppActive(uid));
        }

        // the phone slept through both periods; the next alarm finds both deadlines passed
        PowerKeeperInterface.IAlarmHappenListener alarm = ReflectionHelpers.getField(checker, "mAlarmHappenListener");
        // Eleven minutes past now lies beyond both 10-minute deadlines.
        alarm.onAlarmHappen(SystemClock.elapsedRealtime() + 11 * 60 * 1000);
        // Waits until both apps turn inactive, bounded at 50 polls of 20 ms.
        for (int i = 0; i < 50 && (checker.getAppActive(10141) || checker.getAppActive(10142)); i++) {
            Thread.sleep(20);
        }
        assertFalse(checker.getAppActive(10141));
        assertFalse(checker.getAppActive(10142));
    }
}
