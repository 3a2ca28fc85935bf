/*
 * Keeps an in-memory table, keyed by app id, of foreground-service class names that a cloud
 * setting lists for each installed app, and answers whether a given uid and pid may keep running
 * in the foreground. The single instance is a Handler on the shared background thread. Its
 * constructor posts initialize, which loads the table and then registers the instance with
 * EventsAggregator, so later cloud and package events arrive as messages in handleMessage. Reloads
 * build a fresh table without the lock and copy it in under mLock, and isUidFgServiceAllowed reads
 * it under the same lock.
 */
package com.miui.powerkeeper;

import android.annotation.NonNull;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.util.ArraySet;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.util.List;
import java.util.Map;

/**
 * This class handles the 'restrict_service_group' cloud control
 * Calls to this class are thread-safe
 */
public class ForegroundServiceManager extends Handler {
    /**
     * Declared volatile so that the unlocked first check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile ForegroundServiceManager sInstance = null;

    private final Context mContext;
    // map(app_id, group_name)
    private final SparseArray<ArraySet<String>> restrictedServiceGroups = new SparseArray<>();
    /**
     * Guards restrictedServiceGroups. It is held by the copy in updateRestrictedServices, by the
     * delete in handleMessage and by the whole lookup in isUidFgServiceAllowed, including its
     * getServices call.
     */
    private final Object mLock = new Object();
    private final boolean mDebuggable = Build.IS_DEBUGGABLE;

    public ForegroundServiceManager(Context context) {
        // Binding to the background looper makes posted work and listener messages run off the
        // caller's thread, one at a time.
        super(BackgroundThread.get().getLooper());

        mContext = context;
        // Deferred, so until initialize has run the table is empty and every uid is allowed.
        post(this::initialize);
    }

    /**
     * Only the context passed on the first call is kept; later arguments are ignored.
     */
    public static ForegroundServiceManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ForegroundServiceManager.class) {
                if (sInstance == null) {
                    sInstance = new ForegroundServiceManager(context);
                }
            }
        }
        return sInstance;
    }

    private void initialize() {
        // The table is filled before the listeners are registered, so any event-driven reload runs
        // after the first load on the same thread.
        updateRestrictedServices();

        EventsAggregator instance = EventsAggregator.getInstance(mContext);

        instance.registerCloudUpdateListener(this);
        instance.registerPackageAddedListener(this);
        instance.registerPackageRemovedListener(this);
    }

    private void updateRestrictedServices() {
        SparseArray<ArraySet<String>> fgServiceGroups = new SparseArray<>();

        String groups = SimpleSettings.Misc.getString(mContext, "restrict_service_group");
        // <package_name, uid>
        Map<String, Integer> uidMap = PowerKeeperManager.getInstance().getPackageUidsMap(0);

        // The setting is a comma-separated list of "package/className" items. For example,
        // "p.a/p.a.Svc,p.a/p.a.Sync" gives the app id of p.a the set {p.a.Svc, p.a.Sync}. Packages
        // that are not in uidMap are skipped.
        if (groups != null && !groups.equals("")) {
            // Each item
            String[] items = groups.split(",");
            for (String item : items) {
                // item_args[0]: bundle_id, item_args[1]: group_name
                String[] item_args = item.split("/");
                if (uidMap.containsKey(item_args[0])) {
                    int uid = uidMap.get(item_args[0]);
                    // system apps are allowed to start fg-services regardless of cloud control
                    if (UserHandle.isApp(uid)) {
                        // Keying by app id lets one entry cover the package under every user, and
                        // duplicate items collapse in the ArraySet.
                        ArraySet<String> groupSet = fgServiceGroups.get(UserHandle.getAppId(uid));
                        if (groupSet == null) {
                            groupSet = new ArraySet<>();
                            fgServiceGroups.put(UserHandle.getAppId(uid), groupSet);
                        }
                        groupSet.add(item_args[1]);
                    }
                }
            }
        }

        // Only the copy is done under the lock, so a reader sees either the old table or the
        // complete new one.
        synchronized (this.mLock) {
            restrictedServiceGroups.clear();
            for (int i = fgServiceGroups.size() - 1; i >= 0; i--) {
                restrictedServiceGroups.put(fgServiceGroups.keyAt(i), fgServiceGroups.valueAt(i));
            }
        }
    }

    public boolean isUidFgServiceAllowed(int uid, int pid) {
        // Here we check if Uid has started an allowed fgService
        // Return false if a restricted app has no running fgService outside its groups

        final int appid = UserHandle.getAppId(uid);

        synchronized (this.mLock) {
            final ArraySet<String> groupSet = restrictedServiceGroups.get(appid);
            // This is not a restricted app
            if (groupSet == null) {
                return true;
            }

            // The uid is allowed as soon as this process runs one foreground service whose class
            // is outside its set. For example, with the set {p.a.Svc}, a process whose only
            // foreground service is p.a.Svc gets false.
            try {
                List<ActivityManager.RunningServiceInfo> services = ActivityManager.getService().getServices(1000, 0);
                for (ActivityManager.RunningServiceInfo service_info : services) {
                    if (service_info.uid == uid && service_info.pid == pid && service_info.foreground) {
                        if(!groupSet.contains(service_info.service.getClassName())) {
                            if(mDebuggable) {
                                Log.d("ForegroundServiceManger", "isUidFgServiceAllowed: uid=" + uid +
                                        " allowed service=" + service_info.service.getClassName());
                            }
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("ForegroundServiceManger", "getServices failed");
                // If the service query fails, the uid is allowed rather than restricted.
                return true;
            }
        }

        // Reached when the process has no foreground service at all, or when every foreground
        // service it runs is in the set.
        return false;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case -17: // fall through
            case -1:
                // cloud update or package added
                updateRestrictedServices();
                break;
            case -2:
                // package removed, update in memory
                synchronized (this.mLock) {
                    // Drops only the entry keyed by arg2 and does no reload, unlike the other two
                    // message codes.
                    restrictedServiceGroups.delete(msg.arg2);
                }
                break;
            default:
                break;
        }
    }
}
