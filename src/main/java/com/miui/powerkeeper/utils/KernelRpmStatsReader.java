/*
 * Reads kernel low-power sleep statistics from the first of four stats files that exists, and
 * caches them in static arrays indexed by RPMSubsys ordinals. Class initialization picks the file
 * once. readRpmStats then runs the parser for that file's format. Each parser fills mRpmStatsData
 * with counts and times (-1 until read) and fills mRpmModeName, and the master_stats parser also
 * rebuilds a map of ModuleRpmSubsysStats keyed by subsystem name. Any parse failure other than an
 * I/O error marks reading unsupported, and later reads then return the cached values without
 * opening a file.
 */
package com.miui.powerkeeper.utils;

import android.os.Build;
import android.util.Slog;

import com.miui.powerkeeper.powerchecker.PowerCheckerNotifier.ModuleRpmSubsysStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Every member is static, so all callers share one chosen file and one set of readings.
 */
public class KernelRpmStatsReader {

    private static final String TAG = "KernelRpmStatsReader";


    private static final boolean DEBUG = Build.IS_DEBUGGABLE;
    private static final boolean VDBG = false;

    /**
     * The order is the search priority at class load, and the chosen index also selects the parser
     * in readRpmStats: 0 and 1 have their own parsers, 2 runs the master_stats parser and then the
     * soc_sleep parser, and 3 runs only the soc_sleep parser.
     */
    private static final String[] KERNEL_RPM_FILE_PATH = {
            "/d/system_stats",                  //type0
            "/sys/power/system_sleep/stats",    //type1
            "/sys/power/rpmh_stats/master_stats", //type2/type3
            "/sys/power/soc_sleep/stats"
    };

    /**
     * Ordinals index mRpmStatsData and mRpmModeName; MAX_SIZE only supplies the array length of
     * 10. The first four slots hold VDD low/min counts and times, and the rest hold per-subsystem
     * sleep counts.
     */
    public enum RPMSubsys {
        RPM_VDD_LOW,
        RPM_VDD_MIN,
        RPM_VDD_LOW_TIME,
        RPM_VDD_MIN_TIME,
        RPM_APSS,
        RPM_MPSS,
        RPM_ADSP,
        RPM_SLPI,
        RPM_CDSP,
        RPM_SPSS,

        MAX_SIZE,
    }

    private static String RPM_MODE = "RPM Mode";
    private static final String RPM_VDD_NAME = "vlow";
    private static final String RPM_VDD_MIN_NAME = "vmin";
    private static final String RPM_DDR_AHB_NAME = "ddr";

    private static final String RPM_APSS_NAME = "APSS";
    private static final String RPM_MPSS_NAME = "MPSS";
    private static final String RPM_ADSP_NAME = "ADSP";
    private static final String RPM_SLPI_NAME = "SLPI";
    private static final String RPM_CDSP_NAME = "CDSP";
    private static final String RPM_SPSS_NAME = "SPSS";

    /**
     * In mode lines and soc_sleep blocks, "cxsd" maps to the VDD_MIN slot and "aosd" to the
     * VDD_LOW slot.
     */
    private static final String RPM_VDD_MIN_NEW_NAME = "cxsd";
    private static final String RPM_VDD_MIN_OLD_NEW_NAME = "aosd";

    /**
     * Holds -1 in a slot until a parser writes it; readRpmStats and the getters hand out this same
     * array, not a copy.
     */
    private static final long[] mRpmStatsData = new long[RPMSubsys.MAX_SIZE.ordinal()];

    // support rpm sleep stats
    private static final String RPM_SUBSYS_COUNT_NAME = "Sleep Count";
    private static final String RPM_SUBSYS_ENTERED_NAME = "Sleep Last Entered At";
    private static final String RPM_SUBSYS_EXITED_NAME = "Sleep Last Exited At";
    private static final String RPM_SUBSYS_DURATION_NAME ="Sleep Accumulated Duration";
    private static final String RPM_SUBSYS_STATUS_NAME = "Sleep Status";
    /**
     * Starts empty and is replaced by a new map on every master_stats read.
     */
    private static HashMap<String, ModuleRpmSubsysStats> mRpmSubsysStats = new HashMap<>();


    /**
     * Filled from the text after the colon of "RPM Mode" lines, or with the key of an aosd/cxsd
     * soc_sleep block; stays null until then.
     */
    private static final String[] mRpmModeName = new String[RPMSubsys.MAX_SIZE.ordinal()];

