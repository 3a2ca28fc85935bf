/*
 * Uploads local files to a URL in a single multipart/form-data POST and returns the server's reply
 * as a string. httpPostFiles opens the connection, lets addHeader set timeouts, method and content
 * type, and streams each file as one form part. It closes the body and only then hands the
 * connection to httpResponse, which reads the status and body and disconnects. Errors are printed
 * rather than thrown: an upload failure still goes on to read the response, and a failed read
 * returns null.
 */
package com.miui.powerkeeper.feedbackcontrol;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils {

    private static final String TAG = "HttpUtils";
    private static final String PREFIX = "--";
    private static final String NEWLINE = "\r\n";
    private static final String BOUNDARY = "----thermalBoundaryLM6lcG1l3wG4dBm0";
    /**
     * Read once when the class loads; it only decides whether the target URL is logged.
     */
    private static boolean sIsTestMode = ThermalInfoUtils.isTestMode();

    private HttpUtils() {
    }

    /**
     * add the http header
     */
    private static void addHeader(HttpURLConnection conn, HashMap<String, String> httpHeaders) throws ProtocolException {
        // Waits up to 5 seconds to connect and 30 seconds per read. The caller's headers are
        // applied after these defaults, so one with the same name, such as Content-Type, replaces
        // the default.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; zh-CN; rv:1.9.2.6)");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        if(httpHeaders != null) {
            try {
                for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * HttpPost method
     */
    public static String httpPostFiles(String mUrl, HashMap<String, String> httpHeaders, HashMap<String, String> files) {
        // Each entry maps a form field name to a local file path; an empty or null map returns an
        // empty string without opening a connection.
        if(files == null || files.size() == 0) {
            return "";
        }
        HttpURLConnection conn = null;
        DataOutputStream out = null;
        InputStream in = null;
        try {
            URL serverUrl = new URL(mUrl);
            if (sIsTestMode) {
                Log.i(TAG, "serverUrl :" + serverUrl);
            }
            conn = (HttpURLConnection) serverUrl.openConnection();
            addHeader(conn, httpHeaders);
            out = new DataOutputStream(conn.getOutputStream());
            // send file
            for (Map.Entry<String, String> entry : files.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                File file = new File(value);
                StringBuilder sb = new StringBuilder();
                // Every part starts with CRLF, two dashes and the boundary, then its headers and a
                // blank line; the filename sent is only the last path segment.
                sb.append(NEWLINE).append(PREFIX).append(BOUNDARY).append(NEWLINE);
                // add attachment 
                sb.append("Content-Disposition: form-data; ");
                sb.append("name=\"").append(key).append("\"; ");
                sb.append("filename=\"").append(file.getName()).append("\"");
                sb.append(NEWLINE);
                sb.append("Content-Type:multipart/form-data").append(NEWLINE).append(NEWLINE);
                out.writeBytes(sb.toString());
                // add file data
                in = new FileInputStream(file);
                byte[] buffer = new byte[4096];
                int totalLen;
                while ((totalLen = in.read(buffer)) != -1) {
                    out.write(buffer, 0, totalLen);
                }
                in.close();
            }
            // The closing boundary ends the whole body, after the last file.
            out.writeBytes(NEWLINE + PREFIX + BOUNDARY + PREFIX + NEWLINE);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Covers the path where an exception interrupted the upload before the streams were
            // closed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Called even when the upload failed; conn is still null if creating the URL or opening
        // the connection failed, and then the result is null.
        return httpResponse(conn);
    }

    /**
     * get the response from server
     */
    private static String httpResponse(HttpURLConnection conn) {
        BufferedReader br = null;
        InputStream is = null;
        try {
            if (conn != null) {
                // Any status other than 200 reads the error stream instead of the normal body, so
                // the returned text can be an error page; if that stream is null the resulting
                // exception makes the method return null.
                if (conn.getResponseCode() != 200) {
                    is = conn.getErrorStream();
                } else {
                    is = conn.getInputStream();
                }
                br = new BufferedReader(new InputStreamReader(is), 2048);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are appended without their line breaks, so a multi-line reply comes
                    // back as one line.
                    sb.append(line);
                }
                br.close();
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The connection is disconnected once the reply has been read or the read has failed.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
