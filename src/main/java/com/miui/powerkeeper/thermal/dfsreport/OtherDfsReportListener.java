/*
 * Turns scene, phone-call, power-mode, IEC, cloud-control and other error events into MiSight
 * events. onEventReceived copies the event's type number and data map, plus the current package
 * and scenario name from CollectionData, into fields. It then dispatches on the enum constant to a
 * send method that reads those fields, so each send method depends on onEventReceived running
 * first. Each send method builds a MiEvent whose id is the type number, adds values from the map
 * with defaults, and sends it. It then stores errorinfo in CollectionData's dump map.
 */
package com.miui.powerkeeper.thermal.dfsreport;

import android.util.Log;

import com.miui.misight.MiEvent;
import com.miui.misight.MiSight;
import com.miui.powerkeeper.thermal.dfscheck.CheckUtils;
import com.miui.powerkeeper.thermal.dfscheck.CollectionData;

import java.util.Map;

public class OtherDfsReportListener implements ThermalDfsInterface.EventListener {
    private static final String TAG = "powerkeeper.dfsolisten";

    public static OtherDfsReportListener otherDfsReportListenerInstance = null;

    /**
     * Numeric id of the current event, used as the MiEvent id and as the dump-map key prefix.
     */
    private int mReportType;

    /**
     * The live map from the current event; send methods read it with getOrDefault.
     */
    private Map<String, String> mEventDataMap;

    private ReportEventNum mReportEventNum;

    private CollectionData mCollectionData;

    private CheckUtils mCheckUtils;

    private String mPackageName;

    private String mScenarioName;

    private OtherDfsReportListener() {
        mCollectionData = CollectionData.getCollectionDataInstance();
        mCheckUtils = CheckUtils.getCheckUtilsInstance();
    }

    public static synchronized OtherDfsReportListener getOtherDfsReportListenerInstance() {
        if (otherDfsReportListenerInstance == null) {
            otherDfsReportListenerInstance = new OtherDfsReportListener();
        }
        return otherDfsReportListenerInstance;
    }

    @Override
    public void onEventReceived(DfsEventData eventData) {
        if (eventData != null) {
            Log.d(TAG, "get notifier run received event " + eventData.getReportEventType().getDataNum());

            mReportEventNum = eventData.getReportEventType();
            mReportType = mReportEventNum.getDataNum();
            mEventDataMap = eventData.getData();
            mPackageName = mCollectionData.getPackageName();
            mScenarioName = mCollectionData.getScenarioName();

            // Handles six constants. The temperature, NTC, board-inaccurate and
            // auxiliary-information events fall to default and send nothing.
            switch (mReportEventNum) {
                case OtherErrorNum:
                    sendOtherErrorNum();
                    break;
                case CloudControlErrorNum:
                    sendCloudControlErrorNum();
                    break;
                case IecSceneErrorNum:
                    sendIecSceneErrorNum();
                    break;
                case PerPowerModeErrorNum:
                    sendPerPowerModeErrorNum();
                    break;
                case PhoneCallSceneErrorNUM:
                    sendPhoneCallSceneErrorNum();
                    break;
                case SceneNumErrorNum:
                    sendSceneNumErrorNum();
                    break;
                default:
                    break;
            }
        } else {
            Log.d(TAG, "Data is null or build version is early N");
        }
    }

    /**
     * Any missing key is sent as "none".
     */
    public void sendCloudControlErrorNum() {
        MiEvent miEvent = new MiEvent(mReportType);
        miEvent.addStr("mode", mEventDataMap.getOrDefault("mode", "none"));
        miEvent.addStr("region", mEventDataMap.getOrDefault("region", "none"));
        miEvent.addStr("errType", mEventDataMap.getOrDefault("errType", "none"));
        miEvent.addStr("errorinfo", mEventDataMap.getOrDefault("errorinfo", "none"));
        MiSight.sendEvent(miEvent);
        // The key is the id followed by a space, for example "905003060 ".
        mCollectionData.setDumpMap(mReportType + " ", mEventDataMap.getOrDefault("errorinfo", "none"));
        Log.d(TAG, "send report " + mReportType);
    }