    private static final int[][] INDEX_VDD_LOW_MIN = {{
        1, 8}, //file0 readRpmStatsType0
        {1, 6, 4, 9},  //file1 readRpmStatsType1
    };

    /**
     * Set once at class load to the first existing path, or to the array length (4) when none
     * exists; a non-I/O parse failure also sets it to 4, and nothing sets it back.
     */
    private static int sKernelRpmFileIndex = 0;

    static {
        // Marks every slot as not yet read, which getSubsysSleepCnt reports as -1.
        for (int index = 0; index < mRpmStatsData.length; index++) {
            mRpmStatsData[index] = -1L;
        }

        for (int index = 0; index < mRpmModeName.length; index++) {
            mRpmModeName[index] = null;
        }

        // no stats file found means reading is unsupported
        sKernelRpmFileIndex = KERNEL_RPM_FILE_PATH.length;
        // Stops at the first path that exists, so a device exposing several files is read only
        // through the earliest one.
        for (int index = 0; index < KERNEL_RPM_FILE_PATH.length; index++) {
            File file = new File(KERNEL_RPM_FILE_PATH[index]);
            if (file.exists()) {
                sKernelRpmFileIndex = index;
                break;
            }
        }
        if (DEBUG) {
            Slog.d(TAG, " sKernelRpmFileIndex is " + sKernelRpmFileIndex);
        }
    }

    /**
     * Prints only the chosen file index, not the cached readings.
     */
    public static void dump(FileDescriptor fd, PrintWriter pw, String[] args){
        pw.println("sKernelRpmFileIndex=" + sKernelRpmFileIndex);
    }
    /**
     * Handles one header line of file 0 or file 1. A line containing "RPM Mode" records the mode
     * name, and a line whose number appears in the row for this file stores a decimal value in the
     * matching slot.
     */
    private static void fillRpmHeadStats(long[] data, int index, int lineNumber, String line) {
        if (line.contains(RPM_MODE)) {
            // A mode line that matches none of the four names falls through to slot 0, the VDD_LOW
            // name.
            int rpmVddType = 0;
            if (line.contains(RPM_VDD_NAME)) {
                rpmVddType = RPMSubsys.RPM_VDD_LOW.ordinal();
            }else if (line.contains(RPM_VDD_MIN_NAME)) {
                rpmVddType = RPMSubsys.RPM_VDD_MIN.ordinal();
            }else if (line.contains(RPM_VDD_MIN_OLD_NEW_NAME)) {
                rpmVddType = RPMSubsys.RPM_VDD_LOW.ordinal();
            } else if (line.contains(RPM_VDD_MIN_NEW_NAME)) {
                rpmVddType = RPMSubsys.RPM_VDD_MIN.ordinal();
            }
            // With no colon, indexOf gives -1 and the whole line becomes the name.
            mRpmModeName[rpmVddType] = line.substring(line.indexOf(':')+1);
        }

        // Example for file 1: lineNumber 4 matches column 2, so the value after the first colon
        // goes to data[2], VDD_LOW_TIME.
        for (int i=0; i<INDEX_VDD_LOW_MIN[index].length; i++) {
            if (lineNumber == INDEX_VDD_LOW_MIN[index][i]) {
                String rightResult = line.substring(line.indexOf(':')+1);
                int counter = i ;
                data[counter] = parseLong(rightResult, 10);
            }
        }
    }

    /**
     * Matches the trimmed line's lowercase prefix, but parses the untrimmed text after the last
     * colon as decimal; a line with none of the six prefixes is ignored.
     */
    private static void fillRpmSubsysStatsDataType1(long[] data, String line) {
        String subsysTrim = line.trim();
       if (subsysTrim.startsWith("mpss")) {
            data[RPMSubsys.RPM_MPSS.ordinal()] = parseLong(line.substring(line.lastIndexOf(':') +1), 10);
        } else if (subsysTrim.startsWith("cdsp")) {
           data[RPMSubsys.RPM_CDSP.ordinal()] = parseLong(line.substring(line.lastIndexOf(':') +1), 10);
        } else if (subsysTrim.startsWith("slpi")) {
           data[RPMSubsys.RPM_SLPI.ordinal()] = parseLong(line.substring(line.lastIndexOf(':') +1), 10);
        } else if (subsysTrim.startsWith("adsp")) {
           data[RPMSubsys.RPM_ADSP.ordinal()] = parseLong(line.substring(line.lastIndexOf(':') +1), 10);
        } else if (subsysTrim.startsWith("spss")) {
           data[RPMSubsys.RPM_SPSS.ordinal()] = parseLong(line.substring(line.lastIndexOf(':') +1), 10);
        } else if (subsysTrim.startsWith("apps")){
           data[RPMSubsys.RPM_APSS.ordinal()] = parseLong(line.substring(line.lastIndexOf(':') +1), 10);
       }
    }

