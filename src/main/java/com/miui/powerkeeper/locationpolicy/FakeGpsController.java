/*
 * Watches GPS use and, while any app keeps GPS running, samples the last known GPS fix on a
 * background thread to decide whether the phone has stopped moving; it then tells
 * LocationPolicyManager the stationary state and the fix. Calls flow from GnssStatus start and
 * stop events through the main handler (mHandler), which starts or stops sampling.
 * LocationSamplingHandler runs AnyMotionDetector after repeated unchanged fixes, and the
 * detector's result, or a significant-motion trigger, switches the stationary state. A cloud flag
 * persisted in shared preferences turns the feature on or off. A package blacklist fetched over
 * HTTP is stored and pushed to LocationPolicyManager, and each stationary period is reported to
 * analytics.
 */
package com.miui.powerkeeper.locationpolicy;

import android.app.AppOpsManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationPolicyManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface.CloudUpdateCallback;
import com.miui.powerkeeper.PowerKeeperInterface.ICloudUpdateListener;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.utils.Device;
import com.miui.powerkeeper.utils.SharedPrefUtil;
import com.miui.powerkeeper.utils.Utils;
import com.xiaomi.analytics.Action;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives AnyMotionDetector results through onAnyMotionResult; one instance holds all sampling,
 * sensor and stationary state.
 */
public class FakeGpsController implements AnyMotionDetector.Callback {
    private static final String TAG = "PowerKeeper.GPS";

    private static final String FUN_NAME = "fakegps";

    /**
     * Number of unchanged samples in a row after which the accelerometer motion check runs; with
     * 30 s spacing the fourth unchanged sample comes about 120 s after sampling starts.
     */
    private static final int MAX_SAMPLING_STATIONARY_COUNT = 4;
    /**
     * Codes 0 to 3 and 5 are handled by mHandler; code 4 is handled only by
     * LocationSamplingHandler.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_UPDATE_CLOUD = 1;
    private static final int MSG_START_SAMPLING = 2;
    private static final int MSG_STOP_SAMPLING = 3;
    private static final int MSG_SAMPLE_LOCATION = 4;

    private static final int MSG_UPDATE_GPS_BLACK_PACKAGES = 5;

    /**
     * First wait before sampling and the base for the back-off after a move.
     */
    private static final int DEFAULT_SAMPLING_LOC_DELAY = 30*1000;
    /**
     * Upper bound for mSamplingDelay, equal to 30 000 ms doubled eight times (30 000 × 256 = 7 680
     * 000 ms).
     */
    private static final int DEFAULT_SAMPLING_LOC_DELAY_MAX = 7680000;
    /**
     * Spacing between samples while the fix stays unchanged.
     */
    private static final int DEFAULT_SAMPLING_LOC_INTERVAL = 30*1000;

    private static final int MAX_DISTANCE = 8; // maximum distance between two locations that can be identified as the same location

    LocationManager mLocationManager;
    private SensorManager mSensorManager;

    private Sensor mSigMotionSensor;

    private LocationPolicyManager mLocationPolicyManager;

    private CloudFunctionConfig mCloudFunctionConfig;

    AnyMotionDetector mAnyMotionDetector;

    private HandlerThread mHandlerThread;
    private LocationSamplingHandler mLocationSamplingHandler;

    /**
     * Fix from the previous sample; it is compared with the next one and passed on when the phone
     * is reported stationary.
     */
    Location mLastLocation;

    /**
     * Unchanged samples in a row, reset on every start and every back-off.
     */
    int mSamplingStationaryCount;
    /**
     * Wait after a detected move, doubled on each back-off up to DEFAULT_SAMPLING_LOC_DELAY_MAX
     * and reset to 30 s when sampling restarts.
     */
    int mSamplingDelay = DEFAULT_SAMPLING_LOC_DELAY;

    /**
     * Guards startSampling and stopSampling so that repeated GNSS start or stop events don't
     * create or quit the thread twice.
     */
    private boolean mSamplingActive = false;
    /**
     * True while the one-shot significant-motion trigger is armed.
     */
    private boolean mSigMotionActive;
    /**
     * Last state sent to LocationPolicyManager; only a change is forwarded and recorded.
     */
    private boolean mPhoneStationary = false;
    Context mContext;

    Record mRecord;

