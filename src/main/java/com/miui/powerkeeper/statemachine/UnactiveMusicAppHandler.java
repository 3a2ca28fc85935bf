/*
 * On the devices whose codenames are listed in init, kills apps from a configured package list
 * once they have been in the background without audio for mCleanTaskDelaySecond seconds. The audio
 * listener and the foreground listener each create a CleanTask when a listed uid is both
 * backgrounded and silent. Each one cancels the task when the app plays audio or comes back to the
 * foreground. A CleanTask sets an exact alarm whose broadcast reaches mReceiver. mReceiver posts
 * MSG_KILL_APP, and handleMessage re-checks foreground, audio and lock state before killing and
 * logging. Pending tasks live in the static CleanTasks map keyed by package name, which both
 * listeners and the receiver access under mTaskLock. init must run first, since it creates the
 * singleton and registers everything through prepare.
 */
package com.miui.powerkeeper.statemachine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.LocalLog;
import android.util.Slog;
import android.util.SparseBooleanArray;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.powerkeeper.utils.Utils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.process.ProcessConfig;
import miui.process.ProcessManager;

public class UnactiveMusicAppHandler extends Handler {

    private static final String TAG = "UnactiveMusicAppHandler";
    private static final String CLEAN_MUSIC_TASK_ACTION = "com.miui.powerkeeper.clean_music_task";
    private static final String D_TAG = "cleanUnactiveMusicApp";
    /**
     * Guards CleanTasks and the list rebuild so that scheduling, cancelling and alarm handling for
     * a package do not interleave.
     */
    private final Object mTaskLock = new Object();
    private static final long SECOND_TO_MILLISECOND = 1000L;
    public static Map<String, CleanTask> CleanTasks = new HashMap<>();
    public static boolean DEBUG = false;
    private static final int MSG_KILL_APP = 1;
    private Context mContext;
    private AlarmManager mAlarmManager;
    private PowerKeeperInterface.ForegroundActivitiesChangedCallback mForegroundActivitiesChangedCallback;
    private List<String> PkgList = new ArrayList<>();
    private static UnactiveMusicAppHandler sInstance = null;
    private LocalLog mLocalLog = new LocalLog(256);
    /**
     * Default delay of 600 seconds, which is 600,000 ms from the moment the task is created.
     */
    private int mCleanTaskDelaySecond = 600;
    /**
     * Last reported audio state per uid; SparseBooleanArray.get returns false for an unseen uid,
     * which counts as silent.
     */
    private SparseBooleanArray mUidAudioState = new SparseBooleanArray();

    private static List<String> mSupportDeviceList = new ArrayList<>();
    private PowerKeeperManager mPowerKeeperManager;
    private CloudFunctionConfig.ICloudFunctionListener mCloudObserver = new CloudFunctionConfig.ICloudFunctionListener() {
        @Override
        public void onCloudFunctionUpdated() {
            updateMusicAppList();
        }
    };

    private PowerKeeperInterface.IAppActiveChangedListener mAudioObserver
            = new PowerKeeperInterface.IAppActiveChangedListener() {
        @Override
        public void onAppActiveChange(int uid, boolean isArtiveAudio) {
            String pkgName = PackageUtil.getPackageNameByUid(Utils.APP_CONTEXT, uid);
            // Packages outside PkgList are ignored entirely, so audio state is recorded only for
            // listed apps.
            if (!PkgList.contains(pkgName)) {
                return;
            }
            mUidAudioState.put(uid, isArtiveAudio);
            synchronized (mTaskLock) {
                if (!isArtiveAudio && !mPowerKeeperManager.isUidForeground(uid)) {
                    if (DEBUG) {
                        Slog.w(TAG, "Music App pkg AudioUnactive and in background:" + pkgName);
                    }
                    // The CleanTask constructor itself sets the alarm and enters the task in
                    // CleanTasks; the local is kept only for logging.
                    CleanTask task = new CleanTask(mContext, uid, pkgName);
                    if (DEBUG) {
                        Slog.w(TAG, String.format("cleaning Music App:[%d, %s]", task.uid, task.pkgName));
                    }
                } else if (isArtiveAudio && CleanTasks.containsKey(pkgName)) {
                    CleanTask task = CleanTasks.get(pkgName);
                    if (task.cancel()) {
                        if (DEBUG) {
                            Slog.w(TAG, String.format("Clean task cancel:[%d, %s]", task.uid, task.pkgName));
                        }
                    }
                }
            }
        }
    };

