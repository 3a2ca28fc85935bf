/*
 * Shows battery current as a floating overlay and keeps it sampled over time. onCreate builds
 * overlay layout parameters sized for the current orientation. onStartCommand inflates and
 * attaches the view once, wires the spinners and starts two timers. The sampling timer reads
 * current on a timer thread and posts it to a main-looper Handler, which feeds
 * CurrentFloatingView; the second timer reads the view's average and posts a message that updates
 * a label. stopService cancels both timers, detaches the overlay and stops the service, and it
 * runs from the close button and from onDestroy.
 */
package com.miui.powerkeeper.ui.framerate;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miui.powerkeeper.R;

import java.util.Timer;
import java.util.TimerTask;

public class CurrentFloatingService extends Service implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    /**
     * Period in milliseconds of the sampling timer; the next field is the period of the
     * average-refresh timer.
     */
    private static int mCurrentReadingFreq = 1000; // 1s
    private static int mAvgCurrentFetchingFreq = 5000; // 5s

    private WindowManager mWm;
    /**
     * TYPE_0 is the interactive panel with background and settings; TYPE_1 is a touch-through
     * panel configured from the intent's "params" bundle.
     */
    int mViewType = TYPE_0;
    View mView;
    private WindowManager.LayoutParams mLayoutParams;
    private LayoutInflater mLayoutInflater;
    CurrentFloatingView mCurrentFloatingView;
    Timer mTimer;
    Timer mAverageCurrentTimer;
    /**
     * Written by the average timer's thread and read on the main thread when the Handler shows it.
     */
    int mAvgCurrent;
    /**
     * The elapsed time sent with each sample is measured from this wall-clock start; reset moves
     * it to now.
     */
    long mStartTime;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.START | Gravity.TOP;
        // Not focusable and not touch-modal, so touches outside the panel reach the apps below it.
        mLayoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            mLayoutParams.height = LayoutParams.MATCH_PARENT;
            // 336 dp converted to pixels, for example density 3.0 gives 1008 px; landscape fixes
            // the width, portrait fixes the height.
            mLayoutParams.width = (int) (dm.density * 336);
        } else {
            mLayoutParams.width = LayoutParams.MATCH_PARENT;
            mLayoutParams.height = (int) (dm.density * 336);
        }
        mLayoutParams.x = 0;
        // Places the portrait panel near the bottom, for example with heightPixels 2400 and height
        // 1008: y = 2400 - 1008 - 150 = 1242.
        mLayoutParams.y = dm.heightPixels - mLayoutParams.height - 150;

        mLayoutInflater = LayoutInflater.from(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only one overlay exists at a time: once mView is set, later start commands skip
        // inflating and attaching.
        if (mView != null) {
            return super.onStartCommand(intent, flags, startId);
        }
        mViewType = TYPE_0;
        if (intent != null) {
            mViewType = intent.getIntExtra("type", 0);
        }

        mView = mLayoutInflater.inflate(R.layout.current_floating_layout, null);
        mView.setOnTouchListener(new FloatingOnTouchListener());
        mCurrentFloatingView = mView.findViewById(R.id.current_view);
        if (mViewType == TYPE_1) {
            Bundle params = intent.getBundleExtra("params");
            if (params != null) {
                configParams(params);
            }
            // Adding the not-touchable flag stops this panel receiving touches, so it cannot be
            // dragged; the settings label is hidden and the secondary average label shown.
            mLayoutParams.flags |= LayoutParams.FLAG_NOT_TOUCHABLE;
            mView.findViewById(R.id.settings_lable).setVisibility(View.GONE);
            mView.findViewById(R.id.average_current_1).setVisibility(View.VISIBLE);
        } else {
            if (mViewType == TYPE_0) {
                mView.setBackgroundResource(R.drawable.current_floating_bg);
            } else {
                stopService();
            }
        }
        mWm.addView(mView, mLayoutParams);
        configInitView();
        // The start time is set just before the timers, so the first sample, which runs
        // immediately, reports an elapsed time near 0.
        mStartTime = System.currentTimeMillis();
        scheduleTimer();
        scheduleAverageCurrentTimer();
        return super.onStartCommand(intent, flags, startId);
    }

    private void configInitView() {
        Spinner v = mView.findViewById(R.id.time_ticks);
        v.setOnItemSelectedListener(this);
        // The chosen positions are the initial entries; the resulting onItemSelected callbacks
        // copy each entry's number into the view.
        v.setSelection(3);

        v = mView.findViewById(R.id.time_units);
        v.setOnItemSelectedListener(this);
        v.setSelection(3);

        v = mView.findViewById(R.id.current_ticks);
        v.setOnItemSelectedListener(this);
        v.setSelection(3);

        v = mView.findViewById(R.id.current_units);
        v.setOnItemSelectedListener(this);
        v.setSelection(4);
    }

    private void configParams(Bundle params) {
        if (mCurrentFloatingView == null) {
            return;
        }
        // Each missing key falls back to the view's default constant.
        mCurrentFloatingView.setmTimeTicks(params.getInt("time_tick", CurrentFloatingView.DEF_TIME_TICKS));
        mCurrentFloatingView.setmTimeUnits(params.getInt("time_unit", CurrentFloatingView.DEF_TIME_UNITS));
        mCurrentFloatingView.setmCurrentTicks(params.getInt("current_tick", CurrentFloatingView.DEF_CURRENT_TICKS));
        mCurrentFloatingView.setmCurrentUnits(params.getInt("current_unit", CurrentFloatingView.DEF_CURRENT_UNITS));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                stopService();
                break;

            case R.id.reset:
                reset();
                break;

            case R.id.config:
                config();
                break;
        }
    }

    private void config() {
        View tl = mView.findViewById(R.id.time_linear);
        View cl = mView.findViewById(R.id.current_linear);

        // The time row's visibility decides the new state, and the current row is set to match, so
        // the two rows toggle together.
        int v = tl.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        tl.setVisibility(v);
        cl.setVisibility(v);
    }

    void stopService() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mAverageCurrentTimer != null) {
            mAverageCurrentTimer.cancel();
        }
        // Removes the view only while it is attached, and clears mView so a later start can attach
        // a new one; the close button followed by onDestroy therefore removes it once.
        if (mView != null && mView.getParent() != null) {
            mWm.removeView(mView);
            mView = null;
        }
        stopSelf();
    }

    public static int getBatteryCurrent(Context context, int type) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(BATTERY_SERVICE);
        if (batteryManager == null) {
            return 0;
        }
        // CURRENT_NOW is reported in microamperes, so dividing by 1000 gives milliamperes to match
        // the "mA" labels; integer division truncates, for example 1,250,700 becomes 1250.
        return batteryManager.getIntProperty(type) / 1000;
    }

    private void reset() {
        if (mCurrentFloatingView == null) {
            return;
        }

        // Restarts the elapsed-time base and zeroes the shown average while the view clears its
        // stored samples.
        mStartTime = System.currentTimeMillis();
        mAvgCurrent = 0;
        mCurrentFloatingView.resetCurrentData();
    }

    private class FloatingOnTouchListener implements View.OnTouchListener {
        private int x;
        private int y;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                // DOWN records the raw screen position; each MOVE adds only the step since the
                // previous event, for example a move from 100 to 130 adds 30 to the panel's x.
                case MotionEvent.ACTION_DOWN: {
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    x = nowX;
                    y = nowY;
                    mLayoutParams.x = mLayoutParams.x + movedX;
                    mLayoutParams.y = mLayoutParams.y + movedY;

                    mWm.updateViewLayout(view, mLayoutParams);
                    break;
                }

                default:
                    break;
            }
            // The event is not consumed, so the view's own touch handling still runs.
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A change without a new orientation is ignored; otherwise the view is detached and
        // re-attached with the other side fixed, keeping its x and y.
        if (mLastOrientation == newConfig.orientation) {
            return;
        }
        mLastOrientation = newConfig.orientation;
        mWm.removeView(mView);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLayoutParams.height = LayoutParams.MATCH_PARENT;
            mLayoutParams.width = (int) (dm.density * 336);
        } else {
            mLayoutParams.width = LayoutParams.MATCH_PARENT;
            mLayoutParams.height = (int) (dm.density * 336);
        }
        mWm.addView(mView, mLayoutParams);
    }

    int mLastOrientation;
    /**
     * Runs on the main looper, so samples taken on timer threads reach the views on the UI thread;
     * what 0 carries a sample and what 1 refreshes the average label.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    Bundle data = msg.getData();
                    if (mCurrentFloatingView == null) {
                        return;
                    }
                    int time = data.getInt("time");
                    // 24 * 60000 ms is 24 minutes; a later sample clears all data and is itself
                    // dropped.
                    if (time > 24 * 60000) {
                        reset();
                        break;
                    }

                    mCurrentFloatingView.updateCurrentData(time, data.getInt("current"));
                    break;
                }

                case 1:
                    if (mView == null) {
                        break;
                    }
                    if (mViewType == TYPE_0) {
                        ((TextView)mView.findViewById(R.id.average_current)).setText(mAvgCurrent + " mA");
                    } else if (mViewType == TYPE_1) {
                        ((TextView) mView.findViewById(R.id.average_current_1)).setText("AvgCur: " + mAvgCurrent + " mA");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private void scheduleTimer() {
        mTimer = new Timer();
        // Runs first with no delay, then about every mCurrentReadingFreq ms, on the Timer's own
        // thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int current = getBatteryCurrent(CurrentFloatingService.this, BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                Message message = Message.obtain();
                message.what = 0;
                Bundle data = new Bundle();
                // Elapsed milliseconds cast to int; the 24-minute reset keeps this far below the
                // int range.
                data.putInt("time", (int) (System.currentTimeMillis() - mStartTime));
                data.putInt("current", current);
                message.setData(data);
                mHandler.sendMessage(message);
            }
        }, 0, mCurrentReadingFreq);
    }

    private void scheduleAverageCurrentTimer() {
        mAverageCurrentTimer = new Timer();
        // First run after 1000 ms, then every mAvgCurrentFetchingFreq ms.
        mAverageCurrentTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reads the average directly from the timer thread; only the label update is
                // handed to the Handler.
                mAvgCurrent = mCurrentFloatingView.getAverageCurrent();
                mHandler.sendEmptyMessage(1);
            }
        }, 1000, mAvgCurrentFetchingFreq);
    }

    @Override
    public void onDestroy() {
        stopService();
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Selections arriving before the chart view exists are ignored.
        if (mCurrentFloatingView == null) {
            return;
        }
        switch (parent.getId()) {
            case R.id.time_ticks:
                // Each spinner entry's text is parsed as an integer, so the entries must be
                // numeric strings.
                mCurrentFloatingView.setmTimeTicks(Integer.valueOf(parent.getItemAtPosition(position).toString()));
                break;

            case R.id.time_units:
                mCurrentFloatingView.setmTimeUnits(Integer.valueOf(parent.getItemAtPosition(position).toString()));
                break;

            case R.id.current_ticks:
                mCurrentFloatingView.setmCurrentTicks(Integer.valueOf(parent.getItemAtPosition(position).toString()));
                break;

            case R.id.current_units:
                mCurrentFloatingView.setmCurrentUnits(Integer.valueOf(parent.getItemAtPosition(position).toString()));
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
