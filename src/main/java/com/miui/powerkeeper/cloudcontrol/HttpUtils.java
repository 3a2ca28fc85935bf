/*
 * Sends GET requests to cloud endpoints and downloads files into folders, adding device headers
 * and a time-salted token. httpGet rewrites the address through LocalUpdateUtils.onCurrentServer,
 * appends the query from addToken, opens an HTTP or HTTPS connection with 10-second timeouts, adds
 * the headers cached in sHeaders and returns the response body. Any failure yields an empty
 * string. sHeaders is filled once at class load by generateHeader, and stays null when the device
 * IMEI is unavailable, in which case requests go out without those headers.
 */
package com.miui.powerkeeper.cloudcontrol;

import android.text.TextUtils;
import android.util.Log;

import com.miui.powerkeeper.utils.Device;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtils {

    private static final String TAG = "CloudUpdate";
    private static final int SOCKET_TIME_OUT = 10 * 1000;
    private static final int CONNECTION_TIME_OUT = 10 * 1000;
    /**
     * Declared before sHeaders so its null initializer runs first; in the other order it would
     * wipe the hash that generateHeader caches.
     */
    private static String sIMEIMD5 = null;
    private static Map sHeaders = HttpUtils.generateHeader();

    public static String httpGet(String addr, String tokenStr) {
        // Every cloud request goes to the server that the current environment names.
        addr = LocalUpdateUtils.onCurrentServer(Utils.APP_CONTEXT, addr);
        // The token query starts with "?", so addr is expected to carry no query of its own.
        addr += HttpUtils.addToken(tokenStr);
        URL url = null;
        String ret = "";
        HttpURLConnection conn = null;

        try {
            url = new URL(addr);
        } catch (MalformedURLException e) {
            // A malformed address returns an empty string without logging.
            return ret;
        }

        try {

            // Both branches set up the connection in the same way; the HTTPS branch only differs
            // in the cast and the log line.
            if ("https".equals(url.getProtocol().toLowerCase())) {
                conn = (HttpsURLConnection) url.openConnection();

                Log.d("CloudUpdate", "use HTTPS protocol");

            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setConnectTimeout(CONNECTION_TIME_OUT);
            conn.setReadTimeout(SOCKET_TIME_OUT);
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);

            // sHeaders is null when generateHeader found no IMEI, and the request then goes out
            // with no extra headers.
            if (sHeaders != null && sHeaders.size() > 0) {
                Iterator keys = sHeaders.keySet().iterator();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    conn.addRequestProperty(key, (String) sHeaders.get(key));
                }
            }
            conn.connect();

            // Any status other than 200 gives an empty string, the same result as a failure.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));

                String line;
                StringBuffer strBuffer = new StringBuffer();

                // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
                while ((line = reader.readLine()) != null) {
                    strBuffer.append(line);
                }

                ret = strBuffer.toString();

            } else {
                ret = "";
            }
        } catch (Exception e) {
            Log.e(TAG, "httpGet", e);
            ret = "";
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return ret;
    }

    /**
     * Downloads url into the folder saveDir, under the last segment of the URL's path (as
     * ThermalStoreUtils.unZipConfig finds it); false on any failure.
     */
    public static boolean loadFile(String url, String saveDir) {
        try {
            // The file name is the last path segment, so a URL whose path is /dir/cfg.zip saves to
            // saveDir/cfg.zip.
            String name = new java.io.File(new URL(url).getFile()).getName();
            // mkdirs creates any missing parent folders and leaves an existing folder alone.
            new java.io.File(saveDir).mkdirs();
            return FileUtil.downLoadFile(null, url, new java.io.File(saveDir, name).getPath());
        } catch (MalformedURLException e) {
            Log.e(TAG, "loadFile", e);
            return false;
        }
    }

    public static Map generateHeader() {
        String model = Device.getModel();
        String androidver = Device.getVersion();
        String mcc = Device.getMCC();
        String mnc = Device.getMNC();

        // The IMEI hash is computed once and reused by later calls.
        if (HttpUtils.sIMEIMD5 == null) {
            String imei = Device.getIMEI();
            // Without an IMEI no headers are built and the method returns null.
            if (TextUtils.isEmpty(imei)) {
                return null;
            }
            // CCPVER ends up holding the MD5 of the IMEI's MD5.
            imei = Utils.MD5(imei);
            if (!TextUtils.isEmpty(imei)) {
                HttpUtils.sIMEIMD5 = Utils.MD5(imei);
            }
            if (TextUtils.isEmpty(HttpUtils.sIMEIMD5)) {
                return null;
            }
        }

        // Model, Android version, MCC and MNC joined by double underscores, e.g. M1, 11, 001 and
        // 01 give M1__11__001__01.
        String CCPINF = String.format("%s__%s__%s__%s", model, androidver, mcc, mnc);
        Map headers = new HashMap();
        headers.put("CCPVER", HttpUtils.sIMEIMD5);
        headers.put("CCPINF", CCPINF);
        return headers;
    }

    // Builds the "?r=<utc time>&t=<md5(token + utc time)>" query, or "" when either part is missing.
    public static String addToken(String tokenStr) {
        StringBuilder builder = new StringBuilder();
        // The UTC time string doubles as the salt and as the r value, so the server can recompute
        // t from r.
        String salt = Device.getUTCTimeStr();

        if (!TextUtils.isEmpty(tokenStr) && !TextUtils.isEmpty(salt)) {
            // Only the hash goes out, never the raw token; token abc with salt S gives t = MD5 of
            // abcS.
            tokenStr = Utils.MD5(tokenStr + salt);

            builder.append("?");
            builder.append("r" + "=");
            builder.append(salt);
            builder.append("&");
            builder.append("t" + "=");
            builder.append(tokenStr);
        }

        return builder.toString();
    }

}