    /**
     * A line without a colon starts a block named by that line; the method consumes the block's
     * following lines from the shared reader up to a blank line or EOF. The caller then resumes
     * after that blank line. Lines that contain a colon at this level are ignored.
     */
    private static void fillRpmSubsysStatsDataType2(BufferedReader reader,
                                                    HashMap<String, ModuleRpmSubsysStats> dataMap,
                                                    String line) throws IOException {

        String rpmSubsysName = null;
        int rpmIndex = -1;
        if (!line.contains(":")) {
            rpmSubsysName = line;
            // An exact uppercase name such as "MPSS" also sends its Sleep Count into
            // mRpmStatsData; any other name gives -1, and only the map is updated.
            rpmIndex = getOldRpmSubsysIndex(rpmSubsysName);
        }
        if (rpmSubsysName != null && dataMap != null) {
            line = reader.readLine();
            // The map is fresh on each read, so an existing entry means the name repeated in the
            // file, and later fields overwrite earlier ones.
            ModuleRpmSubsysStats data = dataMap.get(rpmSubsysName);
            if (data == null) {
                data = new ModuleRpmSubsysStats(-1L, -1L, -1L, -1L, -1L);
            }
            while (line != null) {
                getRpmSubsys(line, data, mRpmStatsData, rpmIndex);
                line = reader.readLine();
                if (line == null || line.isEmpty()) {
                    break;
                }
            }

            // When no status line was read, status is derived from the timestamps: entered 0x200
            // and exited 0x100 give 1 (entered after the last exit); entered 0x100 and exited
            // 0x200 give 0.
            if (-1L == data.rpmSubsysStatus && -1L != data.rpmSubsysEntry
                    && -1L != data.rpmSubsysExit) {
                data.rpmSubsysStatus = (data.rpmSubsysEntry - data.rpmSubsysExit) > 0 ? 1L: 0L;
            }

            if (DEBUG) {
                Slog.d(TAG, "RPM name " + rpmSubsysName + ", RPM info = " + data.toString());
            }
            dataMap.put(rpmSubsysName, data);
        }
    }

    /**
     * Case-sensitive exact match after trimming, so "mpss" or "MPSS_x" returns -1.
     */
    private static int getOldRpmSubsysIndex(String line) {
        String subsysTrim = line.trim();
        if (subsysTrim.equals(RPM_MPSS_NAME)) {
            return RPMSubsys.RPM_MPSS.ordinal();
        } else if (subsysTrim.equals(RPM_CDSP_NAME)) {
            return RPMSubsys.RPM_CDSP.ordinal();
        } else if (subsysTrim.equals(RPM_SLPI_NAME)) {
            return RPMSubsys.RPM_SLPI.ordinal();
        } else if (subsysTrim.equals(RPM_ADSP_NAME)) {
            return RPMSubsys.RPM_ADSP.ordinal();
        } else if (subsysTrim.equals(RPM_SPSS_NAME)) {
            return RPMSubsys.RPM_SPSS.ordinal();
        } else if (subsysTrim.equals(RPM_APSS_NAME)) {
            return RPMSubsys.RPM_APSS.ordinal();
        }
        return -1;
    }

    public static String getRpmModeName(RPMSubsys subsys) {
        return mRpmModeName[subsys.ordinal()];
    }

