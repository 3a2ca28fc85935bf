/*
 * Process-wide in-memory buffer of log chunks that are written to one file in a batch. cacheLog
 * collects MemCatchData objects that already hold at least one finished chunk; commit concatenates
 * every chunk in insertion order, writes the text with FileUtil.writeToFile and clears the buffer.
 * Nothing is written when the buffer is empty.
 */
package com.miui.powerkeeper.logsystem.log.logcatch;

import android.util.Log;

import com.miui.powerkeeper.utils.FileUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class MemCache {
    static String COMMON_LOG_FILE_NAME = "commonlog";
    public static final String TAG = "MemCache";
    private static MemCache mInstance;
    public static final int LOG_CATCH_TYPE_NO_CATCH = 0;
    /**
     * Catch type whose logs FileCatch routes to the shared commonlog file name.
     */
    public static final int LOG_CATCH_TYPE_CATCH = 1;

    private ArrayList<MemCatchData> mList = new ArrayList<>();

    private MemCache() {
        reset();
    }

    public static synchronized MemCache getInstance() {
        if (mInstance == null) {
            mInstance = new MemCache();
        }
        return mInstance;
    }

    public void cacheLog(MemCatchData catchData) {
        if (0 == catchData.getList().size()) {
            Log.d(TAG, "cacheLog failed, The MemCatchData is null.");
            return;
        }

        // Only the reference is stored, so chunks closed on catchData after this call are written
        // at commit too.
        mList.add(catchData);
    }

    public void commit(String file) {
        if (0 == mList.size()) {
            Log.d(TAG, "commit failed, The List is null.");
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (MemCatchData memCatchData : mList){
            ArrayList<String> tmpList = memCatchData.getList();
            Iterator<String> it = tmpList.iterator();
            while (it.hasNext()) {
                builder.append(it.next());
            }
        }
        FileUtil.writeToFile(file, builder.toString());
        // The buffer is cleared only after the write call, so the next batch starts empty.
        reset();
    }


    public void reset() {
        mList.clear();
    }

}
