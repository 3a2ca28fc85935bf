/*
 * Copies part of the sensorservice dumpsys output into a cache file on a background thread, and
 * later prints that file into a dump writer. cacheSensorHistoryLog starts a thread that runs
 * writeLogToFile, while dumpSensorHistoryLog reads the file back through dumpFromFile with each
 * line indented. Both paths hold sLock, so a dump never reads the file while a capture is writing
 * it, and two captures never write it at once.
 */
package com.miui.powerkeeper.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Calendar;

public class SensorServiceLogRecord {
    public static String FILE_NAME = "sensorLog.txt";
    /**
     * Shared monitor that serializes the capture thread's writes with reads in
     * dumpSensorHistoryLog.
     */
    static Object sLock = new Object();
    public static final String TAG = "SensorServiceLogRecord";

    private SensorServiceLogRecord() {
    }

    /**
     * Returns at once because the capture runs on a new thread, so the caller learns nothing of
     * success, and IOExceptions are only printed. A null file does nothing.
     */
    public static void cacheSensorHistoryLog(final File cachedFile) {
        if (cachedFile == null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // The lock is held for the whole write so a concurrent dump cannot see a
                // half-written file.
                synchronized (SensorServiceLogRecord.sLock) {
                    try {
                        SensorServiceLogRecord.writeLogToFile(cachedFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Ends with a blank line once readLine returns null. If an IOException interrupts the copy,
     * output stops there and no blank line is added.
     */
    private static void dumpFromFile(PrintWriter writer, File cacheLogContent) {
        FileInputStream fis = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(cacheLogContent);
            inputStreamReader = new InputStreamReader(fis);
            br = new BufferedReader(inputStreamReader);
            while (true) {
                String line = br.readLine();
                if (line != null) {
                    writer.println("\t" + line);
                } else {
                    writer.println("");
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The header is printed in every case, and a null or missing file yields only an empty line
     * after it.
     */
    public static void dumpSensorHistoryLog(PrintWriter writer, File cacheLogContent) {
        synchronized (sLock) {
            Log.d(TAG, "read from cache file and dump");
            writer.println("");
            writer.println("dump SensorServiceLogRecord:");
            if (cacheLogContent == null || !cacheLogContent.exists()) {
                Log.d(TAG, "Sensor History log file is not exist.");
                writer.println("");
            } else {
                dumpFromFile(writer, cacheLogContent);
            }
        }
    }

    private static void writeLogToFile(File cacheLogContent) throws IOException {
        FileOutputStream writer = null;
        Process process = null;
        try {
            // FileOutputStream truncates the earlier capture, so the file holds only the latest
            // one.
            writer = new FileOutputStream(cacheLogContent);
            Calendar now = Calendar.getInstance();
            // Each %t conversion consumes its own argument, so now is passed five times for month,
            // day, hour, minute and second.
            writer.write(String.format("time = %tm-%td %tH:%tM:%tS%n", new Object[]{now, now, now, now, now}).getBytes());
            boolean start = false;
            process = Runtime.getRuntime().exec("dumpsys sensorservice");
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            // Keep the dumpsys output from "Recent Sensor events" up to "Previous Registrations"
            while (true) {
                // A read returning -1 marks the end of the dumpsys output and stops the loop.
                int read = is.read(buffer);
                if (read <= 0) {
                    break;
                }
                // Markers are matched within each chunk of up to 1024 bytes. The chunk holding the
                // start marker is written from the marker on, later chunks are written whole, and
                // the chunk holding the end marker is written only up to it.
                String str = new String(buffer, 0, read);
                if (str.contains("Previous Registrations")) {
                    writer.write(str.substring(0, str.indexOf("Previous Registrations")).getBytes());
                    break;
                } else if (str.contains("Recent Sensor events")) {
                    writer.write(str.substring(str.indexOf("Recent Sensor events")).getBytes());
                    start = true;
                } else if (start) {
                    writer.write(buffer, 0, read);
                }
            }
            // This close runs again in finally, and a second close of a FileOutputStream has no
            // effect.
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                try {
                    process.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // destroy ends dumpsys if it is still running after the loop breaks early at the
                // end marker.
                process.destroy();
            }
            if (writer != null) {
                writer.close();
            }
        }
    }
}
