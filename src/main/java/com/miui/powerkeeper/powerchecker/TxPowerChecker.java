/*
 * Samples the radio's transmit power during calls and active data traffic, and uploads it with the
 * current cell context as an analytics record. MyPhoneStateListener keeps the shared mTxRecord
 * filled with voice and data technology, operator numeric, LAC/CID and signal dBm. It calls
 * scheduleCheckTxPower when a call rings or goes off-hook, or when data moves. The query message
 * maps the recorded technology to an interface number and starts a TxPowerQueryThread. That thread
 * sends a raw OEM RIL request through reflection and posts the parsed reading back as a done
 * message, which stores it and uploads the record. A cloud flag turns listening on or off through
 * a message handled on this handler's thread.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.ServiceManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig.ICloudFunctionListener;
import com.miui.powerkeeper.utils.Utils;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class TxPowerChecker extends Handler {
    private static final String TAG = "TxPower";
    /**
     * Message "what" codes; for a query message, arg1 carries TYPE_CALL or TYPE_DATA, which also
     * becomes the record's "type" field.
     */
    private static final int EVENT_QUERY_TX_POWER = 0;
    private static final int EVENT_QUERY_TX_POWER_DONE = 1;
    /**
     * TxPowerCloudListener posts the literal 2, so this value must stay in step with it.
     */
    private static final int EVENT_UPDATE_CLOUD = 2;
    private static final int TYPE_CALL = 0;
    private static final int TYPE_DATA = 1;

    /**
     * Local numeric values used as case labels in getRadioInterfaceforNas: the TelephonyManager_
     * ones match data network types, the ServiceState_ and VOICE_ ones match voice RIL radio
     * technologies.
     */
    private static final int ServiceState_RIL_RADIO_TECHNOLOGY_TD_SCDMA = 17;
    private static final int TelephonyManager_NETWORK_TYPE_GSM = 16;
    private static final int TelephonyManager_NETWORK_TYPE_TD_SCDMA = 17;
    private static final int DATA_NETWORK_TYPE_LTE_CA = 19;
    private static final int VOICE_NETWORK_TYPE_LTE_CA = 19;
    /**
     * Ten minutes, in milliseconds; this throttles only data-triggered queries, and call-triggered
     * ones are never throttled.
     */
    private static final long INTERVAL = 10 * 60 * 1000L;
    /**
     * How many times a query may find the previous query thread still alive before disable() runs.
     */
    private static final int MAX_TRY = 10;

    private final Object mLock = new Object();
    /**
     * Incremented on each blocked attempt; once it exceeds MAX_TRY (the 11th blocked attempt),
     * getTxPower calls disable().
     */
    private int mGetTxPowerBlocked = 0;
    private boolean mEnabled;
    TelephonyManager mTelephonyManager;
    Context mContext;
    /**
     * Resolved once in the static block; sInvokeOemRilRequestRaw stays null if the lookup fails,
     * and queryTxPower checks for that before invoking.
     */
    private static Class clsITelephony;
    private static Method sInvokeOemRilRequestRaw;
    static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
    Record mTxRecord = new Record();
    /**
     * Wall-clock time of the last accepted data query; starting at 0 lets the first data activity
     * pass the INTERVAL check.
     */
    private long mLastQueryTxTime = 0;
    /**
     * Forwards cloud configuration changes to this handler as EVENT_UPDATE_CLOUD.
     */
    private ICloudFunctionListener mFunctionListener = new TxPowerCloudListener(this);

    static {
        // Lookup failures are only logged, so the class still loads and queries later log "no
        // method to get tx power".
        try {
            clsITelephony = Class.forName("com.android.internal.telephony.ITelephony");
            sInvokeOemRilRequestRaw = clsITelephony.getMethod("invokeOemRilRequestRaw",
                    byte[].class, byte[].class);
        } catch (ClassNotFoundException e) {
            Log.v(TAG, "Can't find the class ITelephony");
        } catch (NoSuchMethodException e) {
            Log.v(TAG, "Can't find the method invokeOemRilRequestRaw");
        }
    }

    /**
     * Only one query thread runs at a time; getTxPower starts a new one only when this is null or
     * no longer alive.
     */
    private Thread mTxPowerQueryThread;
    MyPhoneStateListener mPhoneStateListener = new MyPhoneStateListener();

    public TxPowerChecker(Context context) {
        mContext = context;
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The "txpower" cloud flag defaults to false, so nothing is listened to until it is set.
        mEnabled = CloudFunctionConfig.getFunctionEnabled(mContext, "txpower", false);
        if (mEnabled) {
            registerPhoneStateListener();
        }
        // Registered whether or not the flag is on, so a later cloud change can still enable
        // checking.
        CloudFunctionConfig.getInstance().registerCloudFunctionConfig(mFunctionListener);
    }

    /**
     * Stops checking: no phone state callbacks and no pending queries afterwards.
     */
    public void destroy() {
        if (mEnabled) {
            unRegisterPhoneStateListener();
        }
        mEnabled = false;
        removeMessages(EVENT_QUERY_TX_POWER);
        removeMessages(EVENT_QUERY_TX_POWER_DONE);
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("TxPowerChecker:");
        pw.println("  mEnabled=" + mEnabled + " mGetTxPowerBlocked=" + mGetTxPowerBlocked
                + " mLastQueryTxTime=" + mLastQueryTxTime);
        // toJson stamps the current time, so the dumped "time" is the dump time, not the sample
        // time.
        pw.println("  record=" + mTxRecord.toJson());
    }

    void registerPhoneStateListener() {
        Log.d(TAG, "register phone state");
        // Each subscribed event maps to a MyPhoneStateListener callback that either fills
        // mTxRecord or schedules a query.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_DATA_ACTIVITY
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    void unRegisterPhoneStateListener() {
        Log.d(TAG, "un-register phone state");
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case EVENT_QUERY_TX_POWER:
                // Call queries use the voice RIL technology and data queries use the data network
                // type. An unmapped technology yields -1, which is still passed on as the
                // interface number.
                if (msg.arg1 == TYPE_CALL) {
                    getTxPower(getRadioInterfaceforNas(mTxRecord.voiceTech, TYPE_CALL));
                } else if (msg.arg1 == TYPE_DATA) {
                    getTxPower(getRadioInterfaceforNas(mTxRecord.dataTech, TYPE_DATA));
                }
                break;
            case EVENT_QUERY_TX_POWER_DONE:
                // A parsed reading of 0 is treated as no reading: nothing is stored and nothing is
                // uploaded.
                if (msg.arg1 != 0) {
                    mTxRecord.setTxpower(msg.arg1);
                    mTxRecord.uploadRecord();
                }
                break;
            case EVENT_UPDATE_CLOUD:
                onCloudUpdated();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the handler thread via EVENT_UPDATE_CLOUD. It only acts when the flag actually
     * changes, so repeated updates with the same value neither register twice nor drop pending
     * work.
     */
    private void onCloudUpdated() {
        boolean enabled = CloudFunctionConfig.getFunctionEnabled(mContext,
                "txpower", false);
        Log.d(TAG, "get tx power enabled: " + enabled);
        if (mEnabled == enabled) {
            Log.d(TAG, "get tx power enabled not change");
        } else {
            mEnabled = enabled;
            if (mEnabled) {
                registerPhoneStateListener();
            } else {
                unRegisterPhoneStateListener();
                // Pending query and result messages are dropped, so no upload happens after
                // disabling.
                removeMessages(EVENT_QUERY_TX_POWER);
                removeMessages(EVENT_QUERY_TX_POWER_DONE);
            }
        }
    }

    /**
     * Data requests pass only if INTERVAL has elapsed. For example, a query at t blocks data
     * activity at t+5 min, and activity at t+10 min is accepted and moves the timestamp to that
     * time.
     */
    final void scheduleCheckTxPower(int type) {
        if (type == TYPE_DATA) {
            long now = System.currentTimeMillis();
            if ((now - mLastQueryTxTime) < INTERVAL) {// less interval
                return;
            }
            // The timestamp is taken when the query is scheduled, so a query that later fails
            // still uses up the ten-minute slot.
            mLastQueryTxTime = now;
        }
        Message msg = new Message();
        msg.what = EVENT_QUERY_TX_POWER;
        msg.arg1 = type;
        // The type is written into the shared record at scheduling time. If a call and a data
        // query overlap, the uploaded record shows whichever was scheduled last.
        mTxRecord.setType(type);
        if (type == TYPE_DATA) {
            sendMessage(msg);
        } else if (type == TYPE_CALL) {
            // A call query waits 3000 ms after ringing or off-hook before it is handled.
            sendMessageDelayed(msg, 3000);
        }
    }

    /**
     * Starts the reflective RIL query on a separate thread. Its reading comes back later as
     * EVENT_QUERY_TX_POWER_DONE posted to this handler.
     */
    private final void getTxPower(int RadioInterfaceforNas) {
        if (DEBUG) {
            Log.d(TAG, "getTxPower for tech: " + RadioInterfaceforNas);
        }
        if (mTxPowerQueryThread == null || !mTxPowerQueryThread.isAlive()) {
            synchronized (mLock) {
                // The thread receives this checker both as owner and as target handler. The mLock
                // block covers only creating and starting the thread.
                mTxPowerQueryThread = new TxPowerQueryThread(this, TAG, RadioInterfaceforNas);
                Log.d(TAG, "new thread to query tx power " + mTxPowerQueryThread.getName());
                mTxPowerQueryThread.start();
            }
        } else { // previous query thread is still alive
            // The previous query is still running, so this request is dropped and counted toward
            // MAX_TRY.
            if (mTxPowerQueryThread != null && mTxPowerQueryThread.isAlive()) {
                mGetTxPowerBlocked++;
                if (mGetTxPowerBlocked > MAX_TRY) {
                    disable();
                }
            }
        }
    }

    /**
     * Stops the phone state callbacks and drops queued query and result messages. It also
     * interrupts and forgets the current query thread, so a later getTxPower would start a new
     * one.
     */
    private void disable() {
        unRegisterPhoneStateListener();
        removeMessages(EVENT_QUERY_TX_POWER);
        removeMessages(EVENT_QUERY_TX_POWER_DONE);
        if (mTxPowerQueryThread != null) {
            mTxPowerQueryThread.interrupt();
            mTxPowerQueryThread = null;
        }
    }

    /**
     * According techonology and country code, we should choose what radio interface for query.
     */
    private int getRadioInterfaceforNas(int technology, int type) {

        // 4 is the default kept for the GSM family (GPRS, EDGE, GSM), whose cases break without
        // assigning.
        int ret = 4;

        // The data branch matches TelephonyManager network types and the call branch matches
        // ServiceState RIL technologies, because those are the value kinds the listener stores in
        // dataTech and voiceTech.
        if (type == TYPE_DATA) {
            switch (technology) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager_NETWORK_TYPE_GSM:
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    ret = 5;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    ret = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    ret = 2;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    // For the HSPA family the operator code decides the result: isCmcc true gives
                    // 9, otherwise 5. With plmn "12307" the MNC is 7, so the result is 9.
                    if (!isCmcc(mTxRecord.plmn)) {
                        ret = 5;
                    } else {
                        ret = 9;
                    }
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case DATA_NETWORK_TYPE_LTE_CA:
                    ret = 8;
                    break;
                case TelephonyManager_NETWORK_TYPE_TD_SCDMA:
                    ret = 9;
                    break;
                // Any technology not listed, including the -1 left by Record.reset(), maps to -1.
                default:
                    ret = -1;
                    break;
            }
        } else if (type == TYPE_CALL) {
            switch (technology) {
                case ServiceState.RIL_RADIO_TECHNOLOGY_GPRS:
                case ServiceState.RIL_RADIO_TECHNOLOGY_EDGE:
                case ServiceState.RIL_RADIO_TECHNOLOGY_GSM:
                    break;
                case ServiceState.RIL_RADIO_TECHNOLOGY_UMTS:
                    ret = 5;
                    break;
                case ServiceState.RIL_RADIO_TECHNOLOGY_1xRTT:
                    ret = 1;
                    break;
                case ServiceState.RIL_RADIO_TECHNOLOGY_EVDO_0:
                case ServiceState.RIL_RADIO_TECHNOLOGY_EVDO_A:
                case ServiceState.RIL_RADIO_TECHNOLOGY_EVDO_B:
                    ret = 2;
                    break;
                case ServiceState.RIL_RADIO_TECHNOLOGY_HSDPA:
                case ServiceState.RIL_RADIO_TECHNOLOGY_HSUPA:
                case ServiceState.RIL_RADIO_TECHNOLOGY_HSPA:
                case ServiceState.RIL_RADIO_TECHNOLOGY_EHRPD:
                case ServiceState.RIL_RADIO_TECHNOLOGY_HSPAP:
                    if (!isCmcc(mTxRecord.plmn)) {
                        ret = 5;
                    } else {
                        ret = 9;
                    }
                    break;
                case ServiceState.RIL_RADIO_TECHNOLOGY_LTE:
                case VOICE_NETWORK_TYPE_LTE_CA:
                    ret = 8;
                    break;
                case ServiceState_RIL_RADIO_TECHNOLOGY_TD_SCDMA:
                    ret = 9;
                    break;
                default:
                    ret = -1;
                    break;
            }
        } else {
            ret = -1;
        }
        Log.d(TAG, "in getRadioInterfaceForNas: tech = " + technology + ", ret = " + ret);
        return ret;
    }

    /**
     * Number: XXXYY (X stands for homeMCC, Y stands for homeMNC)
     * return true, if MNC equals 00, 02, 07.
     */
    private boolean isCmcc(String mccmnc) {
        boolean result = false;
        // At least five characters are required. A five-character code uses its last two digits as
        // the MNC and a longer one uses its last three. For example, "12307" gives 7, which is
        // true, and "123456" gives 456, which is false.
        if (mccmnc != null && !TextUtils.isEmpty(mccmnc) && mccmnc.length() >= 5) {
            int hnc = -1;
            // A non-numeric suffix leaves hnc at -1, so the result is false.
            try {
                hnc = Integer.parseInt(mccmnc.substring(mccmnc.length()
                        - (mccmnc.length() > 5 ? 3 : 2)));
            } catch (Exception e) {
            }
            if (0 == hnc || 2 == hnc || 7 == hnc) {
                result = true;
            }
            result = Boolean.valueOf(result);
        }
        return result;
    }

    /**
     * Runs on the query thread. The 20-byte request is the 8-byte ASCII tag followed by three ints
     * in native byte order: two fixed values, then the interface number. Only the first four
     * response bytes are read. A reply shorter than 4 bytes or an exception posts nothing, so no
     * done message arrives.
     */
    final void queryTxPower(int netType, Handler handler) {
        byte[] req = new byte["QOEMHOOK".length() + 12];
        byte[] resp = new byte[20];

        ByteBuffer buf = ByteBuffer.wrap(req);
        buf.order(ByteOrder.nativeOrder());
        buf.put("QOEMHOOK".getBytes());
        buf.putInt(524342);
        buf.putInt(4);
        buf.putInt(netType);
        Log.d(TAG, "queryTxPower req = " + Arrays.toString(req));
        try {
            if (sInvokeOemRilRequestRaw != null) {
                // The phone service binder is looked up on every query rather than cached.
                ITelephony phoneServ = ITelephony.Stub.asInterface(ServiceManager.getService("phone"));
                int length = ((Integer) sInvokeOemRilRequestRaw.invoke(phoneServ, req, resp)).intValue();
                Log.d(TAG, "get tx power done: " + Arrays.toString(resp));
                if (length >= 4) {
                    Message msg = new Message();
                    msg.what = EVENT_QUERY_TX_POWER_DONE;
                    msg.arg1 = parseResult(resp);
                    Log.d(TAG, "parse tx power: " + msg.arg1);
                    // The reading is delivered to the given handler, so storing and uploading
                    // happen on that handler's thread, not this one.
                    handler.sendMessage(msg);
                }
            } else {
                Log.d(TAG, "no method to get tx power");
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "can't access");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "get tx power failed");
        }
    }

    /**
     * Reads bytes 0..3 as a little-endian int, whatever the native order used for the request. For
     * example, {0x10,0,0,0} gives 16 and {0xF6,0xFF,0xFF,0xFF} gives -10.
     */
    private int parseResult(byte[] resp) {
        int index = 0;
        return (resp[index + 3] & 0xFF) << 24
                | (resp[(index + 2)] & 0xFF) << 16
                | (resp[(index + 1)] & 0xFF) << 8
                | resp[index] & 0xFF;
    }

    /**
     * Latest known radio context, updated field by field from listener callbacks and the handler.
     * After reset, every int is -1 for unknown and plmn is null.
     */
    class Record {
        int voiceTech;
        int dataTech;
        private int type;
        private int lac;
        private int cid;
        private int signal;
        String plmn;
        private int txpower;

        public Record() {
            reset();
        }

        public void reset() {
            signal = -1;
            cid = -1;
            lac = -1;
            txpower = -1;
            dataTech = -1;
            voiceTech = -1;
            type = -1;
            plmn = null;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setVoiceTech(int tech) {
            voiceTech = tech;
        }

        public void setDataTech(int tech) {
            dataTech = tech;
        }

        public void setTxpower(int power) {
            txpower = power;
        }

        public void setLac(int lac) {
            this.lac = lac;
        }

        public void setCid(int cid) {
            this.cid = cid;
        }

        public void setSignal(int signal) {
            this.signal = signal;
        }

        public void setPlmn(String plmn) {
            this.plmn = plmn;
        }

        /**
         * Int fields are always written, even when -1. plmn is omitted while null or empty,
         * because addJsonObject skips those.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            addJsonObject(jsonObject, "type", type);
            addJsonObject(jsonObject, "voice", voiceTech);
            addJsonObject(jsonObject, "data", dataTech);
            addJsonObject(jsonObject, "tx", txpower);
            addJsonObject(jsonObject, "lac", lac);
            addJsonObject(jsonObject, "cid", cid);
            addJsonObject(jsonObject, "signal", signal);
            addJsonObject(jsonObject, "pl", plmn);
            addJsonObject(jsonObject, "time", System.currentTimeMillis());
            return jsonObject;
        }

        /**
         * Null values and empty strings are left out. A JSONException is swallowed, so the key is
         * simply missing from the result.
         */
        private void addJsonObject(JSONObject jsonObject, String key, Object value) {
            if (jsonObject == null || value == null) {
                return;
            }
            if (value instanceof String) {
                if (!((String) value).isEmpty()) {
                    try {
                        jsonObject.put(key, value);
                    } catch (JSONException e) {
                    }
                }
            } else {
                try {
                    jsonObject.put(key, value);
                } catch (JSONException e) {
                }
            }
        }

        final void uploadRecord() {
            // Uploading is gated by Utils.canUploadAnalytics. When it refuses, the reading stays
            // only in mTxRecord, visible through dump().
            boolean canRecord = Utils.canUploadAnalytics(mContext, 2);
            if (!canRecord) {
                if (DEBUG) {
                    Log.d(TAG, "not record analytics");
                }
                return;
            }
            Analytics analytics = Analytics.getInstance(mContext);
            if (analytics != null) {
                Tracker analyticsTracker = analytics.getTracker("powerkeeper_misc");
                if (analyticsTracker != null) {
                    Log.d(TAG, "record tx");
                    if (DEBUG) {
                        Log.d(TAG, "content: " + toJson().toString());
                    }
                    // Sends the whole record as one JSON value under the "txpower" parameter of a
                    // custom action on the "powerkeeper_misc" tracker.
                    analyticsTracker.track(Actions.newCustomAction().addParam("txpower", mTxRecord.toJson()));
                }
            }
        }
    }

    /**
     * Keeps the last seen data state, activity and network type, plus the in-service voice
     * technology. These decide when queries are scheduled, while the other callbacks copy context
     * into mTxRecord.
     */
    class MyPhoneStateListener extends PhoneStateListener {
        private int mDataState = -1;
        private int mDataActivity = -1;
        private int mNetworkType = 0;
        private int mVoiceTechnology = 0;

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            // Only an in-service voice registration updates the record's voice technology and
            // operator numeric. Otherwise mVoiceTechnology drops to 0, which blocks call queries,
            // but the record keeps its previous values.
            if (serviceState.getVoiceRegState() == ServiceState.STATE_IN_SERVICE) {
                mVoiceTechnology = serviceState.getRilVoiceRadioTechnology();
                if (DEBUG) {
                    Log.d(TAG, "service state changed: voice tech:" + mVoiceTechnology);
                }
                mTxRecord.setVoiceTech(mVoiceTechnology);
                mTxRecord.setPlmn(serviceState.getOperatorNumeric());
            } else {
                mVoiceTechnology = 0;
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            if (DEBUG) {
                Log.d(TAG, "onDataConnectionStateChanged: state = " + state + " type = " + networkType);
            }
            // Fields change only when the state or type differs from the last callback. dataTech
            // is updated even when the new state is not connected.
            if (mDataState != state || networkType != mNetworkType) {
                mDataState = state;
                mNetworkType = networkType;
                mTxRecord.setDataTech(mNetworkType);
                if (DEBUG) {
                    Log.d(TAG, "mNetworkType: " + mNetworkType);
                }
            }
        }

        @Override
        public void onDataActivity(int direction) {
            if (DEBUG) {
                Log.d(TAG, "onDataActivity: direction=" + direction);
            }
            mDataActivity = direction;
            // A data query is scheduled only while connected, with the in or out bit set (inout
            // has both), on a known network type. Every such callback reaches
            // scheduleCheckTxPower, which applies the ten-minute throttle.
            if ((mDataState == TelephonyManager.DATA_CONNECTED)
                    && ((mDataActivity & (TelephonyManager.DATA_ACTIVITY_IN | TelephonyManager.DATA_ACTIVITY_OUT)) != 0)
                    && (mNetworkType != TelephonyManager.NETWORK_TYPE_UNKNOWN)) {
                scheduleCheckTxPower(TYPE_DATA);
            }
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing or off-hook while voice is in service schedules a call query three seconds
            // later, and each such state change schedules another one. Idle never triggers a
            // query.
            if ((state == TelephonyManager.CALL_STATE_OFFHOOK
                    || state == TelephonyManager.CALL_STATE_RINGING)
                    && mVoiceTechnology != 0) {
                scheduleCheckTxPower(TYPE_CALL);
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            try {
                // Only GSM cell locations provide LAC and CID. Other location kinds leave the
                // previous values in the record.
                if (location instanceof GsmCellLocation) {
                    GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
                    mTxRecord.setLac(gsmCellLocation.getLac());
                    mTxRecord.setCid(gsmCellLocation.getCid());
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception in onCellLocationChanged", e);
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Signal dBm is recorded only on a GSM phone type, so on other types the record keeps
            // -1 or the last GSM value.
            if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                mTxRecord.setSignal(signalStrength.getDbm());
            }
        }

    }
}