    public void sendIecSceneErrorNum() {
        MiEvent miEvent = new MiEvent(mReportType);
        miEvent.addStr("packageName", mPackageName);
        miEvent.addStr("scenarioName", mScenarioName);
        // If transToBoolean gives null, IECtest is left out of the event entirely instead of sent
        // with a default.
        Boolean iecTest = mCheckUtils.transToBoolean(TAG, mEventDataMap.get("IECtest"));
        if (iecTest != null) {
            miEvent.addBool("IECtest", iecTest);
        }
        // A missing thermalId is sent as "-2".
        miEvent.addStr("thermalId", mEventDataMap.getOrDefault("thermalId", "-2"));
        miEvent.addStr("errorinfo", mEventDataMap.getOrDefault("errorinfo", "none"));
        MiSight.sendEvent(miEvent);
        mCollectionData.setDumpMap(mReportType + " ", mEventDataMap.getOrDefault("errorinfo", "none"));
        Log.d(TAG, "send report " + mReportType);
    }

    /**
     * Sends only the type and errorinfo fields, with no package or scenario name.
     */
    public void sendOtherErrorNum() {
        MiEvent miEvent = new MiEvent(mReportType);
        miEvent.addStr("type", mEventDataMap.getOrDefault("type", "none"));
        miEvent.addStr("errorinfo", mEventDataMap.getOrDefault("errorinfo", "none"));
        MiSight.sendEvent(miEvent);
        mCollectionData.setDumpMap(mReportType + " ", mEventDataMap.getOrDefault("errorinfo", "none"));
        Log.d(TAG, "send report " + mReportType);
    }

    public void sendPerPowerModeErrorNum() {
        MiEvent miEvent = new MiEvent(mReportType);
        miEvent.addStr("packageName", mPackageName);
        miEvent.addStr("scenarioName", mScenarioName);
        // As with IECtest, isPerformance is added only when it converts to a non-null Boolean.
        Boolean isPerformance = mCheckUtils.transToBoolean(TAG, mEventDataMap.get("isPerformance"));
        if (isPerformance != null) {
            miEvent.addBool("isPerformance", isPerformance);
        }
        miEvent.addStr("thermalId", mEventDataMap.getOrDefault("thermalId", "-2"));
        miEvent.addStr("errorinfo", mEventDataMap.getOrDefault("errorinfo", "none"));
        MiSight.sendEvent(miEvent);
        mCollectionData.setDumpMap(mReportType + " ", mEventDataMap.getOrDefault("errorinfo", "none"));
        Log.d(TAG, "send report " + mReportType);
    }

    public void sendPhoneCallSceneErrorNum() {
        MiEvent miEvent = new MiEvent(mReportType);
        miEvent.addStr("packageName", mPackageName);
        miEvent.addStr("scenarioName", mScenarioName);
        // callingState is likewise omitted when conversion returns null.
        Boolean callingState = mCheckUtils.transToBoolean(TAG, mEventDataMap.get("callingState"));
        if (callingState != null) {
            miEvent.addBool("callingState", callingState);
        }
        miEvent.addStr("thermalId", mEventDataMap.getOrDefault("thermalId", "-2"));
        miEvent.addStr("errorinfo", mEventDataMap.getOrDefault("errorinfo", "none"));
        MiSight.sendEvent(miEvent);
        mCollectionData.setDumpMap(mReportType + " ", mEventDataMap.getOrDefault("errorinfo", "none"));
        Log.d(TAG, "send report " + mReportType);
    }

    /**
     * Carries package, scenario, thermalId and errorinfo but no Boolean field.
     */
    public void sendSceneNumErrorNum() {
        MiEvent miEvent = new MiEvent(mReportType);
        miEvent.addStr("packageName", mPackageName);
        miEvent.addStr("scenarioName", mScenarioName);
        miEvent.addStr("thermalId", mEventDataMap.getOrDefault("thermalId", "-2"));
        miEvent.addStr("errorinfo", mEventDataMap.getOrDefault("errorinfo", "none"));
        MiSight.sendEvent(miEvent);
        mCollectionData.setDumpMap(mReportType + " ", mEventDataMap.getOrDefault("errorinfo", "none"));
        Log.d(TAG, "send report " + mReportType);
    }


}
