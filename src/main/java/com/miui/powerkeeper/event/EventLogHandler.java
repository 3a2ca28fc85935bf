/*
 * Keeps a per-package power consumption list, fed by raw event logs and battery status changes
 * stamped with the charge counter and elapsedRealtime, and persists it to powerconsumption.xml.
 * The constructor reloads the saved entries into the shared PowerCalculator before starting a
 * background thread and registering for alarms. Each alarm past the recorded deadline posts a file
 * write to that thread and moves the deadline forward by PERIOD. Writes from the background thread
 * and from onDestory take the same lock on mPowerFile, so they never interleave. Reads of the
 * results go straight to PowerCalculator.
 */
package com.miui.powerkeeper.event;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;
import android.util.Xml;

import com.android.internal.util.FastXmlSerializer;
import com.android.internal.util.XmlUtils;
import com.miui.powerkeeper.PowerCalculatorResult;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.ui.model.PowerAnalyzeEventLog;
import com.miui.powerkeeper.ui.model.PowerCalculator;
import com.miui.powerkeeper.utils.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class EventLogHandler {
    private static final String TAG = "EventLogHandler";
    static final boolean DEBUG = Build.IS_DEBUGGABLE;
    private static final long PERIOD = 30 * 60 * 1000L; // every 30 minutes
    private static final long RESET_PERIOD = 2 * 24 * 3600 * 1000L; // 2 days
    private static final int RESET_COUNT = 96;
    /**
     * Read on every event and status change; if the file is absent, the call does nothing.
     */
    private final String CHARGE_PATH = "/sys/class/power_supply/bms/charge_counter";
    /**
     * Deadline in elapsedRealtime milliseconds, set by setAlarm and compared against each incoming
     * alarm time.
     */
    long mAlarmQuestTime;
    private Context mContext;
    private int mResetCount = 0;
    private AtomicFile mPowerFile;
    private static final int MSG_WRITE_FILE = 0x01;
    private static final int MAX_SIZE = 1000;
    /**
     * Upper bound on entries written per save; later entries are dropped from the list before
     * serializing.
     */
    private static final int MAX_FILE_SIZE = 10000;
    private PowerKeeperInterface.AlarmHappenCallback mAlarmHappenCallback;
    private static final String TAG_FILE_HEADER = "header";
    private static final String TAG_POWER_CONSUMPTION = "power-consumption";

    private static final String ATTR_VERSION = "version";
    private static final String ATTR_PACKAGE = "package";
    private static final String ATTR_CONSUMPTION = "consumption";
    private static final String ATTR_TIME = "time";

    private static final int VERSION_INIT = 1;
    private static final int VERSION_APP_FOREGROUND = 2;

    /**
     * Written into the header on save; the reader only logs the version it finds and parses every
     * file the same way.
     */
    private static final int VERSION_LATEST = VERSION_APP_FOREGROUND;

    private PowerCalculator mPowerCalculator;
    private PowerKeeperManager mPowerKeeperManager;
    /**
     * Last battery status acted on. It starts as discharging, so a first discharging report causes
     * no transition.
     */
    private volatile int mChargingState = BatteryManager.BATTERY_STATUS_DISCHARGING;

    Handler mBgHandler;

    /**
     * The saved list is loaded before the thread starts and the deadline is set before the
     * listener registers, so the first alarm compares against a real deadline rather than zero.
     */
    public EventLogHandler(Context context, PowerKeeperManager powerKeeper) {
        mContext = context;
        mPowerKeeperManager = powerKeeper;
        mPowerFile = new AtomicFile(new File(mContext.getFilesDir(), "powerconsumption.xml"));
        mPowerCalculator = PowerCalculator.getInstance(context);
        // Restored entries seed the calculator, so totals continue across restarts.
        ArrayList<PowerCalculatorResult> results = readFromFileNoLock();
        if (results != null) {
            mPowerCalculator.setInitialList(results);
        }
        HandlerThread bgThread = new HandlerThread(getClass().toString(),
                Process.THREAD_PRIORITY_BACKGROUND);
        bgThread.start();
        mBgHandler = new BackgroundHandler(bgThread.getLooper());
        setAlarm(PERIOD);
        mAlarmHappenCallback = new PowerKeeperInterface.AlarmHappenCallback(mBgHandler, mAlarmHappenListener);
        mPowerKeeperManager.registerAlarmListener(mAlarmHappenCallback);
    }

    /**
     * Schedules nothing itself; it only records the deadline that the alarm listener checks.
     */
    final void setAlarm(long triggerAfterMillis) {
        if (DEBUG) {
            Log.d(TAG, "setAlarm triggerAfterMillis： " + triggerAfterMillis);
        }
        mAlarmQuestTime = SystemClock.elapsedRealtime() + triggerAfterMillis;
    }

    /**
     * The event is dropped unless the charge counter file exists and parses as a long. A
     * non-numeric value is logged and skipped.
     */
    public void dispatchEventLog(byte[] data) {
        PowerAnalyzeEventLog event = new PowerAnalyzeEventLog(data);
        final File pathFile = new File(CHARGE_PATH);
        if (pathFile.exists()) {
            String chargeCount = Utils.readSystemFile(CHARGE_PATH);
            try {
                if (!chargeCount.isEmpty()) {
                    event.setChargeCount(Long.parseLong(chargeCount));
                    event.setSystemTimeMillis(SystemClock.elapsedRealtime());
                    mPowerCalculator.dispatchEvent(event);
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "dispatchEventLog: " + e.getMessage());
            }
        }
    }

    /**
     * Maps status transitions onto the calculator. Full or charging pauses it, and anything else
     * continues it, resetting first when leaving full. If the counter file is missing or
     * unparsable, mChargingState stays unchanged, so the same transition is retried on the next
     * call.
     */
    public void dispatchBatteryStatsChanged(int status) {
        long chargeCount = 0;
        long nanoTime = 0;
        final File pathFile = new File(CHARGE_PATH);
        if (pathFile.exists()) {
            String chargeCountStr = Utils.readSystemFile(CHARGE_PATH);
            try {
                // An empty read leaves both values at 0, and the transition below still runs with
                // those zeros.
                if (!chargeCountStr.isEmpty()) {
                    chargeCount = Long.parseLong(chargeCountStr);
                    // Stamped in elapsedRealtime milliseconds, the same clock that
                    // dispatchEventLog uses.
                    nanoTime = SystemClock.elapsedRealtime();
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "dispatchBatteryStatsChanged: " + e.getMessage());
                return;
            }
            // A repeated identical status is ignored, so the pause, continue and reset calls
            // happen once per change.
            if (mChargingState != status) {
                if (status == BatteryManager.BATTERY_STATUS_FULL) {
                    if (DEBUG) {
                        Log.i(TAG, "dispatchBatteryStatsChanged: Battery status is full");
                    }
                    mResetCount = 0;
                    mPowerCalculator.pausePowerCalculator(chargeCount, nanoTime);
                } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    if (DEBUG) {
                        Log.i(TAG, "dispatchBatteryStatsChanged: Battery status is charging");
                    }
                    mPowerCalculator.pausePowerCalculator(chargeCount, nanoTime);
                } else {
                    if (DEBUG) {
                        Log.i(TAG, "dispatchBatteryStatsChanged: Battery status is discharging");
                    }
                    // Only a full-to-discharging change resets. For example, charging to
                    // discharging skips the reset and only continues, while full to discharging
                    // resets and then continues.
                    if (mChargingState == BatteryManager.BATTERY_STATUS_FULL) {
                        mResetCount = 0;
                        mPowerCalculator.resetPowerCalculator(chargeCount, nanoTime);
                    }
                    mPowerCalculator.contPowerCalculator(chargeCount, nanoTime);
                }
                mChargingState = status;
            }
        }
    }

    public ArrayList<PowerCalculatorResult> getResult() {
        return mPowerCalculator.getResult();
    }

    /**
     * Alarms can arrive more often than PERIOD. For example, with the deadline at T+30min, an
     * alarm at T+10min is ignored, and one at T+31min writes and sets the next deadline to
     * T+61min.
     */
    private PowerKeeperInterface.IAlarmHappenListener mAlarmHappenListener = new PowerKeeperInterface.IAlarmHappenListener() {
        @Override
        public void onAlarmHappen(long elapsedRealtime) {
            if (DEBUG) {
                Log.d(TAG, "onAlarm, elapsedRealtime = " + elapsedRealtime + "ms");
            }
            if (elapsedRealtime > mAlarmQuestTime) {
                // Re-armed before posting, so alarms that arrive while the write is queued see the
                // new deadline and do not queue another.
                setAlarm(PERIOD);
                mBgHandler.post(mRunnable);
            }
        }
    };

    /**
     * Runs writeToFile on the background thread that mBgHandler was built on.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            writeToFile();
        }
    };

    /**
     * Writes on the caller's thread. The lock inside writeToFile keeps this from overlapping a
     * background write.
     */
    public void onDestory() {
        writeToFile();
    }

    /**
     * Serializes the first MAX_FILE_SIZE entries of getResult() under the mPowerFile lock.
     */
    final void writeToFile() {
        synchronized (mPowerFile) {
            final ArrayList<PowerCalculatorResult> results = mPowerCalculator.getResult();
            if (results.size() > MAX_FILE_SIZE) {
                // Trims the list returned by getResult in place, so only its first 10000 entries
                // reach the file.
                results.subList(MAX_FILE_SIZE, results.size()).clear();
            }
            FileOutputStream stream = null;
            try {
                // AtomicFile writes to a separate file; finishWrite commits it, and failWrite on
                // an IOException discards it, leaving the last saved file in place.
                stream = mPowerFile.startWrite();
                XmlSerializer out = new FastXmlSerializer();
                out.setOutput(stream, "utf-8");
                out.startDocument(null, true);
                out.startTag(null, TAG_FILE_HEADER);
                XmlUtils.writeIntAttribute(out, ATTR_VERSION, VERSION_LATEST);
                out.endTag(null, TAG_FILE_HEADER);
                for (PowerCalculatorResult result : results) {
                    out.startTag(null, TAG_POWER_CONSUMPTION);
                    // Only package, consumption and time are saved, so percent is not restored on
                    // reload.
                    out.attribute(null, ATTR_PACKAGE, result.packageName);
                    XmlUtils.writeLongAttribute(out, ATTR_CONSUMPTION, result.consumptionUah);
                    XmlUtils.writeLongAttribute(out, ATTR_TIME, result.time);
                    out.endTag(null, TAG_POWER_CONSUMPTION);
                }
                out.endDocument();
                mPowerFile.finishWrite(stream);
            } catch (IOException e) {
                if (stream != null) {
                    mPowerFile.failWrite(stream);
                }
            }
        }
    }

    /**
     * Always returns a list. A missing file gives an empty list without logging, and a read or
     * parse error logs and returns the entries parsed before the error.
     */
    private ArrayList<PowerCalculatorResult> readFromFileNoLock() {
        synchronized (mPowerFile) {
            ArrayList<PowerCalculatorResult> results = new ArrayList<>();
            FileInputStream stream = null;
            try {
                stream = mPowerFile.openRead();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(stream, null);
                int type;
                // Only start tags matter; end tags, text and unknown tag names fall through.
                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    final String tagName = parser.getName();
                    if (type == XmlPullParser.START_TAG) {
                        if (TAG_FILE_HEADER.equals(tagName)) {
                            int version = XmlUtils.readIntAttribute(parser, ATTR_VERSION);
                            if (DEBUG) {
                                Log.d(TAG, "File version is " + version);
                            }
                        } else if (TAG_POWER_CONSUMPTION.equals(tagName)) {
                            final String packageName = parser.getAttributeValue(null, ATTR_PACKAGE);
                            final long consumption = XmlUtils.readLongAttribute(parser, ATTR_CONSUMPTION);
                            final long time = XmlUtils.readLongAttribute(parser, ATTR_TIME);
                            // The last argument is not stored in the file, so it is rebuilt as 0.
                            PowerCalculatorResult result = new PowerCalculatorResult(packageName, consumption, time, 0L);
                            results.add(result);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                Log.wtf(TAG, "problem reading power consumption file", e);
            } catch (XmlPullParserException e) {
                Log.wtf(TAG, "problem reading power consumption file", e);
            } finally {
                IoUtils.closeQuietly(stream);
            }
            return results;
        }
    }

    /**
     * Prints the current results, one line per package.
     */
    public void dump(FileDescriptor fd, final PrintWriter pw, final String[] args) {
        List<PowerCalculatorResult> results = getResult();
        pw.println("PowerKeeper Apps' consumption:");
        for (PowerCalculatorResult result : results) {
            pw.print("  ");
            pw.print(result.packageName);
            // Adds 500 before the integer division to round to the nearest thousand: 1499 prints 1
            // and 1500 prints 2.
            pw.print(" Consumption(mAh):" + (result.consumptionUah + 500L) / 1000L);
            pw.print(" Percent(%):" + result.percent);
            pw.print(" Time(ms):" + result.time);
            pw.println();
        }
    }

    /**
     * Does not override handleMessage, so it only runs runnables posted to it, such as mRunnable.
     */
    class BackgroundHandler extends Handler {

        public BackgroundHandler() {
            super();
        }

        public BackgroundHandler(Looper looper) {
            super(looper);
        }
    }

}
