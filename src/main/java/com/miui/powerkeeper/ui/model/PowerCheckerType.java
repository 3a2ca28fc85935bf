/*
 * Holds one package's power findings: a time type (running, background or recent) and a list of
 * record-type codes, which it renders as display text from resource string arrays. load must run
 * before any translate method, because the static arrays stay null until then. Record codes 0 to 5
 * index both sRecordTypeStringMap, which holds the log keywords, and the resource arrays.
 * getRecordType picks the running array for TYPE_RUNNING and the recent array for other time
 * types. Time types index the prefix and suffix arrays.
 */
package com.miui.powerkeeper.ui.model;

import android.content.Context;

import com.miui.powerkeeper.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PowerCheckerType implements Serializable  {
    private static final long serialVersionUID = 1773066945514773325L;

    public static final String TAG = PowerCheckerType.class.getName();
    public static final int TYPE_PLATFORM_WAKELOCK = 0;
    public static final int TYPE_PARTIAL_WAKELOCK = 1;
    public static final int TYPE_WIFI_SCAN = 2;
    public static final int TYPE_BACKGROUND_GPS = 3;
    public static final int TYPE_BACKGROUND_CPU = 4;
    public static final int TYPE_WAKEUP_ALARM = 5;

    /**
     * Time types index sTimeTypesPrefix and sTimeTypesSuffix. They form a separate code set from
     * the record types above, so TYPE_BACKGROUND and TYPE_PARTIAL_WAKELOCK share the value 1
     * without conflict.
     */
    public static final int TYPE_BACKGROUND = 1;
    public static final int TYPE_RECENTLY = 2;
    public static final int TYPE_RUNNING = 0;
    static String[] sTimeTypesPrefix;
    static String[] sTimeTypesSuffix;
    static String[] sRecordRunningTypes;
    static String[] sRecordRecentTypes;
    /**
     * This field is per instance and is reassigned on every getRecordType call to whichever static
     * array matches timeType.
     */
    String[] sRecordTypes;
    static String[] sRecordBgTypes;

    /**
     * An entry's position is its record-type code, so "wifi_scan_too_many_times" at index 2
     * matches TYPE_WIFI_SCAN.
     */
    public static final String[] sRecordTypeStringMap = {
            "kernel_wakelock_hold_too_long",
            "android_wakelock_hold_too_long",
            "wifi_scan_too_many_times",
            "hold_gps_at_background_too_long",
            "consume_too_much_cpu_at_background",
            "alarm_wakeup_device_too_many_times",
    };

    String packageName;
    int timeType;
    /**
     * null means there is no background finding, and getTranslateBgType then returns an empty
     * string.
     */
    Integer bgType = null;

    /**
     * recordTypes keeps distinct codes in first-added order, while allRecordTypes keeps every
     * addition, repeats included.
     */
    List recordTypes = new ArrayList();
    List allRecordTypes = new ArrayList();
    List recordBgTypes = new ArrayList();

    public static void load(Context context) {
        context = context.getApplicationContext();
        sTimeTypesPrefix = context.getResources().getStringArray(R.array.power_checker_time_prefix);
        sTimeTypesSuffix = context.getResources().getStringArray(R.array.power_checker_time_suffix);
        sRecordRunningTypes = context.getResources().getStringArray(R.array.power_checker_record_type_running);
        sRecordRecentTypes = context.getResources().getStringArray(R.array.power_checker_record_type_rencently);
        // Background record text reuses the recent-record array.
        sRecordBgTypes = sRecordRecentTypes;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public String getPackageName()  {
        return packageName;
    }
    public void setTimeType(int type) {
        this.timeType = type;
    }
    public int getTimeType() {
        return timeType;
    }
    public void setBgType(Integer bgType) {
        this.bgType = bgType;
    }

    public List getRecordTypes() {
        return recordTypes;
    }
    public void setRecordBgTypes(List bgTypes) {
        this.recordBgTypes = bgTypes;
    }
    public Integer getBgType() {
        return bgType;
    }
    /**
     * Adding 1, 3, 1 gives recordTypes [1, 3] and allRecordTypes [1, 3, 1]; the duplicate check
     * compares Integer values with equals.
     */
    public void addRecordType(Integer type) {
        if (!recordTypes.contains(type))
            recordTypes.add(type);
        allRecordTypes.add(type);
    }
    @SuppressWarnings("unused")
    public void addRecordType(String type) {
        // A string that matches no keyword is added as code 6, the length of sRecordTypeStringMap.
        addRecordType(getRecordTypeIndex(type));
    }
    String getRecordType(int index) {
        if (timeType == TYPE_RUNNING) {
            sRecordTypes = sRecordRunningTypes;
        } else {
            sRecordTypes = sRecordRecentTypes;
        }
        return sRecordTypes[index];
    }
    /**
     * Matching is exact apart from case. The method returns the position of the first match, or
     * the array length when nothing matches; index always equals i.
     */
    static int getRecordTypeIndex(String type) {
        int recordTypesLength = sRecordTypeStringMap.length;
        int index = 0;
        for (int i=0; i < recordTypesLength; i++ ) {
            if (sRecordTypeStringMap[i].equalsIgnoreCase(type)) {
                return index;
            }
            index ++;
        }
        return index;
    }

    String getTypePrefix() {
        return sTimeTypesPrefix[timeType];
    }
    String getTypeSuffix() {
        return sTimeTypesSuffix[timeType];
    }

    /**
     * Output is the prefix, then the record texts joined with ", ", then the suffix. For example,
     * TYPE_RUNNING with [3, 1] gives prefix[0] + running[3] + ", " + running[1] + suffix[0]. The
     * last element is appended after the loop, so at least one record type must be present.
     */
    public String getTranslateType() {
        StringBuilder builder = new StringBuilder();
        builder.append(getTypePrefix());
        int i = 0;
        for (i = 0; i < recordTypes.size() - 1; i++) {
            builder.append(getRecordType((Integer)recordTypes.get(i)));
            builder.append(", ");
        }
        builder.append(getRecordType((Integer)recordTypes.get(i)));
        builder.append(getTypeSuffix());

        return builder.toString();
    }
    public String getTranslateType(int index) {
        return getTypePrefix() + getRecordType((Integer)recordTypes.get(index)) + getTypeSuffix();
    }
    public int getRecordTypeSize() {
        return recordTypes.size();
    }

    /**
     * The prefix is always the background one, but the record text and suffix still follow this
     * instance's timeType. index must be within recordBgTypes.
     */
    public String getTranslateBgType(int index) {
        String result = "";
        StringBuilder builder = new StringBuilder();
        if (bgType == null) {
            return result;
        } else {
            builder.append(sTimeTypesPrefix[TYPE_BACKGROUND]);
        }
        builder.append(getRecordType((Integer)recordBgTypes.get(index)));
        builder.append(getTypeSuffix());

        return builder.toString();

    }
    @SuppressWarnings("unused")
    public String getTranslateBgType() {
        String result = "";
        StringBuilder builder = new StringBuilder();
        if (bgType == null) {
            return result;
        } else {
            builder.append(sTimeTypesPrefix[TYPE_BACKGROUND]);
        }
        int i = 0;
        for (i = 0; i < recordBgTypes.size() - 1; i++) {
            builder.append(getRecordType((Integer)recordBgTypes.get(i)));
            builder.append(", ");
        }
        builder.append(getRecordType((Integer)recordBgTypes.get(i)));
        builder.append(getTypeSuffix());

        return builder.toString();
    }

    public int getRecordBgTypeSize() {
        return recordBgTypes.size();
    }
}
