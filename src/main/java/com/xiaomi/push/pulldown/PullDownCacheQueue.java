/*
 * Holds pull-down push messages until they are shown. Each message is serialized to its own file
 * in the app files directory, named by a data ID that packs message ID, arrival time, cache
 * timeout and package. An in-memory list of parsed IDs gives the order, oldest first. Adding
 * writes the file, indexes the ID and schedules an expiry timer on a Handler keyed by that ID;
 * removal cancels the timer, deletes the file and drops the index entry. load rebuilds the index
 * from the directory and reschedules each entry's remaining time, and an expired entry is read
 * back and handed to PullDownTask.onTaskExpired.
 */
package com.xiaomi.push.pulldown;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.channel.commonutils.file.IOUtils;
import com.xiaomi.channel.commonutils.logger.MyLog;
import com.xiaomi.push.extension.QueuedWork;
import com.xiaomi.xmpush.thrift.PushMetaInfo;
import com.xiaomi.xmpush.thrift.XmPushActionContainer;
import com.xiaomi.xmpush.thrift.XmPushThriftSerializeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.thrift.TException;

class PullDownCacheQueue implements PullDownTask.OnTaskChecked {
    /**
     * Serialized messages must be strictly smaller than 1 MiB (1048576 bytes); the same cap is
     * checked on write and on read.
     */
    private static final int MAX_SIZE_DATAS_BYTE = 1 * 1024 * 1024;
    private static final String DIR_NAME = "pullDownFileData";
    /**
     * Four underscore-separated parts: message ID, creation time in ms, timeout in ms, package,
     * for example abc_1000_60000_pkg. Every parser splits on _ and reads the parts by position.
     */
    private static final String FILE_NAME_FORMAT = "%s_%s_%s_%s";

    /**
     * Assigned by the constructor; because DataMonitor is an inner class, the monitor reads the
     * file cache of the queue that created it.
     */
    private static DataMonitor monitor;
    private MemoryCache mMemoryCache;
    private FileCache mFileCache;

    public PullDownCacheQueue(Context context) {
        this.mMemoryCache = new MemoryCache();
        this.mFileCache = new FileCache(context);
        this.monitor = new DataMonitor();
        // Registers this queue as PullDownTask's OnTaskChecked listener.
        PullDownTask.setsOnTaskChecked(this);
    }

    /**
     * Reverses the file-name format by position: abc_1000_60000_pkg gives msgId abc, createTime
     * 1000, timeout 60000 and package pkg. An ID with fewer than four parts throws
     * ArrayIndexOutOfBoundsException; 0 is passed to ToolUtils as the default for the numbers.
     */
    private static PullDownData getBeanByDataId(String dataId) {
        String[] str = dataId.split("_");
        String msgId = str[0];
        long createTime = ToolUtils.parseLong(str[1], 0);
        int timeout = ToolUtils.parseInt(str[2], 0);
        String pkg = str[3];
        return new PullDownData(dataId, msgId, createTime, timeout, pkg);
    }

    /**
     * Builds the data ID. Without meta info or extras the defaults give noMsgId_<createTime>_0_
     * plus the fixed package, so startMonitor sees timeout 0 and expires the entry at once. If the
     * extras lack the cache-time key, String.format writes the null timeout as the text null.
     */
    private static String getIdByParseContainer(XmPushActionContainer container, long createTime) {
        String timeout = "0";
        String msgId = "noMsgId";
        String pkg = "com.xiaomi.xmsf";
        if (container.getMetaInfo() != null) {
            PushMetaInfo metaInfo = container.getMetaInfo();
            if (metaInfo.getExtra() != null) {
                timeout = metaInfo.getExtra().get("pull_down.cache_time_ms");
                msgId = metaInfo.getId();
                pkg = container.getPackageName();
            }
        }
        return String.format(FILE_NAME_FORMAT, msgId, createTime, timeout, pkg);
    }

