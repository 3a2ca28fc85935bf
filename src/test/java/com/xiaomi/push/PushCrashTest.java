/*
 * Exercises the plug-in's crash recorder end to end. CrashExceptionHandler writes rows into the
 * records table of crash.db, which the test reads through its own connection, and uploads go to a
 * LocalPushServer whose URL is set through a system property while the debug host switch is on.
 * The stages each depend on the rows the previous one left: deduplication, upload on a pong over
 * Wi-Fi, the 500-row cap, the online config switch, and an uncaught exception. tearDown undoes the
 * global state so that later tests do not inherit it.
 */
package com.xiaomi.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.xiaomi.channel.commonutils.android.CrashExceptionHandler;
import com.xiaomi.channel.commonutils.misc.DebugSwitch;
import com.xiaomi.push.service.OnlineConfig;
import com.xiaomi.push.service.PingPongCallbackAgent;
import com.xiaomi.xmpush.thrift.ConfigKey;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

import java.security.Permission;
import java.time.Duration;

import pushserver.LocalPushServer;

@RunWith(RobolectricTestRunner.class)
public class PushCrashTest {
    private LocalPushServer mServer;
    private SQLiteDatabase mDb;

    @After
    public void tearDown() {
        // Restores the default uncaught-exception handler first; the server and the database are
        // closed only if the test got as far as creating them.
        PushHost.stop();
        DebugSwitch.sDebugServerHost = false;
        if (mServer != null) {
            mServer.stop();
        }
        if (mDb != null) {
            mDb.close();
        }
    }

    private long count(String where) {
        // Counts all rows, or appends where as a raw SQL condition when it is given; for example,
        // count("cnt = 2") counts rows whose stack was seen twice.
        try (Cursor c = mDb.rawQuery("SELECT COUNT(*) FROM records" + (where == null ? "" : " WHERE " + where), null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private void addPendingRows(int n, String prefix) {
        // Inserts n rows in one transaction with status 0, the state the upload stage shows before
        // rows are marked uploaded.
        mDb.beginTransaction();
        for (int i = 0; i < n; i++) {
            ContentValues v = new ContentValues();
            v.put("stack", prefix + i);
            v.put("stack_sn", prefix + i);
            v.put("status", 0);
            v.put("pri", 1);
            mDb.insert("records", null, v);
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    @Test
    public void crashesAreStoredOnceCappedUploadedAndSwitchedOff() throws Exception {
        mServer = new LocalPushServer();
        // Posts reach the local server once this property holds its URL and
        // DebugSwitch.sDebugServerHost is true.
        ShadowSystemProperties.override("log.tag.debug.xmsf.cr", mServer.url());
        DebugSwitch.sDebugServerHost = true;
        Application app = PushHost.start();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // Opens the database the plug-in created under its database path, both for counting and
        // for writing rows directly.
        mDb = SQLiteDatabase.openDatabase(app.getDatabasePath("crash.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        PushHost.advance(Duration.ofMinutes(2));

        // the same stack twice is one row counted twice; 13 other stacks are 13 more rows
        IllegalStateException twice = new IllegalStateException("twice");
        CrashExceptionHandler.caughtSafeException(twice, 1);
        CrashExceptionHandler.caughtSafeException(twice, 1);
        for (int i = 0; i < 13; i++) {
            CrashExceptionHandler.caughtSafeException(new IllegalStateException("crash " + i), 1);
        }
        // The writes happen off the test thread, so the count is polled until 14 rows exist and
        // one of them has cnt 2.
        PushHost.await("14 rows", () -> count(null) == 14 && count("cnt = 2") == 1);
        assertEquals(0, mServer.posts().size());

        // on Wi-Fi a pong uploads them in batches of 12, and code 0 marks them uploaded
        PushHost.advance(Duration.ofMinutes(2));
        PingPongCallbackAgent.onPong();
        PushHost.await("upload", () -> count("status = 1") == 14);
        Thread.sleep(500); // the upload loop ends with one more query after 100 ms
        assertEquals(2, mServer.posts().size());
        // The 14 rows split into a first post of 12 and a second post of 2.
        assertEquals(12, new JSONArray(mServer.posts().get(0).get("report")).length());
        assertEquals(2, new JSONArray(mServer.posts().get(1).get("report")).length());

        // at 500 rows the uploaded ones make room; with none uploaded nothing more is written
        addPendingRows(486, "old ");
        // The 14 uploaded rows plus 486 pending make exactly 500; this crash purges the 14
        // uploaded rows and adds itself, leaving 486 + 1 = 487.
        CrashExceptionHandler.caughtSafeException(new IllegalStateException("at cap"), 1);
        PushHost.await("uploaded rows purged", () -> count(null) == 487);
        // 487 + 13 = 500 pending rows with none uploaded, so "past cap" has nothing to purge; the
        // sleep gives it time to be written before the count shows it was not.
        addPendingRows(13, "older ");
        CrashExceptionHandler.caughtSafeException(new IllegalStateException("past cap"), 1);
        Thread.sleep(300);
        assertEquals(500, count(null));

        // with the switch off nothing is saved
        mDb.delete("records", null, null);
        // Setting the switch to false stops saving; setting it back to null lets the following
        // crash be saved again.
        OnlineConfig.getInstance(app).updateValue(ConfigKey.ExceptionMonitorSwitch.getValue(), "false");
        CrashExceptionHandler.caughtSafeException(new IllegalStateException("off"), 1);
        OnlineConfig.getInstance(app).updateValue(ConfigKey.ExceptionMonitorSwitch.getValue(), null);
        CrashExceptionHandler.caughtSafeException(new IllegalStateException("on"), 1);
        PushHost.await("the crash after the switch", () -> count(null) == 1);
        assertEquals(0, count("stack LIKE '%: off%'"));

        // a real uncaught exception is saved, then the process is ended
        mDb.delete("records", null, null);
        // Every permission check passes except any exit call, which throws, so ending the process
        // cannot stop the test JVM.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            Thread worker = new Thread(() -> {
                throw new IllegalArgumentException("uncaught");
            }, "worker");
            worker.start();
            worker.join();
            // The worker's exception goes to the default handler the plug-in installed, which
            // saves a row with pri 3 and the exception's class as etype and kills the process,
            // which the shadow records.
            PushHost.await("the process is ended", () -> ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            // This is cleared in finally, so a timeout above cannot leave exit blocked for the
            // rest of the JVM.
            System.setSecurityManager(null);
        }
        assertEquals(1, count("pri = 3 AND etype = 'java.lang.IllegalArgumentException'"));
    }
}
