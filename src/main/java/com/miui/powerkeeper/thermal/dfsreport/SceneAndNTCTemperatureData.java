/*
 * Keeps per-scene and per-sensor temperature limits in two maps, filled from scene_temp.xml, which
 * is read from the odm path when that file exists and from the app assets otherwise.
 * parseSceneTempToMap picks the source and records the choice on the shared CollectionData before
 * handing the stream to xmltoPullParser. The parser fills the two limit maps and also passes scene
 * id/name pairs to CollectionData. It can replace the two fallback limits, through scene id "-1"
 * and an ntc entry named "defult". Readers ask getCurSceneLimitTemp or getCurNtcLimitTemp, which
 * return the fallback when a key is absent. printMapInDump copies both maps as text into
 * CollectionData's dump map, and one instance is shared through getSceneTemperatureDataInstance.
 */
package com.miui.powerkeeper.thermal.dfsreport;

import android.util.Log;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.thermal.dfscheck.CheckUtils;
import com.miui.powerkeeper.thermal.dfscheck.CollectionData;
import com.miui.powerkeeper.utils.AssetUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SceneAndNTCTemperatureData {
    public static final int DEFAULT_NTC_LOWEST_TEMP = -30000;
    /**
     * Starting fallback for sensor limits; the constructor copies it into mDefaultNtcTemp, which
     * the XML may then replace.
     */
    private static final int DEFAULT_NTC_TEMP = 95000;
    private static final int DEFAULT_SCENE_TEMP = 48000;
    /**
     * A relative path, so File resolves it against the process working directory, not the
     * filesystem root.
     */
    private static final String DFS_SCENE_SRC = "odm/etc/scene_temp.xml";
    private static final String TAG = "powerkeeper.dfsscene";
    /**
     * Created lazily on first request and shared by all callers afterwards.
     */
    private static SceneAndNTCTemperatureData mSceneAndNTCTemperatureDataInstance = null;
    private int mDefaultNtcTemp;
    private int mDefaultSceneTemp;
    private CollectionData mCollectionData = null;
    private CheckUtils mCheckUtils = CheckUtils.getCheckUtilsInstance();
    /**
     * Keys are the first attribute of each ntc tag; entries are added only through setNtcTempMap
     * and are never removed in this class.
     */
    private HashMap<String, Integer> mNtcTempMap;
    /**
     * Keys are scene ids kept as the raw strings from the XML, so "7" and "07" are different
     * entries.
     */
    private HashMap<String, Integer> mSceneTempMap;

    private SceneAndNTCTemperatureData() {
        this.mCollectionData = CollectionData.getCollectionDataInstance();
        this.mSceneTempMap = new HashMap<>();
        this.mNtcTempMap = new HashMap<>();
        this.mDefaultNtcTemp = DEFAULT_NTC_TEMP;
        this.mDefaultSceneTemp = 48000;
    }

    /**
     * The synchronized method and the inner block both lock the class object, so only one instance
     * is ever constructed.
     */
    public static synchronized SceneAndNTCTemperatureData getSceneTemperatureDataInstance() {
        SceneAndNTCTemperatureData sceneAndNTCTemperatureData;
        synchronized (SceneAndNTCTemperatureData.class) {
            if (mSceneAndNTCTemperatureDataInstance == null) {
                mSceneAndNTCTemperatureDataInstance = new SceneAndNTCTemperatureData();
            }
            sceneAndNTCTemperatureData = mSceneAndNTCTemperatureDataInstance;
        }
        return sceneAndNTCTemperatureData;
    }

    /**
     * Only scene limits are dropped; sensor entries and both fallback values keep their current
     * values.
     */
    public void clearSceneTempMap() {
        HashMap<String, Integer> hashMap = this.mSceneTempMap;
        if (hashMap != null) {
            synchronized (hashMap) {
                this.mSceneTempMap.clear();
            }
        }
    }

    /**
     * Uses containsKey, so an unknown sensor gets mDefaultNtcTemp (95000 unless an XML "defult"
     * entry above 40 replaced it).
     */
    public int getCurNtcLimitTemp(String str) {
        HashMap<String, Integer> hashMap = this.mNtcTempMap;
        if (hashMap == null || !hashMap.containsKey(str)) {
            Log.d(TAG, "get " + str + " is null return " + this.mDefaultNtcTemp);
            return this.mDefaultNtcTemp;
        }
        return this.mNtcTempMap.get(str).intValue();
    }

    /**
     * A missing scene id returns mDefaultSceneTemp. For example, after parsing scene "-1" with
     * temp 46000, an unknown id "9" returns 46000.
     */
    public int getCurSceneLimitTemp(String str) {
        HashMap<String, Integer> hashMap = this.mSceneTempMap;
        if (hashMap == null || hashMap.get(str) == null) {
            Log.d(TAG, "get " + str + " is null return " + this.mDefaultSceneTemp);
            return this.mDefaultSceneTemp;
        }
        return this.mSceneTempMap.get(str).intValue();
    }

    public int getDefaultNtcTemp() {
        return this.mDefaultNtcTemp;
    }

    public int getDefaultSceneTemp() {
        return this.mDefaultSceneTemp;
    }

    /**
     * Hands out the live map, so any change a caller makes is seen by later lookups here.
     */
    public HashMap<String, Integer> getSceneTempMap() {
        return this.mSceneTempMap;
    }

    /**
     * If opening the stream throws, the method logs and returns, leaving both maps and the odm
     * flag unchanged.
     */
    public void parseSceneTempToMap() {
        File file = new File(DFS_SCENE_SRC);
        InputStream inputStream = null;
        try {
            if (file.exists()) {
                inputStream = Files.newInputStream(file.toPath());
                this.mCollectionData.setIsOdmXml(true);
            } else {
                inputStream = AssetUtils.getInputStream(PowerKeeperApplication.getAppContext(), "scene_temp.xml");
                this.mCollectionData.setIsOdmXml(false);
            }
        } catch (IOException e) {
            Log.e(TAG, "xml getInputStream is fail");
            return;
        }
        // A null stream from the asset helper skips parsing, so the maps keep whatever they held
        // before.
        if (inputStream != null) {
            xmltoPullParser(inputStream);
        }
    }

    /**
     * Each map becomes "key:value " pairs separated by spaces, in HashMap order; an empty map
     * yields an empty string.
     */
    public void printMapInDump() {
        String sceneDump = "";
        for (Map.Entry<String, Integer> entry : this.mSceneTempMap.entrySet()) {
            Log.d(TAG, " get scene key " + entry.getKey() + " get value " + entry.getValue());
            sceneDump = sceneDump + entry.getKey() + ":" + entry.getValue() + " ";
        }
        CollectionData.getCollectionDataInstance().setDumpMap("sceneMap", sceneDump);
        String ntcDump = "";
        for (Map.Entry<String, Integer> ntcEntry : this.mNtcTempMap.entrySet()) {
            ntcDump = ntcDump + ntcEntry.getKey() + ":" + ntcEntry.getValue() + " ";
        }
        CollectionData.getCollectionDataInstance().setDumpMap("ntcMap", ntcDump);
    }

    public void setNtcTempMap(String str, int i) {
        HashMap<String, Integer> hashMap = this.mNtcTempMap;
        if (hashMap != null) {
            synchronized (hashMap) {
                this.mNtcTempMap.put(str, Integer.valueOf(i));
            }
        }
    }

    public void setSceneTempMap(String str, int i) {
        HashMap<String, Integer> hashMap = this.mSceneTempMap;
        if (hashMap != null) {
            synchronized (hashMap) {
                this.mSceneTempMap.put(str, Integer.valueOf(i));
            }
        }
    }

    /**
     * The most recent sceneid tag sets the current id, and each later name or temp tag is attached
     * to that id until another sceneid tag appears.
     */
    public void xmltoPullParser(InputStream inputStream) {
        try {
            XmlPullParser newPullParser = XmlPullParserFactory.newInstance().newPullParser();
            newPullParser.setInput(inputStream, null);
            int eventType = newPullParser.getEventType();
            String sceneId = null;
            // 1 = END_DOCUMENT, 2 = START_TAG
            while (eventType != 1) {
                // getName is only used under START_TAG, where it is non-null; other event types
                // can return null here.
                String name = newPullParser.getName();
                if (eventType == 2) {
                    if (name.equals("sceneid")) {
                        sceneId = newPullParser.getAttributeValue(0);
                    } else if (name.equals("name")) {
                        // nextText leaves the parser on the matching end tag, so the next() at the
                        // loop bottom moves past this element.
                        String nextText = newPullParser.nextText();
                        if (sceneId != null && nextText != null) {
                            int intValue = this.mCheckUtils.transToInteger(TAG, sceneId).intValue();
                            this.mCollectionData.putScenarioMap(intValue, nextText);
                            Log.d(TAG, "put id is " + sceneId + " name is " + nextText);
                        }
                    } else if (name.equals("temp")) {
                        Integer transToInteger = this.mCheckUtils.transToInteger(TAG, newPullParser.nextText());
                        int sceneTemp = transToInteger.intValue();
                        if (sceneId != null) {
                            Log.d(TAG, "put id is " + sceneId + " value is " + sceneTemp);
                            this.mSceneTempMap.put(sceneId, transToInteger);
                            // A temp under scene "-1" is stored in the map and also becomes the
                            // fallback scene limit.
                            if (sceneId.equals("-1")) {
                                this.mDefaultSceneTemp = sceneTemp;
                                Log.d(TAG, "default scene temp is " + sceneTemp);
                            }
                        }
                    } else if (name.equals("ntc")) {
                        // The ntc tag must carry at least two attributes: the first is the sensor
                        // key and the second is its limit.
                        String attributeValue = newPullParser.getAttributeValue(0);
                        int ntcTemp = this.mCheckUtils.transToInteger(TAG, newPullParser.getAttributeValue(1)).intValue();
                        // A "defult" entry of 40 or less does not change the fallback. For
                        // example, a value of 30 is stored as the map entry "defult"→30, and the
                        // fallback stays at its current value.
                        if (attributeValue.equals("defult") && ntcTemp > 40) {
                            this.mDefaultNtcTemp = ntcTemp;
                        } else {
                            setNtcTempMap(attributeValue, ntcTemp);
                        }
                        Log.d(TAG, "ntc:" + attributeValue + " temp:" + ntcTemp);
                    }
                }
                eventType = newPullParser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Xmlparse get fail");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "can not find xml file");
        } catch (IOException e) {
            Log.e(TAG, "can not find xml next");
        }
    }
}