    private PowerKeeperInterface.IForegroundActivitiesChangedListener mForegroundObserver
            = new PowerKeeperInterface.IForegroundActivitiesChangedListener() {
        @Override
        public void onForegroundActivitiesChanged(int uid, boolean foregroundActivities) {
            String pkgName = PackageUtil.getPackageNameByUid(Utils.APP_CONTEXT, uid);

            if (!PkgList.contains(pkgName)) {
                return;
            }

            synchronized (mTaskLock) {
                // Mirrors the audio listener: leaving the foreground while silent schedules a
                // kill, and returning cancels it.
                if (!foregroundActivities && !mUidAudioState.get(uid)) {
                    if (DEBUG) {
                        Slog.w(TAG, "Music App switch to background and audio unactive : pkg:" + pkgName);
                    }
                    CleanTask task = new CleanTask(mContext, uid, pkgName);
                    if (DEBUG) {
                        Slog.w(TAG, String.format("cleaning Music App:[%d, %s]", task.uid, task.pkgName));
                    }
                } else if (foregroundActivities && CleanTasks.containsKey(pkgName)) {
                    CleanTask task = CleanTasks.get(pkgName);
                    if (task.cancel()) {
                        if (DEBUG) {
                            Slog.w(TAG, String.format("Clean task cancel:[%d, %s]", task.uid, task.pkgName));
                        }
                    }
                }
            }

        }
    };


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DEBUG) {
                Slog.d(TAG, "receive: " + action);
            }
            synchronized (mTaskLock) {
                if (CLEAN_MUSIC_TASK_ACTION.equals(action)) {
                    String pkgName = intent.getStringExtra("pkgName");
                    if (DEBUG) {
                        Slog.d(TAG, String.format("CleanUnactiveMusicApp, pkg name: %s", pkgName));
                    }
                    if (pkgName == null) {
                        Slog.e(TAG, "Get package name of the clean task failed.");
                        return;
                    }
                    // A missing entry means the task was cancelled or already finished, so a late
                    // alarm does nothing.
                    if (!CleanTasks.containsKey(pkgName)) {
                        Slog.e(TAG, String.format("Clean task list doesn't contain %s", pkgName));
                        return;
                    }
                    CleanTask task = CleanTasks.get(pkgName);
                    String taskPkgName = task.pkgName;
                    int uid = task.uid;
                    Slog.w(TAG, task.pendingIntent.toString());
                    if (DEBUG) {
                        Slog.w(TAG, String.format("Clean task timer alarmed: [%d, %s]", uid, taskPkgName));
                    }
                    // The kill is posted rather than done here, so handleMessage can re-check
                    // state on the handler's looper. The map entry is removed right after, so a
                    // new task can be scheduled.
                    Message msg = obtainMessage(MSG_KILL_APP, task);
                    UnactiveMusicAppHandler.sInstance.sendMessage(msg);
                    task.finish();
                }
            }
        }
    };

    /**
     * Returns null on unlisted devices. On listed ones it reuses the singleton, sets its context
     * and runs prepare, which needs mContext to be set first.
     */
    static synchronized UnactiveMusicAppHandler init(Context context, Looper looper) {
        if (DEBUG) {
            Slog.w(TAG, "start init");
        }
        mSupportDeviceList.add("pissarro");
        mSupportDeviceList.add("pissarropro");
        String deviceDefaultValue = "UNKNOWN";
        String deviceCodeName = SystemProperties.get("ro.product.device", deviceDefaultValue);
        if (DEBUG) {
            Slog.d(TAG, "device name is " + deviceCodeName);
        }
        if (mSupportDeviceList.contains(deviceCodeName)) {
            if (null == sInstance) {
                sInstance = new UnactiveMusicAppHandler(context, looper);
            }
            sInstance.mContext = context;
            sInstance.prepare();
            return sInstance;
        } else {
            return null;
        }
    }

    /**
     * The looper decides where handleMessage and the foreground callback run. mContext stays unset
     * until init assigns it.
     */
    private UnactiveMusicAppHandler(Context context, Looper looper) {
        super(looper);
    }

    /**
     * The AlarmManager must be fetched before the listeners are registered, because any callback
     * may build a CleanTask that calls setExact. The list is loaded last from the cloud setting.
     */
    private void prepare() {
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mPowerKeeperManager = PowerKeeperManager.getInstance(mContext);
        CloudFunctionConfig.getInstance().registerCloudFunctionConfig(mCloudObserver);
        mPowerKeeperManager.getActiveController().registerActiveListener(mAudioObserver, 3);
        mForegroundActivitiesChangedCallback = new PowerKeeperInterface.ForegroundActivitiesChangedCallback(this, mForegroundObserver);
        mPowerKeeperManager.registerForegroundActivitiesChangedListener(mForegroundActivitiesChangedCallback);
        IntentFilter filter = new IntentFilter(CLEAN_MUSIC_TASK_ACTION);
        mContext.registerReceiver(mReceiver, filter);
        updateMusicAppList();

    }

    void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        String mPkgListStr = CloudFunctionConfig.getFunctionParameters(
                mContext, "clear_unactive_music_apps", "");
        // Prints the built-in defaults when the cloud parameter is empty, matching what
        // updateMusicAppList adds in that case.
        writer.println("".equals(mPkgListStr) ? "mPkgList: [com.kugou.android com.netease.cloudmusic]" : "mPkgList: [" + mPkgListStr + "]");
        writer.println("mCleanTaskDelaySecond= " + String.valueOf(mCleanTaskDelaySecond));
        mLocalLog.dump(fd, writer, args);
        writer.println(" ");
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_KILL_APP) {
            CleanTask task = (CleanTask) msg.obj;
            if (task.pkgName == null || task.pkgName.isEmpty()) {
                Slog.w(TAG, "Clean task pkgName invalid.");
                return;
            }
            // The app may have come back or resumed audio between the alarm and this message, so
            // either case cancels the kill.
            if (mPowerKeeperManager.isUidForeground(task.uid)
                    || mUidAudioState.get(task.uid)) {
                if (DEBUG) {
                    Slog.e(TAG, "fail to kill music app");
                }
                return;
            }
            // Locked applications are never killed.
            if (ProcessManager.isLockedApplication(task.pkgName, 0)) {
                if (DEBUG) {
                    Slog.e(TAG, "app locked");
                }
                return;
            }
            ProcessManager.kill(new ProcessConfig(13, task.pkgName, task.uid));
            if (DEBUG) {
                Slog.w(TAG, "killed apk:" + task.pkgName);
            }
            String msgString = "append opt failed";
            try {
                String logString = "cleanUnactiveMusicApp pkg=" + task.pkgName + " uid=" + task.uid;
                mLocalLog.log("" + logString);
            } catch (Exception e) {
                Slog.w(TAG, msgString);
            }
        }
    }

    /**
     * An empty cloud parameter adds the two built-in packages and returns without clearing.
     * Otherwise the list is replaced by the comma-separated entries, such as "a,b" giving [a, b].
     */
    public void updateMusicAppList() {
        if (DEBUG) {
            Slog.w(TAG, "start updateMusicAppList");
        }
        String mPkgListStr = CloudFunctionConfig.getFunctionParameters(
                mContext, "clear_unactive_music_apps", "");
        try {
            if (mPkgListStr.equals("")) {
                PkgList.add("com.kugou.android");
                PkgList.add("com.netease.cloudmusic");
                return;
            }
        } catch (Exception e) {
            Slog.e(TAG, "Cloud update failed");
        }
        synchronized (mTaskLock) {
            if (!PkgList.isEmpty()) {
                PkgList.clear();
            }
            String[] mCloudControlPkgList = mPkgListStr.split(",");
            for (String mPkg : mCloudControlPkgList) {
                PkgList.add(mPkg);
            }
        }
    }

    /**
     * One pending delayed kill for a package; creating it schedules it, and cancel or finish
     * removes it from CleanTasks.
     */
    public class CleanTask {

        private PendingIntent pendingIntent = null;
        private String pkgName;
        private int uid;

        CleanTask(Context context, int tuid, String tpkgName) {
            pkgName = tpkgName;
            uid = tuid;
            Intent intent = new Intent(CLEAN_MUSIC_TASK_ACTION);
            intent.putExtra("pkgName", tpkgName);
            // The identifier makes each package's intent distinct. A second task for the same
            // package therefore gets a matching PendingIntent, and its alarm replaces the earlier
            // one.
            intent.setIdentifier(tpkgName);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            if (DEBUG) {
                Slog.w(TAG, pendingIntent.toString());
            }
            // The trigger is on the elapsed-realtime clock, delay seconds times 1000 from now, so
            // wall-clock changes do not shift it.
            long triggerAtMillis = SystemClock.elapsedRealtime()
                    + mCleanTaskDelaySecond * SECOND_TO_MILLISECOND;
            mAlarmManager.setExact(3, triggerAtMillis, pendingIntent);
            if (DEBUG) {
                Slog.w(TAG, "alarm has been set");
            }
            CleanTasks.put(tpkgName, this);
        }

        /**
         * Returns false and keeps the map entry if cancelling the alarm throws.
         */
        private boolean cancel() {
            try {
                mAlarmManager.cancel(pendingIntent);
                Slog.w(TAG, pendingIntent.toString());
            } catch (Exception e) {
                Slog.e(TAG, String.format("Failed to cancel the clean task: [%d, %s]", uid, pkgName), e);
                return false;
            }
            CleanTasks.remove(pkgName);
            if (DEBUG) {
                Slog.w(TAG, "alarm has been cancel");
            }
            return true;
        }

        private void finish() {
            CleanTasks.remove(pkgName);
        }
    }

}