    /**
     * The file is written before the index entry, and the entry before the timer, which may expire
     * at once. A failed write therefore leaves nothing indexed or scheduled, and returns false.
     */
    boolean add(XmPushActionContainer container, long createTime) {
        boolean isAdd = false;
        String dataId = getIdByParseContainer(container, createTime);
        if (mFileCache.add(dataId, container)) {
            isAdd = mMemoryCache.add(dataId);
            monitor.startMonitor(dataId);
        }
        if (isAdd) {
            PullDownLog.w("PullDownCacheQueue add success dataId is : " + dataId);
        } else {
            PullDownLog.w("PullDownCacheQueue add failed");
        }
        return isAdd;
    }

    /**
     * Deserializes every indexed message in createTime order, oldest first. Entries whose bytes
     * fail to parse are logged and left out, so the result can be shorter than getSize().
     */
    List<XmPushActionContainer> getAll() {
        List<XmPushActionContainer> containers = new ArrayList<>();
        if (!ToolUtils.isEmptyList(mMemoryCache.mIndexes)) {
            this.mMemoryCache.sort();
            for (int i = 0; i < this.mMemoryCache.mIndexes.size(); i++) {
                String dataId = this.mMemoryCache.mIndexes.get(i).dataId;
                byte[] data = this.mFileCache.get(dataId);
                XmPushActionContainer container = new XmPushActionContainer();
                try {
                    XmPushThriftSerializeUtils.convertByteArrayToThriftObject(container, data);
                    containers.add(container);
                } catch (TException e) {
                    PullDownLog.w("PullDownCacheQueue getAll error : " + e);
                }
            }
        }
        return containers;
    }

    /**
     * Returns a new list of IDs in createTime order, so callers can keep iterating it while
     * entries are removed from the index.
     */
    List<String> getAllDataId() {
        List<String> dataIds = new ArrayList<>();
        if (!ToolUtils.isEmptyList(mMemoryCache.mIndexes)) {
            this.mMemoryCache.sort();
            for (int i = 0; i < this.mMemoryCache.mIndexes.size(); i++) {
                String dataId = this.mMemoryCache.mIndexes.get(i).dataId;
                dataIds.add(dataId);
            }
        }
        return dataIds;
    }

    /**
     * Counts index entries, not files; an entry whose file delete failed stays counted.
     */
    int getSize() {
        return mMemoryCache.mIndexes.size();
    }

    /**
     * Every file name in the directory becomes an index entry, then each entry is rescheduled from
     * its own embedded creation time, so remaining timeouts carry over from before the restart.
     */
    void load() {
        List<String> ids = mFileCache.getAllFileNames();
        if (!ToolUtils.isEmptyList(ids)) {
            for (String id : ids) {
                mMemoryCache.add(id);
            }
            // Reschedules the entries in createTime order.
            List<String> dataIds = getAllDataId();
            for (int i = 0; i < dataIds.size(); i++) {
                this.monitor.resetMonitor(dataIds.get(i));
            }
        }
    }

    @Override
    public void onTaskCheckExpired() {
        // Walks a snapshot of the IDs. checkDataExpired broadcasts entries past createTime +
        // timeout or created in the future, and leaves the rest to their timers.
        List<String> dataIds = getAllDataId();
        if (!ToolUtils.isEmptyList(dataIds)) {
            for (int i = 0; i < dataIds.size(); i++) {
                String dataId = dataIds.get(i);
                monitor.checkDataExpired(dataId);
            }
        }
    }

    /**
     * Reads the oldest entry (index 0 after sorting) without removing it. Returns null when the
     * index is empty or its bytes fail to parse.
     */
    XmPushActionContainer peek() {
        XmPushActionContainer container = null;
        if (!ToolUtils.isEmptyList(mMemoryCache.mIndexes)) {
            mMemoryCache.sort();
            String dataId = mMemoryCache.mIndexes.get(0).dataId;
            byte[] data = mFileCache.get(dataId);
            try {
                container = new XmPushActionContainer();
                XmPushThriftSerializeUtils.convertByteArrayToThriftObject(container, data);
            } catch (TException e) {
                container = null;
                MyLog.w("PullDownCacheQueue peek is null");
            }
        }
        return container;
    }

