/*
 * Counts app wakeups by kind (alarm, job, sync), split into foreground or background and into
 * whether a new wake reason came just before, and separately counts each wake reason string.
 * LogWakeupData sets the shared suspend flag, and the next LogAlarmData, LognetjobData or
 * LognetsyncData call uses it once and clears it. A self-rearming wakeup alarm fires every 12
 * hours; its receiver posts a message on the background-thread handler, which calls every
 * registered upload listener. This instance's own listener turns the counts into JSON, sends it to
 * TrackerManager and clears them. On devices in the support list, a cloud setting and heavy
 * background sync use send a job/sync/alarm control broadcast.
 */
package com.miui.powerkeeper.resource.bigdata.resourcelight;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.resource.bigdata.resourcelight.ResourceInterface.IAppResourceUploadListener;
import com.miui.powerkeeper.tracker.TrackerManager;
import com.miui.powerkeeper.utils.PackageUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WakeupAnalysis {
    private static final String ACTION_SYS_CONTROLL_JOB_SYNC_ALARM = "sys.action.controll_job_sync_alarm";
    private static final String ALARM = "alarm";
    private static final String CLOUD_SYNC_JOB_ALARM_CONTROL = "cloud_SyncJobAlarm_control";
    /**
     * When the debug.wakeup tag is loggable, thresholds and the period shrink so results show
     * quickly.
     */
    private static final boolean DEBUG = Log.isLoggable("debug.wakeup", Log.DEBUG);
    private static final String JOB = "job";
    /**
     * The only message code UidHandler handles; it triggers notifyBigdataListener.
     */
    private static final int MSG_GREENIFY_UPDATE_FGBG_RESOURCE = 0;
    private static final String SYNC = "sync";
    private static final String TAG = "WakeupAnalysis";
    private static final String TAG_OPT = "OPT-TF-Power";
    public static final long CURRENTNOW_STANDARD = (DEBUG ? 1 : 20);
    /**
     * Static, so listeners registered by every instance share one list, and one instance's
     * periodic alarm calls them all.
     */
    private static ArrayList<IAppResourceUploadListener> BigdataListener = new ArrayList();
    /**
     * The three thresholds are all equal (10, or 1 under DEBUG), so checkStardard in effect
     * compares against one value.
     */
    private static final int JOB_WAKEUP_STANDARD = (DEBUG ? 1 : 10);
    public static final int ALARM_WAKEUP_STANDARD = (DEBUG ? 1 : 10);
    public static final int SYNC_WAKEUP_STANDARD = (DEBUG ? 1 : 10);
    /**
     * Static and shared by every instance; resetData on any instance clears it.
     */
    private static Set<UidWakeReason> mListWakeupInfo = new HashSet();
    private AlarmManager alarmManager;
    private IAppResourceUploadListener mAppResourceUploadListener;
    private Context mContext = null;
    private boolean mEnabled = false;
    public final Object mLock = new Object();
    /**
     * Used both for the receiver's filter and for the alarm's PendingIntent intent, so the two
     * must stay equal for the alarm to reach mReceiveralarm.
     */
    private String FGBGALARM_ACTION = "fgbgalarm";
    /**
     * Period between uploads in milliseconds: 43200000 (12 h), or 3600000 (1 h) under DEBUG.
     */
    private int FGBG_TIME = (DEBUG ? 3600000 : 43200000);
    private Handler mHandler;
    /**
     * Holds the single device name "sheng"; the constructor compares it with Build.DEVICE to set
     * mIsSupportSysControll.
     */
    private List<String> mSupportDeviceList = new ArrayList(Arrays.asList(new String[]{"sheng"}));
    private boolean mIsSupportSysControll = false;
    /**
     * Mirrors the cloud setting as last read by updateSysControll; true when it is "1" or unset.
     */
    private boolean mSyncCloundEnable = false;
    /**
     * UidPacket does not override equals or hashCode, so these sets hold objects by identity; the
     * Log methods find an existing entry by a linear scan instead.
     */
    private Set<UidPacket> mPacketMapAlarm = new HashSet();
    private Set<UidPacket> mPacketMapJob = new HashSet();
    private Set<UidPacket> mPacketMapSync = new HashSet();
    private final BroadcastReceiver mReceiveralarm = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Checking mEnabled means a broadcast that arrives after onDisable neither re-arms the
            // alarm nor uploads.
            if (WakeupAnalysis.this.mEnabled && intent.getAction().equals(WakeupAnalysis.this.FGBGALARM_ACTION)) {
                // Re-arming first keeps the 12-hour cycle going, since each set alarm fires only
                // once.
                WakeupAnalysis.this.setTwelveFgbgAlarm();
                // The upload runs one second later on the background looper, not inside the
                // receiver.
                WakeupAnalysis.this.mHandler.sendMessageDelayed(WakeupAnalysis.this.mHandler.obtainMessage(MSG_GREENIFY_UPDATE_FGBG_RESOURCE), 1000);
                WakeupAnalysis.this.sendSysControllBroadcast(1);
            }
        }
    };
    /**
     * Set only when LogWakeupData sees a reason for the first time; the next per-app log call
     * counts into a suspend counter and resets it.
     */
    private boolean suspend;

    /**
     * Runs on BackgroundThread's looper, so listener callbacks and the settings observer both
     * execute on that thread.
     */
    private class UidHandler extends Handler {
        public UidHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            if (msg.what == MSG_GREENIFY_UPDATE_FGBG_RESOURCE) {
                WakeupAnalysis.this.notifyBigdataListener();
            }
        }
    }

    /**
     * Per-app counters for one wakeup kind; foreground holds the state seen at the most recent
     * wakeup, and the four counts split by foreground and by the suspend flag.
     */
    private class UidPacket {
        public boolean foreground = false;
        public long bgcount = 0;
        public long fgcount = 0;
        public String packageName;
        public String packageVersion;
        public long suspendbgcount = 0;
        public long suspendfgcount = 0;
        public int uid;
    }

    /**
     * count starts at 1 because an entry is created on the first sighting of its reason.
     */
    private class UidWakeReason {
        public long count;
        public String WakeReasons;

        private UidWakeReason() {
            this.count = 1;
        }
    }

    /**
     * Registers the upload listener and the alarm receiver and enables collection, but does not
     * arm the alarm; postinit must be called for periodic uploads to start.
     */
    public WakeupAnalysis(Context context) {
        this.mContext = context;
        this.mAppResourceUploadListener = new IAppResourceUploadListener() {
            public void updateBigData() {
                if (WakeupAnalysis.this.mEnabled) {
                    WakeupAnalysis.this.UploadWakeupData();
                }
            }
        };
        // Adds this instance's listener to the static list, so every notifyBigdataListener call,
        // from any instance, uploads and resets this instance's data.
        registerResourceUploadistener(this.mAppResourceUploadListener);
        this.alarmManager = (AlarmManager) this.mContext.getSystemService("alarm");
        this.mHandler = new UidHandler(BackgroundThread.getHandler().getLooper());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(this.FGBGALARM_ACTION);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which includes the
        // PendingIntent set by setTwelveFgbgAlarm.
        this.mContext.registerReceiver(this.mReceiveralarm, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        this.mEnabled = true;
        this.mIsSupportSysControll = this.mSupportDeviceList.contains(Build.DEVICE);
        // Only on a listed device is the cloud setting read at once and then observed for changes.
        if (this.mIsSupportSysControll) {
            updateSysControll();
            registerSysControllObserver();
        }
    }

    /**
     * Logs a warning when background plus suspended-background counts exceed the threshold;
     * foreground counts are ignored. Example: bgcount 7 and suspendbgcount 4 give 11 > 10 and log;
     * a sum of exactly 10 does not.
     */
    private void checkStardard(String type, JSONObject json) {
        if (json.optLong("bgcount", 0) + json.optLong("suspendbgcount", 0) > ALARM_WAKEUP_STANDARD || json.optLong("bgcount", 0) + json.optLong("suspendbgcount", 0) > JOB_WAKEUP_STANDARD || json.optLong("bgcount", 0) + json.optLong("suspendbgcount", 0) > SYNC_WAKEUP_STANDARD) {
            Log.e(TAG_OPT, type + " wakeup is too much pkg = " + json.optString("packageName"));
        }
    }

    /**
     * Builds one object with arrays "alarm", "sync", "job" and "Reasons"; each app entry carries
     * its four counters, package name and version. Returns null if any step throws.
     */
    private JSONObject makeJson() {
        try {
            JSONObject top = new JSONObject();
            JSONArray alarm = new JSONArray();
            JSONArray sync = new JSONArray();
            JSONArray job = new JSONArray();
            JSONArray wakereason = new JSONArray();
            for (UidPacket up : this.mPacketMapAlarm) {
                // Apps whose package or uid ResourceUploader reports as version-changed are left
                // out of the upload, yet they are still cleared by resetData afterwards.
                if (!ResourceUploader.getInstance(this.mContext).getPackageVersionChange(up.packageName) && !ResourceUploader.getInstance(this.mContext).getUidVersionChange(up.uid)) {
                    JSONObject j = new JSONObject();
                    j.put("packageName", up.packageName);
                    j.put("fgcount", up.fgcount);
                    j.put("bgcount", up.bgcount);
                    j.put("suspendfgcount", up.suspendfgcount);
                    j.put("suspendbgcount", up.suspendbgcount);
                    j.put("packageVersion", up.packageVersion);
                    alarm.put(j);
                    checkStardard(ALARM, j);
                }
            }
            top.put(ALARM, alarm);
            for (UidPacket up : this.mPacketMapSync) {
                if (!ResourceUploader.getInstance(this.mContext).getPackageVersionChange(up.packageName) && !ResourceUploader.getInstance(this.mContext).getUidVersionChange(up.uid)) {
                    JSONObject j = new JSONObject();
                    j.put("packageName", up.packageName);
                    j.put("fgcount", up.fgcount);
                    j.put("bgcount", up.bgcount);
                    j.put("suspendfgcount", up.suspendfgcount);
                    j.put("suspendbgcount", up.suspendbgcount);
                    j.put("packageVersion", up.packageVersion);
                    sync.put(j);
                    checkStardard(SYNC, j);
                }
            }
            top.put(SYNC, sync);
            for (UidPacket up : this.mPacketMapJob) {
                if (!ResourceUploader.getInstance(this.mContext).getPackageVersionChange(up.packageName) && !ResourceUploader.getInstance(this.mContext).getUidVersionChange(up.uid)) {
                    JSONObject j = new JSONObject();
                    j.put("packageName", up.packageName);
                    j.put("fgcount", up.fgcount);
                    j.put("bgcount", up.bgcount);
                    j.put("suspendfgcount", up.suspendfgcount);
                    j.put("suspendbgcount", up.suspendbgcount);
                    j.put("packageVersion", up.packageVersion);
                    job.put(j);
                    checkStardard(JOB, j);
                }
            }
            top.put(JOB, job);
            // Reason entries are not filtered; each distinct reason string appears once with its
            // total count.
            for (UidWakeReason wakereason2 : mListWakeupInfo) {
                JSONObject wakereasons = new JSONObject();
                wakereasons.put("Reasons", wakereason2.WakeReasons);
                wakereasons.put("count", wakereason2.count);
                wakereason.put(wakereasons);
            }
            top.put("Reasons", wakereason);
            return top;
        } catch (Exception e) {
            Log.e(TAG, "makeJson error", e);
            return null;
        }
    }

    private void notifyBigdataListener() {
        // Size is read once before the loop, so a listener added during the loop is not called
        // this round.
        int len = BigdataListener.size();
        for (int i = 0; i < len; i++) {
            BigdataListener.get(i).updateBigData();
        }
    }

    private void registerSysControllObserver() {
        // Passing mHandler makes onChange run on the background looper.
        ContentObserver mObserver = new ContentObserver(this.mHandler) {
            public void onChange(boolean selfChange, Uri uri) {
                Log.d(WakeupAnalysis.TAG, "Set updateSysControll from cloud control uri : " + uri);
                // Only this one setting triggers a re-read; a null uri is ignored.
                if (uri != null && uri.equals(Settings.System.getUriFor(WakeupAnalysis.CLOUD_SYNC_JOB_ALARM_CONTROL))) {
                    WakeupAnalysis.this.updateSysControll();
                }
            }
        };
        // Observing the current user matches the read in updateSysControll.
        this.mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor(CLOUD_SYNC_JOB_ALARM_CONTROL), false, mObserver, UserHandle.USER_CURRENT);
    }

    /**
     * Also clears the static reason set shared by every instance.
     */
    private void resetData() {
        this.mPacketMapAlarm.clear();
        this.mPacketMapJob.clear();
        this.mPacketMapSync.clear();
        mListWakeupInfo.clear();
    }

    /**
     * The int goes into the "uid" extra: callers pass 1 to allow, 0 to disallow, or a real uid
     * from LognetsyncData.
     */
    private void sendSysControllBroadcast(int allow) {
        Intent intent = new Intent(ACTION_SYS_CONTROLL_JOB_SYNC_ALARM);
        intent.putExtra("uid", allow);
        this.mContext.sendBroadcast(intent);
    }

    private void updateSysControll() {
        // A missing setting counts as enabled ("1"). Any value other than "0" or "1" leaves the
        // state unchanged and sends nothing.
        String syncEnable = Settings.System.getStringForUser(this.mContext.getContentResolver(), CLOUD_SYNC_JOB_ALARM_CONTROL, UserHandle.USER_CURRENT);
        if (syncEnable != null) {
            if (syncEnable.equals("1")) {
                sendSysControllBroadcast(1);
                this.mSyncCloundEnable = true;
            } else if (syncEnable.equals("0")) {
                sendSysControllBroadcast(0);
                this.mSyncCloundEnable = false;
            }
        } else {
            sendSysControllBroadcast(1);
            this.mSyncCloundEnable = true;
        }
        // The log shows the raw value, including null or an unrecognized string, next to the
        // resulting flag.
        StringBuilder append = new StringBuilder().append("Set updateSysControll syncEnable:").append(syncEnable);
        Log.d(TAG, append.append(" mSyncCloundEnable:").append(this.mSyncCloundEnable).toString());
    }

    /**
     * Finds the app's entry by uid alone and bumps one of four counters, chosen by foreground and
     * by the suspend flag; otherwise it creates an entry. Example: suspend true and background
     * gives suspendbgcount 1, and suspend becomes false.
     */
    public void LogAlarmData(int uid, boolean isforeground) {
        for (UidPacket up : this.mPacketMapAlarm) {
            if (uid == up.uid) {
                up.foreground = isforeground;
                if (isforeground) {
                    if (this.suspend) {
                        up.suspendfgcount++;
                    } else {
                        up.fgcount++;
                    }
                } else if (this.suspend) {
                    up.suspendbgcount++;
                } else {
                    up.bgcount++;
                }
                // The suspend flag is used by exactly one wakeup, whichever kind logs next.
                this.suspend = false;
                return;
            }
        }
        UidPacket up2 = new UidPacket();
        // Matches integer or decimal strings such as "1000" or "-3.5"; when the resolved name
        // looks like that, version lookup is skipped and packageVersion stays null.
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        String uidname = PackageUtil.getPackageNameByUid(this.mContext, uid);
        String versionname = null;
        if (!pattern.matcher(uidname).matches()) {
            versionname = PackageUtil.getAppVersion(this.mContext.getPackageManager(), uidname);
        }
        up2.foreground = isforeground;
        if (isforeground) {
            if (this.suspend) {
                up2.suspendfgcount++;
            } else {
                up2.fgcount++;
            }
        } else if (this.suspend) {
            up2.suspendbgcount++;
        } else {
            up2.bgcount++;
        }
        this.suspend = false;
        up2.packageName = uidname;
        up2.packageVersion = versionname;
        up2.uid = uid;
        this.mPacketMapAlarm.add(up2);
    }

    /**
     * Reads "uid", "type" and "name" from the bundle; foreground state comes from
     * ResourceUploader. Types other than "walarm", "job" and "sync" are ignored.
     */
    public void LogDetailsWakeupData(Bundle reasonBundle) {
        int uid = reasonBundle.getInt("uid");
        String WakeupType = reasonBundle.getString("type");
        String detail = reasonBundle.getString("name");
        boolean isForegroundUid = ResourceUploader.getInstance(this.mContext).getUidState(uid);
        if (WakeupType.equals("walarm")) {
            LogAlarmData(uid, isForegroundUid);
        } else if (WakeupType.equals(JOB)) {
            LognetjobData(uid, isForegroundUid, detail);
        } else if (WakeupType.equals(SYNC)) {
            LognetsyncData(uid, isForegroundUid, detail);
        }
    }

    /**
     * A reason already present only gains one count and leaves suspend unchanged; a new reason is
     * added with count 1 and sets suspend. A null reason does nothing.
     */
    public void LogWakeupData(Bundle reasonBundle) {
        String reason = reasonBundle.getString("reason");
        if (reason != null) {
            for (UidWakeReason uwr : mListWakeupInfo) {
                if (reason.equals(uwr.WakeReasons)) {
                    uwr.count++;
                    return;
                }
            }
            UidWakeReason uwr2 = new UidWakeReason();
            uwr2.WakeReasons = reason;
            mListWakeupInfo.add(uwr2);
            this.suspend = true;
        }
    }

    /**
     * Entries are keyed by uid plus detail, since detail replaces packageName on creation; with a
     * null detail nothing ever matches, so each such call adds a new entry.
     */
    public void LognetjobData(int uid, boolean isforeground, String detail) {
        for (UidPacket up : this.mPacketMapJob) {
            if (uid == up.uid && detail != null && detail.equals(up.packageName)) {
                up.foreground = isforeground;
                if (isforeground) {
                    if (this.suspend) {
                        up.suspendfgcount++;
                    } else {
                        up.fgcount++;
                    }
                } else if (this.suspend) {
                    up.suspendbgcount++;
                } else {
                    up.bgcount++;
                }
                this.suspend = false;
                return;
            }
        }
        UidPacket up2 = new UidPacket();
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        String uidname = PackageUtil.getPackageNameByUid(this.mContext, uid);
        String versionname = null;
        if (!pattern.matcher(uidname).matches()) {
            versionname = PackageUtil.getAppVersion(this.mContext.getPackageManager(), uidname);
        }
        up2.foreground = isforeground;
        if (isforeground) {
            if (this.suspend) {
                up2.suspendfgcount++;
            } else {
                up2.fgcount++;
            }
        } else if (this.suspend) {
            up2.suspendbgcount++;
        } else {
            up2.bgcount++;
        }
        this.suspend = false;
        up2.packageName = uidname;
        // The version still comes from the uid's package even when detail replaces the name.
        if (detail != null) {
            up2.packageName = detail;
        }
        up2.packageVersion = versionname;
        up2.uid = uid;
        this.mPacketMapJob.add(up2);
    }

    /**
     * Same keying and counting as LognetjobData, plus a control broadcast for apps that sync
     * heavily in the background on a supported device.
     */
    public void LognetsyncData(int uid, boolean isforeground, String detail) {
        for (UidPacket up : this.mPacketMapSync) {
            if (uid == up.uid && detail != null && detail.equals(up.packageName)) {
                up.foreground = isforeground;
                if (isforeground) {
                    if (this.suspend) {
                        up.suspendfgcount++;
                    } else {
                        up.fgcount++;
                    }
                } else {
                    if (this.suspend) {
                        up.suspendbgcount++;
                    } else {
                        up.bgcount++;
                    }
                    // Checked only for an existing entry in the background, after its count is
                    // bumped. Example: with bgcount 9 and suspendbgcount 0, the next background
                    // sync makes 10 and sends the uid; every later background sync sends it again
                    // until resetData.
                    if (this.mEnabled && this.mIsSupportSysControll && this.mSyncCloundEnable && up.suspendbgcount + up.bgcount >= 10) {
                        sendSysControllBroadcast(uid);
                        Log.d(TAG, "LognetsyncData disallow  uid=" + uid + " detail=" + detail);
                    }
                }
                this.suspend = false;
                return;
            }
        }
        UidPacket up2 = new UidPacket();
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        String uidname = PackageUtil.getPackageNameByUid(this.mContext, uid);
        String versionname = null;
        if (!pattern.matcher(uidname).matches()) {
            versionname = PackageUtil.getAppVersion(this.mContext.getPackageManager(), uidname);
        }
        up2.foreground = isforeground;
        if (isforeground) {
            if (this.suspend) {
                up2.suspendfgcount++;
            } else {
                up2.fgcount++;
            }
        } else if (this.suspend) {
            up2.suspendbgcount++;
        } else {
            up2.bgcount++;
        }
        this.suspend = false;
        up2.packageName = uidname;
        if (detail != null) {
            up2.packageName = detail;
        }
        up2.packageVersion = versionname;
        up2.uid = uid;
        this.mPacketMapSync.add(up2);
    }

    /**
     * Sends the JSON as event type 3 under "WakeupReasons", then clears all counts, so each upload
     * covers only the period since the last one.
     */
    public void UploadWakeupData() {
        JSONObject json = makeJson();
        if (json == null) {
            Log.d(TAG, "json null error");
            return;
        }
        TrackerManager.getInstance(this.mContext).track(3, "WakeupReasons", json);
        resetData();
    }

    public void cancelTwelveFgbgAlarm() {
        if (this.mContext == null) {
            Log.d(TAG, "cancelTwelveFgbgAlarm context null");
            return;
        }
        // The request code, intent action and flags match setTwelveFgbgAlarm, so this resolves to
        // the same PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(this.mContext, 0, new Intent(this.FGBGALARM_ACTION), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        this.alarmManager.cancel(pi);
    }

    /**
     * Prints the current counts of all four collections without resetting them.
     */
    public void dump(PrintWriter writer, String[] args) {
        writer.println("WakeupAnalysis dump start >>>>>>");
        StringBuilder sb = new StringBuilder();
        sb.append(" walarm: ");
        sb.append("\r\n");
        for (UidPacket up : this.mPacketMapAlarm) {
            sb.append("packageName ").append(up.packageName).append(" fgcount ").append(up.fgcount).append(" bgcount ").append(up.bgcount).append(" suspendfgcount ").append(up.suspendfgcount).append(" suspendbgcount ").append(up.suspendbgcount).append(" packageVersion ").append(up.packageVersion);
            sb.append("\r\n");
        }
        sb.append(" job: ");
        sb.append("\r\n");
        for (UidPacket up : this.mPacketMapJob) {
            sb.append("packageName ").append(up.packageName).append(" fgcount ").append(up.fgcount).append(" bgcount ").append(up.bgcount).append(" suspendfgcount ").append(up.suspendfgcount).append(" suspendbgcount ").append(up.suspendbgcount).append(" packageVersion ").append(up.packageVersion);
            sb.append("\r\n");
        }
        sb.append(" sync: ");
        sb.append("\r\n");
        for (UidPacket up : this.mPacketMapSync) {
            sb.append("packageName ").append(up.packageName).append(" fgcount ").append(up.fgcount).append(" bgcount ").append(up.bgcount).append(" suspendfgcount ").append(up.suspendfgcount).append(" suspendbgcount ").append(up.suspendbgcount).append(" packageVersion ").append(up.packageVersion);
            sb.append("\r\n");
        }
        sb.append(" wakeupReasons: ");
        sb.append("\r\n");
        for (UidWakeReason uwr : mListWakeupInfo) {
            sb.append("Reasons ").append(uwr.WakeReasons).append(" count ").append(uwr.count);
            sb.append("\r\n");
        }
        writer.println(sb.toString());
        writer.println();
    }

    public void onDisable() {
        this.mEnabled = false;
        Log.d(TAG, "onDisable");
        // Drops any queued upload message, so a pending upload within its one-second delay does
        // not run.
        this.mHandler.removeCallbacksAndMessages(null);
        cancelTwelveFgbgAlarm();
        // Sends the disallow value 0 as the final control state.
        sendSysControllBroadcast(0);
    }

    /**
     * Only resumes counting and uploading on alarms; the alarm cancelled by onDisable is not
     * re-armed here.
     */
    public void onEnable() {
        this.mEnabled = true;
        Log.d(TAG, "onEnable");
    }

    /**
     * Arms the first 12-hour alarm; later ones are re-armed by mReceiveralarm.
     */
    public void postinit() {
        setTwelveFgbgAlarm();
    }

    /**
     * Does not check for duplicates, so a listener added twice is called twice per upload.
     */
    public void registerResourceUploadistener(IAppResourceUploadListener listener) {
        if (listener != null) {
            synchronized (this.mLock) {
                BigdataListener.add(listener);
            }
        }
    }

    public void setTwelveFgbgAlarm() {
        if (this.mContext == null) {
            Log.d(TAG, "setTwelveFgbgAlarm context null");
            return;
        }
        // Same request code and intent each time, so setting again replaces the pending alarm
        // instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(this.mContext, 0, new Intent(this.FGBGALARM_ACTION), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME_WAKEUP fires through deep sleep. The delay is 43200000 ms (12 h), or
        // 3600000 ms (1 h) under DEBUG.
        this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + this.FGBG_TIME, pi);
    }
}
