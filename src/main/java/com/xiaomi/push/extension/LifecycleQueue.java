/*
 * A concurrent map of string keys to values in which every put starts an expiry timer on a handler
 * backed by QueuedWork's shared thread. When the delay passes without the key being removed or
 * re-put, the entry is dropped and the listener gets the key and its last value. Timer messages
 * are identified by the key's hashCode. An optional copy-on-write list records insertion order for
 * nextKeyAndMonitor.
 */
package com.xiaomi.push.extension;

import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Queue with Lifecycle
 */
public class LifecycleQueue<V> {

    private Map<String, V> mMap = new ConcurrentHashMap<String, V>();

    /**
     * Stays null unless ordering was requested. When present, it keeps the keys oldest first.
     */
    private List<String> mSortedIndex;

    private Handler mHandler = QueuedWork.newHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // With no listener set, an expiry message is ignored and the entry stays in the map.
            if (mListener != null && msg != null) {

                String key = String.valueOf(msg.obj);
                // The value is read before removal so the listener still receives it.
                V v = mMap.get(key);
                // 移除
                removeAndNotMonitor(key);

                mListener.onLifecycleDied(key, v);
            }
            return true;
        }
    });

    private OnLifecycleListener<V> mListener;


    public LifecycleQueue() {
        this(false);
    }


    /**
     * 是否需要保持排序
     */
    public LifecycleQueue(boolean isNeedOrder) {
        if (isNeedOrder) {
            mSortedIndex = new CopyOnWriteArrayList<String>();
        }
    }


    /**
     * A null key is stored and cancelled under the empty string.
     */
    private String trimKey(String k) {
        return k == null ? "" : k;
    }

    /**
     * 清除所有内容
     */
    public void clearAll() {
        mMap.clear();
        if (mSortedIndex != null) {
            mSortedIndex.clear();
        }
        mHandler.removeCallbacksAndMessages(null);
    }


    /**
     * GC后尽快注销监听
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }

    /**
     * 获取并监听
     */
    public V getAndMonitor(String key) {
        // Only reads the map; no timer is started or changed.
        String k = trimKey(key);
        return mMap.get(k);
    }

    /**
     * 获取并不监听，如果有的话，则移除监听
     */
    public V getAndNotMonitor(String key) {
        String k = trimKey(key);
        // Cancels the pending expiry, so the entry stays until it is removed explicitly.
        mHandler.removeMessages(k.hashCode());
        return getAndMonitor(k);
    }

    /**
     * 获取最近一个Key，并且监听
     */
    public String nextKeyAndMonitor() {
        if (size() <= 0) {
            return "";
        }

        // Without ordering, this returns whichever key the map's iterator yields first.
        return mSortedIndex != null ? mSortedIndex.get(0) : mMap.keySet().iterator().next();
    }


    /**
     * 设置并且监听
     */
    public void putAndMonitor(String key, V v, long tick) {
        String k = trimKey(key);
        // Cancels the old timer and drops the old index slot, so the key never appears twice in
        // the order list.
        removeAndNotMonitor(k); // 防止重复添加时，旧的还在监听状态
        mMap.put(k, v);

        if (mSortedIndex != null) {
            mSortedIndex.add(k);
        }

        Message m = Message.obtain();
        m.what = k.hashCode();
        m.obj = k;
        // The tick is a delay in milliseconds, measured from this call.
        mHandler.sendMessageDelayed(m, tick);
    }


    /**
     * 移除并且不监听
     */
    public void removeAndNotMonitor(String key) {
        String k = trimKey(key);
        mHandler.removeMessages(k.hashCode());
        mMap.remove(k);

        if (mSortedIndex != null) {
            mSortedIndex.remove(k);
        }
    }


    /**
     * 设置监听器
     */
    public void setOnLifecycleListener(OnLifecycleListener<V> listener) {
        mListener = listener;
    }


    /**
     * 添加的内容个数
     */
    public int size() {
        return mMap.size();
    }

    public static interface OnLifecycleListener<V> {
        void onLifecycleDied(String key, V value);
    }

}