    /**
     * Matches by message ID, not data ID, so the first indexed entry with that ID is the one
     * removed. The timer is cancelled before the file is deleted, so it cannot fire for this
     * entry. The index entry is dropped only when the file delete succeeds. Null containers and
     * containers without meta info are ignored.
     */
    void remove(XmPushActionContainer container) {
        boolean idExist = false;
        if (container != null && container.getMetaInfo() != null) {
            String msgId = container.getMetaInfo().getId();
            String dataId = mMemoryCache.findDataId(msgId);
            if (!TextUtils.isEmpty(dataId)) {
                monitor.cancelMonitor(dataId);
                idExist = true;
                if (mFileCache.remove(dataId)) {
                    mMemoryCache.remove(dataId);
                } else {
                    idExist = false;
                }
                if (idExist) {
                    PullDownLog.w("PullDownCacheQueue remove success dataId is : " + dataId);
                } else {
                    PullDownLog.w("PullDownCacheQueue remove failed");
                }
            }
        }
    }

    /**
     * One file per message in <filesDir>/pullDownFileData, named by its data ID; every method
     * resolves names through getFileById.
     */
    public static class FileCache {
        private File mParent;

        FileCache(Context context) {
            this.mParent = new File(context.getFilesDir(), DIR_NAME);
        }

        /**
         * Accepts an ID only if the canonical file sits directly in the canonical cache directory,
         * so an ID with a separator such as a/b or ../x is rejected with IllegalArgumentException.
         * add, get and remove catch it and report failure.
         */
        private File getFileById(String dataId) {
            File file = new File(mParent, dataId);
            try {
                File parent = file.getCanonicalFile().getParentFile();
                if (parent != null && parent.equals(mParent.getCanonicalFile())) {
                    return file;
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("invalid data id: " + dataId, e);
            }
            throw new IllegalArgumentException("invalid data id: " + dataId);
        }

        boolean add(String dataId, XmPushActionContainer container) {
            boolean isAddSuccess = false;
            byte[] data = XmPushThriftSerializeUtils.convertThriftObjectToBytes(container);
            // Messages of 1 MiB or more are refused without touching the disk.
            if (data.length < MAX_SIZE_DATAS_BYTE) {
                FileOutputStream out = null;
                try {
                    File dir = mParent;
                    // Anything that is not a directory, such as a plain file of that name, is
                    // deleted first so that mkdirs can create the directory.
                    if (!dir.isDirectory()) {
                        dir.delete();
                        dir.mkdirs();
                    }
                    File file = getFileById(dataId);
                    out = new FileOutputStream(file);
                    out.write(data);
                    out.flush();
                    isAddSuccess = true;
                } catch (Exception e) {
                    isAddSuccess = false;
                    // Deletes any partly written file so that load never indexes it.
                    remove(dataId);
                    PullDownLog.w("FileCache add " + dataId + " error:" + e);
                } finally {
                    IOUtils.closeQuietly(out);
                }
            }
            return isAddSuccess;
        }

        byte[] get(String dataId) {
            FileInputStream in = null;
            ByteArrayOutputStream bos = null;
            byte[] data = null;
            try {
                File file = getFileById(dataId);
                long len = file.length();
                // Oversized files return null without being read, matching the cap in add.
                if (len < MAX_SIZE_DATAS_BYTE) {
                    in = new FileInputStream(file);
                    bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Reads 4096-byte chunks until end of stream.
                    while (true) {
                        int count = in.read(buffer);
                        if (count == -1) {
                            break;
                        }
                        bos.write(buffer, 0, count);
                    }

                    bos.flush();
                    data = bos.toByteArray();
                } else {
                    PullDownLog.w("FileCache get" + dataId + "too max");
                }
            } catch (Exception e) {
                data = null;
                PullDownLog.w("FileCache get" + dataId + "error:" + e);
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(bos);
            }
            return data;
        }

        /**
         * Lists every entry name in the cache directory. A missing directory gives an empty list,
         * since listFiles returns null for it.
         */
        ArrayList<String> getAllFileNames() {
            File dir = mParent;
            ArrayList<String> names = new ArrayList<String>();
            try {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        names.add(file.getName());
                    }
                }
            } catch (Exception e) {
                PullDownLog.w("FileCache getAllerror:" + e);
            }
            return names;
        }

