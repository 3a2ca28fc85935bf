/*
 * Parses a text proc file of cumulative per-uid CPU times (total, foreground, background, and a
 * three-way split of each of foreground and background) into packets keyed by the uid text, each
 * keeping the last raw reading as a baseline. Lines are read in order: an <ALL> line sets the
 * current uid, and the <FRONT>:<l> and <BACK>:<l> lines that follow are attributed to it.
 * getcpuinfo(false) only moves the baselines forward. getcpuinfo(true) also computes deltas since
 * the previous read and returns them as JSON for uids whose total delta reaches 2000. resetData
 * drops every baseline.
 */
package com.miui.powerkeeper.feedbackcontrol;

import android.content.Context;
import android.util.Log;

import com.miui.powerkeeper.utils.PackageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads cumulative per-uid CPU times from a proc file and reports them, named by package, as
 * deltas between periods, in JSON.
 */
public class CpuruntimeResource {
    private static final String TAG = "CpuruntimeResource";
    /**
     * Read again on every getcpuinfo call; if the file does not exist, no packet changes.
     */
    private static final String PKG_RUNTIME_INFO_TOTAL_USAGE_PATH = "/proc/package/pkg/show_fb_showall";
    private static CpuruntimeResource sInstance = null;
    /**
     * Keyed by the text before the first ':' of an <ALL> line, untrimmed; the packets carry
     * baselines from one call to the next.
     */
    private Map<String, CpuUidPacket> packetMap = new HashMap<>();
    private File cpuFile;
    private Context ctx = null;

    /**
     * For each metric, the plain field holds the latest delta and its last* twin holds the latest
     * raw cumulative reading.
     */
    private class CpuUidPacket {
        public int uid = 0;
        public String pkgName = null;
        public long total = 0;
        public long fgtime = 0;
        public long fgbigtime = 0;
        public long fgmidtime = 0;
        public long fgsmatime = 0;
        public long lastfgbigtime = 0;
        public long lastfgmidtime = 0;
        public long lastfgsmatime = 0;

        public long bgtime = 0;
        public long bgbigtime = 0;
        public long bgmidtime = 0;
        public long bgsmatime = 0;
        public long lastbgbigtime = 0;
        public long lastbgmidtime = 0;
        public long lastbgsmatime = 0;

        public long lasttotal = 0;
        public long lastfgtime = 0;
        public long lastbgtime = 0;
    }

    /**
     * Callers can also construct instances directly; each one has its own packet map and
     * baselines.
     */
    public CpuruntimeResource(Context context) {
        ctx = context;
        cpuFile = new File(PKG_RUNTIME_INFO_TOTAL_USAGE_PATH);
    }

