/*
 * Tracks how long the board temperature stays in each 2-degree band, split by usage scenario, and
 * settles the totals into database rows and a tracker event. All work runs on one handler bound to
 * the shared background looper. INIT restores same-day interrupted totals and starts a 10-second
 * poll of the board file, screen and scenario messages update ThermalState, and SETTLEMENT closes
 * out the totals. Each change of band or scenario first calls sumUpDuration, so the elapsed time
 * goes to the old band and scenario and also to the entirety bucket. The record map and the
 * last-change timestamp are the shared state, and resetData clears both after each settlement.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog;

import android.annotation.NonNull;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.internal.os.BackgroundThread;
import com.google.gson.Gson;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.control.MessageType;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.LogPrinter;
import com.miui.powerkeeper.provider.ThermalDB.ThermalDurationConfigure;
import com.miui.powerkeeper.provider.ThermalDB.ThermalDurationDTO;
import com.miui.powerkeeper.thermal.ThermalService;
import com.miui.powerkeeper.tracker.TrackerManager;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThermalCollector {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile ThermalCollector sInstance = null;

    public static final String TAG = "ThermalCollector";
    public static final float VERSION = 1.0f;

    private final LogPrinter mLog = LogPrinter.getLogPrinter();

    /**
     * Wall-clock start of the interval not yet charged; sumUpDuration charges now minus this, then
     * moves it to now.
     */
    private long mLastChangeTime;
    /**
     * Current band from onTempChanged, from -1 to 15; it stays 1 until the first successful board
     * read replaces it.
     */
    private int mCurrentRange = 1;

    private final ThermalState mState;
    private final MyHandler mHandler;
    private final Context mContext;

    private PendingIntent mPendingIntent;
    //用来记录各种状态下的时长<场景，<区间，时长>>
    private final Map<String, Map<Integer, Long>> mRecord = new HashMap<>();

    private ThermalCollector(Context context) {
        // One bucket for each scenario name ThermalState can produce, plus ENTIRETY;
        // restoreInterrupt skips stored rows whose scenario has no bucket here.
        mRecord.put(MessageType.ENTIRETY, new HashMap<>());
        mRecord.put(MessageType.OTHER, new HashMap<>());
        mRecord.put(MessageType.SCREEN_OFF, new HashMap<>());
        mRecord.put(MessageType.SCENARIO_SGAME_MM, new HashMap<>());
        mRecord.put(MessageType.SCENARIO_APP_RIMET, new HashMap<>());
        mContext = context;
        // Every message below, INIT included, is handled on this shared background looper in
        // posting order.
        mHandler = new MyHandler(BackgroundThread.getHandler().getLooper());
        //ThermalState需要在mHandler创建后再注册监听
        mState = new ThermalState();
        // Runs init on the handler thread instead of the caller's thread, so the database read and
        // the first file read happen there.
        mHandler.sendEmptyMessage(MessageType.INIT);
    }

    /**
     * The context from the first call is kept for the life of the process; later calls ignore
     * their argument.
     */
    public static ThermalCollector getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ThermalCollector.class) {
                if (sInstance == null) {
                    sInstance = new ThermalCollector(context);
                }
            }
        }
        return sInstance;
    }

    private void init() {
        // Order matters: resetData clears buckets and sets the clock to now, restoreInterrupt then
        // puts back the same-day totals, and polling charges time from that clock.
        resetData();
        restoreInterrupt();
        startFileObserver();
    }

    //如果是当天则返回true
    private boolean isToday(long date) {
        // Compares year and day-of-year in the default time zone, so a row written at 23:59 no
        // longer counts as today one minute later.
        Calendar today = Calendar.getInstance();
        Calendar anotherDay = Calendar.getInstance();
        anotherDay.setTimeInMillis(date);
        return today.get(Calendar.YEAR) == anotherDay.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == anotherDay.get(Calendar.DAY_OF_YEAR);
    }

    private void onScenarioChanged() {
        sumUpDuration();
    }

    //对板温实现区分：26度以下为-1，55度及以上为15，其余每2度一个区间
    private void onTempChanged(int temp) {
        // Input is in thousandths of a degree. Example: 38500 gives 38, then (38-26)/2 = 6; 25999
        // gives -1; 54999 gives 54 and band 14; 55000 gives 15. Middle bands are 0 to 14.
        int range = temp / 1000;
        if (range < 26){
            range = -1;
        } else if (range >= 55) {
            range = 15;
        } else {
            range = (range - 26) / 2;
        }
        // Same band means no bookkeeping; time keeps accruing to it until the next change or
        // settlement.
        if (range == mCurrentRange) {
            return;
        }
        // Charges the elapsed time to the old band before switching; swapping these two lines
        // would credit the old interval to the new band.
        sumUpDuration();
        mCurrentRange = range;
    }

    //读取板温，实现区间划分
    private void onTimingTrigger() {
        String temp = FileUtil.getFileString(MessageType.BOARD_FILE);
        // A non-numeric read returns before the next TIMING_TRIGGER is posted, so the 10-second
        // polling chain ends there.
        if (!Utils.isNumber(temp)) {
            return;
        }
        onTempChanged(Integer.parseInt(temp));
        Message msg = mHandler.obtainMessage(MessageType.TIMING_TRIGGER);
        // Re-posts itself every 10 seconds, so a band change is seen up to 10 seconds after it
        // happens.
        mHandler.sendMessageDelayed(msg, 10000L);
    }

    private void registerAlarmManager() {
        //已过二十三点则从次日二十三点开始
        Calendar calendar = Calendar.getInstance();
        // Example: called at 23:30, the first alarm is tomorrow at 23:00; called at 22:10, it is
        // today at 23:00. Seconds and milliseconds keep their current values.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 23) {
            calendar.add(Calendar.DATE, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 0);
        Intent intent = new Intent(mContext,ThermalService.class);
        intent.setAction(MessageType.ACTION_SETTLEMENT);
        // Request code 1 and the fixed action identify this PendingIntent; it is kept so onDestroy
        // can cancel the same alarm.
        mPendingIntent = PendingIntent.getService(mContext, 1, intent,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires by wall-clock time even when the device is asleep.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, mPendingIntent);
    }

    private void resetData() {
        // Clears each scenario map but keeps every scenario key, so later lookups still find a
        // bucket.
        mRecord.values().forEach(Map::clear);
        mLastChangeTime = System.currentTimeMillis();
    }

    private void restoreInterrupt() {
        List<ThermalDurationConfigure> untreated = ThermalDurationConfigure.getList(mContext);
        // Only rows flagged as interrupted, with version string "1.0" and dated today, are used. A
        // later row for the same scenario and band overwrites the earlier one rather than adding
        // to it.
        for (ThermalDurationConfigure config: untreated) {
            //如果是同个版本的并且配置是在今天的，才使用中断前数据
            if (config.getInterrupt() && config.getVersion().equals(String.valueOf(VERSION))
                    && isToday(config.getDate())) {
                Map<Integer, Long> map = mRecord.get(config.getScenario());
                if (map == null) {
                    continue;
                }
                map.put(config.getRange(), config.getDuration());
            }
        }
    }


    //结算时长数据并重置
    private void settlement(boolean isTest) {
        // Charges time up to now first so the upload includes the current interval, then prunes
        // rows older than a week, uploads and stores, then clears the buckets and restarts the
        // clock.
        sumUpDuration();
        cleanStaleData();
        uploadNewData(isTest);
        resetData();
    }

    private void startFileObserver() {
        // Posts the first TIMING_TRIGGER; onTimingTrigger then reschedules itself.
        mHandler.obtainMessage(MessageType.TIMING_TRIGGER).sendToTarget();
    }

    //累计每种场景的持续时长数据
    private synchronized void sumUpDuration() {
        // Example: in OTHER at band 6, 120000 ms after the last change, adds 120000 to OTHER[6]
        // and to ENTIRETY[6].
        long duration;
        long now = System.currentTimeMillis();
        // getOrDefault with a fresh map, put back below, means an unknown scenario name gets a new
        // bucket instead of throwing.
        Map<Integer, Long> currMap = mRecord.getOrDefault(mState.getCurrentScenario(), new HashMap<>());
        Map<Integer, Long> sumMap = mRecord.getOrDefault(MessageType.ENTIRETY, new HashMap<>());
        duration = now - mLastChangeTime;
        currMap.put(mCurrentRange, currMap.getOrDefault(mCurrentRange, 0L) + duration);
        sumMap.put(mCurrentRange,sumMap.getOrDefault(mCurrentRange, 0L) + duration);
        mRecord.put(mState.getCurrentScenario(), currMap);
        mRecord.put(MessageType.ENTIRETY, sumMap);
        mLastChangeTime = now;
    }


    //上传新数据并且写入DB中
    private void uploadNewData(boolean isTest) {
        Gson gson = new Gson();
        long time = System.currentTimeMillis();
        // The DTO gets the live record map, so it must be serialized before resetData clears it.
        ThermalDurationDTO dto = new ThermalDurationDTO(time, mRecord, VERSION);
        // Test settlements skip the tracker upload but still write database rows.
        if (!isTest) {
            TrackerManager.getInstance(mContext).track(1, "thermal_duration", gson.toJson(dto));
        }
        // One database row per scenario and band, all stamped with the same time.
        mRecord.forEach((scenario, ranges) -> ranges.forEach((range, duration) ->
                new ThermalDurationConfigure(time, range, duration, isTest, VERSION, scenario)
                        .insertToDB(mContext)));
    }

    public float getSystemVersion() {
        return VERSION;
    }

    public void onDestroy() {
        AlarmManager mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Null unless registerAlarmManager ran; cancel(null) throws.
        if (mPendingIntent != null) {
            mAlarmManager.cancel(mPendingIntent);
        }
        // Settles directly on the calling thread with isTest true, so the totals are stored in the
        // database but not sent to the tracker.
        settlement(true);
    }

    public void saveTempInfo() {
        // Queued on the handler thread, so settlement runs after any pending temperature or
        // scenario messages.
        mHandler.sendEmptyMessage(MessageType.SETTLEMENT);
    }

    /**
     * Holds the raw screen, charging and compound-scenario inputs and derives a scenario name from
     * them; each setter recomputes the name and charges elapsed time when it changes.
     */
    private class ThermalState {
        private String mCurrentScenario = MessageType.OTHER;
        /**
         * 0 means not charging for the screen-off rule in onChanged.
         */
        private int mChargingState =0;
        /**
         * 99 after screen off, 98 after screen on; the initial 0 matches neither, so onChanged
         * yields OTHER until the first screen event.
         */
        private int mScreenState = 0;
        private int mCompoundState = 0;
        final private Map<Integer,String> mScenarioNameMap = new HashMap<>();

        private PowerKeeperInterface.BatteryChangedCallback mBatteryChangedCallback;
        /**
         * Reacts only to a change of charging state; level and temperature updates are ignored.
         */
        private PowerKeeperInterface.BatteryStatusListener mBatteryChangedListener =
                new PowerKeeperInterface.BatteryStatusListener() {
                    @Override
                    public void onBatteryChanged(int status, int health, int level, int temperature,
                                                 int chargingState, int voltage) {
                        if (chargingState != mChargingState) {
                            mChargingState = chargingState;
                            onChanged();
                        }
                    }
                };

        ThermalState() {
            // Compound ids 2000 to 2003 map to the game scenario and 2004 to 2007 to the app
            // scenario; any other id yields OTHER.
            mScenarioNameMap.put(MessageType.COMPOUND_ID_SGAME_0, MessageType.SCENARIO_SGAME_MM);
            mScenarioNameMap.put(MessageType.COMPOUND_ID_SGAME_1, MessageType.SCENARIO_SGAME_MM);
            mScenarioNameMap.put(MessageType.COMPOUND_ID_SGAME_2, MessageType.SCENARIO_SGAME_MM);
            mScenarioNameMap.put(MessageType.COMPOUND_ID_SGAME_3, MessageType.SCENARIO_SGAME_MM);
            mScenarioNameMap.put(MessageType.COMPOUND_ID_APP_4, MessageType.SCENARIO_APP_RIMET);
            mScenarioNameMap.put(MessageType.COMPOUND_ID_APP_5, MessageType.SCENARIO_APP_RIMET);
            mScenarioNameMap.put(MessageType.COMPOUND_ID_APP_6, MessageType.SCENARIO_APP_RIMET);
            mScenarioNameMap.put(MessageType.COMPOUND_ID_APP_7, MessageType.SCENARIO_APP_RIMET);

            mBatteryChangedCallback = new PowerKeeperInterface.BatteryChangedCallback(mHandler, mBatteryChangedListener);

            PowerKeeperManager manager = PowerKeeperManager.getInstance();
            manager.registerBatteryChangedListener(mBatteryChangedCallback);
            // mHandler receives the scenario and screen messages handled in MyHandler, so it must
            // exist before this constructor runs.
            manager.getEventsAggregator().registerScenarioListener(mHandler);
            manager.getEventsAggregator().registerForScreenOn(mHandler, null);
            manager.getEventsAggregator().registerForScreenOff(mHandler, null);
        }

        String getCurrentScenario() {
            return mCurrentScenario;
        }

        //屏幕状态99为灭屏
        void onChanged() {
            String scenario;
            // Screen off counts as SCREEN_OFF only while not charging; screen off while charging
            // falls through to OTHER. Screen on with a mapped compound id selects that scenario.
            if (mScreenState == 99 && mChargingState == 0 ) {
                scenario = MessageType.SCREEN_OFF;
            } else if (mScreenState == 98 &&
                    mScenarioNameMap.containsKey(mCompoundState)) {
                scenario = mScenarioNameMap.get(mCompoundState);
            } else {
                scenario = MessageType.OTHER;
            }
            if (scenario.equals(mCurrentScenario)) {
                return;
            }
            // Charges the elapsed time to the old scenario before the name changes.
            onScenarioChanged();
            mCurrentScenario = scenario;
        }

        void setCompoundState(int state) {
            mCompoundState = state;
            onChanged();
        }

        void setScreenState(int state) {
            mScreenState = state;
            onChanged();
        }
    }

    private class MyHandler extends Handler {
        public MyHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case EventsAggregator.COMMON_MSG_SCENARIO_CHANGE: {
                    // msg.obj must carry an Integer compound id, because it is unboxed directly.
                    int compoundId = (int) msg.obj;
                    mState.setCompoundState(compoundId);
                    break;
                }
                case EventsAggregator.COMMON_MSG_SCREEN_OFF: {
                    // 99 and 98 are the screen codes that onChanged tests.
                    mState.setScreenState(99);
                    break;
                }
                case EventsAggregator.COMMON_MSG_SCREEN_ON: {
                    mState.setScreenState(98);
                    break;
                }
                case MessageType.SETTLEMENT: {
                    settlement(false);
                    break;
                }
                case MessageType.TIMING_TRIGGER: {
                    onTimingTrigger();
                    break;
                }
                case MessageType.INIT: {
                    init();
                    break;
                }
                default:
                    break;
            }
        }
    }

    //清理过期数据，只保留一周
    private void cleanStaleData() {
        // The cutoff is now minus seven days; pruning runs at each settlement before the new rows
        // are written.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE,-7);
        ThermalDurationConfigure.cleanStaleData(mContext,calendar);
    }
}
