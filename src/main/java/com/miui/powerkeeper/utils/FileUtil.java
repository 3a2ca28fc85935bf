/*
 * Static helpers around java.io and java.util.zip for reading, writing, copying, deleting,
 * zipping, unzipping and downloading files, plus readiness checks for nodes and configs. The
 * stream work all funnels through the private copy() loop. copyFile goes through copyToFile, and
 * so does downLoadFile, which feeds it the HTTP body. Errors are logged under one tag and turned
 * into null or false, so callers must check the return value instead of catching.
 */
package com.miui.powerkeeper.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File helpers for sysfs nodes, config files and logs. Reads return null when the file cannot be
 * read; writes return false when they fail.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";
    /**
     * Chunk size of the copy() loop; it bounds memory per copy, not file size.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Applied separately to connecting and to each read, so a slow download can take longer than
     * this in total.
     */
    private static final int TIMEOUT_MS = 10000;

    private FileUtil() {
    }

    /** The whole file, lines joined with '\n'. */
    public static String readFromFile(String path) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            boolean first = true;
            // Lines are joined without a trailing separator: "a\nb\n" reads back as "a\nb", and an
            // empty file gives "" rather than null.
            while ((line = reader.readLine()) != null) {
                if (!first) {
                    sb.append('\n');
                }
                sb.append(line);
                first = false;
            }
        } catch (IOException e) {
            Log.e(TAG, "readFromFile " + path + ": " + e.getMessage());
            return null;
        }
        return sb.toString();
    }

    /** The file's text without surrounding blanks, as read from a sysfs node. */
    public static String getFileString(String path) {
        String content = readFromFile(path);
        return content == null ? null : content.trim();
    }

    public static boolean writeToFile(String path, String content) {
        try (FileWriter writer = new FileWriter(path, false)) {
            // The writer opens with append false, so a null content still truncates the file to
            // empty.
            writer.write(content == null ? "" : content);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeToFile " + path + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean writeToFile(String path, int value) {
        return writeToFile(path, Integer.toString(value));
    }

    public static boolean appendFileString(String path, String content) {
        // Opening with append true keeps existing content; the file is created if it does not
        // exist.
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(content == null ? "" : content);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "appendFileString " + path + ": " + e.getMessage());
            return false;
        }
    }

    /** Creates the file and its folders when missing; returns it. */
    public static File createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // mkdirs() and createNewFile() results are not checked, so a folder that cannot be
                // made surfaces only later as a missing file.
                parent.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Log.e(TAG, "createFile " + path + ": " + e.getMessage());
        }
        // Returned even when creation failed; callers should check exists() before relying on it.
        return file;
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // Gives false both for a missing file and for a failed delete.
        return file.exists() && file.delete();
    }

    public static void deleteFiles(File[] files) {
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Children are deleted first, because File.delete() cannot remove a folder that
                // still has entries.
                deleteFiles(file.listFiles());
            }
            file.delete();
        }
    }

    public static boolean copyFile(String src, String dest) {
        return copyFile(new File(src), new File(dest));
    }

    public static boolean copyFile(File src, File dest) {
        try (InputStream in = new FileInputStream(src)) {
            return copyToFile(in, dest);
        } catch (IOException e) {
            Log.e(TAG, "copyFile " + src + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean copyToFile(InputStream in, File dest) {
        // Overwrites dest. The input stream is not closed here; the caller that opened it owns it.
        try (OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyToFile " + dest + ": " + e.getMessage());
            return false;
        }
    }

    /** Writes path + ".zip" holding the file. */
    public static boolean zipLog(String path) {
        File file = new File(path);
        try (InputStream in = new FileInputStream(file);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path + ".zip"))) {
            // The single entry takes only the file's own name, so unpacking it gives a flat file
            // without the source path.
            out.putNextEntry(new ZipEntry(file.getName()));
            copy(in, out);
            out.closeEntry();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "zipLog " + path + ": " + e.getMessage());
            return false;
        }
    }

    /** Unpacks the zip into destDir; entries that would leave destDir are skipped. */
    public static boolean unZipFile(String zipPath, String destDir) {
        File dir = new File(destDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath))) {
            // Appending the separator keeps a sibling folder such as "/x/out2" from passing the
            // prefix test for "/x/out".
            String dirPath = dir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // Canonical paths resolve "..": an entry "../a" under /x/out becomes /x/a, fails
                // the test and is skipped.
                if (!out.getCanonicalPath().startsWith(dirPath)) {
                    Log.w(TAG, "unZipFile skips " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    // copy() reads zin until the current entry ends. Only the file stream is
                    // closed, so the next getNextEntry() can continue.
                    copy(zin, os);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unZipFile " + zipPath + ": " + e.getMessage());
            // Entries already written stay on disk when a later entry fails.
            return false;
        }
    }

    /** True when the file exists and can be written (a node the caller then writes). */
    public static boolean checkFileReady(String tag, String path) {
        File file = new File(path);
        // Only checks existence and write permission; the write itself can still fail.
        boolean ready = file.exists() && file.canWrite();
        if (!ready) {
            Log.w(tag, path + " is not ready");
        }
        return ready;
    }

    /** True when the config exists and is not empty: a file with content, or a folder (the thermal config folder) with an entry. */
    public static boolean checkConfigReady(String tag, String path) {
        File file = new File(path);
        String[] entries = file.list();
        // file.list() is null for a plain file, so only the isDirectory branch reads entries.
        boolean ready = file.isDirectory() ? entries != null && entries.length > 0 : file.isFile() && file.length() > 0;
        if (!ready) {
            Log.w(tag, "config " + path + " is not ready");
        }
        return ready;
    }

    /** Fetches url into path; false on any failure. */
    public static boolean downLoadFile(Context context, String url, String path) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Any code but 200 counts as a failure, and no file is written in that case.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "downLoadFile " + url + " answered " + conn.getResponseCode());
                return false;
            }
            try (InputStream in = conn.getInputStream()) {
                return copyToFile(in, new File(path));
            }
        } catch (IOException e) {
            Log.e(TAG, "downLoadFile " + url + ": " + e.getMessage());
            return false;
        } finally {
            // Runs on every path, including the early false return and exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        // Stops at end of stream, when read() returns -1.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