    /**
     * Created lazily and not synchronized; the first Context passed is kept and later ones are
     * ignored.
     */
    public static CpuruntimeResource getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CpuruntimeResource(context);
        }
        return sInstance;
    }

    /**
     * The offsets imply an <ALL> line such as "10123:<ALL>500<FRONT>:300<BACK>:200". That gives
     * uid "10123" and total "500"; +8 skips "<FRONT>:" to give fg "300", and +7 skips "<BACK>:" to
     * give bg "200".
     */
    private void getPkgRuntimeInfo(boolean newperiod) {
        // calculate new data by delta data
        if (cpuFile.exists()) {
            BufferedReader buf = null;
            try {
                buf = new BufferedReader(new InputStreamReader(new FileInputStream(cpuFile)));
                String lineTxt = null;
                String totalTime = null;
                String fgTime = null;
                String bgTime = null;
                String uidStr = null;
                String pkgName = null;
                while ((lineTxt = buf.readLine()) != null) {
                    // uidStr persists across loop iterations, so each frequency line is tied to
                    // the uid of the most recent <ALL> line.
                    if (lineTxt.contains("<ALL>") && lineTxt.contains(":")) { // get total time
                        uidStr = lineTxt.substring(0, lineTxt.indexOf(":"));
                        if (lineTxt.contains("<FRONT>")) {
                            totalTime = lineTxt.substring(lineTxt.indexOf("<ALL>") + 5, lineTxt.indexOf("<FRONT>"));
                        }

                        if (lineTxt.contains("<BACK>")) {
                            fgTime = lineTxt.substring(lineTxt.indexOf("<FRONT>") + 8, lineTxt.indexOf("<BACK>"));
                            bgTime = lineTxt.substring(lineTxt.indexOf("<BACK>") + 7);
                        }

                        // Packets are keyed by uid, so uids mapping to the same package name (a
                        // clone or a second user) keep their own baselines.
                        pkgName = PackageUtil.getPackageNameByUid(ctx, Integer.parseInt(uidStr.trim()));
                        // pkgName is looked up on every <ALL> line but stored only when a packet
                        // is first created.
                        if (packetMap.containsKey(uidStr)) {
                            CpuUidPacket packet = packetMap.get(uidStr);
                            // Delta is the new raw value minus the previous raw value; for
                            // example, a previous total of 1200 and a reading of 5000 give total
                            // 3800.
                            if (newperiod == true) {
                                packet.uid = Integer.parseInt(uidStr.trim());
                                packet.total = Long.parseLong(totalTime.trim()) - packet.lasttotal;
                                packet.fgtime = Long.parseLong(fgTime.trim()) - packet.lastfgtime;
                                packet.bgtime = Long.parseLong(bgTime.trim()) - packet.lastbgtime;
                            }

                            // The baseline is refreshed whether or not this is a new period, so a
                            // non-period read moves it forward. The next period's delta then
                            // covers only the time since that read.
                            packet.lasttotal = Long.parseLong(totalTime.trim());
                            packet.lastfgtime = Long.parseLong(fgTime.trim());
                            packet.lastbgtime = Long.parseLong(bgTime.trim());

                        } else {
                            CpuUidPacket packet = new CpuUidPacket();
                            packet.uid = Integer.parseInt(uidStr.trim());
                            packet.pkgName = pkgName;

                            if (newperiod == true) {
                                packet.total = Long.parseLong(totalTime.trim()) - packet.lasttotal;

                                packet.fgtime = Long.parseLong(fgTime.trim()) - packet.lastfgtime;

                                packet.bgtime = Long.parseLong(bgTime.trim()) - packet.lastbgtime;
                            }

                            // last* fields start at 0, so on newperiod the delta equals the raw
                            // reading. Either way the raw reading becomes the baseline.
                            packet.lasttotal = Long.parseLong(totalTime.trim());
                            packet.lastfgtime = Long.parseLong(fgTime.trim());
                            packet.lastbgtime = Long.parseLong(bgTime.trim());

                            packetMap.put(uidStr, packet);
                        }
                    }

                    // freq step info
                    if (lineTxt.contains("<FRONT>:<l>")) { // big
                        // Expects the form "<FRONT>:<l>40, <b>25, <s>10"; the substrings are "40",
                        // "25" and " 10", which trim to 40, 25 and 10.
                        String fgbigTime = lineTxt.substring(lineTxt.indexOf("<l>") + 3,
                                lineTxt.indexOf(", <b>"));
                        String fgmidTime = lineTxt.substring(lineTxt.indexOf("<b>") + 3,
                                lineTxt.indexOf(", <s>"));
                        String fgsmaTime = lineTxt.substring(lineTxt.indexOf("<s>") + 3);

                        // Matched to the packet of the last <ALL> line's uid.
                        if (packetMap.containsKey(uidStr)) {
                            CpuUidPacket packet = packetMap.get(uidStr);
                            if (newperiod == true) {
                                packet.fgbigtime =
                                        Long.parseLong(fgbigTime.trim()) - packet.lastfgbigtime;
                                packet.fgmidtime =
                                        Long.parseLong(fgmidTime.trim()) - packet.lastfgmidtime;
                                packet.fgsmatime =
                                        Long.parseLong(fgsmaTime.trim()) - packet.lastfgsmatime;

                            }
                            packet.lastfgbigtime = Long.parseLong(fgbigTime.trim());
                            packet.lastfgmidtime = Long.parseLong(fgmidTime.trim());
                            packet.lastfgsmatime = Long.parseLong(fgsmaTime.trim());

                        } else {
                            CpuUidPacket packet = new CpuUidPacket();

                            if (newperiod == true) {

                                packet.fgbigtime =
                                        Long.parseLong(fgbigTime.trim()) - packet.lastfgbigtime;
                                packet.fgmidtime =
                                        Long.parseLong(fgmidTime.trim()) - packet.lastfgmidtime;
                                packet.fgsmatime =
                                        Long.parseLong(fgsmaTime.trim()) - packet.lastfgsmatime;

                            }

                            packet.lastfgbigtime = packet.fgbigtime;
                            packet.lastfgmidtime = packet.fgmidtime;
                            packet.lastfgsmatime = packet.fgsmatime;

                            packetMap.put(uidStr, packet);
                        }
                    }

                    // Background split, parsed the same way as the foreground split above.
                    if (lineTxt.contains("<BACK>:<l>")) { // big
                        String bgbigTime = lineTxt.substring(lineTxt.indexOf("<l>") + 3,
                                lineTxt.indexOf(", <b>"));
                        String bgmidTime = lineTxt.substring(lineTxt.indexOf("<b>") + 3,
                                lineTxt.indexOf(", <s>"));
                        String bgsmaTime = lineTxt.substring(lineTxt.indexOf("<s>") + 3);

                        if (packetMap.containsKey(uidStr)) {
                            CpuUidPacket packet = packetMap.get(uidStr);
                            if (newperiod == true) {
                                packet.bgbigtime =
                                        Long.parseLong(bgbigTime.trim()) - packet.lastbgbigtime;
                                packet.bgmidtime =
                                        Long.parseLong(bgmidTime.trim()) - packet.lastbgmidtime;
                                packet.bgsmatime =
                                        Long.parseLong(bgsmaTime.trim()) - packet.lastbgsmatime;
                            }

                            packet.lastbgbigtime = Long.parseLong(bgbigTime.trim());
                            packet.lastbgmidtime = Long.parseLong(bgmidTime.trim());
                            packet.lastbgsmatime = Long.parseLong(bgsmaTime.trim());

                        } else {
                            CpuUidPacket packet = new CpuUidPacket();

                            if (newperiod == true) {

                                packet.bgbigtime =
                                        Long.parseLong(bgbigTime.trim()) - packet.lastbgbigtime;
                                packet.bgmidtime =
                                        Long.parseLong(bgmidTime.trim()) - packet.lastbgmidtime;
                                packet.bgsmatime =
                                        Long.parseLong(bgsmaTime.trim()) - packet.lastbgsmatime;

                            }

                            packet.lastbgbigtime = packet.bgbigtime;
                            packet.lastbgmidtime = packet.bgmidtime;
                            packet.lastbgsmatime = packet.bgsmatime;

                            packetMap.put(uidStr, packet);
                        }
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, "getPkgRuntimeInfo exception: " + e.getMessage());
            } finally {
                if (buf != null) {
                    try {
                        buf.close();
                    } catch (Exception e) {
                        Log.e(TAG, "exception: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns null when newperiod is false or when reading or JSON building fails.
     */
    public JSONObject getcpuinfo(boolean newperiod) {
        try {
            getPkgRuntimeInfo(newperiod);
            // A non-period call only refreshes baselines and emits nothing.
            if (newperiod == false) {
                return null;
            }
            JSONObject object = new JSONObject();
            JSONArray cpuinfoarray = new JSONArray();

            // Iterates a HashMap, so the order of the JSON array is unspecified.
            for (Map.Entry<String, CpuUidPacket> cpupacket : packetMap.entrySet()) {
                CpuUidPacket onepacket = cpupacket.getValue();
                // Integer division gives 0 for totals from -1999 to 1999; for example, 1999 is
                // skipped and 2000 is emitted.
                if ((onepacket.total / 2000) == 0) { // skip apps whose cpu total time is below 2000
                    continue;
                }
                JSONObject cpuInfoJson = new JSONObject();
                // With org.json, putting a null value removes the key, so a packet with no pkgName
                // has no packageName field.
                cpuInfoJson.put("packageName", onepacket.pkgName);

                cpuInfoJson.put("fgtime", onepacket.fgtime);
                // Each reported delta except total is zeroed after being written, so a uid missing
                // from the next read reports zeros for those fields.
                onepacket.fgtime = 0;
                cpuInfoJson.put("fgbigtime", onepacket.fgbigtime);
                onepacket.fgbigtime = 0;
                cpuInfoJson.put("fgmidtime", onepacket.fgmidtime);
                onepacket.fgmidtime = 0;
                cpuInfoJson.put("fgsmatime", onepacket.fgsmatime);
                onepacket.fgsmatime = 0;

                cpuInfoJson.put("bgtime", onepacket.bgtime);
                onepacket.bgtime = 0;
                cpuInfoJson.put("bgbigtime", onepacket.bgbigtime);
                onepacket.bgbigtime = 0;
                cpuInfoJson.put("bgmidtime", onepacket.bgmidtime);
                onepacket.bgmidtime = 0;
                cpuInfoJson.put("bgsmatime", onepacket.bgsmatime);
                onepacket.bgsmatime = 0;

                cpuinfoarray.put(cpuInfoJson);
            }

            object.put("uidCpuData", cpuinfoarray);
            return object;
        } catch (Exception e) {
            Log.e(TAG, "makeJson error", e);
        }
        return null;
    }

    /**
     * Clears all baselines; on the next newperiod call every uid's delta equals its raw cumulative
     * reading.
     */
    public void resetData() {
        packetMap.clear();
    }
}