    /**
     * Routes one block line by its label. The hex fields skip the colon and two more characters
     * before parsing, and status skips only the colon and parses decimal.
     */
    private static void getRpmSubsys(String line, ModuleRpmSubsysStats data, long[] dataNew, int rpmIndex) {
        if (line.contains(RPM_SUBSYS_COUNT_NAME)) {
            data.rpmSubsysCount = rpmSubsysState(line, 3, 16);
            if (rpmIndex >= 0) {
                // Parses the line a second time rather than reusing the map value; rpmIndex is -1
                // for unknown names, so only the six known subsystems reach the array.
                dataNew[rpmIndex] = rpmSubsysState(line, 3, 16);
            }
        } else if (line.contains(RPM_SUBSYS_ENTERED_NAME)) {
            data.rpmSubsysEntry = rpmSubsysState(line, 3, 16);
        } else if (line.contains(RPM_SUBSYS_EXITED_NAME)) {
            data.rpmSubsysExit = rpmSubsysState(line, 3, 16);
        } else if (line.contains(RPM_SUBSYS_DURATION_NAME)) {
            data.rpmSubsysDuration = rpmSubsysState(line, 3, 16);
        } else if (line.contains(RPM_SUBSYS_STATUS_NAME)) {
            data.rpmSubsysStatus = rpmSubsysState(line, 1, 10);
        }
    }

    /**
     * Returns the field itself; because each master_stats read installs a new map, a map obtained
     * earlier keeps its old contents.
     */
    public static HashMap<String, ModuleRpmSubsysStats> getRpmSubsysStats() {
        return mRpmSubsysStats;
    }

    public static long getSubsysSleepCnt(RPMSubsys subsys) {
        return mRpmStatsData[subsys.ordinal()];
    }

    /**
     * False once the index has been set to the path count, either at class load or after a parse
     * failure.
     */
    public static boolean isSupportReadSubSystemStat() {
        return (sKernelRpmFileIndex < KERNEL_RPM_FILE_PATH.length) ? true : false;
    }
    /**
     * Null or empty text yields -1; any other text goes straight to Long.parseLong in the given
     * radix, so surrounding spaces or non-digits throw NumberFormatException.
     */
    public static long parseLong(String lineString, int type) {
        if (lineString != null && !lineString.equals("")) {
             return Long.parseLong(lineString, type);
        }
        return -1L;
    }

    /**
     * When reading is unsupported, returns the cached array without touching any file; otherwise
     * the parsers overwrite slots in place and the same array is returned.
     */
    public static long[] readRpmStats() throws IOException {
        if (!isSupportReadSubSystemStat()) {
            if (DEBUG) {
                Slog.d(TAG, " " + sKernelRpmFileIndex + " default value " + Arrays.toString(mRpmStatsData));
            }
            return mRpmStatsData;
        } else if (sKernelRpmFileIndex == 0) {
            return readRpmStatsType0();
        } else if (sKernelRpmFileIndex == 1) {
            return readRpmStatsType1();
        } else if (sKernelRpmFileIndex == 2 ) {
            readRpmStatsType2();
            readRpmStatsType3();
        } else if (sKernelRpmFileIndex == 3 ) {
            readRpmStatsType3();
        }

        return mRpmStatsData;
    }

    private static long[] readRpmStatsType0() throws IOException {
        if (sKernelRpmFileIndex != 0) {
            return mRpmStatsData;
        }

        BufferedReader reader = null;
        FileInputStream fis = null;
        try {

            fis = new FileInputStream(KERNEL_RPM_FILE_PATH[0]);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line =  reader.readLine();
            int lineNumber = 0;
            while (line != null && lineNumber < 13) {
                fillRpmHeadStats(mRpmStatsData, 0, lineNumber, line);
                line = reader.readLine();
                lineNumber++;
            }

            line = reader.readLine();

            // Zero means no section is open. Ordinal 0 is VDD_LOW, which no section header maps
            // to, so it is free to act as that marker.
            int subsysIndex = 0;
            while (line != null) {
                if (subsysIndex == 0) {
                    String subsysTrim = line.trim();
                    // Lines outside a section that start with none of the four names are skipped.
                    if (subsysTrim.startsWith("APSS")) {
                        subsysIndex = RPMSubsys.RPM_APSS.ordinal();
                    } else if (subsysTrim.startsWith("MPSS")) {
                        subsysIndex = RPMSubsys.RPM_MPSS.ordinal();
                    } else if (subsysTrim.startsWith("ADSP")) {
                        subsysIndex = RPMSubsys.RPM_ADSP.ordinal();
                    } else if (subsysTrim.startsWith("SLPI")) {
                        subsysIndex = RPMSubsys.RPM_SLPI.ordinal();
                    } else {
                        line = reader.readLine();
                        continue;
                    }
                } else if (line.trim().startsWith("XO Count")) {
                    // Skips the colon and the two characters after it, then parses hex; the
                    // section then closes, so only the first XO Count in each section counts.
                    String leftResult = line.substring(line.indexOf(':')+3);
                    mRpmStatsData[subsysIndex] = parseLong(leftResult, 16);
                    subsysIndex = 0;
                }
                line = reader.readLine();
            }
        } catch (IOException e) {
            // I/O errors leave the index unchanged, so the next call tries the file again; slots
            // written before the error keep their new values.
            Slog.e(TAG, "Failure in reading rpm stats", e);
            throw new IOException(KERNEL_RPM_FILE_PATH[0] + "read failed");
        } catch (Exception e) {
            // Parse errors such as NumberFormatException disable all later reads by moving the
            // index past the last path.
            Slog.e(TAG, "Exception ", e);
            sKernelRpmFileIndex = KERNEL_RPM_FILE_PATH.length;
            throw new IOException(KERNEL_RPM_FILE_PATH[0] + " read failed");
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (fis != null) {
                fis.close();
            }
        }

        if (DEBUG) {
            Slog.i(TAG, "readRpmStatsType0 mRpmStatsData = " + Arrays.toString(mRpmStatsData));
        }
        return mRpmStatsData;
    }

