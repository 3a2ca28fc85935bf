package com.miui.powerkeeper.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import miui.util.IOUtils;

public class AssetUtils {

    /**
     * Returns null if the asset is missing or unreadable; the stream is closed either way.
     */
    public static String getStrFromAssetFile(Context context, String fileName) {
        InputStream input = null;
        String result = null;
        try {
            input = context.getAssets().open(fileName);
            result = IOUtils.toString(input);
        } catch (IOException exception) {
           // ignore
        } finally {
            IOUtils.closeQuietly(input);
        }
        return result;
    }
}
