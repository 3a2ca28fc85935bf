/*
 * Decides a single on/off casting state and announces each change with a sticky broadcast. Message
 * -34 carries an interaction flag word from which casting and camera bits are taken, and message
 * -37 carries a board temperature. After either message the three flags are combined with a
 * bitwise AND, so the state is 1 only while all three are 1. The instance is meant to be created
 * once through init and reached through getInstance.
 */
package com.miui.powerkeeper.statemachine;

import android.annotation.NonNull;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;

import java.io.PrintWriter;

public class CastingHandler extends Handler {
    public static final String BOARD_FILE = "/sys/class/thermal/thermal_message/board_sensor_temp";

    private static final String BROADCAST_ACTION = "com.miui.powerKeeper.THERMAL_CASTING_STATE_CHANGED";
    private static final String EXTRA_NAME = "state";

    /**
     * Hysteresis bounds in the units of the temperature message: above 41000 sets the temperature
     * flag and below 38000 clears it.
     */
    private static final long TRIGGER_TEMPERATURE = 41000;
    private static final long UNTRIGGER_TEMPERATURE = 38000;

    private static final long INTERACTIVE_ACTION_TYPE_CASTING = 0x2000000000000L;
    public static final int OFF = 0;
    public static final int ON = 1;
    private static CastingHandler sInstance;
    private final EventsAggregator mEventsAggregator;
    private final Context mContext;
    private int mCameraState;
    private int mCastingState;
    private int mTempState;
    private int mCurrentState;

    /**
     * With a null context the handler is built but never registered for events, so it never
     * receives updates.
     */
    public CastingHandler(Context context, @NonNull Looper looper) {
        super(looper);

        mEventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        mContext = context;
        if (mContext == null) {
            return;
        }

        mEventsAggregator.registerSmartPowerScenarioIdChanged(this);
        mEventsAggregator.registerForBoardTemperature(this);
    }

    public synchronized static CastingHandler getInstance() {
        return sInstance;
    }

    /**
     * The first call creates the instance and later calls return it, ignoring their arguments.
     */
    public synchronized static CastingHandler init(Context context, Looper looper) {
        if (sInstance == null) {
            sInstance = new CastingHandler(context, looper);
        }
        return sInstance;
    }

    private void onCameraChange(long flag) {
        mCameraState = (flag & 0x800000000000L) != 0 ? 1 : 0;
    }

    private void onCastingChange(long flag) {
        mCastingState = ((flag & INTERACTIVE_ACTION_TYPE_CASTING) != 0) ? 1 : 0;
    }

    /**
     * Broadcasts only when the combined value changes. mCurrentState starts at 0, so the first
     * broadcast is sent when all three flags first become 1.
     */
    private synchronized void onStateChange() {
        int state = mCameraState & mCastingState & mTempState;
        if (state != mCurrentState) {
            mCurrentState = state;
            sendBroadcast();
        }
    }

    /**
     * Between the bounds the flag is unchanged: 42000 sets it, a later 40000 keeps it at 1, and
     * only a reading below 38000 clears it.
     */
    private void onTempChange(int temp) {
        if (temp > TRIGGER_TEMPERATURE) {
            mTempState = 1;
        } else if (temp < UNTRIGGER_TEMPERATURE) {
            mTempState = 0;
        }
    }

    /**
     * Sticky, so a receiver registered later still gets the latest state.
     */
    private void sendBroadcast() {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(EXTRA_NAME, mCurrentState);
        mContext.sendStickyBroadcast(intent);
    }

    /**
     * Unregisters from both event sources but keeps sInstance, so init will return this same
     * instance.
     */
    public void destroy() {
        mEventsAggregator.unregisterSmartPowerScenarioIdChanged(this);
        mEventsAggregator.unregisterForBoardTemperature(this);
    }

    public void dump(PrintWriter writer) {
        writer.println("--- Casting Handler ---");
        writer.println("mCameraState: " + mCameraState);
        writer.println("mCastingState: " + mCastingState);
        writer.println("mTempState\uff1a " + mTempState);
        writer.println();
    }

    public synchronized int getCurrentState() {
        return mCurrentState;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            // 交互场景变化
            case -34:
                onCastingChange((Long) msg.obj);
                // Both flags come from the same flag word, so one message can change both at once.
                onCameraChange((Long) msg.obj);
                break;
            // 板温变化
            case -37:
                onTempChange((int) msg.obj);
                break;
            default:
                // Returns here so unknown messages do not trigger a state check or broadcast.
                return;
        }
        onStateChange();
    }
}
