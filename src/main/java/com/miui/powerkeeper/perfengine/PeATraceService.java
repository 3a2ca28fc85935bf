/*
 * Shows a draggable floating overlay with a trace button and an upload button, and turns tracing
 * on or off by writing the mcd.extra.params system property and then asking init to start
 * mcd_init. Button taps become messages on a main-thread Handler. The handler's start and stop
 * steps also set the trace button's checked state, which later taps read to choose between start
 * and stop. After a stop, mIsReadyTrace stays false until a save message fires 2.5 seconds later,
 * and until then start requests only show a toast.
 */
package com.miui.powerkeeper.perfengine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.miui.powerkeeper.R;

public class PeATraceService extends Service {
    private static final String TAG = "PeATraceService";

    private static final int MSG_PERFENGINE_ATRACE_START = 1;
    private static final int MSG_PERFENGINE_ATRACE_STOP = 2;
    private static final int MSG_PERFENGINE_ATRACE_SAVE = 3;

    /**
     * Milliseconds between posting a stop and posting the save message that lets tracing be
     * started again.
     */
    private static final int PERFENGINE_SAVE_DURATION = 2500;

    private static final int PERFENGINE_ATRACE_ENABLE = 1;
    private static final int PERFENGINE_ATRACE_DISABLE = 0;

    /**
     * False from a stop request until its delayed save message runs; while false, a tap on the
     * unchecked trace button only shows the saving toast.
     */
    private volatile boolean mIsReadyTrace = true;

    private WindowManager mWindowManager = null;
    private View mFloatWindow = null;
    private WindowManager.LayoutParams mParams = null;
    private Handler mHandler = null;

