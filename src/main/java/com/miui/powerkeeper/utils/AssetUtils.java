/*
 * Reads files bundled in the app's assets: the whole file as a string, an exact-name check within
 * one folder, or an open stream. An IOException becomes null or false instead of reaching the
 * caller.
 */
package com.miui.powerkeeper.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import miui.util.IOUtils;

public class AssetUtils {

    public static String getStrFromAssetFile(Context context, String fileName) {
        InputStream input = null;
        String result = null;
        try {
            input = context.getAssets().open(fileName);
            // If opening or reading throws, result stays null, and the finally block still closes
            // the stream when it was opened.
            result = IOUtils.toString(input);
        } catch (IOException exception) {
           // ignore
        } finally {
            IOUtils.closeQuietly(input);
        }
        return result;
    }

    /**
     * True when the asset folder dir holds fileName.
     */
    public static boolean doesAssetExist(Context context, String dir, String fileName) {
        try {
            // Only the direct entries of dir are compared, by exact and case-sensitive name.
            String[] names = context.getAssets().list(dir);
            if (names != null) {
                for (String name : names) {
                    if (name.equals(fileName)) {
                        return true;
                    }
                }
            }
        } catch (IOException exception) {
            // treated as missing
        }
        return false;
    }

    /**
     * The opened asset, or null when it is missing. The caller closes it.
     */
    public static InputStream getInputStream(Context context, String fileName) {
        try {
            return context.getAssets().open(fileName);
        } catch (IOException exception) {
            return null;
        }
    }
}