    /**
     * Reads file 1: blocks starting with "RPM Mode" feed the header parser with a running line
     * number, then subsystem lines follow until a line containing "CXSD".
     */
    private static long[] readRpmStatsType1() throws IOException {
        if (1 != sKernelRpmFileIndex){
            return mRpmStatsData;
        }
        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            fis = new FileInputStream (KERNEL_RPM_FILE_PATH[1]);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            int lineNumber = 0;
            line = reader.readLine();
            while (line != null && line.contains(RPM_MODE)) {
                while (true) {
                    // Lines containing "ddr" are not parsed but still advance lineNumber, so they
                    // shift the positions in row 1 of the table.
                    if (!line.contains(RPM_DDR_AHB_NAME)) {
                        fillRpmHeadStats (mRpmStatsData, 1, lineNumber, line);
                    }
                    line=reader.readLine();
                    lineNumber++;
                    if (line == null || line.isEmpty()) {
                        break;
                    } else if (line.contains(RPM_MODE)) {
                        break;
                    }
                }
                if (line == null ) {
                    break;
                }
                // Blank lines between blocks are skipped without counting, so lineNumber counts
                // only non-blank lines.
                while (line.isEmpty()) {
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                }
            }
            // If the file ends inside the mode blocks, the master_stats file is parsed as well;
            // readRpmStatsType2 returns quietly if that file is absent.
            if (line == null) {
                readRpmStatsType2();
            }
            while (line != null) {
                if (line.contains("CXSD")) {
                    break;
                }
                fillRpmSubsysStatsDataType1(mRpmStatsData, line);
                line = reader.readLine();
            }
         } catch (IOException e) {
             Slog.e(TAG, "Failure in reading rpm stats", e);
             throw new IOException(KERNEL_RPM_FILE_PATH[1] + " read failed");
        } catch (Exception e) {
             Slog.e(TAG, "Exception ", e);
             sKernelRpmFileIndex = KERNEL_RPM_FILE_PATH.length;
             throw new IOException(KERNEL_RPM_FILE_PATH[1] + " read failed");
        } finally {
             if (reader != null) {
                 reader.close();
             }
             if (fis != null) {
                 fis.close();
             }
        }