    private ATraceButton mBtnTrace = null;
    private ATraceButton mBtnUpload = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The handler is created before the window because the click processors set up in
        // createFloatWindow post messages to it.
        initHandler();
        createFloatWindow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (null != mFloatWindow) {
            mWindowManager.removeView(mFloatWindow);
        }
    }

    private void initHandler() {

        if (null != mHandler) {
            return;
        }

        // The no-argument Handler binds to the looper of the creating thread, here the main thread
        // from onCreate, so the trace steps and button state changes run there in posting order.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_PERFENGINE_ATRACE_START:
                        startATrace();
                        break;
                    case MSG_PERFENGINE_ATRACE_STOP:
                        stopATrace();
                        break;
                    case MSG_PERFENGINE_ATRACE_SAVE:
                        mIsReadyTrace = true;
                        showToast(R.string.atrace_saved);
                        break;
                }

            }
        };
    }

    private void createFloatWindow() {
        mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mFloatWindow = LayoutInflater.from(this).inflate(R.layout.atrace_popup, null);
        mBtnTrace = (ATraceButton) mFloatWindow.findViewById(R.id.tr_btn);
        mBtnTrace.setClickProcessor(new ATraceButton.ClickProcessor() {
            @Override
            public void processClickEvent() {
                // The checked state is set only by startATrace and stopATrace, so unchecked means
                // no trace is running and a tap starts one, while checked means a tap stops it.
                if (!mBtnTrace.isChecked()) {
                    sendStartATraceMsg();
                } else {
                    showToast(R.string.atrace_saving);
                    sendStopATraceMsg();
                }
            }
        });
        mBtnUpload = (ATraceButton) mFloatWindow.findViewById(R.id.up_btn);
        mBtnUpload.setClickProcessor(new ATraceButton.ClickProcessor() {
            @Override
            public void processClickEvent() {
                uploadATrace();
            }
        });
        mFloatWindow.setOnTouchListener(new LayoutTouchListener());
        mBtnTrace.setOnTouchListener(new ButtonTouchListener(mBtnTrace));
        mBtnUpload.setOnTouchListener(new ButtonTouchListener(mBtnUpload));

        mWindowManager.addView(mFloatWindow, mParams);
    }

    private void sendStartATraceMsg() {
        int id = R.string.atrace_start;
        // A save is still pending, so no start message is posted and the user is told tracing is
        // still being saved.
        if (!mIsReadyTrace) {
            id = R.string.atrace_saving;
        } else {
            sendATraceMsgDelayed(MSG_PERFENGINE_ATRACE_START, PERFENGINE_ATRACE_ENABLE,0);
        }
        showToast(id);
    }

    private void sendStopATraceMsg() {
        // Cleared before anything is posted so a start tap arriving in the next 2.5 seconds is
        // refused.
        mIsReadyTrace = false;
        // Drops a stop that has not been handled yet, so two quick taps queue only one STOP.
        clearMessage(MSG_PERFENGINE_ATRACE_STOP);

        sendATraceMsgDelayed(MSG_PERFENGINE_ATRACE_STOP, 0, 0);
        // Handled 2500 ms after posting; it sets mIsReadyTrace back to true and shows the saved
        // toast.
        sendATraceMsgDelayed(MSG_PERFENGINE_ATRACE_SAVE, -1, PERFENGINE_SAVE_DURATION);
    }

    private void clearMessage(int msgType) {
        mHandler.removeMessages(msgType);
    }

    private void sendATraceMsgDelayed(int msgType, int arg1, int delayTime) {
        Message msg = Message.obtain();
        msg.what = msgType;
        msg.arg1 = arg1;
        msg.obj = null;
        mHandler.sendMessageDelayed(msg, delayTime);
    }

    private void startATrace() {
        Log.i(TAG, "startATrace");

        mBtnTrace.setChecked(true);
        // The argument property is written before ctl.start so it is already set when init starts
        // mcd_init; stopATrace uses the same pair with 0.
        SystemProperties.set("mcd.extra.params", "sudebug atrace 1");
        SystemProperties.set("ctl.start", "mcd_init");
    }

    private void stopATrace() {
        Log.i(TAG, "stopATrace");

        mBtnTrace.setChecked(false);
        SystemProperties.set("mcd.extra.params", "sudebug atrace 0");
        SystemProperties.set("ctl.start", "mcd_init");
    }

    private void uploadATrace() {
        Log.i(TAG, "uploadATrace");
    }

    private void showToast(int id) {
        Toast.makeText(this, id, 1000).show();
    }

    /**
     * Drags the overlay: on down it records the window position and the raw touch point, and on
     * each move it places the window at the start position plus the finger's offset.
     */
    private class LayoutTouchListener implements View.OnTouchListener {
        private int initialX;
        private int initialY;
        private int touchDownX;
        private int touchDownY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = mParams.x;
                    initialY = mParams.y;
                    touchDownX = (int) event.getRawX();
                    touchDownY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Raw screen coordinates are used because the view itself moves. Example:
                    // window at (50, 80), down at (200, 300), move to (230, 290) gives window (80,
                    // 70).
                    mParams.x = initialX + (int) (event.getRawX() - touchDownX);
                    mParams.y = initialY + (int) (event.getRawY() - touchDownY);

                    mWindowManager.updateViewLayout(mFloatWindow, mParams);
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Drags the window like LayoutTouchListener and also detects clicks: an up event calls
     * processClick only if no move in the gesture went more than MAX_CLICK_DISTANCE pixels from
     * the down point.
     */
    private class ButtonTouchListener implements View.OnTouchListener {
        private static final int MAX_CLICK_DISTANCE = 15;

        private ATraceButton mBtn = null;
        private int initialX;
        private int initialY;
        private int touchDownX;
        private int touchDownY;
        private boolean isTouchEvent = false;

        public ButtonTouchListener(ATraceButton button) {
            mBtn = button;
        }

        private int distance(int x1, int y1, int x2, int y2) {
            int dx = x1 - x2;
            int dy = y1 - y2;

            return (int) Math.sqrt(dx * dx + dy * dy);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = mParams.x;
                    initialY = mParams.y;
                    touchDownX = (int) event.getRawX();
                    touchDownY = (int) event.getRawY();

                    isTouchEvent = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (!isTouchEvent && (null != mBtn)) {
                        mBtn.processClick();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    mParams.x = initialX + (int) (event.getRawX() - touchDownX);
                    mParams.y = initialY + (int) (event.getRawY() - touchDownY);

                    mWindowManager.updateViewLayout(mFloatWindow, mParams);

                    // Example: down at (100, 100), move to (112, 110): sqrt(244) is about 15.6,
                    // truncated to 15, not over 15, so still a click; a move to (113, 110) gives
                    // 16 and marks a drag until the next down.
                    if (distance(touchDownX, touchDownY, (int) event.getRawX(), (int) event.getRawY()) > MAX_CLICK_DISTANCE) {
                        isTouchEvent = true;
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    }

}
