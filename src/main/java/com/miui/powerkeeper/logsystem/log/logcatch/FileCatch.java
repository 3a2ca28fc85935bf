/*
 * Builds log file paths under a logsystem directory in the app's files directory, which a
 * process-wide singleton holding the application context creates once. getFilePath names files
 * <dir><name>_t<timestamp>_s<sceneId>, where name is the log's interface name, or commonlog for
 * logs whose catch type is LOG_CATCH_TYPE_CATCH, so those logs share one name per timestamp and
 * scene.
 */
package com.miui.powerkeeper.logsystem.log.logcatch;

import android.content.Context;

import com.miui.powerkeeper.logsystem.log.BaseLog;

import java.io.File;

public class FileCatch {
    private static String LOG_PATH = "logsystem/";
    public static String FILE_NAME_TIME_LABEL = "t";
    public static String FILE_NAME_SCENE_ID_LABEL = "s";
    private static FileCatch gInstance;
    private Context mContext;
    /**
     * Directory path with a trailing slash; it is set only if the directory already exists or
     * mkdir succeeds.
     */
    private String mFile;
    private String getFileRootPath() {
        return mContext.getFilesDir().getAbsolutePath() + "/";
    }

    private FileCatch(Context context) {
        mContext = context.getApplicationContext();
        initFile();
    }

    public static synchronized FileCatch getInstance(Context context) {
        if (gInstance == null) {
            gInstance = new FileCatch(context);
        }
        return gInstance;
    }

    private void initFile() {
        String dir = getFileRootPath() + LOG_PATH;
        File file = new File(dir);
        if (!file.exists()) {
            if (file.mkdir()) {
                mFile = dir;
            }
        } else {
            mFile = dir;
        }
    }

    /**
     * Example: interface Foo, timeStamp 1000 and sceneId 2 give .../logsystem/Foo_t1000_s2.
     */
    public String getFilePath(int sceneId, long timeStamp, BaseLog log) {
        String interfaceName = mFile + log.getInterfaceName();
        if (MemCache.LOG_CATCH_TYPE_CATCH == log.getLogCatchType()) {
            interfaceName = mFile + MemCache.COMMON_LOG_FILE_NAME;
        }

        return interfaceName + "_" + FILE_NAME_TIME_LABEL + timeStamp
                + "_" + FILE_NAME_SCENE_ID_LABEL + sceneId;
    }
}
