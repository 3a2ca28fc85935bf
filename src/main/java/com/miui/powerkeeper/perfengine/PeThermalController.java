/*
 * Turns each perfThermalBreakAcquire(param) call into a timed thermal-break window: an enable
 * message is posted at once and a disable message param ms later, both on a private HandlerThread.
 * For each message, that thread opens a fresh LocalSocket to a reserved-namespace socket, writes
 * the value as one character, and closes the socket again. openThermalBreak merges overlapping
 * requests, so an open window is extended instead of being closed and reopened. Calls are ignored
 * while mIsEnable is false or when ro.boot.factorybuild is "1".
 */
package com.miui.powerkeeper.perfengine;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemProperties;
import android.os.Trace;
import android.util.Log;

import java.io.PrintWriter;

import miui.os.Build;

public class PeThermalController implements IPeCloud {
    private static final String TAG = "PeThermalController";

    private static final int MSG_THERMAL_BREAK_START = 1;
    private static final int MSG_THERMAL_BREAK_STOP = 2;
    private static final int THERMAL_BREAK_ENABLE = 1;
    private static final int THERMAL_BREAK_DISABLE = 0;
    private static final String KEY_THERMALBREAK_TAG = "thermal_break";
    private static final String KEY_THERMALBREAK_ENABLED = "fucSwitch";
    private static final String KEY_THERMALBREAK_PARAM = "param";
    private static final String SOCKET_ADDRESS = "thermal-perfd-recv-client";

    /**
     * Created once in the constructor. All socket work runs on its thread, so mSocket is only used
     * there.
     */
    private Handler mHandler = null;
    private LocalSocket mSocket = null;
    private LocalSocketAddress mAddress = null;
    private Context mContext = null;
    /**
     * Time of the latest request, read only by the debug duration log.
     */
    private long startTimeMillis = 0;
    /**
     * Volatile, so a value written on another thread is seen by perfThermalBreakAcquire.
     */
    private volatile boolean mIsEnable = false;

    public PeThermalController(Context context) {
        mContext = context;
        initHandler();
        PeCloudManager.getInstance(mContext).registerCloudUpdateListener(this);
    }

    /**
     * Ignores cfg and reports success.
     */
    @Override
    public boolean update(String cfg) {
        return true;
    }

    private void initHandler() {
        // Returns early so a second call does not start another thread.
        if (mHandler != null) return;

        HandlerThread thermalHandler = new HandlerThread("PeThermalBreak");
        thermalHandler.start();
        mHandler = new Handler(thermalHandler.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_THERMAL_BREAK_START:
                    // Both codes do the same thing: send arg1, which is 1 to enable or 0 to
                    // disable.
                    case MSG_THERMAL_BREAK_STOP: {
                        sendToThermal(msg.arg1);
                        break;
                    }
                }
            }
        };
    }

    private void clearAllMessages() {
        mHandler.removeMessages(MSG_THERMAL_BREAK_START);
        mHandler.removeMessages(MSG_THERMAL_BREAK_STOP);
    }

    private void openThermalBreak() {
        // A pending stop with no pending start means the enable was already sent and the window is
        // still open. The stop is dropped and the caller's new delayed stop extends the window.
        // Example: acquire(3000) at 0 ms sends 1 and queues 0 for 3000 ms; acquire(5000) at 1000
        // ms sends nothing new and moves the 0 to 6000 ms.
        if (!mHandler.hasMessages(MSG_THERMAL_BREAK_START) && mHandler.hasMessages(MSG_THERMAL_BREAK_STOP)) {
            //there is no msg open thermalbreak, but close thermalbreak delay msg exists
            //just do not open thermalbreak and remove close thermalbreak delay msg
            clearAllMessages();
            return;
        }
        // Otherwise either nothing is pending or a start is still queued. Both cases are cleared
        // and one fresh start is posted, so at most one start and one stop are queued at a time.
        clearAllMessages();
        Message msg = Message.obtain();
        msg.what = MSG_THERMAL_BREAK_START;
        msg.arg1 = THERMAL_BREAK_ENABLE;
        mHandler.sendMessage(msg);
    }

    /**
     * param is the delay in ms before the disable is sent. openThermalBreak has just cleared older
     * stops, so this is the only stop queued.
     */
    private void closeThermalBreak(int param) {
        Message msg = Message.obtain();
        msg.what = MSG_THERMAL_BREAK_STOP;
        msg.arg1 = THERMAL_BREAK_DISABLE;
        mHandler.sendMessageDelayed(msg, param);
    }

    /**
     * A new socket is built for each send because sendToThermal closes it; the address is created
     * once and reused. Returns false on any connect error, and that message's value is then not
     * sent.
     */
    private boolean initSocket() {
        try {
            mSocket = new LocalSocket();
            if (mAddress == null)
                mAddress = new LocalSocketAddress(SOCKET_ADDRESS, LocalSocketAddress.Namespace.RESERVED);
            mSocket.connect(mAddress);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "initSocket exception for : " + e.toString());
            return false;
        }
    }

    private void sendToThermal(int param) {

        if (!initSocket()) {
            Log.e(TAG, "Some errors occurs during socket connection, fail to connect!");
            return;
        }

        if (Build.IS_DEBUGGABLE) {
            Trace.traceBegin(64L, "PeThermalBreak.sendToThermal");
        }

        PrintWriter out = null;
        try {
            out = new PrintWriter(mSocket.getOutputStream());
            // PrintWriter.write(int) writes one character with that code, so the peer receives
            // character 1 or 0, not the digit text.
            out.write(param);
            out.flush();
            if (Build.IS_DEBUGGABLE) {
                // Time from the request in sendMessage to this write. For the disable message it
                // includes the param delay.
                Log.e(TAG, "duration : " + (System.currentTimeMillis() - startTimeMillis));
            }
        } catch (Exception e) {
            Log.e(TAG, "sendToThermal exception for : " + e.toString());
        } finally {
            try {
                if (out != null) out.close();
                // The writer and socket are closed and mSocket is cleared after every send,
                // whether it succeeded or not, so the next send reconnects.
                if (mSocket != null) mSocket.close();
            } catch (Exception e) {
                Log.e(TAG, "sendToThermal exception for : " + e.toString());
            } finally {
                mSocket = null;
            }
        }

        if (Build.IS_DEBUGGABLE) {
            Trace.traceEnd(64L);
        }
    }

    private void sendMessage(int param) {
        if (Build.IS_DEBUGGABLE) {
            Trace.traceBegin(64L, "PeThermalBreak.sendMessage");
        }
        startTimeMillis = System.currentTimeMillis();//just for debug
        openThermalBreak();
        closeThermalBreak(param);
        if (Build.IS_DEBUGGABLE) {
            Trace.traceEnd(64L);
        }
    }

    /**
     * synchronized, so the check, clear and post steps of two callers in openThermalBreak and
     * closeThermalBreak do not interleave.
     */
    public synchronized void perfThermalBreakAcquire(int param) {
        if (!mIsEnable) return;
        // An absent property reads as empty and counts as not factory mode.
        boolean isFactoryMode = SystemProperties.get("ro.boot.factorybuild", "").equals("1");
        if (!isFactoryMode)
            sendMessage(param);
    }
}
