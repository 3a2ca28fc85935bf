/*
 * PowerLog is a static logging front end over Android's Log and Slog. Debug output is gated by D,
 * which is fixed by the build, and verbose output by V, which comes from a system property; info
 * and warning output is always emitted. Messages of two or more parts are joined through toStr,
 * which borrows a StringBuilder from a shared ten-slot pool and puts it back afterwards, with
 * every method that touches the pool synchronized on the class. recordKey and the *L variants also
 * copy text into a bounded LocalLog, which dump prints together with the pool counters.
 */
package com.miui.powerkeeper.utils;

import android.os.Build;
import android.os.SystemProperties;
import android.util.LocalLog;
import android.util.Log;
import android.util.Slog;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Non-instantiable holder; every member is static, so the pool, counters and sLocal are
 * process-wide.
 */
public final class PowerLog {
    /**
     * Starting capacity for fresh pool builders and for the throwaway builders in w and sW;
     * builders still grow past it when a message is longer.
     */
    private static final int INITIAL_CAPACITY = 512;
    /**
     * At most this many idle builders are kept; a builder returned when all slots are full is
     * simply dropped.
     */
    private static final int POOL_SIZE = 10;
    private static final String TAG = "PK";
    /**
     * Bounded buffer read back by dump, sized 256 entries on debuggable builds and 128 otherwise;
     * it is fed only by recordKey.
     */
    private static LocalLog sLocal = new LocalLog(Build.IS_DEBUGGABLE ? 256 : 128);
    // Reusable builders shared by toStr, obtainStringBuilder and toStringAndRecycle
    private static final StringBuilder[] sPool = new StringBuilder[POOL_SIZE];
    /**
     * Counters read only by dump. sObtainAll minus sObtainReuse is the number of builders newly
     * allocated, e.g. 5 obtains with 3 reuses means 2 allocations; sRecycleAll minus
     * sRecycleSuccess is the number of returned builders dropped for lack of a free slot.
     */
    private static int sObtainAll = 0;
    private static int sObtainReuse = 0;
    private static int sRecycleAll = 0;
    private static int sRecycleSuccess = 0;
    /**
     * Read once at class load, so the d and sD families cannot be switched on at runtime.
     */
    public static final boolean D = Build.IS_DEBUGGABLE;
    /**
     * True only when the property is exactly 0; an unset property yields the default 1 and leaves
     * verbose logging off. resetDebugSwitch re-reads it.
     */
    public static boolean V = SystemProperties.getInt("persist.sys.power.log", 1) == 0;

    private PowerLog() {
    }

    /**
     * Debug-level logcat output; on non-debuggable builds the message is never built, though the
     * caller's arguments are still evaluated.
     */
    public static void d(String tag, String msg) {
        if (D) {
            Log.d(tag, msg);
        }
    }

    /**
     * Plain concatenation, e.g. d("X", "count=", 5) logs "count=5"; a null part prints as "null".
     */
    public static void d(String tag, String msg, Object part1) {
        if (D) {
            Log.d(tag, msg + part1);
        }
    }

    /**
     * msg becomes the first part of the matching toStr overload, so two extra parts use the
     * three-argument form and five use the six-argument form.
     */
    public static void d(String tag, String msg, Object part1, Object part2) {
        if (D) {
            Log.d(tag, toStr(msg, part1, part2));
        }
    }

    public static void d(String tag, String msg, Object part1, Object part2, Object part3) {
        if (D) {
            Log.d(tag, toStr(msg, part1, part2, part3));
        }
    }

    public static void d(String tag, String msg, Object part1, Object part2, Object part3, Object part4) {
        if (D) {
            Log.d(tag, toStr(msg, part1, part2, part3, part4));
        }
    }

    public static void d(String tag, String msg, Object part1, Object part2, Object part3, Object part4, Object part5) {
        if (D) {
            Log.d(tag, toStr(msg, part1, part2, part3, part4, part5));
        }
    }

