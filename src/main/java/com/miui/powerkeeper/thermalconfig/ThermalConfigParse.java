/*
 * Rewrites one bracketed section of a thermal configuration text file through shared static state.
 * parseFile splits a file into three parts: the text before the header held in segment
 * (firstthalf), the section's non-empty lines (copied into monitor), and everything after
 * (lasthalf). updataFile then writes those parts back out, in order, to tmpfilepath. parseFile
 * must return true before updataFile is called. changePath swaps the section name and the two
 * config paths held here.
 */
package com.miui.powerkeeper.thermalconfig;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ThermalConfigParse {
    private static String TAG = "ThermalConfigParse";
    /**
     * Header that parseFile searches for; it is compared with whole lines for exact equality.
     */
    private static String segment = "[MONITOR-BAT]";
    public static String vconfigfilepath = "/vendor/etc/thermal-normal.conf";
    public static String tmpfilepath = "/data/data/com.miui.powerkeeper/tmp.txt";
    public static String configfilepath = "/data/vendor/thermal/config/thermal-normal.conf";
    /**
     * Entry 0 is the header and the later entries are the section lines in file order. Entries
     * that a parse does not overwrite keep their earlier values, whether those are these defaults
     * or lines from a previous call.
     */
    public static String[] monitor = {
            "[MONITOR-BAT]",
            "algo_type",
            "sensor",
            "device",
            "polling",
            "trig",
            "clr",
            "target"
    };
    public static String firstthalf = "";
    public static String lasthalf = "";

    private ThermalConfigParse() {
        throw new IllegalStateException("Utility class");
    }

    public static void changePath(String segmentName, String configPath, String vconfigPath) {
        segment = segmentName;
        configfilepath = configPath;
        vconfigfilepath = vconfigPath;
    }

    // Splits the file into the text before the segment, the segment's lines and the text after it
    public static boolean parseFile(String path) {
        firstthalf = "";
        lasthalf = "";
        // Mode "rw" creates an empty file when path does not exist; the header search then reaches
        // end of file and returns false.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(path, "rw")) {
            String lineText;
            while (true) {
                lineText = randomAccessFile.readLine();
                if (lineText == null || lineText.equals(segment)) {
                    break;
                }
                firstthalf += lineText + "\n";
            }
            if (lineText == null) {
                Log.d(TAG, "cannot find " + segment + " in " + path + "\n");
                return false;
            }
            monitor[0] = lineText;
            int i = 1;
            String sectionLine;
            while (true) {
                sectionLine = randomAccessFile.readLine();
                // Stops at end of file, at the next line containing "[", or once every entry is
                // filled. Blank lines are skipped without using an entry.
                if (sectionLine == null || i >= monitor.length || sectionLine.contains("[")) {
                    break;
                }
                if (!sectionLine.equals("")) {
                    monitor[i] = sectionLine;
                    i++;
                }
            }
            // The line that ended the loop, such as the next header, is not dropped: it starts
            // lasthalf, preceded by a blank line.
            if (sectionLine != null) {
                lasthalf += "\n" + sectionLine + "\n";
            }
            while (true) {
                String remainingLine = randomAccessFile.readLine();
                if (remainingLine == null) {
                    break;
                }
                lasthalf += remainingLine + "\n";
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean updataFile() {
        File file = new File(tmpfilepath);
        try (FileWriter fileWriter = new FileWriter(file)) {
            if (!file.exists()) {
                file.createNewFile();
            }
            fileWriter.write("");
            fileWriter.flush();
            // Output order mirrors parseFile: the text before the header, each monitor entry on
            // its own line, then the rest.
            fileWriter.write(firstthalf);
            for (String str : monitor) {
                fileWriter.write(str + "\n");
            }
            fileWriter.write(lasthalf);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
