/*
 * Runs a two-state machine that turns a location-policy fake GPS feature on while GPS is in use
 * and the device sits at a fixed place (home, on Wi-Fi that is not mobile Wi-Fi). InitialState
 * listens for GPS start and stop events and enters FakeGpsState when GPS starts at a fixed place.
 * FixedPlace can also trigger that entry later, when its place broadcasts arrive. FakeGpsState
 * enables the feature, marks the phone stationary and waits for a quit, provider-stop or
 * GPS-disabled message before returning. Listener and broadcast callbacks only post messages, so
 * every state change runs on the machine's looper. Record times each stationary interval and
 * uploads it as an analytics event.
 */
package com.miui.powerkeeper.locationpolicy;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationPolicyManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Slog;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import com.miui.powerkeeper.utils.Constant;
import com.miui.powerkeeper.utils.NetUtils;
import com.miui.powerkeeper.utils.Utils;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.LogEvent;
import com.xiaomi.analytics.Tracker;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FakeGpsStateMachine extends StateMachine {
    private static final String TAG = "Power.GPS";

    private Context mContext;

    private LocationPolicyManager mLocationPolicyManager;

    private LocationManager mLocationManager;

    private FixedPlace mFixedPlace;
    private Record mRecord;

    /**
     * Guards against adding or removing mGpsStatusListener twice; it stays false when the add call
     * throws.
     */
    private boolean mGpsStatusListenerAdded = false;

    /**
     * Last stationary value pushed to the policy manager; setPhoneStationary compares against it
     * so only real changes are forwarded and recorded.
     */
    private boolean mPhoneStationary = false;

    private State mInitState = new InitialState();
    private State mFakeGpsState = new FakeGpsState();

    /**
     * Tracks whether mFakeGpsStateReceiver is registered, because unregistering a receiver that is
     * not registered throws.
     */
    private boolean mRegistered = false;

    public FakeGpsStateMachine(Context context, String name, Looper looper) {
        super(name, looper);
        mContext = context;

        mLocationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);

        mLocationPolicyManager = LocationPolicyManager.from(mContext);

        mRecord = new Record();
        mFixedPlace = new FixedPlace(mContext);

        // Clears the feature flag in the policy manager at start-up so it never begins switched
        // on.
        setFakeGpsFeatureOnState(false);
        // mPhoneStationary is still false here, so this call passes the equality check in
        // setPhoneStationary and returns after logging.
        setPhoneStationary(false, null, true);

        // Both states are added without a parent, so a message one state does not handle is
        // reported as unhandled rather than passed upward.
        addState(mInitState);
        addState(mFakeGpsState);

        setInitialState(mInitState);

        // start() enters InitialState, whose enter() adds the GPS status listener.
        start();
    }

    /**
     * Idempotent. The running check below also runs when the add failed, so a GPS session already
     * in progress still posts CMD_GPS_START.
     */
    private void addGpsListener() {
        if (mGpsStatusListenerAdded) {
            return;
        }
        try {
            if (Constant.DEBUG) {
                Slog.d(TAG, "add gps listener");
            }
            mLocationManager.addGpsStatusListener(mGpsStatusListener);
            mGpsStatusListenerAdded = true;
        } catch (Exception e) {
            Slog.d(TAG, "err: " + e);
        }
        // GPS may already be running before the listener was added
        if (isGpsRunning()) {
            onGpsStart();
        }
    }

    /**
     * Scans app ops for OP_GPS and returns true as soon as any package has a running entry. It
     * returns false when the list is null or no entry is running.
     */
    private boolean isGpsRunning() {
        AppOpsManager manager = (AppOpsManager)
                mContext.getSystemService(Context.APP_OPS_SERVICE);
        List<AppOpsManager.PackageOps> list =
                manager.getPackagesForOps(new int[]{
                        AppOpsManager.OP_GPS});
        if (list == null) {
            Slog.d(TAG, "gps running: false");
            return false;
        }
        for (AppOpsManager.PackageOps pkg : list) {
            List<AppOpsManager.OpEntry> entries = pkg.getOps();
            if(entries == null) {
                continue;
            }
            for (AppOpsManager.OpEntry entry : entries) {
                if (entry.isRunning()) {
                    Slog.d(TAG, "gps running: true");
                    return true;
                }
            }
        }
        Slog.d(TAG, "gps running: false");
        return false;
    }

    /**
     * Posts a message instead of acting directly, so the listener callback's thread never touches
     * state-machine fields.
     */
    private void onGpsStart() {
        if (Constant.DEBUG) {
            Slog.d(TAG, "onGpsStart");
        }
        sendMessage(CMD_GPS_START);
    }

    private void onGpsStop() {
        if (Constant.DEBUG) {
            Slog.d(TAG, "onGpsStop");
        }
        sendMessage(CMD_GPS_STOP);
    }

    /**
     * Records only when analytics upload is allowed and mRecord is still set. quitStateMachine
     * nulls it, so intervals ending during shutdown are not uploaded.
     */
    private void recordStationaryInfo(boolean stationary) {
        final Record record = mRecord;
        if (record == null || !Utils.canUploadAnalytics(mContext, 1)) {
            return;
        }
        if (stationary) {
            record.startRecord();
        } else {
            record.endRecord();
        }
    }

    private void registerFakeGpsStateReceiver() {
        if (!mRegistered) {
            final IntentFilter fakeFilter =
                    new IntentFilter(ACTION_FAKE_GPS_STOP);
            fakeFilter.addAction(ACTION_GPS_ENABLE_CHANGE);
            mContext.registerReceiver(mFakeGpsStateReceiver, fakeFilter);
            mRegistered = true;
        }
    }

    // remove gps listener if 1.quit 2.state == mFakeGpsState
    private void removeGpsListener() {
        if (!mGpsStatusListenerAdded) {
            return;
        }
        try {
            if (Constant.DEBUG) {
                Slog.d(TAG, "remove gps listener");
            }
            mLocationManager.removeGpsStatusListener(mGpsStatusListener);
            mGpsStatusListenerAdded = false;
        } catch (Exception e) {
            Slog.d(TAG, "err: " + e);
        }
    }

    private void setFakeGpsFeatureOnState(boolean on) {
        if( mLocationPolicyManager != null ){
            if (Constant.DEBUG) {
                Slog.d(TAG, "setFakeGpsOnStatus: " + on);
            }
            mLocationPolicyManager.setFakeGpsFeatureOnState(on);
        }
    }

    private void setPhoneStationary(boolean stationary, Location location) {
        setPhoneStationary(stationary, location, false);
    }

    /**
     * The equality check keeps Record calls paired: entering true starts an interval and the next
     * false ends and uploads it. skipRecord bypasses only the analytics step, never the policy
     * update.
     */
    private void setPhoneStationary(boolean stationary, Location location,
            boolean skipRecord) {
        Slog.d(TAG, "setPhoneStationary: " + stationary + ", and last: " +
               mPhoneStationary);
        if (mPhoneStationary == stationary) {
            return;
        }
        mPhoneStationary = stationary;
        if (!skipRecord) {
            recordStationaryInfo(stationary);
        }
        if( mLocationPolicyManager != null ){
            mLocationPolicyManager.setPhoneStationary(stationary,location);
        }
    }

    private void unregisterFakeGpsStateReceiver() {
        if (mRegistered) {
            mContext.unregisterReceiver(mFakeGpsStateReceiver);
            mRegistered = false;
        }
    }

    /**
     * mRecord is cleared before the listener is removed and quit() is called. Any
     * setPhoneStationary call made after this point skips recording.
     */
    public void quitStateMachine() {
        transitionTo(mInitState);
        mRecord = null;
        removeGpsListener();
        super.quit();
    }

    class InitialState extends State {
        /**
         * Adding the listener on enter and removing it on exit means GPS start and stop events are
         * observed only while in this state.
         */
        public void enter() {
            if (Constant.DEBUG) {
                Slog.d(TAG, getName());
            }
            addGpsListener();
        }

        public void exit() {
            removeGpsListener();
        }

        /**
         * Example: GPS starts while at home on non-mobile Wi-Fi, so CMD_GPS_START falls through to
         * the transition. If the place check fails, monitoring stays on and a later
         * CMD_FAKE_GPS_ENTER from FixedPlace can still transition. CMD_FAKE_GPS_QUIT is not
         * handled here and returns false.
         */
        public boolean processMessage(Message message) {
            int cmd = message.what;
            switch (cmd) {
            case CMD_GPS_START:
                mFixedPlace.startMonitorMotion();
                if (!mFixedPlace.inFixPlace()) {
                    break;
                }
                // fall through
            case CMD_FAKE_GPS_ENTER:
                transitionTo(mFakeGpsState);
                break;
            case CMD_GPS_STOP:
                // Stopping monitoring unregisters the place receiver and resets inHome to false.
                mFixedPlace.stopMonitorMotion();
                break;
            default:
                return false;
            }
            return true;
        }
    }

    private static final String ACTION_FAKE_GPS_STOP =
            "action.fakegps.stop";
    private static final String ACTION_GPS_ENABLE_CHANGE =
            "android.location.PROVIDERS_CHANGED";
    /**
     * Values of Message.what shared by both states and by the two broadcast receivers.
     */
    private static final int CMD_GPS_START = 0;
    private static final int CMD_GPS_STOP = 1;

    private static final int CMD_FAKE_GPS_ENTER = 2;
    private static final int CMD_FAKE_GPS_QUIT = 3;
    private static final int CMD_FAKE_GPS_PROVIDER_STOP = 4;
    private static final int CMD_GPS_DISABLED = 5;

    class FakeGpsState extends State {
        public void enter() {
            if (Constant.DEBUG) {
                Slog.d(TAG, getName());
            }
            // Monitoring stays on while faking, so leaving home or Wi-Fi posts CMD_FAKE_GPS_QUIT.
            // The receiver registered last catches provider stop and provider changes.
            mFixedPlace.startMonitorMotion();
            setFakeGpsFeatureOnState(true);
            setPhoneStationary(true, null);
            registerFakeGpsStateReceiver();
        }

        /**
         * Reverses enter(). setPhoneStationary(false) ends the current Record interval and uploads
         * it. InitialState's enter() then re-adds the GPS listener and reposts CMD_GPS_START if
         * GPS is still running.
         */
        public void exit() {
            mFixedPlace.stopMonitorMotion();
            setPhoneStationary(false, null);
            setFakeGpsFeatureOnState(false);
            unregisterFakeGpsStateReceiver();
        }

        public boolean processMessage(Message message) {
            int cmd = message.what;
            switch (cmd) {
            // Any of these three messages returns to InitialState. CMD_FAKE_GPS_ENTER arriving
            // here is unhandled.
            case CMD_FAKE_GPS_QUIT:
            case CMD_FAKE_GPS_PROVIDER_STOP:
            case CMD_GPS_DISABLED:
                transitionTo(mInitState);
                break;
            default:
                return false;
            }
            return true;
        }
    }

    private BroadcastReceiver mFakeGpsStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final int what;
            // A provider change only matters when the GPS provider is now disabled. Enabling GPS,
            // or changes to other providers, return without posting a message.
            if (ACTION_FAKE_GPS_STOP.equals(action)) {
                what = CMD_FAKE_GPS_PROVIDER_STOP;
            } else if (ACTION_GPS_ENABLE_CHANGE.equals(action)) {
                final ContentResolver resolver =
                        mContext.getContentResolver();
                final boolean enabled =
                        Settings.Secure.isLocationProviderEnabled(
                                resolver, LocationManager.GPS_PROVIDER);
                if (Constant.DEBUG) {
                    Slog.d(TAG, "gps enabled: " + enabled);
                }
                if (enabled) {
                    return;
                }
                what = CMD_GPS_DISABLED;
            } else {
                return;
            }
            sendMessage(what);
        }
    };

    private GpsStatus.Listener mGpsStatusListener =
            new GpsStatus.Listener() {
        // Events other than start and stop, such as fixes or satellite status, are ignored.
        public void onGpsStatusChanged(int event) {
            switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                onGpsStart();
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                onGpsStop();
                break;
            }
        }
    };

    /**
     * Holds one stationary interval: start and end wall-clock times plus the first package found
     * with a running GPS op at start.
     */
    private class Record {
        private static final String STARTTIME = "s";
        private static final String ENDTIME = "e";
        private static final String GPSUSER = "a";

        private long mStartTime;
        private long mEndTime;
        private String mTriggerApp;

        private boolean mInRecording = false;

        /**
         * Uploads only when startRecord preceded it, so repeated ends never send duplicate events.
         */
        public void endRecord() {
            if (mInRecording) {
                mEndTime = System.currentTimeMillis();
                uploadRecord();
                mInRecording = false;
            }
        }

        /**
         * Calling this again before endRecord overwrites the unfinished interval's start time and
         * trigger app.
         */
        public void startRecord() {
            mInRecording = true;

            mStartTime = System.currentTimeMillis();
            mTriggerApp = getCurrentGpsUser();
        }

        /**
         * A null value is skipped, so a null mTriggerApp leaves the "a" key out. A JSONException
         * is swallowed and the key is dropped.
         */
        private void addJsonObject(JSONObject root, String key, Object value) {
            if (root == null || value == null) {
                return;
            }
            try {
                root.put(key, value);
            } catch (JSONException e) {
            }
        }

        /**
         * Same app-ops scan as isGpsRunning, but it returns the package of the first running
         * entry, or null if none is running.
         */
        private String getCurrentGpsUser() {
            AppOpsManager manager = (AppOpsManager)
                    mContext.getSystemService(Context.APP_OPS_SERVICE);
            List<AppOpsManager.PackageOps> list =
                    manager.getPackagesForOps(new int[]{
                            AppOpsManager.OP_GPS});
            if (list == null) {
                return null;
            }
            for (AppOpsManager.PackageOps pkg : list) {
                List<AppOpsManager.OpEntry> entries = pkg.getOps();
                if(entries == null) {
                    continue;
                }
                for (AppOpsManager.OpEntry entry : entries) {
                    if (entry.isRunning()) {
                        return pkg.getPackageName();
                    }
                }
            }
            return null;
        }

        /**
         * Checks the upload gate again because the setting may have changed since startRecord. The
         * event is sent with GUID id type.
         */
        private void uploadRecord() {
            if (!Utils.canUploadAnalytics(mContext, 1)) {
                return;
            }
            Analytics analytics = Analytics.getInstance(mContext);
            if (analytics == null) {
                return;
            }
            Tracker tracker = analytics.getTracker("powerkeeper_fakegps");
            if (tracker == null) {
                return;
            }
            Slog.d(TAG, "record");
            tracker.track(Actions.newCustomAction()
                    .addParam("info", toJson()), LogEvent.IdType.TYPE_GUID);
        }

        /**
         * Example: an interval from 1000 to 61000 ms for a package p yields
         * {"s":1000,"e":61000,"a":"p"}.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            addJsonObject(json, STARTTIME, mStartTime);
            addJsonObject(json, ENDTIME, mEndTime);
            addJsonObject(json, GPSUSER, mTriggerApp);
            return json;
        }
    }

    /**
     * Keeps a home flag fed by place-change broadcasts and re-evaluates the fixed-place condition
     * whenever that place or connectivity changes.
     */
    class FixedPlace {
        private Context mContext;

        private boolean inHome = false;

        private boolean placeChangedRegistered = false;

        private static final int IN_HOME = 1;
        private static final int UNKNOW_PLACE = 0;

        private static final String EXTRA_CUR_PLACE = "cur_place";
        private static final String USER_PLACE_CHANGE_ACTION =
                "action_user_place_changed";

        public FixedPlace(Context context) {
            mContext = context;
        }

        /**
         * All three conditions must hold. Being at home on mobile data alone, or on Wi-Fi away
         * from home, is not a fixed place.
         */
        private boolean inFixPlace() {
            return inHome() && NetUtils.isWifiConnected(mContext)
                    && !NetUtils.isMobileWifi(mContext);
        }

        /**
         * Read under FixedPlace's monitor, the same lock held by start, stop and the receiver that
         * write inHome.
         */
        private boolean inHome() {
            synchronized (this) {
                return inHome;
            }
        }

        /**
         * The "Locked" suffix means the caller holds FixedPlace's monitor. A returned sticky
         * intent seeds inHome. When that intent lacks cur_place, the default UNKNOW_PLACE leaves
         * inHome false.
         */
        private void registerPlaceChangedLocked() {
            if (!placeChangedRegistered) {
                IntentFilter filter =
                        new IntentFilter(USER_PLACE_CHANGE_ACTION);
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // The place comes from a vendor system app; other senders are refused.
                Intent intent = mContext.registerReceiver(
                        mPlaceChangeReceiver, filter,
                        "miui.permission.USE_INTERNAL_GENERAL_API", null);
                placeChangedRegistered = true;
                if (intent == null) {
                    return;
                }
                inHome = (IN_HOME == intent.getIntExtra(
                              EXTRA_CUR_PLACE, UNKNOW_PLACE));
                Slog.d(TAG, "fixed H: " + inHome);
            }
        }

        private void startMonitorMotion() {
            synchronized (this) {
                registerPlaceChangedLocked();
            }
        }

        private void stopMonitorMotion() {
            synchronized (this) {
                unregisterPlaceChangedLocked();
            }
        }

        /**
         * Resetting inHome means a stale home value cannot satisfy inFixPlace after monitoring
         * restarts without a fresh broadcast.
         */
        private void unregisterPlaceChangedLocked() {
            if (placeChangedRegistered) {
                mContext.unregisterReceiver(mPlaceChangeReceiver);
                inHome = false;
                placeChangedRegistered = false;
            }
        }

        /**
         * A connectivity broadcast leaves inHome unchanged but re-checks Wi-Fi. Every broadcast
         * posts either ENTER or QUIT, and each state ignores the one it does not handle.
         */
        BroadcastReceiver mPlaceChangeReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                synchronized (FixedPlace.this) {
                    String action = intent.getAction();
                    if (USER_PLACE_CHANGE_ACTION.equals(action)) {
                        if (IN_HOME == intent.getIntExtra(EXTRA_CUR_PLACE,
                                UNKNOW_PLACE)) {
                            inHome = true;
                        } else {
                            inHome = false;
                        }
                    }
                    if (inFixPlace()) {
                        sendMessage(CMD_FAKE_GPS_ENTER);
                    } else {
                        sendMessage(CMD_FAKE_GPS_QUIT);
                    }
                }
            }
        };
    }
}