    /**
     * Prints the sLocal entries, then one counter line. The builder comes from obtainStringBuilder
     * and goes back through toStringAndRecycle, so this line itself adds one to each counter it
     * reports afterwards.
     */
    public static void dump(FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args) {
        sLocal.dump(fileDescriptor, printWriter, args);
        printWriter.println(toStringAndRecycle(obtainStringBuilder().append("sObtainAll=").append(sObtainAll).append(" sObtainReuse=").append(sObtainReuse).append(" sRecycleAll=").append(sRecycleAll).append(" sRecycleSuccess=").append(sRecycleSuccess)));
    }

    /**
     * Info level is not gated by D or V; the multi-part forms below share the toStr pool.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Object part1) {
        Log.i(tag, msg + part1);
    }

    public static void i(String tag, String msg, Object part1, Object part2) {
        Log.i(tag, toStr(msg, part1, part2));
    }

    public static void i(String tag, String msg, Object part1, Object part2, Object part3) {
        Log.i(tag, toStr(msg, part1, part2, part3));
    }

    public static void i(String tag, String msg, Object part1, Object part2, Object part3, Object part4) {
        Log.i(tag, toStr(msg, part1, part2, part3, part4));
    }

    public static void i(String tag, String msg, Object part1, Object part2, Object part3, Object part4, Object part5) {
        Log.i(tag, toStr(msg, part1, part2, part3, part4, part5));
    }

    /**
     * The LocalLog receives only msg, so its entries carry no tag.
     */
    public static void iL(LocalLog localLog, String tag, String msg) {
        Log.i(tag, msg);
        localLog.log(msg);
    }

    /**
     * Scans slots from index 0 and takes the first idle builder, nulling its slot so no other
     * caller can receive it; with no idle builder it allocates a new one. The caller owns the
     * result until it passes it to toStringAndRecycle.
     */
    public static synchronized StringBuilder obtainStringBuilder() {
        int i = 0;
        sObtainAll++;
        while (i < POOL_SIZE) {
            if (sPool[i] != null) {
                StringBuilder stringBuilder = sPool[i];
                sPool[i] = null;
                // A pooled builder still holds its previous text, so it must be emptied; its grown
                // capacity is kept.
                stringBuilder.setLength(0);
                sObtainReuse++;
                return stringBuilder;
            }
            i++;
        }
        return new StringBuilder(INITIAL_CAPACITY);
    }

    /**
     * Always logged at warning level under the fixed tag "PK" and kept in sLocal, so key events
     * also show up in dump output.
     */
    public static void recordKey(String msg) {
        Slog.w(TAG, msg);
        sLocal.log(msg);
    }

    /**
     * Lets V follow a change of the property without restarting the process.
     */
    public static void resetDebugSwitch() {
        V = SystemProperties.getInt("persist.sys.power.log", 1) == 0;
    }

    /**
     * Same gating and part handling as d, but written through Slog rather than Log.
     */
    public static void sD(String tag, String msg) {
        if (D) {
            Slog.d(tag, msg);
        }
    }

    public static void sD(String tag, String msg, Object part1) {
        if (D) {
            Slog.d(tag, msg + part1);
        }
    }

    public static void sD(String tag, String msg, Object part1, Object part2) {
        if (D) {
            Slog.d(tag, toStr(msg, part1, part2));
        }
    }

    public static void sD(String tag, String msg, Object part1, Object part2, Object part3) {
        if (D) {
            Slog.d(tag, toStr(msg, part1, part2, part3));
        }
    }

    public static void sD(String tag, String msg, Object part1, Object part2, Object part3, Object part4) {
        if (D) {
            Slog.d(tag, toStr(msg, part1, part2, part3, part4));
        }
    }

    public static void sD(String tag, String msg, Object part1, Object part2, Object part3, Object part4, Object part5) {
        if (D) {
            Slog.d(tag, toStr(msg, part1, part2, part3, part4, part5));
        }
    }

    /**
     * Despite the prefix, these write through Log.i exactly like the i family.
     */
    public static void sI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void sI(String tag, String msg, Object part1) {
        Log.i(tag, msg + part1);
    }