        if (DEBUG) {
           Slog.i(TAG, "readRpmStatsType1 mRpmStatsData = " + Arrays.toString(mRpmStatsData));
        }
        return mRpmStatsData;
    }

    /**
     * Reads the master_stats file, if it exists, block by block into a newly created map.
     */
    private static void readRpmStatsType2() throws IOException {
        if (!(new File(KERNEL_RPM_FILE_PATH[2])).exists()) {
            return;
        }

        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            fis = new FileInputStream(KERNEL_RPM_FILE_PATH[2]);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line = reader.readLine();
            // The field is replaced before parsing, so after a failure it holds whatever blocks
            // were parsed before the error.
            mRpmSubsysStats = new HashMap<String, ModuleRpmSubsysStats>();
            while (line != null) {
                fillRpmSubsysStatsDataType2(reader, mRpmSubsysStats, line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            Slog.e(TAG, "Failure reading rpm stats", e);
            throw new IOException(KERNEL_RPM_FILE_PATH[2] + " read rpm failed");
        } catch (Exception e) {
            Slog.e(TAG, "Exception: ", e);
            sKernelRpmFileIndex = KERNEL_RPM_FILE_PATH.length;
            throw new IOException(KERNEL_RPM_FILE_PATH[2] + " read rpm failed");
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Reads the soc_sleep file as blank-separated blocks: the first line is the key and the later
     * lines give a decimal count and a duration in seconds.
     */
    private static void readRpmStatsType3() throws IOException {

        File master = new File(KERNEL_RPM_FILE_PATH[3]);
        if (!master.exists()) {
            return;
        }

        ArrayList<SleepStatsEntry> allStats = new ArrayList<SleepStatsEntry>(4);
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = new FileInputStream(master);
            reader = new BufferedReader(new InputStreamReader(is));

            String line = reader.readLine();
            while (line != null) {
                if (line.isEmpty()) {
                    line = reader.readLine();
                    continue;
                }
                // Every non-blank line that starts a block becomes a key, including keys that are
                // later ignored.
                SleepStatsEntry data = new SleepStatsEntry();
                allStats.add(data);
                data.mKey = line;
                line = reader.readLine();
                while (line != null) {
                    if (line.isEmpty()) {
                        break;
                    }

                    // Checked first, so any line containing "Count" is treated as the count line.
                    if (line.contains("Count")) {
                        data.mCount = parseLong(line.substring(line.indexOf(':') + 1), 10);
                    } else if (line.contains("Accumulated Duration(sec)")) {
                        // Converts seconds to milliseconds: a value of 12 becomes 12000.
                        data.mDuration = (parseLong(line.substring(line.indexOf(':') + 1), 10) * 1000);
                    }
                    line = reader.readLine();
                }
                // Moves past the blank line that ended the block; at EOF BufferedReader keeps
                // returning null, so the outer loop ends.
                line = reader.readLine();
            }
        } catch (IOException e) {
            Slog.e(TAG, "readRpmStatsType3 Failure in reading rpm stats", e);
            throw new IOException(KERNEL_RPM_FILE_PATH[3] + " read failed1");
        } catch (Exception e) {
            Slog.e(TAG, "readRpmStatsType3", e);
            sKernelRpmFileIndex = KERNEL_RPM_FILE_PATH.length;
            throw new IOException(KERNEL_RPM_FILE_PATH[3] + " read failed2");
        } finally {
            Utils.closeQuietly(reader);
            Utils.closeQuietly(is);
        }

        // Runs only after the whole file parsed, so a failed read leaves these slots unchanged. A
        // key that matches neither name is ignored, and a missing field stores the entry's default
        // 0.
        for (final SleepStatsEntry entry : allStats) {
            if (entry.mKey.equals("aosd")) {
                mRpmModeName[RPMSubsys.RPM_VDD_LOW.ordinal()] = entry.mKey;
                mRpmStatsData[RPMSubsys.RPM_VDD_LOW.ordinal()] = entry.mCount;
                mRpmStatsData[RPMSubsys.RPM_VDD_LOW_TIME.ordinal()] = entry.mDuration;
            } else if (entry.mKey.equals("cxsd")) {
                mRpmModeName[RPMSubsys.RPM_VDD_MIN.ordinal()] = entry.mKey;
                mRpmStatsData[RPMSubsys.RPM_VDD_MIN.ordinal()] = entry.mCount;
                mRpmStatsData[RPMSubsys.RPM_VDD_MIN_TIME.ordinal()] = entry.mDuration;
            }
        }

        if (DEBUG) {
            Slog.i(TAG, "readRpmStatsType3" +
                    " allStats=" + allStats + " mRpmStatsData = " + Arrays.toString(mRpmStatsData));
        }
    }

    /**
     * Skips count characters starting at the last colon and parses the rest in the given radix;
     * with count 1 only the colon is dropped.
     */
    private static long rpmSubsysState(String line, int count, int type) {
        return parseLong(line.substring(line.lastIndexOf(':') + count), type);
    }
    /**
     * One soc_sleep block; mCount and mDuration stay 0 when their lines are absent, and mDuration
     * is in milliseconds.
     */
    private static class SleepStatsEntry {
        private String mKey;
        private long mCount;
        private long mDuration;

        @Override
        public String toString() {
            return new StringBuilder(64)
                    .append("{mKey=").append(mKey)
                    .append(" mCount=").append(mCount)
                    .append(" mDuration=").append(mDuration)
                    .append('}').toString();
        }
    }
}
