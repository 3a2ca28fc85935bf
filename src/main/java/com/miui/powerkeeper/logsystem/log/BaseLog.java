/*
 * Captures a system service's dump output into a log file for each scene and time, as the base
 * implementation of LogInterface. produceSystemLog resolves the file path through the shared
 * FileCatch instance, then realProduceSystemLog asks the binder from getService to dump into that
 * file with getArgs. As shown, getService returns null, so nothing is captured unless a subclass
 * supplies a service. clearSystemLog and dumpSystemLog resolve the same path from scene id and
 * time to delete or print the file. catchFileIndex records capture times in shared preferences,
 * and the static working scene is shared by every instance.
 */
package com.miui.powerkeeper.logsystem.log;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;
import com.miui.powerkeeper.logsystem.config.Scene;
import com.miui.powerkeeper.logsystem.log.logcatch.FileCatch;
import com.miui.powerkeeper.logsystem.log.logcatch.IndexCatch;
import com.miui.powerkeeper.logsystem.utils.LSUtils;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.SharedPrefUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class BaseLog implements LogInterface {

    public static final String TAG = "LS-BaseLog";

    protected Context mContext;
    private FileCatch mFileCatch;
    /**
     * Static, so one working scene is shared by all log instances; LogManager sets it through
     * setWorkingScene at the start of each capture.
     */
    protected static Scene mScene;

    protected BaseLog(Context context) {
        mContext = context;
        mFileCatch = FileCatch.getInstance(context);
    }

    /**
     * Returns no binder, so realProduceSystemLog reports failure unless this is overridden.
     */
    protected IBinder getService() {
        return null;
    }

    /**
     * Extra arguments passed to the service dump; empty by default.
     */
    protected String[] getArgs() {
        return new String[0];
    }

    @Override
    public String getInterfaceName() {
        return null;
    }

    @Override
    public int getInterfaceLogType() {
        return -1;
    }

    /**
     * A value of 1 makes produceSystemLog pass a null path to realProduceSystemLog instead of a
     * file path.
     */
    @Override
    public int getLogCatchType() {
        return 0;
    }

    private String getFilePath(int sceneId, long time) {
        return mFileCatch.getFilePath(sceneId, time, this);
    }

    /**
     * Returns -1 when the scene label is absent or its value is not a valid int; the time parser
     * below does the same for the time label.
     */
    private int getSceneIdFromFileName(String filePath) {
        String subPath;
        int sceneId = -1;
        try {
            subPath = getValueFromFileName(filePath, FileCatch.FILE_NAME_SCENE_ID_LABEL);
            if (subPath != null) {
                sceneId = Integer.valueOf(subPath);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return sceneId;
    }

    private long getTimeFromFileName(String filePath) {
        String subPath;
        long time = -1l;
        try {
            subPath = getValueFromFileName(filePath, FileCatch.FILE_NAME_TIME_LABEL);
            if (subPath != null) {
                time = Long.valueOf(subPath);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Scans underscore-separated segments for one whose first character equals key, and returns
     * the digits that follow up to the next underscore or the end. For a key of "k", "log_k12_m5"
     * yields "12": the first underscore is at 3, the character at 4 matches, and the value runs
     * from 5 up to the underscore at 7. The key is compared as a one-character substring, so only
     * single-character keys can match. A null string, a string with no underscore, or one with no
     * matching segment gives null.
     */
    private String getValueFromFileName(String orgStr, String key) {
        if (orgStr == null) {
            return null;
        }
        int start = orgStr.indexOf('_');
        if (start < 0) {
            return null;
        }
        int end;
        String value = null;
        // Stops two characters before the end, so a matched key always has at least one character
        // after it to test as a digit.
        while (start < orgStr.length() - 2) {
            if (orgStr.substring(start + 1, start + 2).equals(key)) {
                start += 2;
                if (orgStr.charAt(start) >= '0' && orgStr.charAt(start) <= '9') {
                    end = orgStr.indexOf('_', start);
                    if (end < 0) {
                        value = orgStr.substring(start);
                    } else {
                        value = orgStr.substring(start, end);
                    }
                    break;
                }
            } else {
                start = orgStr.indexOf('_', start + 1);
                if (start <= 0) {
                    return null;
                }
            }
        }
        return value;

    }

    static void setWorkingScene(Scene scene) {
        mScene = scene;
    }

    /**
     * Appends time to the semicolon-separated list stored for each scene in the log_system_config
     * preferences, so "" becomes "1000" and then "1000;2000". A time already present as a
     * substring returns early without saving, so repeated calls for the same capture add nothing.
     */
    public final void catchFileIndex(int sceneId, long time) {
        String catchString = SharedPrefUtil.getInstance(mContext,
                "log_system_config").getStringValue(
                IndexCatch.getSPkey(sceneId), "");
        if (!LSUtils.isEmptyString(catchString)) {
            catchString += ";";
        }
        if (catchString.contains(time + "")) {
            return;
        }
        catchString += time;
        SharedPrefUtil.getInstance(mContext,
                "log_system_config").save(IndexCatch.getSPkey(sceneId),
                catchString);
    }

    /**
     * Resolves the file for this scene and time and captures into it; interfaces whose catch type
     * is 1 get a null path instead.
     */
    @Override
    public final boolean produceSystemLog(int sceneId, long time) {
        boolean result = false;
        String filePath = getFilePath(sceneId, time);
        Log.d(TAG, "Produced log file: " + filePath
                + ", logtype = " + getInterfaceName());
        if (getLogCatchType() != 1) {
            result = realProduceSystemLog(filePath);
        } else {
            Log.d(TAG, "MemCatch type");
            result = realProduceSystemLog(null);
        }
        return result;
    }

    /**
     * A missing file counts as already cleared and returns true; false comes only when an existing
     * file cannot be deleted, which makes LogManager keep the index entry.
     */
    @Override
    public boolean clearSystemLog(int sceneId, long time) {
        String filePath = getFilePath(sceneId, time);
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                Log.d(TAG, "Delete log file: " + file.toString());
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * The time string is parsed to the same long used when producing, so the path matches; nothing
     * is printed when the file is missing.
     */
    @Override
    public void dumpSystemLog(PrintWriter pw, int sceneId, String time) {
        String filePath = getFilePath(sceneId, LSUtils.getLongValue(time));
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        IndentingPrintWriter ipw = new IndentingPrintWriter(pw, "    ");
        ipw.println("++++ " + getInterfaceName() + ":");
        ipw.increaseIndent();
        ipw.println(readFile(filePath));
    }

    /**
     * dumpSystemLog prints whatever this returns, so an override changes the dumped text.
     */
    public String readFile(String filePath) {
        return FileUtil.readFromFile(filePath);
    }

    /**
     * Opens the file for writing and lets the service write its dump straight into the descriptor;
     * try-with-resources closes the stream afterwards. Returns false when there is no service, or
     * when opening the file or the dump fails.
     */
    protected boolean realProduceSystemLog(String filePath) {
        IBinder service = getService();
        if (service == null) {
            return false;
        }
        try (
                FileOutputStream fos = new FileOutputStream(filePath)){
            service.dump(fos.getFD(), getArgs());
            return true;
        } catch (RemoteException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