    public static void sI(String tag, String msg, Object part1, Object part2) {
        Log.i(tag, toStr(msg, part1, part2));
    }

    public static void sI(String tag, String msg, Object part1, Object part2, Object part3) {
        Log.i(tag, toStr(msg, part1, part2, part3));
    }

    public static void sI(String tag, String msg, Object part1, Object part2, Object part3, Object part4) {
        Log.i(tag, toStr(msg, part1, part2, part3, part4));
    }

    public static void sI(String tag, String msg, Object part1, Object part2, Object part3, Object part4, Object part5) {
        Log.i(tag, toStr(msg, part1, part2, part3, part4, part5));
    }

    public static void sIL(LocalLog localLog, String tag, String msg) {
        Slog.i(tag, msg);
        localLog.log(msg);
    }

    /**
     * Warning level through Slog, always emitted; the multi-part forms build a fresh StringBuilder
     * each call, so they neither take the class lock nor touch the pool counters.
     */
    public static void sW(String tag, String msg) {
        Slog.w(tag, msg);
    }

    public static void sW(String tag, String msg, Object part1) {
        Slog.w(tag, msg + part1);
    }

    public static void sW(String tag, String msg, Object part1, Object part2) {
        Slog.w(tag, new StringBuilder(INITIAL_CAPACITY).append(msg).append(part1).append(part2).toString());
    }

    public static void sW(String tag, String msg, Object part1, Object part2, Object part3) {
        Slog.w(tag, new StringBuilder(INITIAL_CAPACITY).append(msg).append(part1).append(part2).append(part3).toString());
    }

    public static void sW(String tag, String msg, Object part1, Object part2, Object part3, Object part4) {
        Slog.w(tag, new StringBuilder(INITIAL_CAPACITY).append(msg).append(part1).append(part2).append(part3).append(part4).toString());
    }

    public static void sW(String tag, String msg, Object part1, Object part2, Object part3, Object part4, Object part5) {
        Slog.w(tag, new StringBuilder(INITIAL_CAPACITY).append(msg).append(part1).append(part2).append(part3).append(part4).append(part5).toString());
    }

    public static void sWL(LocalLog localLog, String tag, String msg) {
        Slog.w(tag, msg);
        localLog.log(msg);
    }

