/*
 * Static Android helpers with no shared state: a main-thread check, id derivation from a string
 * hash, joining and splitting lists, keyguard and screen state queries, dp-to-pixel conversion,
 * number parsing that falls back to a caller's default, and StringMap, which builds a
 * "key:value,key:value" string one put call at a time.
 */
package com.xiaomi.channel.commonutils.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ToolUtils {

    /**
     * 是否为 UI 线程
     */
    public static boolean isUIThread(){
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * 根据 key 的 hash 值生成实际的 id 值
     * @param resKey 字符串
     * @param resType id 的类型. 只能是 10 以内的
     * @return 根据 key 生成的实际的一个 id 值
     */
    public static int generateRealID(String resKey, int resType) {
        if (!TextUtils.isEmpty(resKey)) {
            // Integer division drops the last decimal digit of the hash, so resType fills the ones
            // digit, e.g. hash 1234 and type 3 give 1230 + 3 = 1233; a hash of -1234 gives -1230 +
            // 3 = -1227.
            resType += resKey.hashCode() / 10 * 10;
        }
        return resType;
    }

    public static boolean isEmptyList(Collection<?> list){
        return list == null || list.isEmpty();
    }

    /**
     * 使用指定的分隔符连接列表元素, 每个元素后都会追加分隔符
     * @param strings 要被连接的列表
     * @param seperator 分隔符
     * @return 连接后的字符串
     */
    public static <T> String join(List<T> strings, String seperator) {
        if (isEmptyList(strings)) return "";

        StringBuilder res = new StringBuilder();
        for(T temp : strings){
            // The separator also follows the last element, so ["a", "b"] joined with "," gives
            // "a,b,".
            res.append(temp).append(seperator);
        }
        return res.toString();
    }

    public static List<String> asList(String strings, String seperator) {
        if (TextUtils.isEmpty(strings) || TextUtils.isEmpty(seperator)) {
            // Empty input yields null rather than an empty list, so callers must null-check.
            return null;
        }

        ArrayList<String> list = new ArrayList<String>();
        // String.split reads the separator as a regular expression and drops trailing empty
        // strings, so "a,b,," with "," gives [a, b].
        Collections.addAll(list, strings.split(seperator));
        return list;
    }

    /**
     * 判断屏幕是否是锁定状态
     */
    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    public static boolean contains(String str, String sub) {
        return !TextUtils.isEmpty(str) && str.contains(sub);
    }

    public static int dp2px(Context context, int dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel, e.g. 10
        // dp at density 2.75 gives 27.5 + 0.5, which is 28.
        return (int) (dpValue * density + 0.5f);
    }

    public static int parseInt(String intValue, int i) {
        if (!TextUtils.isEmpty(intValue)) {
            try {
                // Unparseable text leaves the default untouched, e.g. parseInt("abc", 5) returns
                // 5.
                i = Integer.parseInt(intValue);
            } catch (Exception e) {
            }
        }
        return i;
    }

    public static float parseFloat(String intValue, float i) {
        if (!TextUtils.isEmpty(intValue)) {
            try {
                i = Float.parseFloat(intValue);
            } catch (Exception e) {
            }
        }
        return i;
    }

    public static long parseLong(String intValue, long i) {
        if (!TextUtils.isEmpty(intValue)) {
            try {
                i = Long.parseLong(intValue);
            } catch (Exception e) {
            }
        }
        return i;
    }

    /**
     * Keys are appended in call order, and duplicate keys are kept, not replaced.
     */
    public static class StringMap {
        private final String mItemSeparator;
        private final String mGroupSeparator;
        private final StringBuilder resultBuilder = new StringBuilder();

        public StringMap() {
            this(":", ",");
        }

        public StringMap(String itemSeparator, String groupSeparator) {
            mItemSeparator = itemSeparator;
            mGroupSeparator = groupSeparator;
        }

        public StringMap put(String key, Object value) {
            if (!TextUtils.isEmpty(key)) {
                // The group separator is added only before an entry that follows another one, so
                // there is no leading or trailing separator.
                if (resultBuilder.length() > 0) {
                    resultBuilder.append(mGroupSeparator);
                }
                resultBuilder.append(key).append(mItemSeparator).append(value);
            }
            return this;
        }

        @Override
        public String toString() {
            return resultBuilder.toString();
        }
    }
}