        /**
         * Returns false when the ID is rejected, the file is absent or the delete fails;
         * PullDownCacheQueue.remove keeps the index entry in that case.
         */
        boolean remove(String dataId) {
            boolean isRemoveSuccess = false;
            File file = null;
            try {
                file = getFileById(dataId);
                if (file.exists()) {
                    isRemoveSuccess = file.delete();
                } else {
                    isRemoveSuccess = false;
                    PullDownLog.w("PullDownCacheQueue FileCache file not exists");
                }
            } catch (Exception e) {
                PullDownLog.e("FileCache " + dataId + "delete failed error: " + e);
            }
            return isRemoveSuccess;
        }
    }

    /**
     * Index of data IDs, sorted lazily: add clears mSorted, and sort only re-sorts while it is
     * false.
     */
    public static class MemoryCache {
        private List<PullDownData> mIndexes;
        private boolean mSorted = false;

        MemoryCache() {
            this.mIndexes = new ArrayList<>();
        }

        /**
         * Parses the ID into a PullDownData, so a malformed non-empty ID throws here. An empty or
         * null ID is ignored and gives false.
         */
        boolean add(String dataId) {
            boolean isAddSuccess = false;
            if (!TextUtils.isEmpty(dataId)) {
                this.mSorted = false;
                PullDownData data = getBeanByDataId(dataId);
                isAddSuccess = mIndexes.add(data);
            }
            return isAddSuccess;
        }

        /**
         * Linear scan that returns the data ID of the first entry whose message ID equals msgId,
         * or null if there is none.
         */
        String findDataId(String msgId) {
            String dataId = null;
            if (!ToolUtils.isEmptyList(mIndexes)) {
                for (int i = 0; i < mIndexes.size(); i++) {
                    if (mIndexes.get(i).msgId.equals(msgId)) {
                        dataId = mIndexes.get(i).dataId;
                        break;
                    }
                }
            }
            return dataId;
        }

        /**
         * Removal keeps the order of the remaining entries, so mSorted stays valid.
         */
        void remove(String dataId) {
            if (!TextUtils.isEmpty(dataId)) {
                for (int i = 0; i < mIndexes.size(); i++) {
                    if (TextUtils.equals(dataId, mIndexes.get(i).dataId)) {
                        mIndexes.remove(i);
                    }
                }
            }
        }

        /**
         * Sorts by ascending createTime, so index 0 is the oldest message; equal times keep their
         * insertion order because Collections.sort is stable.
         */
        public void sort() {
            if (mIndexes != null && !mSorted) {
                Collections.sort(mIndexes, new Comparator<PullDownData>() {
                    @Override
                    public int compare(PullDownData lhs, PullDownData rhs) {
                        return Long.compare(lhs.createTime, rhs.createTime);
                    }
                });
                mSorted = true;
            }
        }
    }

    /**
     * Parsed form of a data ID. The second constructor copies another entry and attaches a
     * container; the first leaves the container null.
     */
    public static class PullDownData {
        private String dataId;
        private String msgId;
        private long createTime;
        private int timeout;
        private String pkgName;
        private XmPushActionContainer container;

        public PullDownData(String dataId, String msgId, long createTime, int timeout, String pkgName) {
            this.dataId = dataId;
            this.msgId = msgId;
            this.createTime = createTime;
            this.timeout = timeout;
            this.pkgName = pkgName;
            this.container = null;
        }

        public PullDownData(PullDownData pullDownData, XmPushActionContainer container) {
            this.dataId = pullDownData.dataId;
            this.msgId = pullDownData.msgId;
            this.createTime = pullDownData.createTime;
            this.timeout = pullDownData.timeout;
            this.pkgName = pullDownData.pkgName;
            this.container = container;
        }
    }

    /**
     * Schedules and checks expiry. Each Runnable is posted with its data ID as the Handler token,
     * and Handler matches tokens by reference. add and load pass the same String instance that is
     * stored in the index, which is the one findDataId returns to cancelMonitor.
     */
    public class DataMonitor {
        private Handler mHandler;

        DataMonitor() {
            mHandler = QueuedWork.newHandler(null);
        }

        /**
         * Reads and parses the stored message and passes it to PullDownTask.onTaskExpired. When
         * the file cannot be read (null bytes), nothing is passed on.
         */
        private void broadcast(String dataId) {
            PullDownLog.w("DataMonitor broadcast container");
            byte[] data = mFileCache.get(dataId);
            if (data != null) {
                XmPushActionContainer container = new XmPushActionContainer();
                try {
                    XmPushThriftSerializeUtils.convertByteArrayToThriftObject(container, data);
                } catch (TException e) {
                    PullDownLog.w("PullDownCacheQueue DataMonitor broadcast error : " + e);
                }
                PullDownTask.onTaskExpired(container);
            } else {
                PullDownLog.w("PullDownCacheQueue DataMonitor datas is null");
            }
        }

        void cancelMonitor(String dataId) {
            PullDownLog.w("DataMonitor cancel container");
            mHandler.removeCallbacksAndMessages(dataId);
        }

        /**
         * A wall clock earlier than the creation time, meaning the clock moved back, counts as
         * expired. Otherwise the deadline is createTime + timeout: with 1000 and 60000, any now of
         * 61000 or later broadcasts.
         */
        public void checkDataExpired(String dataId) {
            String[] str = dataId.split("_");
            long createTime = ToolUtils.parseLong(str[1], 0);
            long now = System.currentTimeMillis();
            if (now < createTime) {
                PullDownLog.w("PullDownCacheQueue DataMonitor checkExpired time be changed");
                broadcast(dataId);
            } else {
                if (str.length > 3) {
                    long deadline = ToolUtils.parseLong(str[1], 0) + ToolUtils.parseInt(str[2], 0);
                    if (now >= deadline) {
                        PullDownLog.w("PullDownCacheQueue DataMonitor checkExpired timeout");
                        broadcast(dataId);
                    }
                }
            }
        }

        /**
         * Uses remaining wall-clock time and posts it on the uptime clock. Example: created 1000,
         * timeout 60000, now 31000 gives 30000 ms, posted at uptimeMillis() + 30000. With now
         * 70000 the result is -9000, and the entry is broadcast at once.
         */
        public void resetMonitor(final String dataId) {
            String[] str = dataId.split("_");
            long createTime = ToolUtils.parseLong(str[1], 0);
            int timeout = ToolUtils.parseInt(str[2], 0);
            long time = System.currentTimeMillis();
            if (time < createTime) {
                PullDownLog.w("PullDownCacheQueue DataMonitor resetMonitor time has been changed");
                broadcast(dataId);
            } else {
                time = (createTime + timeout) - time;
                if (time > 0) {
                    mHandler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            PullDownLog.w("PullDownCacheQueue DataMonitor resetMonitor time normal");
                            broadcast(dataId);
                        }
                    }, dataId, SystemClock.uptimeMillis() + time);
                } else {
                    PullDownLog.w("PullDownCacheQueue DataMonitor resetMonitor time out");
                    broadcast(dataId);
                }
            }
        }

        /**
         * New entries are timed from now with the full timeout on the uptime clock. A timeout of 0
         * or less, including the default for messages without extras, expires immediately.
         */
        public void startMonitor(final String dataId) {
            String[] str = dataId.split("_");
            int timeout = ToolUtils.parseInt(str[2], 0);
            if (timeout > 0) {
                mHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        PullDownLog.w("PullDownCacheQueue DataMonitor startMonitor time normal");
                        broadcast(dataId);
                    }
                }, dataId, SystemClock.uptimeMillis() + timeout);
            } else {
                PullDownLog.w("PullDownCacheQueue DataMonitor startMonitor time out");
                broadcast(dataId);
            }
        }
    }
}