    /**
     * Inlines the obtainStringBuilder scan, appends the parts, takes the String, then returns the
     * builder to the first empty slot. The lock is held throughout, so a new builder is allocated
     * only when every slot is empty. Trace from an empty pool: a new builder is made
     * (sObtainAll=1, sObtainReuse=0) and is parked in slot 0 (sRecycleAll=1, sRecycleSuccess=1);
     * the next call reuses slot 0, making sObtainReuse=1.
     */
    public static synchronized String toStr(Object part1, Object part2, Object part3) {
        int i = 0;
        sObtainAll++;
        StringBuilder stringBuilder = null;
        for (int j = 0; j < POOL_SIZE; j++) {
            if (sPool[j] != null) {
                stringBuilder = sPool[j];
                sPool[j] = null;
                stringBuilder.setLength(0);
                sObtainReuse++;
                break;
            }
        }
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder(INITIAL_CAPACITY);
        }
        stringBuilder.append(part1).append(part2).append(part3);
        // The String must be taken before the builder goes back into the pool, since the next
        // borrower resets it with setLength(0).
        String result = stringBuilder.toString();
        sRecycleAll++;
        while (i < POOL_SIZE) {
            if (sPool[i] == null) {
                sPool[i] = stringBuilder;
                sRecycleSuccess++;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Four-part variant; borrowing, counters and the return of the builder match the three-part
     * form.
     */
    public static synchronized String toStr(Object part1, Object part2, Object part3, Object part4) {
        int i = 0;
        sObtainAll++;
        StringBuilder stringBuilder = null;
        for (int j = 0; j < POOL_SIZE; j++) {
            if (sPool[j] != null) {
                stringBuilder = sPool[j];
                sPool[j] = null;
                stringBuilder.setLength(0);
                sObtainReuse++;
                break;
            }
        }
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder(INITIAL_CAPACITY);
        }
        stringBuilder.append(part1).append(part2).append(part3).append(part4);
        String result = stringBuilder.toString();
        sRecycleAll++;
        while (i < POOL_SIZE) {
            if (sPool[i] == null) {
                sPool[i] = stringBuilder;
                sRecycleSuccess++;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Five-part variant, used by the four-extra-part logging overloads.
     */
    public static synchronized String toStr(Object part1, Object part2, Object part3, Object part4, Object part5) {
        int i = 0;
        sObtainAll++;
        StringBuilder stringBuilder = null;
        for (int j = 0; j < POOL_SIZE; j++) {
            if (sPool[j] != null) {
                stringBuilder = sPool[j];
                sPool[j] = null;
                stringBuilder.setLength(0);
                sObtainReuse++;
                break;
            }
        }
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder(INITIAL_CAPACITY);
        }
        stringBuilder.append(part1).append(part2).append(part3).append(part4).append(part5);
        String result = stringBuilder.toString();
        sRecycleAll++;
        while (i < POOL_SIZE) {
            if (sPool[i] == null) {
                sPool[i] = stringBuilder;
                sRecycleSuccess++;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Six-part variant, used by the five-extra-part logging overloads.
     */
    public static synchronized String toStr(Object part1, Object part2, Object part3, Object part4, Object part5, Object part6) {
        int i = 0;
        sObtainAll++;
        StringBuilder stringBuilder = null;
        for (int j = 0; j < POOL_SIZE; j++) {
            if (sPool[j] != null) {
                stringBuilder = sPool[j];
                sPool[j] = null;
                stringBuilder.setLength(0);
                sObtainReuse++;
                break;
            }
        }
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder(INITIAL_CAPACITY);
        }
        stringBuilder.append(part1).append(part2).append(part3).append(part4).append(part5).append(part6);
        String result = stringBuilder.toString();
        sRecycleAll++;
        while (i < POOL_SIZE) {
            if (sPool[i] == null) {
                sPool[i] = stringBuilder;
                sRecycleSuccess++;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Seven-part variant with the same borrow-append-return sequence.
     */
    public static synchronized String toStr(Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7) {
        int i = 0;
        sObtainAll++;
        StringBuilder stringBuilder = null;
        for (int j = 0; j < POOL_SIZE; j++) {
            if (sPool[j] != null) {
                stringBuilder = sPool[j];
                sPool[j] = null;
                stringBuilder.setLength(0);
                sObtainReuse++;
                break;
            }
        }
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder(INITIAL_CAPACITY);
        }
        stringBuilder.append(part1).append(part2).append(part3).append(part4).append(part5).append(part6).append(part7);
        String result = stringBuilder.toString();
        sRecycleAll++;
        while (i < POOL_SIZE) {
            if (sPool[i] == null) {
                sPool[i] = stringBuilder;
                sRecycleSuccess++;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Eight-part variant; callers with more parts fall through to the varargs form.
     */
    public static synchronized String toStr(Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8) {
        int i = 0;
        sObtainAll++;
        StringBuilder stringBuilder = null;
        for (int j = 0; j < POOL_SIZE; j++) {
            if (sPool[j] != null) {
                stringBuilder = sPool[j];
                sPool[j] = null;
                stringBuilder.setLength(0);
                sObtainReuse++;
                break;
            }
        }
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder(INITIAL_CAPACITY);
        }
        stringBuilder.append(part1).append(part2).append(part3).append(part4).append(part5).append(part6).append(part7).append(part8);
        String result = stringBuilder.toString();
        sRecycleAll++;
        while (i < POOL_SIZE) {
            if (sPool[i] == null) {
                sPool[i] = stringBuilder;
                sRecycleSuccess++;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Appends the eight fixed parts, then each element of moreParts in order.
     */
    public static synchronized String toStr(Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object... moreParts) {
        int i = 0;
        sObtainAll++;
        StringBuilder stringBuilder = null;
        for (int j = 0; j < POOL_SIZE; j++) {
            if (sPool[j] != null) {
                stringBuilder = sPool[j];
                sPool[j] = null;
                stringBuilder.setLength(0);
                sObtainReuse++;
                break;
            }
        }
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder(INITIAL_CAPACITY);
        }
        stringBuilder.append(part1).append(part2).append(part3).append(part4).append(part5).append(part6).append(part7).append(part8);
        // A null moreParts array adds nothing, while null elements inside it print as "null".
        if (moreParts != null) {
            for (Object part : moreParts) {
                stringBuilder.append(part);
            }
        }
        String result = stringBuilder.toString();
        sRecycleAll++;
        while (i < POOL_SIZE) {
            if (sPool[i] == null) {
                sPool[i] = stringBuilder;
                sRecycleSuccess++;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Ends a borrow started by obtainStringBuilder; the caller must not use the builder
     * afterwards. Any builder is accepted and pooled, and if all ten slots are full it is dropped,
     * raising sRecycleAll but not sRecycleSuccess.
     */
    public static synchronized String toStringAndRecycle(StringBuilder stringBuilder) {
        int i = 0;
        String result = stringBuilder.toString();
        sRecycleAll++;
        while (i < POOL_SIZE) {
            if (sPool[i] == null) {
                sPool[i] = stringBuilder;
                sRecycleSuccess++;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Verbose output goes out at debug level and only while V is true, so it can be enabled on any
     * build through the property.
     */
    public static void v(String tag, String msg) {
        if (V) {
            Log.d(tag, msg);
        }
    }

    public static void v(String tag, String msg, Object part1) {
        if (V) {
            Log.d(tag, msg + part1);
        }
    }

    public static void v(String tag, String msg, Object part1, Object part2) {
        if (V) {
            Log.d(tag, toStr(msg, part1, part2));
        }
    }

    public static void v(String tag, String msg, Object part1, Object part2, Object part3) {
        if (V) {
            Log.d(tag, toStr(msg, part1, part2, part3));
        }
    }

    public static void v(String tag, String msg, Object part1, Object part2, Object part3, Object part4) {
        if (V) {
            Log.d(tag, toStr(msg, part1, part2, part3, part4));
        }
    }

    public static void v(String tag, String msg, Object part1, Object part2, Object part3, Object part4, Object part5) {
        if (V) {
            Log.d(tag, toStr(msg, part1, part2, part3, part4, part5));
        }
    }

    /**
     * Warning level, always emitted; like sW, the multi-part forms allocate their own builder
     * instead of using the pool.
     */
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Object part1) {
        Log.w(tag, msg + part1);
    }

    public static void w(String tag, String msg, Object part1, Object part2) {
        Log.w(tag, new StringBuilder(INITIAL_CAPACITY).append(msg).append(part1).append(part2).toString());
    }

    public static void w(String tag, String msg, Object part1, Object part2, Object part3) {
        Log.w(tag, new StringBuilder(INITIAL_CAPACITY).append(msg).append(part1).append(part2).append(part3).toString());
    }

    public static void w(String tag, String msg, Object part1, Object part2, Object part3, Object part4) {
        Log.w(tag, new StringBuilder(INITIAL_CAPACITY).append(msg).append(part1).append(part2).append(part3).append(part4).toString());
    }

    public static void w(String tag, String msg, Object part1, Object part2, Object part3, Object part4, Object part5) {
        Log.w(tag, new StringBuilder(INITIAL_CAPACITY).append(msg).append(part1).append(part2).append(part3).append(part4).append(part5).toString());
    }

    /**
     * Writes to logcat and to the caller's LocalLog, which again gets msg without the tag.
     */
    public static void wL(LocalLog localLog, String tag, String msg) {
        Log.w(tag, msg);
        localLog.log(msg);
    }
}
