/*
 * Uploads every file in the thermal log directory to a fixed service by multipart POST and deletes
 * a local file only when the JSON reply's status is "true". uploadFiles walks the directory and
 * hands each file to uploadFile, which catches its own errors, so one failed upload does not stop
 * the rest. Files that fail stay on disk for the next call. Nothing runs on international builds.
 */
package com.miui.powerkeeper.feedbackcontrol;

import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import miui.os.Build;

public class ThermalLogUploader {
    private static final String BIZ_NAME = "themal";
    private static final String TAG = "ThermalLogUploader";
    private static final String THERMAL_UPLOAD_URL = "https://upload.example/mqsas/fileUploadWithUrlId";
    public static final String ZIP_THERMAL_EXCEPTION_LOG_DIR = "/data/vendor/thermal/log";
    /**
     * Read once at class load; it only turns on info logging.
     */
    private static boolean sIsTestMode = ThermalInfoUtils.isTestMode();

    private ThermalLogUploader() {
    }

    private static void uploadFile(String uploadUrl, File logFile) {
        if (sIsTestMode) {
            Log.i("ThermalLogUploader", "uploadFile");
        }
        HashMap<String, String> files = new HashMap<>();
        files.put("file", logFile.getAbsolutePath());
        try {
            String response = HttpUtils.httpPostFiles(uploadUrl, null, files);
            Gson gson = new Gson();
            UploadResult result = gson.fromJson(response, UploadResult.class);
            // Deletion depends only on status; urlid is parsed but not read here.
            if ("true".equals(result.status)) {
                boolean isSuccess = logFile.delete();
                if (sIsTestMode) {
                    Log.i("ThermalLogUploader", "delete isSuccess:" + isSuccess);
                    Log.i("ThermalLogUploader", String.format("Upload %s done ,delete %s", logFile.getName(), isSuccess ? "successfully" : "error"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (sIsTestMode) {
                Log.i("ThermalLogUploader", "UploadFile Failed" + e.getMessage());
            }
        }
    }

    public static void uploadFiles() {
        // International builds skip uploading entirely.
        if (Build.IS_INTERNATIONAL_BUILD) {
            return;
        }
        try {
            File dir = new File(ZIP_THERMAL_EXCEPTION_LOG_DIR);
            if (!dir.exists()) {
                return;
            }
            File[] files = dir.listFiles();
            for (File file : files) {
                uploadFile("https://upload.example/mqsas/fileUploadWithUrlId?bizName=themal", file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gson fills these fields by name from the upload reply; the private constructor does not stop
     * Gson from creating instances.
     */
    static class UploadResult {
        public String status;
        public int urlid;

        private UploadResult() {
        }
    }
}
