/*
 * Derives battery-drain statistics from the system battery history: how long each one-percent drop
 * took (time per percent, in ms) overall, by screen state, under a quiet screen-off condition and
 * in a night window, plus screen counts, durations, time shares, time-weighted temperatures and an
 * evening charge point. Both dump methods take the shared lock, clear tppRecords and run
 * updateUsageAttributeLocked. That pass walks the history once, adds a record for each unplugged
 * single-level drop whose condition stayed unchanged, and sets the summary fields. It then
 * averages those records with getConditionalAverageTPP and getTimeRestrictAverageTPP. toString and
 * toJson only read the fields.
 */
package com.miui.powerkeeper.powerchecker;

import android.os.BatteryStats;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import com.android.internal.os.BatteryStatsImpl;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryUsageAttribute {
    private static final boolean DEBUG = PowerCheckerService.DEBUG;
    private static final String TAG = "PowerChecker.UsageAttr";

    /**
     * The night window starts at hour 23 and lasts 7 hours, so it ends at hour 6 of the next day.
     */
    private static int NIGHT_HOUR_START = 23;
    private static int NIGHT_DURATION_HOUR = 7;
    /**
     * A plug-in counts as the evening charge only when its hour of day is above this, that is from
     * 19:00 on.
     */
    private static int BACK_HOME_HOUR_OF_DAY = 18;
    /**
     * An evening charge unplugged less than 60,000 ms after it began is discarded.
     */
    private static int LEAST_CHARGING_TIME = 60000;

    /**
     * Several results are overwritten only when their guard in updateUsageAttributeLocked holds,
     * such as a nonzero duration, so otherwise they keep the value from an earlier pass.
     */
    private long mTotalAverageTPP = 0L;
    private long mScreenOnAverageTPP = 0L;
    private long mScreenOffAverageTPP = 0L;
    private long mScreenOffNightTPP = 0L;
    private long mScreenOffBottomTPP = 0L;
    private float mScreenOnTimeProportion = 0.0F;
    private float mScreenOffTimeProportion = 0.0F;
    private int mTotalScreenOnCount = 0;
    private int mTotalScreenOffCount = 0;
    private long mScreenOnAverageDuration = 0L;
    private long mScreenOffAverageDuration = 0L;
    private long mScreenOnAverageTemp = 0L;
    private long mScreenOffAverageTemp = 0L;
    /**
     * Receives chargeStartTime, the full plug-in timestamp in ms as computed from the history, not
     * an hour of day.
     */
    private long mLastChargeTimeOfDay = 0L;
    /**
     * -1 until an evening plug-in is seen; then the level at that plug-in, reset to 0 when that
     * charge proves too short.
     */
    private int mLastPluginRemainingLevel = -1;
    /**
     * mLastRecordEndTime persists between calls so an incremental pass skips items it already
     * covered; starting at 0, the first incremental pass keeps everything.
     */
    private long mLastRecordStartTime = 0L;
    private long mLastRecordEndTime = 0L;
    private BatteryStatsImpl mBatteryStatsData;
    /**
     * Held by both dump methods across clear, update and read, so another pass cannot change
     * tppRecords or the fields in between.
     */
    private final Object mLock;
    private final PowerCheckerService mService;
    private final ArrayList<BatteryTPPItem> tppRecords = new ArrayList<BatteryTPPItem>();

    public BatteryUsageAttribute(final PowerCheckerService powerCheckerService, final Object lock) {
        this.mService = powerCheckerService;
        this.mLock = lock;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("total_avg = ").append(this.mTotalAverageTPP).append(" ms\n");
        sb.append("screenOn_avg = ").append(this.mScreenOnAverageTPP).append(" ms\n");
        sb.append("screenOff_avg = ").append(this.mScreenOffAverageTPP).append(" ms\n");
        sb.append("screenOff_bottom = ").append(this.mScreenOffBottomTPP).append(" ms\n");
        sb.append("screenOff_night = ").append(this.mScreenOffNightTPP).append(" ms\n");
        sb.append("screenOn_time_proportion = ").append(this.mScreenOnTimeProportion).append("\n");
        sb.append("screenOff_time_proportion = ").append(this.mScreenOffTimeProportion).append("\n");
        sb.append("screenOn_duration_avg = ").append(this.mScreenOnAverageDuration).append(" ms\n");
        sb.append("screenOff_duration_avg = ").append(this.mScreenOffAverageDuration).append(" ms\n");
        sb.append("screenOn_count = ").append(this.mTotalScreenOnCount).append("\n");
        sb.append("screenOff_count = ").append(this.mTotalScreenOffCount).append("\n");
        sb.append("screenOn_temp_avg = ").append(this.mScreenOnAverageTemp).append("\n");
        sb.append("screenOff_temp_avg = ").append(this.mScreenOffAverageTemp).append("\n");
        sb.append("last_charge_time = ").append(this.mLastChargeTimeOfDay).append("\n");
        sb.append("last_charge_level = ").append(this.mLastPluginRemainingLevel).append("\n");
        return sb.toString();
    }

    /**
     * Adds the incremental record window to the fields toString prints; on a JSONException it logs
     * and returns whatever keys were already put.
     */
    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("start_time", this.mLastRecordStartTime);
            jsonObject.put("end_time", this.mLastRecordEndTime);
            jsonObject.put("total_avg", this.mTotalAverageTPP);
            jsonObject.put("screenOn_avg", this.mScreenOnAverageTPP);
            jsonObject.put("screenOff_avg", this.mScreenOffAverageTPP);
            jsonObject.put("screenOff_bottom", this.mScreenOffBottomTPP);
            jsonObject.put("screenOff_night", this.mScreenOffNightTPP);
            jsonObject.put("screenOn_time_proportion", (double) this.mScreenOnTimeProportion);
            jsonObject.put("screenOff_time_proportion", (double) this.mScreenOffTimeProportion);
            jsonObject.put("screenOn_duration_avg", this.mScreenOnAverageDuration);
            jsonObject.put("screenOff_duration_avg", this.mScreenOffAverageDuration);
            jsonObject.put("screenOn_count", this.mTotalScreenOnCount);
            jsonObject.put("screenOff_count", this.mTotalScreenOffCount);
            jsonObject.put("screenOn_temp_avg", this.mScreenOnAverageTemp);
            jsonObject.put("screenOff_temp_avg", this.mScreenOffAverageTemp);
            jsonObject.put("last_charge_time", this.mLastChargeTimeOfDay);
            jsonObject.put("last_charge_level", this.mLastPluginRemainingLevel);
        } catch (JSONException ex) {
            Log.e(BatteryUsageAttribute.TAG, "toJson", ex);
        }
        return jsonObject;
    }

    /**
     * Averages the durations of records with the given screen state that fall in a daily window of
     * durationHours starting at startHour; 24 hours or more takes every record of that state, and
     * no match gives 0.
     */
    private long getTimeRestrictAverageTPP(final boolean screenOn, final int startHour, final int durationHours) {
        final long defaultValue = 0L;
        long totalTime = 0L;
        int count = 0;
        // Example: 23 and 7 give endHour 6 and sameDay 0, a window across midnight; 1 and 4 give
        // endHour 5 and sameDay 1.
        final int endHour = (startHour + durationHours) % 24;
        int sameDay;
        if (startHour + durationHours < 24) {
            sameDay = 1;
        } else {
            sameDay = 0;
        }
        final Calendar instance = Calendar.getInstance();
        for (final BatteryTPPItem batteryTPPItem : this.tppRecords) {
            if (BatteryUsageCondition.checkScreenCondition(batteryTPPItem.condition, screenOn) && batteryTPPItem.startTime <= batteryTPPItem.endTime) {
                final long duration = batteryTPPItem.endTime - batteryTPPItem.startTime;
                if (durationHours >= 24) {
                    totalTime += duration;
                    ++count;
                } else {
                    instance.setTimeInMillis(batteryTPPItem.startTime);
                    final int startItemHour = instance.get(Calendar.HOUR_OF_DAY);
                    instance.setTimeInMillis(batteryTPPItem.endTime);
                    final int endItemHour = instance.get(Calendar.HOUR_OF_DAY);
                    if (sameDay != 0) {
                        // A record qualifies only when it starts strictly after startHour and
                        // before endHour; for 1 to 5 that is hours 2 to 4, so a start at 1:30 is
                        // excluded.
                        if (startItemHour <= startHour || startItemHour >= endHour) {
                            continue;
                        }
                        // It is taken if it ends before endHour or lasts the whole window,
                        // 14,400,000 ms for 4 hours.
                        if (duration >= 3600 * durationHours * 1000L || endItemHour < endHour) {
                            totalTime += duration;
                            ++count;
                        }
                    }
                    else if (startItemHour >= startHour || startItemHour < endHour) {
                        // the time window wraps past midnight
                        if (duration >= 3600 * durationHours * 1000L) {
                            // For 23 to 6, a record starting at 23 or at hours 0 to 5 that lasts
                            // at least 25,200,000 ms (7 hours) is taken once and the finer checks
                            // are skipped.
                            totalTime += duration;
                            ++count;
                            continue;
                        }
                        // Evening start: taken if it ends before midnight or after midnight before
                        // endHour, e.g. 23:10 to 1:40.
                        if (startItemHour >= startHour && ((endItemHour >= startHour && endItemHour < 24) || endItemHour < endHour)) {
                            totalTime += duration;
                            ++count;
                        }
                        // Morning start: taken only if it also ends before endHour, e.g. 2:00 to
                        // 2:50 but not 2:00 to 6:20. For the 23 to 6 window a start hour cannot be
                        // both at least 23 and below 6, so no record is counted twice.
                        if (startItemHour < endHour && endItemHour < endHour) {
                            totalTime += duration;
                            ++count;
                        }
                    }
                }
            }
        }
        long average = defaultValue;
        // Integer division: 3 records totalling 600,000 ms give 200,000.
        if (count > 0) {
            average = totalTime / count;
        }
        return average;
    }

    /**
     * One pass over the history; incremental skips leading items before mLastRecordEndTime,
     * otherwise every item is used. A condition snapshot taken when a level begins is compared
     * with later items to tell whether the drop happened under a constant condition. Nothing
     * changes when the data is null or iteration cannot start.
     */
    private void updateUsageAttributeLocked(final boolean incremental) {
        this.mBatteryStatsData = this.mService.getBatteryStatsData(incremental);
        // Previous item's level; its initial 0 is never compared because the first item only
        // initialises the snapshot.
        byte lastLevel = 0;
        // Overwritten at every level change, so records must copy it.
        final BatteryUsageCondition batteryUsageCondition = new BatteryUsageCondition();
        if (this.mBatteryStatsData != null && this.mBatteryStatsData.startIteratingHistoryLocked()) {
            final BatteryStats.HistoryItem historyItem = new BatteryStats.HistoryItem();
            boolean recordStarted = false;
            long historyStartTime = 0L;
            char lastTemperature = '\0';
            byte historyStartLevel = 0;
            boolean conditionInitialized = false;
            boolean conditionDirty = false;
            boolean lastPlugState = true;
            long chargeStartTime = 0L;
            int drainedLevels = 0;
            long drainDuration = 0L;
            long currentTime = 0L;
            long levelStartTime = 0L;
            boolean lastScreenState = true;
            long lastTempChangeTime = 0L;
            int screenOnCount = 0;
            long lastScreenChangeTime = 0L;
            int screenOffCount = 0;
            long screenOnDuration = 0L;
            long screenOffDuration = 0L;
            long screenOffTempSum = 0L;
            long screenOnTempSum = 0L;
            while (this.mBatteryStatsData.getNextHistoryLocked(historyItem)) {
                // Start items only seed the wall-clock base and the starting level; only the first
                // values are kept.
                if (BatteryStatsHelper.isHistoryItemStart(historyItem)) {
                    if (historyStartTime == 0L) {
                        try {
                            // If reflection fails the item's own time becomes the base; any other
                            // exception only logs and leaves the base at 0, so the next start item
                            // tries again.
                            historyStartTime = (Long) BatteryStats.HistoryItem.class.getDeclaredField("currentTime").get(historyItem);
                        } catch (ReflectiveOperationException ex) {
                            historyStartTime = historyItem.time;
                        } catch (Exception ex) {
                            Log.e(BatteryUsageAttribute.TAG, "updateDiscahrgingHistoryLocked", ex);
                        }
                    }
                    // Any drop whose previous level equals this one, anywhere in the history, is
                    // left out of drain totals and records.
                    if (historyStartLevel == 0) {
                        historyStartLevel = historyItem.batteryLevel;
                        Log.d(BatteryUsageAttribute.TAG, "battery level when history start: " + historyStartLevel);
                    }
                    continue;
                }
                // Only update items are processed.
                if (historyItem.cmd == BatteryStats.HistoryItem.CMD_UPDATE) {
                    final byte batteryLevel = historyItem.batteryLevel;
                    // From Lollipop on, item time is offset by the base from the first start item.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        currentTime = historyItem.time;
                    }
                    else {
                        currentTime = historyItem.time + historyStartTime;
                    }
                    // The first item at or after the previous end opens the new window; every
                    // later item moves its end forward.
                    if (incremental) {
                        if (!recordStarted) {
                            // skip items already covered by the previous record
                            if (currentTime < this.mLastRecordEndTime) {
                                continue;
                            }
                            this.mLastRecordStartTime = currentTime;
                            recordStarted = true;
                        }
                        this.mLastRecordEndTime = currentTime;
                    }
                    // The first processed item sets the screen, plug and temperature baselines.
                    if (lastTempChangeTime == 0L) {
                        lastTemperature = (char) historyItem.batteryTemperature;
                        lastScreenState = BatteryStatsHelper.getScreenState(historyItem);
                        lastPlugState = BatteryStatsHelper.getPlugState(historyItem);
                        lastScreenChangeTime = currentTime;
                        lastTempChangeTime = currentTime;
                    }
                    // Evaluated only once time has moved past the last recorded change, so
                    // zero-length intervals never enter the sums.
                    if (currentTime != lastTempChangeTime) {
                        final boolean screenState = BatteryStatsHelper.getScreenState(historyItem);
                        if (screenState != lastScreenState) {
                            // The interval just ended belongs to the previous screen state, e.g.
                            // on intervals of 60,000 and 120,000 ms average 90,000.
                            final long duration = currentTime - lastScreenChangeTime;
                            if (lastScreenState) {
                                ++screenOnCount;
                                screenOnDuration += duration;
                                this.mScreenOnAverageDuration = screenOnDuration / screenOnCount;
                            }
                            else {
                                ++screenOffCount;
                                screenOffDuration += duration;
                                this.mScreenOffAverageDuration = screenOffDuration / screenOffCount;
                            }
                            lastScreenChangeTime = currentTime;
                        }
                        if (screenState != lastScreenState || historyItem.batteryTemperature != lastTemperature) {
                            // temperature weighted by the time it was held
                            final long weightedTemperature = (currentTime - lastTempChangeTime) * lastTemperature;
                            if (lastScreenState) {
                                screenOnTempSum += weightedTemperature;
                            }
                            else {
                                screenOffTempSum += weightedTemperature;
                            }
                            lastTemperature = (char) historyItem.batteryTemperature;
                            lastScreenState = screenState;
                            lastTempChangeTime = currentTime;
                        }
                    }
                    final boolean plugState = BatteryStatsHelper.getPlugState(historyItem);
                    if (plugState != lastPlugState) {
                        // Only a plug-in at 19:00 or later with no charge already kept is
                        // recorded; while one stands, later plug-ins are ignored.
                        if (plugState && chargeStartTime == 0L) {
                            final Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(currentTime);
                            if (calendar.get(Calendar.HOUR_OF_DAY) > BatteryUsageAttribute.BACK_HOME_HOUR_OF_DAY) {
                                this.mLastPluginRemainingLevel = batteryLevel;
                                chargeStartTime = currentTime;
                            }
                        }
                        // a too short charge does not count
                        if (chargeStartTime != 0L && !plugState && currentTime - chargeStartTime < BatteryUsageAttribute.LEAST_CHARGING_TIME) {
                            chargeStartTime = 0L;
                            this.mLastPluginRemainingLevel = 0;
                        }
                        lastPlugState = plugState;
                    }
                    if (!conditionInitialized) {
                        BatteryUsageCondition.updateCondition(batteryUsageCondition, historyItem);
                        conditionInitialized = true;
                        levelStartTime = currentTime;
                    }
                    else if (conditionDirty) {
                        // After a condition change, items are ignored until the level moves; that
                        // drop may still count toward drain totals but makes no record.
                        if (batteryLevel == lastLevel) {
                            continue;
                        }
                        if (!plugState && batteryLevel < lastLevel && lastLevel != historyStartLevel) {
                            drainDuration += currentTime - levelStartTime;
                            drainedLevels += lastLevel - batteryLevel;
                        }
                        conditionDirty = false;
                        BatteryUsageCondition.updateCondition(batteryUsageCondition, historyItem);
                        levelStartTime = currentTime;
                    }
                    else {
                        // A difference from the snapshot stays remembered for the rest of this
                        // level, even if the condition returns.
                        conditionDirty = BatteryUsageCondition.checkDirtyCondition(batteryUsageCondition, historyItem);
                        if (batteryLevel != lastLevel) {
                            // Drain totals take any unplugged drop, including jumps such as 80 to
                            // 78, counted as 2 levels.
                            if (!plugState && batteryLevel < lastLevel && lastLevel != historyStartLevel) {
                                drainDuration += currentTime - levelStartTime;
                                drainedLevels += lastLevel - batteryLevel;
                            }
                            // only a single level drop under an unchanged condition makes a record
                            if (!plugState && !conditionDirty && batteryLevel + 1 == lastLevel && lastLevel != historyStartLevel) {
                                // E.g. 57 to 56 after 180,000 ms gives a record of 180,000;
                                // BatteryTPPItem copies the snapshot because it is updated next.
                                this.tppRecords.add(new BatteryTPPItem(this, batteryUsageCondition, levelStartTime, currentTime, lastLevel, batteryLevel));
                            }
                            conditionDirty = false;
                            BatteryUsageCondition.updateCondition(batteryUsageCondition, historyItem);
                            levelStartTime = currentTime;
                        }
                    }
                    lastLevel = batteryLevel;
                }
            }
            // The final interval adds to the count but not to the average-duration fields, which
            // thus leave it out.
            if (currentTime != lastScreenChangeTime) {
                final long duration = currentTime - lastScreenChangeTime;
                if (lastScreenState) {
                    screenOnDuration += duration;
                    ++screenOnCount;
                }
                else {
                    screenOffDuration += duration;
                    ++screenOffCount;
                }
            }
            final long totalDuration = screenOffDuration + screenOnDuration;
            if (currentTime != lastTempChangeTime) {
                final long weightedTemperature = lastTemperature * (currentTime - lastTempChangeTime);
                if (lastScreenState) {
                    screenOnTempSum += weightedTemperature;
                }
                else {
                    screenOffTempSum += weightedTemperature;
                }
            }
            this.mTotalScreenOnCount = screenOnCount;
            this.mTotalScreenOffCount = screenOffCount;
            if (totalDuration > 0L) {
                // Percentages of tracked time: 3 hours on and 9 off give 25.0 and 75.0.
                this.mScreenOffTimeProportion = screenOffDuration * 100.0f / totalDuration;
                this.mScreenOnTimeProportion = screenOnDuration * 100.0f / totalDuration;
            }
            if (screenOnDuration > 0L) {
                this.mScreenOnAverageTemp = screenOnTempSum / screenOnDuration;
            }
            if (screenOffDuration > 0L) {
                this.mScreenOffAverageTemp = screenOffTempSum / screenOffDuration;
            }
            // After a short-charge reset the level is 0 and the time field keeps its earlier
            // value.
            if (this.mLastPluginRemainingLevel > 0) {
                this.mLastChargeTimeOfDay = chargeStartTime;
            }
            // From all counted drops regardless of condition: 5 levels over 900,000 ms give
            // 180,000.
            if (drainDuration > 0L && drainedLevels > 0) {
                this.mTotalAverageTPP = drainDuration / drainedLevels;
            }
            final ArrayList<BatteryUsageCondition.MatchCondition> list = new ArrayList<BatteryUsageCondition.MatchCondition>();
            // Conditions in the list are combined with AND; the autoboxed false and 3 must stay
            // Boolean and Integer, as MatchCondition compares only matching wrapper types.
            list.add(new BatteryUsageCondition.MatchCondition("screenOn", Boolean.TRUE));
            this.mScreenOnAverageTPP = getConditionalAverageTPP(list);
            list.clear();
            list.add(new BatteryUsageCondition.MatchCondition("screenOn", false));
            this.mScreenOffAverageTPP = getConditionalAverageTPP(list);
            list.clear();
            list.add(new BatteryUsageCondition.MatchCondition("screenOn", false));
            list.add(new BatteryUsageCondition.MatchCondition("gpsOn", false));
            list.add(new BatteryUsageCondition.MatchCondition("phoneInCall", false));
            list.add(new BatteryUsageCondition.MatchCondition("MobileState", 3));
            this.mScreenOffBottomTPP = getConditionalAverageTPP(list);
            list.clear();
            this.mScreenOffNightTPP = getTimeRestrictAverageTPP(false, BatteryUsageAttribute.NIGHT_HOUR_START, BatteryUsageAttribute.NIGHT_DURATION_HOUR);
            // Incremental passes log their window; full passes log history start to the last
            // processed item.
            if (incremental) {
                Log.d(BatteryUsageAttribute.TAG, "record start:" + DateFormat.format("yyyy-MM-dd-HH-mm-ss", this.mLastRecordStartTime).toString() + ",record end:" + DateFormat.format("yyyy-MM-dd-HH-mm-ss", this.mLastRecordEndTime).toString());
            }
            else {
                Log.d(BatteryUsageAttribute.TAG, "record start:" + DateFormat.format("yyyy-MM-dd-HH-mm-ss", historyStartTime).toString() + ",record end:" + DateFormat.format("yyyy-MM-dd-HH-mm-ss", currentTime).toString());
            }
        }
    }

    /**
     * Always reruns a full pass, then prints the summary and that pass's records under the lock.
     */
    void dumpBatteryUsageAttribute(final FileDescriptor fileDescriptor, final PrintWriter printWriter, final String[] args) {
        printWriter.println("-------------BatteryUsageAttribute-------------");
        synchronized (this.mLock) {
            this.tppRecords.clear();
            this.updateUsageAttributeLocked(false);
            printWriter.println(this.toString());
            printWriter.println("-------------BatteryUsageTPPRecord-------------");
            final Iterator<BatteryTPPItem> iterator = this.tppRecords.iterator();
            while (iterator.hasNext()) {
                printWriter.println(iterator.next().toString());
            }
            printWriter.println("-----------------------------------------------");
        }
    }

    /**
     * Runs a pass in the requested mode and serialises before releasing the lock.
     */
    JSONObject dumpBatteryUsageAttributeJson(final boolean incremental) {
        synchronized (this.mLock) {
            this.tppRecords.clear();
            this.updateUsageAttributeLocked(incremental);
            return this.toJson();
        }
    }

    /**
     * Averages records matching every condition in list; an empty list, or a condition with an
     * unknown field, matches all. Records ending before they start are ignored; no match gives 0;
     * 120,000 and 180,000 give 150,000.
     */
    private long getConditionalAverageTPP(final ArrayList<BatteryUsageCondition.MatchCondition> list) {
        final Iterator<BatteryTPPItem> iterator = this.tppRecords.iterator();
        long totalTime = 0L;
        int count = 0;
        while (iterator.hasNext()) {
            final BatteryTPPItem batteryTPPItem = iterator.next();
            if (batteryTPPItem.startTime <= batteryTPPItem.endTime) {
                final Iterator<BatteryUsageCondition.MatchCondition> conditionIterator = list.iterator();
                boolean matched = true;
                while (conditionIterator.hasNext()) {
                    if (!conditionIterator.next().matched(batteryTPPItem.condition)) {
                        matched = false;
                        break;
                    }
                }
                if (matched) {
                    totalTime += batteryTPPItem.endTime - batteryTPPItem.startTime;
                    ++count;
                }
            }
        }
        if (count <= 0) {
            totalTime = 0L;
        }
        else {
            totalTime /= count;
        }
        return totalTime;
    }

    /**
     * One single-percent drop: its time span, the levels before and after, and its own copy of the
     * condition.
     */
    static class BatteryTPPItem {
        final BatteryUsageAttribute attribute;
        BatteryUsageCondition condition;
        long endTime;
        int endLevel;
        long startTime;
        int startLevel;

        public BatteryTPPItem(final BatteryUsageAttribute attribute, final BatteryUsageCondition condition, final long startTime, final long endTime, final int startLevel, final int endLevel) {
            this.attribute = attribute;
            this.condition = new BatteryUsageCondition(condition);
            this.startTime = startTime;
            this.endTime = endTime;
            this.startLevel = startLevel;
            this.endLevel = endLevel;
        }

        @Override
        public String toString() {
            return "[" + this.startTime + "ms ~ " + this.endTime + "ms]" + "[" + (this.endTime - this.startTime) + "ms]" + "[" + this.startLevel + "->" + this.endLevel + "]" + this.condition.toString();
        }
    }
}
