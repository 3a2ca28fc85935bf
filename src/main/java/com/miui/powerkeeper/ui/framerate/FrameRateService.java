/*
 * Shows a draggable floating overlay with per-layer frame rates, the display refresh rate, board
 * temperature, per-CPU frequency and free memory, and keeps ten-minute buckets of per-layer frame
 * counters that dump() can print or clear. Three java.util.Timer threads do the sampling: FPSUtils
 * for layers, sysfs files for temperature and CPU frequency, and ActivityManager for memory. They
 * pass results through fields and messages to mHandler on the main looper, which updates the
 * views. onCreate must run first to prepare the window params; onStartCommand builds the overlay
 * and its timers only when "isVisible" is true, and always starts the frame timer. Buckets in
 * mFrameRecordList are changed under a lock on that list, and stopService cancels the timers and
 * removes the overlay.
 */
package com.miui.powerkeeper.ui.framerate;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.powerkeeper.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class FrameRateService extends Service  {
    /**
     * Bundle key that carries the formatted temperature string from the temperature timer thread
     * to mHandler.
     */
    private static final String MSG_TEMP_EXTRA = "temprature";
    /**
     * Static so getRefreshRate works without an instance; it stays 60 until onCreate reads the
     * display, then is re-read on every UPDATE_FPS_MSG.
     */
    private static float mRefreshRate = 60f;

    private static final int FPS_REFRESH_DURATION_MILLIS = 1000;
    private static final int TEMP_READ_DURATION_MILLIS = 5000;
    private static final int DEVICE_INFO_READ_DURATION_MILLIS = 1000;
    /**
     * One bucket spans 600000 ms, that is ten minutes, so 30 buckets cover at most 300 minutes.
     */
    private static final int FRAME_RECORD_DURATION_MILLIS = 1000 * 60 * 10;
    private static final int FRAME_RECORD_CAPACITY_SIZE = 30;
    /**
     * A layer whose cumulative draw count goes above this gets one toast; exactly 10000 does not
     * trigger it, 10001 does.
     */
    private static final int FRAME_COUNT_REQUIREMENT = 10000;

    private static final int UPDATE_FPS_MSG = 0;
    private static final int UPDATE_TEMP_MSG = 1;
    private static final int UPDATE_DEVICE_INFO_MSG = 2;

    /**
     * True while the charts, CPU row and drop log are hidden; new LayerInfoView rows read it so
     * they start hidden too.
     */
    private boolean mIsFold = false;
    /**
     * Comes from the "isVisible" extra. When false, no overlay is added, the temperature and
     * device-info timers never start, and the frame timer still records but posts nothing.
     */
    private boolean mIsVisible = true;

    private View mView;
    private LayoutParams mLayoutParams;
    private WindowManager mWm;
    private LayoutInflater mLayoutInflater;

    private TextView mDenistyTextView;
    private TextView mRefreshRateTextView;
    private TextView mTempTextView;
    private TextView mMemFreeTextView;
    private TextView mDropRecordsTextView;
    private ImageView mStopServiceView;
    private ImageView mFoldView;
    private LinearLayout mCpusFreqLayout;
    private LinearLayout mFpsInfoLayout;

    /**
     * Stays 0 until the first visible start, and acts as the guard that builds the CPU views only
     * once.
     */
    private int mCpusPresent = 0;
    private String[] curFreqPath;
    private float[] cpuFreq;
    private String mMemFree = "0MB";

    private Timer mFpsTimer;
    private Timer mTempratureTimer;
    private Timer mCpuFreqTimer;
    private TextView[] mCpuFreqViews;
    private String mDropRecords;
    /**
     * Running total per layer of record element 0, summed on the frame timer thread and reset only
     * by dump "-clear".
     */
    private HashMap<String, Integer> mFrameCountMap = new HashMap<>();

    /**
     * Start time of the newest bucket; a new bucket opens once more than ten minutes have passed
     * since it.
     */
    private long mUpdateTime;
    /**
     * Up to 30 buckets, oldest first, each mapping a layer name to six summed counters; the list
     * object also serves as the lock for bucket changes.
     */
    private List<HashMap<String, List<Integer>>> mFrameRecordList = new ArrayList<>();
    /**
     * Latest FPSUtils snapshot. Merging uses indexes 0 to 5, and updateLayerInfoView reads index 6
     * as fps when a list has seven entries.
     */
    private HashMap<String, List<Integer>> mCurrentFrameRecords;
    /**
     * Written by the frame timer thread; the handler removes names from it as it matches them to
     * existing rows.
     */
    private List<String> mTopLayers;
    private List<LayerInfoView> mLayerInfoViews = new ArrayList<>();
    private List<String> mToastedWindows = new ArrayList<>();

    /**
     * Reached through mHandler.post, so the Toast is built on the main thread.
     */
    private void showFrameLimitToast(String layer) {
        Toast.makeText(getApplicationContext(),
                layer + " has drew more than " + FRAME_COUNT_REQUIREMENT + " frames, you can stop current test",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Merges the newest recordNum buckets into a fresh map and prints each layer's six summed
     * counters. A count above the list size is clamped to the size. The header prints recordNum/6
     * hours and (recordNum%6+1) followed by "0" minutes, so 8 gives "during last1hours 30
     * minutes".
     */
    private void dumpFrameInfo(final PrintWriter pw, int recordNum) {
        if (recordNum > mFrameRecordList.size()) {
            pw.println("The input time entered exceeds the current number of stores.");
            recordNum = mFrameRecordList.size();
        }
        pw.println("during last" + recordNum / 6 + "hours " + (recordNum % 6 + 1) + "0 minutes");
        Map<String, List<Integer>> store = new HashMap<>();
        // Walks from index size-recordNum up to the last index, oldest first. Counting is off, and
        // first-seen layers get copied lists, so the stored buckets and totals stay unchanged.
        for (int i = recordNum; i > 0; i--) {
            mergeFrameRecordMap(store, mFrameRecordList.get(mFrameRecordList.size() - i), false);
        }
        for (Map.Entry<String, List<Integer>> entry : store.entrySet()) {
            pw.print(entry.getKey() + ": ");
            for (Integer i : entry.getValue()) {
                pw.print(i + ", ");
            }
            pw.println();
        }
    }

    /**
     * One overlay row for a layer: a 30dp strip with the name (125dp), the cumulative count (35dp)
     * and the fps (40dp), over a 50dp FPSChartView. Its vertical layout joins the base layout on
     * construction and leaves it in onDestroy.
     */
    private class LayerInfoView {
        Context mContext;
        LinearLayout mLayout;
        LinearLayout mBaseLayout;
        private String mLayerName;
        private TextView mLayerNameTextView;
        private TextView mFrameCountView;
        private TextView mFpsTextView;
        private FPSChartView mFPSChartView;

        public LayerInfoView(Context context, LinearLayout baseLayout) {
            mContext = context;
            mBaseLayout = baseLayout;
            mLayout = new LinearLayout(mContext);
            mLayout.setOrientation(LinearLayout.VERTICAL);
            mBaseLayout.addView(mLayout);

            mLayerNameTextView = new TextView(mContext);
            mLayerNameTextView.setTextSize(10);
            mLayerNameTextView.setTextColor(0xff66ff00);

            mFrameCountView = new TextView(mContext);
            mFrameCountView.setTextSize(13);
            mFrameCountView.setTextColor(0xff66ff00);

            mFpsTextView = new TextView(mContext);
            mFpsTextView.setTextSize(13);
            mFpsTextView.setTextColor(0xff66ff00);

            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.HORIZONTAL);

            // One params object is reused for each addView. LinearLayout turns these
            // non-LinearLayout params into its own copy on each call, so changing the width
            // afterwards does not resize children already added.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = (int) (30 * metrics.density);
            mLayout.addView(layout, params);

            params.width = (int) (125 * metrics.density);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.addView(mLayerNameTextView, params);

            params.width = (int) (35 * metrics.density);
            layout.addView(mFrameCountView, params);

            params.width = (int) (40 * metrics.density);
            layout.addView(mFpsTextView, params);

            mFPSChartView = new FPSChartView(mContext);
            if (mIsFold) {
                mFPSChartView.setVisibility(View.GONE);
            }
            // A width of -1 is MATCH_PARENT, so the chart spans the row.
            mLayout.addView(mFPSChartView, -1, (int) (50 * metrics.density));
        }

        public LinearLayout getLayout() {
            return mLayout;
        }

        public String getName() {
            return mLayerName;
        }

        public void onDestroy() {
            mBaseLayout.removeView(mLayout);
        }

        /**
         * Shows the name, the total from mFrameCountMap (0 for an unseen layer) and the fps. It
         * feeds the chart only when isPushFps is set, so samples for idle layers stay out of it.
         */
        public void update(String layerName, int fps, boolean isPushFps, float refreshRate) {
            mLayerName = layerName;
            mLayerNameTextView.setText(layerName);
            int count = 0;
            if (mFrameCountMap.containsKey(layerName)) {
                count = mFrameCountMap.get(layerName);
            }
            mFrameCountView.setText("" + count);
            mFpsTextView.setText(fps + "fps");
            mFPSChartView.setRefreshRate((int) refreshRate);
            if (isPushFps) {
                mFPSChartView.addFps(fps);
            }
        }
    }

    /**
     * Drags the overlay by adding the raw pointer movement since the previous event to
     * mLayoutParams. A down at (100,200) then a move to (110,195) shifts the window by +10 and -5.
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        private int x;
        private int y;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    int movedY = nowY - y;
                    int movedX = nowX - x;
                    x = nowX;
                    y = nowY;
                    mLayoutParams.x = mLayoutParams.x + movedX;
                    mLayoutParams.y = mLayoutParams.y + movedY;

                    mWm.updateViewLayout(v, mLayoutParams);
                    break;
            }

            // Returning false lets the view's own touch handling run, so the click listener that
            // toggles the buttons still fires after a tap.
            return false;
        }
    }

    /**
     * Hides the CPU row, the drop log and every row's chart; the name, count and fps text stays
     * visible.
     */
    private void foldView() {
        mCpusFreqLayout.setVisibility(View.GONE);
        mDropRecordsTextView.setVisibility(View.GONE);
        for (LayerInfoView context : mLayerInfoViews) {
            context.mFPSChartView.setVisibility(View.GONE);
        }
    }

    private void unfoldView() {
        mCpusFreqLayout.setVisibility(View.VISIBLE);
        mDropRecordsTextView.setVisibility(View.VISIBLE);
        for (LayerInfoView context : mLayerInfoViews) {
            context.mFPSChartView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads a range such as "0-7" from the present file and splits it on '-' or newline; it skips
     * the first number and returns the second plus one, here 8. On IOException it returns 0 and no
     * CPU views are built.
     */
    private int getCpusPresent() {
        BufferedReader reader = null;
        Scanner scanner = null;
        try {
            File file = new File("/sys/devices/system/cpu/present");
            reader = new BufferedReader(
                    new FileReader(file));
            scanner = new Scanner(reader).useDelimiter("[-\n]");
            scanner.nextInt();  // Skip the lowest CPU index
            return scanner.nextInt() + 1;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (scanner != null) {
                try {
                    scanner.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Starts immediately and then runs every 1000 ms off the main thread. When
     * FPSUtils.shellCommand() returns true it takes a snapshot and merges it into the buckets even
     * while hidden, but it signals the handler only if the overlay is shown.
     */
    private void startFpsTimer() {
        mFpsTimer = new Timer();
        mFpsTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (FPSUtils.shellCommand()) {
                    mTopLayers = FPSUtils.getTopLayers();
                    mCurrentFrameRecords = FPSUtils.getFrameRecords();
                    mDropRecords = FPSUtils.getDropRecords();
                    updateFrameRecord(mCurrentFrameRecords);
                    if (mIsVisible) {
                        mHandler.sendEmptyMessage(UPDATE_FPS_MSG);
                    }
                }
            }
        }, 0, FPS_REFRESH_DURATION_MILLIS);
    }

    /**
     * Every 5000 ms reads the board sensor in thousandths of a degree, so 36500 becomes "36.5°C".
     * If the read throws IOException or the file is empty, the message carries null.
     */
    private void startTempTimer() {
        mTempratureTimer = new Timer();
        mTempratureTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BufferedReader br = null;
                String curLine = null;
                try {
                    File file = new File("/sys/class/thermal/thermal_message/board_sensor_temp");
                    br = new BufferedReader(
                            new FileReader(file));
                    curLine = br.readLine();
                    if (curLine != null) {
                        long i = Long.parseLong(curLine);
                        curLine = String.format(Locale.getDefault(), "%.1f", (float) (i / 1000.0)) + "\u00b0C";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Message msg = Message.obtain();
                msg.what = UPDATE_TEMP_MSG;
                Bundle data = new Bundle();
                data.putString(MSG_TEMP_EXTRA, curLine);
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }, 0, TEMP_READ_DURATION_MILLIS);
    }

    /**
     * Divides each core's scaling_cur_freq value by 1048576, so 1804800 becomes about 1.72. A
     * failed read leaves that core's previous value in cpuFreq, and each reader is closed on its
     * own.
     */
    private void readCpuFreq() {
        for (int i = 0; i < mCpusPresent; i++) {
            FileReader fileReader = null;
            Scanner scanner = null;
            BufferedReader reader = null;
            try {
                fileReader =new FileReader(curFreqPath[i]);
                reader = new BufferedReader(fileReader);
                scanner = new Scanner(reader);
                cpuFreq[i] = scanner.nextLong() / (1024.0f * 1024.0f);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (scanner != null) {
                    try {
                        scanner.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Turns availMem from bytes into whole megabytes by integer division, so 3221225472 becomes
     * "3072MB".
     */
    private void readMemFree() {
        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(outInfo);
        mMemFree = (outInfo.availMem / 1024 / 1024) + "MB";
    }

    /**
     * Values travel through cpuFreq and mMemFree rather than the message; the message only tells
     * the handler to redraw them.
     */
    private void startDeviceInfoTimer() {
        mCpuFreqTimer = new Timer();
        mCpuFreqTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                readCpuFreq();
                readMemFree();
                mHandler.sendEmptyMessage(UPDATE_DEVICE_INFO_MSG);
            }
        }, 0, DEVICE_INFO_READ_DURATION_MILLIS);
    }

    /**
     * Called from the stop button and from onDestroy, so it can run twice. The null checks and
     * clearing mView make the second run skip the window removal.
     */
    private void stopService() {
        if (mFpsTimer != null) {
            mFpsTimer.cancel();
        }
        if (mTempratureTimer != null) {
            mTempratureTimer.cancel();
        }
        if (mCpuFreqTimer != null) {
            mCpuFreqTimer.cancel();
        }
        if (mView != null && mView.getParent() != null) {
            mWm.removeView(mView);
            mView = null;
        }
        stopSelf();
    }

    /**
     * Bound to the main looper so that timer results reach the views on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case UPDATE_FPS_MSG:
                    mRefreshRate = mWm.getDefaultDisplay().getRefreshRate();
                    mRefreshRateTextView.setText((int) mRefreshRate + "Hz");
                    // Matches rows to layers. Rows whose layer is still on top are updated and
                    // that name is taken off mTopLayers; other rows become free for reuse.
                    // Remaining layers take free rows in order, or get a new row when none is free
                    // and their record element 0 is above 1. Free rows left at the end are
                    // destroyed, so with rows A,B and top layers A,C, row B is relabeled as C.
                    if (mTopLayers.size() > 0 && mCurrentFrameRecords.size() > 0) {
                        List<LayerInfoView> unusedLayerInfoViews = new ArrayList<>();
                        for (final LayerInfoView context : mLayerInfoViews) {
                            if (mTopLayers.contains(context.getName())) {
                                updateLayerInfoView(context.getName(), context, mRefreshRate);
                                mTopLayers.remove(context.getName());
                            } else {
                                unusedLayerInfoViews.add(context);
                            }
                        }
                        for (String item : mTopLayers) {
                            List<Integer> frameRecord = mCurrentFrameRecords.get(item);
                            if (unusedLayerInfoViews.size() > 0) {
                                updateLayerInfoView(item, unusedLayerInfoViews.get(0), mRefreshRate);
                                unusedLayerInfoViews.remove(0);
                            } else if (frameRecord != null) {
                                int drawCount = frameRecord.get(0);
                                if (drawCount > 1) {
                                    LayerInfoView layerInfoView =
                                            new LayerInfoView(FrameRateService.this, mFpsInfoLayout);
                                    mLayerInfoViews.add(layerInfoView);
                                    updateLayerInfoView(item, layerInfoView, mRefreshRate);
                                }
                            }
                        }
                        if (unusedLayerInfoViews.size() > 0) {
                            for (LayerInfoView context : unusedLayerInfoViews) {
                                context.onDestroy();
                                mLayerInfoViews.remove(context);
                            }
                        }
                    }
                    // Appends the new drop lines and scrolls so the last line sits at the bottom.
                    // With 20 lines of 30px in a 300px view, 600-300 gives a scroll of 300.
                    if (mDropRecords.length() != 0) {
                        mDropRecordsTextView.append(mDropRecords);
                        int offset = mDropRecordsTextView.getLineCount() * mDropRecordsTextView.getLineHeight();
                        if (offset > mDropRecordsTextView.getHeight()) {
                            offset = offset - mDropRecordsTextView.getHeight();
                            mDropRecordsTextView.scrollTo(0, offset);
                        } else {
                            mDropRecordsTextView.scrollTo(0, 0);
                        }
                    }
                    break;

                case UPDATE_TEMP_MSG:
                    Bundle data = msg.getData();
                    mTempTextView.setText(data.getString(MSG_TEMP_EXTRA));
                    break;

                case UPDATE_DEVICE_INFO_MSG:
                    for (int i = 0; i < mCpusPresent; i++) {
                        mCpuFreqViews[i].setText(
                                String.format("%.2f", cpuFreq[i]) + " ");
                    }
                    mMemFreeTextView.setText(mMemFree);
                    break;
            }
        }

    };

    /**
     * Falls back to the truncated refresh rate, such as "120fps" at 120.0 Hz, when the layer has
     * no record or a record without seven entries. Otherwise it shows index 6 and feeds the chart
     * only when element 0 is above 0.
     */
    private void updateLayerInfoView(String layerName, LayerInfoView layerInfoView, float refreshRate) {
        List<Integer> frames = mCurrentFrameRecords.get(layerName);
        boolean isPushFps = false;
        int fps = (int) refreshRate;
        if (frames != null && frames.size() == 7) {
            fps = frames.get(6);
            if (frames.get(0) > 0) {
                isPushFps = true;
            }
        }
        layerInfoView.update(layerName, fps, isPushFps, refreshRate);
    }

    /**
     * Skips an empty snapshot, so no bucket opens from it. It needs at least one bucket in the
     * list, which onStartCommand and dump "-clear" add before frames arrive. Adding a 31st bucket
     * drops the oldest, so the list keeps the last 30.
     */
    private void updateFrameRecord(HashMap<String, List<Integer>> map) {
        if (map.isEmpty()) {
            return;
        }

        synchronized (mFrameRecordList) {
            if ((System.currentTimeMillis() - mUpdateTime) > FRAME_RECORD_DURATION_MILLIS) {
                HashMap<String, List<Integer>> item = new HashMap<>();
                mFrameRecordList.add(item);
                if (mFrameRecordList.size() > FRAME_RECORD_CAPACITY_SIZE) {
                    mFrameRecordList.remove(0);
                }
                mUpdateTime = System.currentTimeMillis();
            }
            mergeFrameRecordMap(mFrameRecordList.get(mFrameRecordList.size() - 1), map, true);
        }
    }

    /**
     * For each layer, adds the first six counters into store; a first-seen layer gets a new list
     * copied from those six. Each item list needs at least six entries. With shouldCounting it
     * also adds element 0 to the running total and queues a toast once per layer past the limit.
     */
    private void mergeFrameRecordMap(Map<String, List<Integer>> store,
            Map<String, List<Integer>> item, final boolean shouldCounting) {
        List<Integer> curFrames;
        List<Integer> itemFrames;
        SystemClock.uptimeMillis();
        for (Map.Entry<String, List<Integer>> entry : item.entrySet()) {
            String window = entry.getKey();
            itemFrames = entry.getValue();
            if (store.containsKey(window)) {
                curFrames = store.get(window);
                for (int i = 0; i < 6; i++) {
                    int count = curFrames.get(i) + itemFrames.get(i);
                    curFrames.set(i, count);
                }
            } else {
                curFrames = new ArrayList<>();
                curFrames.addAll(itemFrames.subList(0, 6));
            }
            store.put(window, curFrames);
            if (shouldCounting) {
                if (!mFrameCountMap.containsKey(window)) {
                    mFrameCountMap.put(window, 0);
                }
                mFrameCountMap.put(window, mFrameCountMap.get(window) + itemFrames.get(0));
                if (mFrameCountMap.get(window) > (FRAME_COUNT_REQUIREMENT)
                        && !mToastedWindows.contains(window)) {
                    mHandler.post(() -> showFrameLimitToast(window));
                    mToastedWindows.add(window);
                }
            }
        }
    }

    /**
     * Clients can only start the service; a bind attempt throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Sets the overlay window params. It is an application overlay 200dp wide at (5,50) from the
     * top-left; not focusable, and not touch-modal so touches outside it reach the apps below. It
     * also starts the first bucket's ten-minute clock.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mRefreshRate = mWm.getDefaultDisplay().getRefreshRate();

        mLayoutParams = new LayoutParams();
        mLayoutParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.TOP | Gravity.START;
        mLayoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                | LayoutParams.FLAG_NOT_TOUCH_MODAL;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mLayoutParams.width = (int) (200 * metrics.density);
        mLayoutParams.height = LayoutParams.WRAP_CONTENT;
        mLayoutParams.x = 5;
        mLayoutParams.y = 50;

        mLayoutInflater = LayoutInflater.from(this);

        mUpdateTime = System.currentTimeMillis();
    }

    /**
     * A repeat start while the frame timer exists returns at once, so views and timers are never
     * duplicated. A null intent keeps the previous visibility.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mFpsTimer != null) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (intent != null) {
            mIsVisible = intent.getBooleanExtra("isVisible", true);
        }
        if (mIsVisible) {
            mView = mLayoutInflater.inflate(R.layout.floating_layout, null);
            mView.setOnTouchListener(new FloatingOnTouchListener());

            mTempTextView = mView.findViewById(R.id.temp_button);
            mDenistyTextView = mView.findViewById(R.id.display_metrics);
            mRefreshRateTextView = mView.findViewById(R.id.refresh_rate);
            mMemFreeTextView = mView.findViewById(R.id.memfree_button);
            mDropRecordsTextView = mView.findViewById(R.id.drop_records);
            mDropRecordsTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
            mStopServiceView = mView.findViewById(R.id.stop_service);
            mFoldView = mView.findViewById(R.id.fold_up_view);

            mFpsInfoLayout = mView.findViewById(R.id.layer_fps_layout);
            mCpusFreqLayout = mView.findViewById(R.id.cpu_freq_layout);
            mWm.addView(mView, mLayoutParams);
            // The CPU count, paths and views are created once; later visible starts reuse them.
            if (mCpusPresent == 0) {
                // init cpu frequency views
                mCpusPresent = getCpusPresent();
                cpuFreq = new float[mCpusPresent];
                curFreqPath = new String[mCpusPresent];
                mCpuFreqViews = new TextView[mCpusPresent];
                for (int i = 0; i < mCpusPresent; i++) {
                    curFreqPath[i] = "/sys/devices/system/cpu/cpu" + i
                            + "/cpufreq/scaling_cur_freq";
                    mCpuFreqViews[i] = new TextView(mView.getContext());
                    mCpuFreqViews[i].setTextSize(10);
                    mCpuFreqViews[i].setBackgroundColor(0xffcc6699);
                    mCpuFreqViews[i].setTextColor(0xffffffff);
                    mCpusFreqLayout.addView(mCpuFreqViews[i]);
                }
            }

            // A tap on the overlay toggles the stop and fold buttons on their own, each between
            // visible and gone.
            mView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mStopServiceView.getVisibility() != View.VISIBLE) {
                        mStopServiceView.setVisibility(View.VISIBLE);
                    } else {
                        mStopServiceView.setVisibility(View.GONE);
                    }
                    if (mFoldView.getVisibility() != View.VISIBLE) {
                        mFoldView.setVisibility(View.VISIBLE);
                    } else {
                        mFoldView.setVisibility(View.GONE);
                    }
                }
            });

            mStopServiceView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopService();
                }
            });

            mFoldView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsFold) {
                        unfoldView();
                        mIsFold = false;
                    } else {
                        foldView();
                        mIsFold = true;
                    }
                    // Negating scaleY flips the fold icon vertically on every toggle, to match the
                    // folded state.
                    mFoldView.setScaleY(-mFoldView.getScaleY());
                }
            });

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            mDenistyTextView.setText(metrics.widthPixels + "x" + metrics.heightPixels);
            float refreshRate = mWm.getDefaultDisplay().getRefreshRate();
            mRefreshRateTextView.setText((int) refreshRate + "Hz");

            startTempTimer();
            startDeviceInfoTimer();
        }

        // Gives updateFrameRecord a newest bucket to merge into before the first snapshot arrives.
        HashMap<String, List<Integer>> item = new HashMap<>();
        mFrameRecordList.add(item);

        startFpsTimer();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopService();
        super.onDestroy();
    }

    /**
     * Service dump hook. "-clear" resets the buckets, totals and toasted names under the lock and
     * opens a fresh bucket; no arguments dumps every bucket. "-t H" dumps H*6 ten-minute buckets,
     * truncated, so "-t 1.5" dumps 9; an unparsable H prints "Illegal number!".
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        String msg;
        if (args.length == 1 && args[0].equals("-clear")) {
            synchronized (mFrameRecordList) {
                mFrameRecordList.clear();
                mFrameCountMap.clear();
                mToastedWindows.clear();
                mUpdateTime = System.currentTimeMillis();
                HashMap<String, List<Integer>> item = new HashMap<>();
                mFrameRecordList.add(item);
            }
            msg = "Clear complete.";
        } else if (args.length == 0) {
            dumpFrameInfo(writer, mFrameRecordList.size());
            return;
        } else if (args.length == 2 && args[0].equals("-t")) {
            msg = "Illegal number!";
            try {
                dumpFrameInfo(writer, (int) (Float.parseFloat(args[1]) * 6));
                return;
            } catch (NumberFormatException e) {
            }
        } else {
            msg = "Bad command!";
        }
        writer.println(msg);
    }

    /**
     * Returns the static value last read by any instance, or 60 before the first read.
     */
    public static final float getRefreshRate() {
        return mRefreshRate;
    }
}