    /**
     * GpsStatus listeners are refused from Android 11 on; GnssStatus reports the same start and
     * stop.
     */
    private GnssStatus.Callback mGpsStatusListener = new GnssStatus.Callback() {

        @Override
        public void onStarted() {
            onGpsStart();
        }

        @Override
        public void onStopped() {
            onGpsStop();
        }

    };

    private CloudFunctionConfig.ICloudFunctionListener mFunctionListener  = new CloudFunctionConfig.ICloudFunctionListener(){

        @Override
        public void onCloudFunctionUpdated() {
            // Cloud changes are moved onto mHandler so that onCloudUpdated runs on the same thread
            // as the other state changes.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_CLOUD));
        }

    };

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the controller; nearly all state changes are serialised through it.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what){
            case MSG_INIT:
                init();
                break;
            case MSG_UPDATE_CLOUD:
                onCloudUpdated();
                break;
            case MSG_START_SAMPLING:
                startSampling();
                break;
            case MSG_STOP_SAMPLING:
                stopSampling();
                break;
            case MSG_UPDATE_GPS_BLACK_PACKAGES:
                updateGpsBlackPackages();
                break;
                default:
                    break;
            }
        }

    };

    /**
     * A significant-motion trigger fires once and then disarms, so the handler clears
     * mSigMotionActive and reports the phone as moving.
     */
    private final TriggerEventListener mSigMotionListener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            synchronized (FakeGpsController.this) {
                significantMotionLocked();
            }
        }
    };

    private ICloudUpdateListener mCloudUpdateListener = new ICloudUpdateListener() {

        @Override
        public void onCloudUpdate() {
            // Runs on mHandler, as set in registerCloudUpdate, and starts the background download.
            getGpsBlackPackages(mContext);
        }

    };

    public FakeGpsController(Context context) {
        Log.d(TAG, "new instance");

        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        // initialize sensors
        mSigMotionSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        // The detector gets mHandler and this controller, so its result returns through
        // onAnyMotionResult.
        mAnyMotionDetector = new AnyMotionDetector((PowerManager) mContext.getSystemService(Context.POWER_SERVICE), mHandler, mSensorManager, this);

        mLocationPolicyManager = LocationPolicyManager.from(mContext);

        mCloudFunctionConfig = CloudFunctionConfig.getInstance();
        mCloudFunctionConfig.registerCloudFunctionConfig(mFunctionListener);

        // Setup is posted rather than run here, so init runs on mHandler's thread after the
        // constructor returns; mRecord is assigned before that message can be handled on the same
        // thread.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_INIT));

        mRecord = new Record(this);
    }

    /**
     * Restores the feature from the persisted flag, since cloud updates may not arrive again after
     * a restart. It always pushes the stored blacklist and registers for cloud updates, even when
     * the feature is off.
     */
    final void init(){
        boolean fakeGpsEnabled = SharedPrefUtil.getInstance(mContext).getBooleanValue(FUN_NAME, false);
        if(fakeGpsEnabled){
            addGpsListener();
            setFakeGpsFeatureOnState(fakeGpsEnabled);
        }

        mHandler.sendMessage((mHandler.obtainMessage(MSG_UPDATE_GPS_BLACK_PACKAGES)));
        registerCloudUpdate(mContext);
    }

    /**
     * Requires both a significant-motion sensor and an accelerometer; if either is missing it
     * returns false.
     */
    public static boolean hasNecessarySensors(Context context) {
        final SensorManager sensorManager =
                (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) == null) {
            Log.d(TAG, "no significant motion sensor");
            return false;
        }

        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            Log.d(TAG, "no accelerometer");
            return false;
        }

        return true;
    }

    /**
     * A failed registration is only logged. The immediate isGpsRunning check starts sampling when
     * GPS was already on before the callback was added; a second call is harmless because
     * startSampling returns early while active.
     */
    private void addGpsListener() {
        try {
            mLocationManager.registerGnssStatusCallback(mGpsStatusListener, mHandler);
        } catch (Exception e) {
            Log.d(TAG, "err: " + e);
        }
        if(isGpsRunning()){
            onGpsStart();
        }
    }

    private void registerCloudUpdate(Context context) {
        CloudUpdateCallback callback = new CloudUpdateCallback();
        callback.handler = mHandler;
        callback.listener = mCloudUpdateListener;
        Log.d(TAG, "registerCloudUpdate");
        PowerKeeperManager.getInstance(context).registerCloudUpdateListener(callback);
    }

    private static final String KEY_GPS_BLACK_CONTENT = "key_gps_black_content";
    private static final String KEY_GPS_BLACK_LAST_DATA_MD5 = "key_gps_black_last_data_md5";

    /**
     * Expects stored text shaped like {"black_packages":["pkg", ...]}. An empty store or a parse
     * error leaves packageList null, so nothing is pushed and the previous list stays in
     * LocationPolicyManager. An empty array pushes an empty list.
     */
    final void updateGpsBlackPackages(){
        String gpsBlackContent = SharedPrefUtil.getInstance(mContext).getStringValue(KEY_GPS_BLACK_CONTENT, "");

        List<String> packageList = null;
        Log.d(TAG, "updateGpsBlackPackages");
        if (!gpsBlackContent.equals("")) {
            try {
                JSONObject JBData = new JSONObject(gpsBlackContent);
                JSONArray jsonArray = JBData.getJSONArray("black_packages");
                if (jsonArray != null) {
                    packageList = new ArrayList<String>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        packageList.add(jsonArray.getString(i));
                        Log.d(TAG, "elem: "+i+": " + jsonArray.getString(i));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "err:" + e);
            } catch (Exception e) {
                Log.e(TAG, "update err:" + e);
            }
        }

        if (packageList != null && mLocationPolicyManager!=null) {
            Log.d(TAG, "update gps black list");
            mLocationPolicyManager.updateGpsBlackPackages(packageList);
        }
    }

    /**
     * Called on GNSS callbacks and from addGpsListener; the message makes the actual start run on
     * mHandler.
     */
    final void onGpsStart(){
        Log.d(TAG, "onGpsStart");
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_SAMPLING));
    }

    final void onGpsStop(){
        Log.d(TAG, "onGpsStop");
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_SAMPLING));
    }

    void startMonitoringSignificantMotion() {
        Log.d(TAG, "startMonitoringSignificantMotion");
        // Arms the trigger only if the sensor exists and is not armed already, so repeated
        // stationary results don't re-register it.
        if (mSigMotionSensor != null && !mSigMotionActive) {
            mSensorManager.requestTriggerSensor(mSigMotionListener, mSigMotionSensor);
            mSigMotionActive = true;
        }
    }

    void stopMonitoringSignificantMotion() {
        Log.d(TAG, "stopMonitoringSignificantMotion");
        if (mSigMotionActive) {
            Log.d(TAG, "before change, mSigMotionActive = " + mSigMotionActive);
            mSensorManager.cancelTriggerSensor(mSigMotionListener, mSigMotionSensor);
            mSigMotionActive = false;
        }
    }

    /**
     * Caller holds the controller lock; the trigger has already disarmed itself, so only the flag
     * is cleared.
     */
    final void significantMotionLocked() {
        Log.d(TAG, "significantMotionLocked()");
        mSigMotionActive = false;
        setPhoneStationary(false, null);
    }

    /**
     * Resets the count and back-off, then creates a fresh thread and handler. It seeds
     * mLastLocation with the current last known fix, so the first sample, 30 s later, compares
     * against it.
     */
    final void startSampling(){
        if (mSamplingActive) {
            return;
        }

        mSamplingActive = true;
        mSamplingStationaryCount = 0;
        mSamplingDelay = DEFAULT_SAMPLING_LOC_DELAY;
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
            mLocationSamplingHandler = new LocationSamplingHandler(this, mHandlerThread.getLooper());

            mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Log.d(TAG, "start sampling");
            mLocationSamplingHandler.sendMessageDelayed(mLocationSamplingHandler.obtainMessage(MSG_SAMPLE_LOCATION), DEFAULT_SAMPLING_LOC_DELAY);
        }

    }

    /**
     * Pending samples are removed and the thread quit. The stationary state is not changed here;
     * onCloudUpdated clears it separately when disabling.
     */
    final void stopSampling(){
        if (!mSamplingActive) {
            return;
        }

        mSamplingActive = false;
        Log.d(TAG, "stop sampling");

        if (mLocationSamplingHandler != null) {
            mLocationSamplingHandler.removeMessages(MSG_SAMPLE_LOCATION);
        }

        if (mHandlerThread != null) {
            mHandlerThread.quit();

            mHandlerThread = null;
        }

        mLocationSamplingHandler = null;
    }

    private void setFakeGpsFeatureOnState(boolean state){
        if(mLocationPolicyManager != null){
            Log.d(TAG, "setFakeGpsOnStatus: "+ state);
            mLocationPolicyManager.setFakeGpsFeatureOnState(state);
        }

    }

    /**
     * Only real transitions are forwarded. True starts an analytics record and false ends it, so a
     * stationary period is reported once when it ends.
     */
    private void setPhoneStationary(boolean stat, Location l) {
        Log.d(TAG, "setPhoneStationary: "+stat+", and last: "+mPhoneStationary);
        if (mPhoneStationary != stat) {
            mPhoneStationary = stat;
            recordStationaryInfo(mPhoneStationary);
            if(mLocationPolicyManager != null){
                mLocationPolicyManager.setPhoneStationary(stat, l);
            }
        }
    }

    private void recordStationaryInfo(boolean inStationary) {
        if(inStationary){
            mRecord.startRecord();
        }else{
            mRecord.endRecord();
        }
    }

    /**
     * A move reports not-stationary, disarms the trigger and doubles the sampling back-off (30 s
     * to 60 s on the first move). Stationary arms significant motion before reporting, so a later
     * pickup can end the stationary state without sampling.
     */
    @Override
    public void onAnyMotionResult(int result) {
        if (result == AnyMotionDetector.RESULT_MOVED) {
            Log.d(TAG, "phone moved");
            setPhoneStationary(false, null);
            stopMonitoringSignificantMotion();
            if(mLocationSamplingHandler != null){
                mLocationSamplingHandler.delaySampling();
            }
        } else if (result == AnyMotionDetector.RESULT_STATIONARY) {
            Log.d(TAG, "phone stationary");
            startMonitoringSignificantMotion();
            setPhoneStationary(true, mLastLocation);
        }
    }

    /**
     * Returns true as soon as any package has a running OP_GPS entry; a null op list counts as not
     * running.
     */
    private boolean isGpsRunning() {
        AppOpsManager appOps = (AppOpsManager)mContext.getSystemService(Context.APP_OPS_SERVICE);
        List<AppOpsManager.PackageOps> ops= appOps.getPackagesForOps(new int[]{AppOpsManager.OP_GPS});
        if (ops != null) {
            for (AppOpsManager.PackageOps pack : ops) {
                List<AppOpsManager.OpEntry> list = pack.getOps();
                if (list != null) {
                    for (AppOpsManager.OpEntry entry : list) {
                        if (entry.isRunning()) {
                            Log.d(TAG, "gps running: true");
                            return true;
                        }
                    }
                }
            }
        }

        Log.d(TAG, "gps running: false");
        return false;
    }

    /**
     * Runs on mHandlerThread and reads and writes the controller's sampling fields directly.
     */
    class LocationSamplingHandler extends Handler {
        final FakeGpsController controller;

        public LocationSamplingHandler(FakeGpsController controller, Looper looper) {
            super(looper);
            this.controller = controller;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SAMPLE_LOCATION:
                    samplingCheck();
                    break;
            }
        }

        /**
         * Each call schedules the next sample. An unchanged fix adds one to the count and waits 30
         * s. The motion check runs only when the count equals 4 exactly, so it fires once per run
         * until a move or back-off resets the count. A changed fix backs off instead.
         */
        private void samplingCheck() {
            Location l = controller.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (!isLocationChanged(controller.mLastLocation, l)) {
                controller.mSamplingStationaryCount++;
                sendMessageDelayed(obtainMessage(MSG_SAMPLE_LOCATION), DEFAULT_SAMPLING_LOC_INTERVAL);
                if (controller.mSamplingStationaryCount == FakeGpsController.MAX_SAMPLING_STATIONARY_COUNT) {
                    Log.d(TAG, "begin to check any motion");
                    // stationary
                    controller.mAnyMotionDetector.checkForAnyMotion();
                }
            } else {
                // moved in short sampling time
                Log.d(TAG, "moved when sampling, delay sampling: "+controller.mSamplingDelay);
                delaySampling();
            }
            // Stored in both branches, so each comparison is against the immediately previous fix.
            controller.mLastLocation = l;
        }

        /**
         * Example: 30 000 ms becomes 60 000 ms, then 120 000 ms, and stops at 7 680 000 ms because
         * the next doubling, 15 360 000 ms, exceeds the limit. Pending samples are removed first,
         * so only one sample is ever queued.
         */
        final void delaySampling() {
            if ((controller.mSamplingDelay << 1) <= DEFAULT_SAMPLING_LOC_DELAY_MAX){
                controller.mSamplingDelay = controller.mSamplingDelay << 1;
            }
            controller.mSamplingStationaryCount = 0;
            removeMessages(MSG_SAMPLE_LOCATION);
            sendMessageDelayed(obtainMessage(MSG_SAMPLE_LOCATION), controller.mSamplingDelay);
        }

        /**
         * Two null fixes, or the same object, count as unchanged. One null with the other present
         * counts as changed. Otherwise fixes closer than 8 m count as unchanged.
         */
        private boolean isLocationChanged(Location last, Location current) {
            if (last == current) {
                Log.d(TAG, "locations are identical");
                return false;
            } else if (last != null && current != null && current.distanceTo(last) < MAX_DISTANCE) {
                Log.d(TAG, "distance less than predefined value");
                return false;
            }

            Log.d(TAG, "location changed");
            return true;
        }
    }

    /**
     * Persists the flag for init after a restart, then applies it. Disabling unregisters the GNSS
     * callback first, so no new start arrives. It then stops sampling, the detector and the
     * trigger, and finally clears the stationary state, which ends any open analytics record.
     */
    final void onCloudUpdated(){
        boolean enabled = CloudFunctionConfig.getFunctionEnabled(mContext, FUN_NAME, false);
        SharedPrefUtil.getInstance(mContext).setBooleanValue(FUN_NAME, enabled);
        Log.d(TAG, "on cloud update, enabled: " + enabled);

        setFakeGpsFeatureOnState(enabled);

        if(enabled) {
            addGpsListener();
        }else{
            mLocationManager.unregisterGnssStatusCallback(mGpsStatusListener);
            stopSampling();
            mAnyMotionDetector.stop();
            stopMonitoringSignificantMotion();
            setPhoneStationary(false, null);
        }
    }

    /**
     * Runs the network work on a new thread and returns at once; results reach the main logic only
     * through preferences and MSG_UPDATE_GPS_BLACK_PACKAGES.
     */
    final void getGpsBlackPackages(final Context context) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Log.i(TAG, "getGpsBlackPackages");
                // The "/md5" endpoint returns only a digest, so the full list is downloaded only
                // when the digest differs from the stored one, compared case-insensitively.
                final String url = Constants.CLOUD_GPS_BLACK_PACKAGES_CONTENT_URL + Device.getInstance().getType(context)+"/md5";
                String result = HttpUtils.httpGet(url, "YOUR_AUTHORIZATION_KEY");
                if (result != null && !result.isEmpty()) {
                    try {
                        JSONObject JBData = new JSONObject(result);
                        String serverdMd5 = JBData.getString("data");

                        String md5 = SharedPrefUtil.getInstance(mContext).getStringValue(KEY_GPS_BLACK_LAST_DATA_MD5, "");
                        if (md5.equalsIgnoreCase(serverdMd5)) {
                            Log.i(TAG, "No need to get remote data: " + serverdMd5);
                        } else {
                            final String contentUrl = Constants.CLOUD_GPS_BLACK_PACKAGES_CONTENT_URL + Device.getInstance().getType(context);
                            String dataValue = null;
                            String respone = HttpUtils.httpGet(contentUrl, "YOUR_AUTHORIZATION_KEY");
                            if (respone != null && !respone.isEmpty()) {
                                Log.i(TAG, "Receive remote data succeed");
                                JSONObject JBData2 = new JSONObject(respone);
                                dataValue = JBData2.getString("data");
                                // The "data" field holds JSON as a string, so it is parsed a
                                // second time; a parse failure throws before anything is stored.
                                JSONObject dataObject = new JSONObject(dataValue);
                                SharedPrefUtil.getInstance(mContext).setStringValue(KEY_GPS_BLACK_CONTENT, dataObject.toString());
                                // The digest is saved after the content, so a failed download
                                // leaves the old digest and the next cloud update tries again.
                                SharedPrefUtil.getInstance(mContext).setStringValue(KEY_GPS_BLACK_LAST_DATA_MD5, serverdMd5);
                                // Hands parsing and the push back to mHandler's thread.
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_GPS_BLACK_PACKAGES));
                            } else {
                                Log.d(TAG,"get no data for content : " + contentUrl);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "startCloudUpdate", e);
                    } catch (Exception e) {
                        Log.e(TAG, "startCloudUpdate", e);
                    }

                } else {
                    Log.d(TAG,"get no data for md5 : " + url);
                }
            }

        });
        t.start();
    }

    /****************************************
     * analytics
     ****************************************/
    private static final String ANALYTICS_FAKEGPS_CONFIG_KEY = "powerkeeper_fakegps";

    /**
     * Holds one stationary period: start time, end time, the GPS app at start, and whether the
     * screen was on when the period ended.
     */
    class Record {
        final FakeGpsController controller;

        private long mStartTime;
        private long mEndTime;
        private String mTriggerApp;
        private boolean mQuitScreenOn;

        private boolean mInRecording;

        public Record(FakeGpsController controller) {
            this.controller = controller;
            mInRecording = false;
        }

        /**
         * Short keys s, e, a and so are sent; "a" is left out when no GPS user was found.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            addJsonObject(object, "s", mStartTime);
            addJsonObject(object, "e", mEndTime);
            addJsonObject(object, "a", mTriggerApp);
            addJsonObject(object, "so", mQuitScreenOn);

            return object;
        }

        /**
         * Skips null values and empty strings; put errors are ignored, so a field is simply
         * absent.
         */
        private void addJsonObject(JSONObject targe, String name, Object obj) {
            if (targe == null || obj == null)
                return;

            if (obj instanceof String) {
                if (!((String) obj).isEmpty()) {
                    try {
                        targe.put(name, obj);
                    } catch (JSONException e) {
                    }
                }
            } else {
                try {
                    targe.put(name, obj);
                } catch (JSONException e) {
                }
            }
        }

        /**
         * Called again while a period is already open, it overwrites the start time and app.
         */
        public void startRecord() {
            mInRecording = true;
            mStartTime = System.currentTimeMillis();
            mTriggerApp = getCurrentGpsUser();
        }

        /**
         * Without an open period this does nothing, so a not-stationary report with no earlier
         * stationary report uploads nothing.
         */
        public void endRecord() {
            if (!mInRecording) {
                return;
            }

            mEndTime = System.currentTimeMillis();
            mQuitScreenOn = isScreenOn();

            uploadRecord();
            mInRecording = false;
        }

        /**
         * Returns the first package found with a running OP_GPS entry, or null.
         */
        private String getCurrentGpsUser() {
            AppOpsManager appOps = (AppOpsManager) controller.mContext.getSystemService(Context.APP_OPS_SERVICE);
            List<AppOpsManager.PackageOps> ops= appOps.getPackagesForOps(new int[]{AppOpsManager.OP_GPS});
            if (ops != null) {
                for (AppOpsManager.PackageOps pack : ops) {
                    List<AppOpsManager.OpEntry> list = pack.getOps();
                    if (list != null) {
                        for (AppOpsManager.OpEntry entry : list) {
                            if (entry.isRunning()) {
                                return pack.getPackageName();
                            }
                        }
                    }
                }
            }

            return null;
        }
        private boolean isScreenOn() {
            PowerManager pm = (PowerManager)controller.mContext.getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }

        /**
         * Upload stops silently when analytics is not allowed or no tracker is available; the
         * record is then discarded.
         */
        private void uploadRecord() {
            if(!Utils.canUploadAnalytics(controller.mContext, 1)){
                Log.d(TAG,"not record analytics");
                return;
            }

            Analytics analytics = Analytics.getInstance(controller.mContext);
            if (analytics == null) {
                return;
            }

            Tracker tracker = analytics.getTracker(ANALYTICS_FAKEGPS_CONFIG_KEY);
            if (tracker == null) {
                return;
            }

            Log.d(TAG,"record");

            Action action = Actions.newCustomAction()
                    .addParam("info", controller.mRecord.toJson());

            tracker.track(action);
        }
    }
}
