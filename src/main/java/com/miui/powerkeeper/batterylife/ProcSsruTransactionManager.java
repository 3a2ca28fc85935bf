/*
 * Bridges this process to the system service registered as "whetstone.activity" through a single
 * call, processTransactionData. Its string argument selects the request, and its byte[] reply is
 * unmarshalled into a Parcel and read field by field. The constructor seeds the service by sending
 * "clear" and then the list of installed third-party packages. getSystemData sends an empty string
 * for one device-wide record, and getTransactionData sends each package name in turn for that
 * app's records. Both readers record their slowest run in fields that dump prints, and once mWs is
 * null they make no remote calls.
 */
package com.miui.powerkeeper.batterylife;

import android.content.Context;
import android.os.Parcel;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.Log;

import com.miui.powerkeeper.batterylife.data.AppTransactionData;
import com.miui.powerkeeper.batterylife.data.SsruSystemData;
import com.miui.powerkeeper.batterylife.data.TagTransactionData;
import com.miui.powerkeeper.utils.PowerKeeperPackageManager;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ProcSsruTransactionManager {
    public static final String TAG = "ProcSsruTransactionManager";
    /**
     * Evaluated once when the instance is built, so turning the log property on later only affects
     * managers created afterwards.
     */
    private final boolean DBG_SSRU = Log.isLoggable("power.batterylife_ssru",Log.DEBUG);
    private Context mContext;
    /**
     * Null when the lookup found no service or after destroy; both readers then skip every remote
     * call and return null or an empty list.
     */
    private IWhetstoneActivityManager mWs;
    /**
     * Longest elapsed-realtime duration in milliseconds seen so far by getTransactionData; it only
     * ever grows and is reported by dump.
     */
    private long lastTransactionTime = 0;
    /**
     * Same maximum as lastTransactionTime, but for getSystemData.
     */
    private long lastSystemDataTime = 0;

    ProcSsruTransactionManager(Context context) {
        mContext = context;
        Log.i(TAG, "ProcSsruTransactionManager init ");
        mWs = IWhetstoneActivityManager.Stub.asInterface(ServiceManager.getService("whetstone.activity"));
        initWhetStoneData();
    }

    private void initWhetStoneData() {
        if(mWs != null) {
            try {
                // The "clear" command goes out before the package list on every seeding, both here
                // and through resetAllData.
                mWs.processTransactionData("clear");
                // Builds a comma-joined command headed by "app_list": packages a and b give
                // "app_list,a,b", and an empty set gives just "app_list"; package order follows
                // the set's iteration order.
                StringBuilder stringBuilder = new StringBuilder("app_list");
                Set<String> installedPkgList = PowerKeeperPackageManager.getInstalledThirdPartApps();
                for (String pkg: installedPkgList) {
                    stringBuilder.append(",");
                    stringBuilder.append(pkg);
                }
                Log.i(TAG, "stringBuilder = " + stringBuilder.toString());
                mWs.processTransactionData(stringBuilder.toString());
            } catch (Exception e) {
                // Any failure, including one from the package query, is only logged, so the
                // manager is still constructed; a failure after "clear" leaves the service cleared
                // but not sent the list.
                Log.e(TAG, "initWhetStoneData error", e);
            }
        }
    }

    /**
     * Sends "clear" and then drops the service handle; any exception from the call is logged, and
     * afterwards both readers stop contacting the service.
     */
    public void destroy() {
        Log.i(TAG, "destroy ");
        try {
            mWs.processTransactionData("clear");
        } catch (Exception e) {
            Log.e(TAG, "resetAllData error" + e);
        }
        mWs = null;
    }

    public String dump() {
        String result = "lastTransactionTime = " + lastTransactionTime + "\n";
        result += "lastSystemDataTime = " + lastSystemDataTime + "\n";
        return result;
    }

    public SsruSystemData getSystemData() {
        long startTime = SystemClock.elapsedRealtime();
        SsruSystemData systemData = null;
        if (mWs != null) {
            Parcel data = Parcel.obtain();
            try {
                // An empty command asks for the device-wide record; a null reply returns straight
                // away.
                byte[] mparcelData = mWs.processTransactionData("");
                if (mparcelData != null) {
                    data.unmarshall(mparcelData, 0 ,mparcelData.length);
                    data.setDataPosition(0);
                    // The first int acts as a presence flag, and zero or less leaves systemData
                    // null. The sixteen reads that follow must match the order the service wrote
                    // them in, since a Parcel carries no field names and one misaligned read
                    // shifts every later value.
                    int size = data.readInt();
                    if (size > 0) {
                        long nowUptimeMillis = data.readLong();
                        long duration = data.readLong();
                        int databaseVersion = data.readInt();
                        int databaseTransactionSize = data.readInt();
                        long appListOldDatabaseSize = data.readLong();
                        int appListOldDatabaseCount = data.readInt();
                        long alarmOldDatabaseSize = data.readLong();
                        int alarmOldDatabaseCount = data.readInt();
                        long jobSchedulerOldDatabaseSize = data.readLong();
                        int jobSchedulerOldDatabaseCount = data.readInt();
                        long transactionOldDatabaseSize = data.readLong();
                        int transactionOldDatabaseCount = data.readInt();
                        long miscOldDatabaseSize = data.readLong();
                        int miscOldDatabaseCount = data.readInt();
                        long appListNewDatabaseSize = data.readLong();
                        long transactionNewDatabaseSize = data.readLong();
                        systemData = new SsruSystemData(nowUptimeMillis, duration, databaseVersion, databaseTransactionSize,
                                appListOldDatabaseSize, appListOldDatabaseCount, alarmOldDatabaseSize, alarmOldDatabaseCount,
                                jobSchedulerOldDatabaseSize, jobSchedulerOldDatabaseCount, transactionOldDatabaseSize,
                                transactionOldDatabaseCount, miscOldDatabaseSize, miscOldDatabaseCount,
                                appListNewDatabaseSize, transactionNewDatabaseSize);
                    }
                } else {
                    // Leaving here skips the timing update below, though the finally block still
                    // recycles the Parcel.
                    return null;
                }
            } catch (Exception e) {
                // A short or malformed reply lands here and the method returns null, after the
                // timing update below.
                Log.e(TAG, "getSystemData error", e);
            } finally {
                data.recycle();
            }
        }
        // Measured even when mWs is null or parsing failed, so the recorded maximum covers failed
        // calls too.
        long time = SystemClock.elapsedRealtime() - startTime;
        // Keeps only the maximum: runs of 40 ms and then 25 ms leave lastSystemDataTime at 40.
        if (time > lastSystemDataTime) {
            lastSystemDataTime = time;
        }
        Log.i(TAG, "getSystemData time = " + lastSystemDataTime);
        return systemData;
    }

    public List<AppTransactionData> getTransactionData() {
        ArrayList<AppTransactionData> appTransactionDataArrayList = new ArrayList<AppTransactionData>(51);
        long startTime = SystemClock.elapsedRealtime();
        // The package set is fetched fresh on each call, so apps installed after seeding are
        // queried as well.
        Set<String> installedThirdPartyApps = PowerKeeperPackageManager.getInstalledThirdPartApps();
        if (DBG_SSRU) Log.i(TAG,"installedThirdPartyApps size = " + installedThirdPartyApps.size());
        if (mWs != null) {
            // One Parcel serves every package: each unmarshall replaces its contents,
            // setDataPosition(0) rewinds before reading, and the Parcel is recycled once after the
            // loop.
            Parcel data = Parcel.obtain();
            try {
                for (String pkg: installedThirdPartyApps) {
                    // One remote call per installed package, so the run time grows with the number
                    // of apps; a null reply just skips that package.
                    byte[] mData = mWs.processTransactionData(pkg);
                    if (mData == null) {
                        continue;
                    }
                    data.unmarshall(mData, 0 , mData.length);
                    data.setDataPosition(0);
                    // Same leading presence int as in getSystemData, followed by the number of
                    // records.
                    int size = data.readInt();
                    if (size > 0) {
                        ArrayList<TagTransactionData> transactionDataArrayList = new ArrayList<TagTransactionData>(10);
                        int itemSize = data.readInt();
                        // 公共信息解析
                        if (itemSize < 1) {
                            continue;
                        }
                        // The package name is read once, before the records; each record then
                        // takes seven reads in fixed order: begin time, tag, duration, traffic,
                        // failed-receive count, vss time and vss.
                        String pkgName = data.readString();
                        for (int i = 0; i < itemSize; i++) {
                            long beginTime = data.readLong();
                            String tag = data.readString();
                            long duration = data.readLong();
                            long mTraffic = data.readLong();
                            int receivedFailed = data.readInt();
                            long vsstime = data.readLong();
                            int vss = data.readInt();
                            TagTransactionData transactionData = new TagTransactionData(beginTime, tag, duration, mTraffic, receivedFailed, vsstime, vss);
                            transactionDataArrayList.add(transactionData);
                        }
                        // A reply whose package name is empty is still read in full but is not
                        // added to the result.
                        if (!pkgName.isEmpty()) {
                            if (DBG_SSRU) Log.i(TAG, "processTransactionData pkgName = " + pkgName + " transactionDataArrayList = " + transactionDataArrayList.toString());
                            appTransactionDataArrayList.add(new AppTransactionData(pkgName, transactionDataArrayList));
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the whole loop, not just the current package, so the returned
                // list holds only the apps parsed before it.
                Log.e(TAG, "getTransactionData error", e);
            } finally {
                data.recycle();
            }
        }
        long time = SystemClock.elapsedRealtime() - startTime;
        // Same maximum rule as in getSystemData, applied to lastTransactionTime.
        if (time > lastTransactionTime) {
            lastTransactionTime = time;
        }
        Log.i(TAG, "processTransactionData time = " + lastTransactionTime + "size = " + appTransactionDataArrayList.size());
        return appTransactionDataArrayList;
    }

    /**
     * Repeats the seeding, "clear" and then the current app list; it sends nothing once destroy
     * has set mWs to null.
     */
    public void resetAllData() {
        Log.i(TAG, "resetAllData ");
        initWhetStoneData();
    }
}
