/*
 * Combines two inputs into one state: a bitmask from smart power scenario events, and whether the
 * foreground package is in a fixed set. Event -34 updates mFloatState from the mask. Event -9
 * updates mGameState from the package. After either event, onCurrentStateChanged recomputes the
 * state from both flags. Other events return without pushing anything. init may add one more
 * package and registers both event sources; uninstall removes both registrations.
 */
package com.miui.powerkeeper.thermal.listener;

import android.os.Build;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;

import java.util.HashSet;
import java.util.Set;

import miui.process.ForegroundInfo;

public class SpecialCScenarioListener extends ElementListener {
    private static final int STATE_FLOAT_VIDEO = 1;
    private static final int STATE_COMPOUND_GAME = 2;
    /**
     * Both flags start false, which matches the initial state of 99.
     */
    private boolean mGameState = false;
    private boolean mFloatState = false;

    /**
     * Built in the constructor; init may add one package to it. A foreground package counts as a
     * game only when it is in this set.
     */
    private final Set<String> mSpecialForegroundSet = new HashSet<>();

    public SpecialCScenarioListener() {
        mSpecialForegroundSet.add("com.tencent.tmgp.sgame");
        mSpecialForegroundSet.add("com.mobile.legends");
        mSpecialForegroundSet.add("com.vng.mlbbvn");

        mSpecialForegroundSet.add("com.mobilelegends.bp");
        mSpecialForegroundSet.add("com.mobilelegends.hwag");
        mSpecialForegroundSet.add("com.mobilelegends.amazon");
        mSpecialForegroundSet.add("com.mobilelegends.shareit");

        mSpecialForegroundSet.add("com.dfjz.moba");
        mSpecialForegroundSet.add("com.mlbbcn.moba");

        mSpecialForegroundSet.add("com.tencent.tmpg.pubghmd");
        mSpecialForegroundSet.add("com.tencent.ig");
    }

    /**
     * Without float the result is 99, whatever the game flag says. With float and game it is 2,
     * and with float alone it is 1.
     */
    private void onCurrentStateChanged() {
        int videoState = 99;
        if (mFloatState) {
            if (mGameState) {
                videoState = STATE_COMPOUND_GAME;
            } else {
                videoState = STATE_FLOAT_VIDEO;
            }
        }
        modifyCurrentState(videoState);
    }

    /**
     * Only records the flag; elementChanged pushes the combined state afterwards.
     */
    private void onForegroundChanged(String packageName) {
        mGameState = mSpecialForegroundSet.contains(packageName);
    }

    /**
     * mFloatState becomes true when any of the twelve listed bits is set, which is the same as
     * testing the mask against their union, 0x7B1EC. Example: a mask of 0x24 contains 0x4 and
     * 0x20, so the result is true; a mask of 0x10 or 0x1 contains none of the bits, so the result
     * is false.
     */
    private void onSmartChanged(long newSmartState) {
        long smartState = newSmartState;
        long IMMERSIVE_TYPE = 0x0000000000000004L;
        long FOCUS_TYPE = 0x0000000000001000L;
        long FLOAT_TYPE = 0x0000000000000020L;
        long RIGHT_FLOAT_TYPE = 0x0000000000008000;
        long GAME_FLOAT_TYPE = 0x0000000000000080;
        long GAME_RIGHT_FLOAT_TYPE = 0x000000000002_0000;
        long MUTI_FOCUS_TYPE = 0x0000000000000040;
        long GAME_MUTI_FOCUS_TYPE = 0x0000000000010000;
        long LAND_MUTI_FOCUS_TYPE = 0x0000000000000100;
        long LAND_GAME_MUTI_FOCUS_TYPE = 0x0000000000040000;
        long FIXED_GAME_FREESFORM_TYPE = 0x0000000000000008;
        long FULLSCREEN_TYPE = 0x0000000000002000;

        mFloatState = (smartState & IMMERSIVE_TYPE) != 0 ||
                (smartState & FOCUS_TYPE) != 0 ||
                (smartState & FLOAT_TYPE) != 0 ||
                (smartState & RIGHT_FLOAT_TYPE) != 0 ||
                (smartState & GAME_FLOAT_TYPE) != 0 ||
                (smartState & GAME_RIGHT_FLOAT_TYPE) != 0 ||
                (smartState & MUTI_FOCUS_TYPE) != 0 ||
                (smartState & GAME_MUTI_FOCUS_TYPE) != 0 ||
                (smartState & LAND_MUTI_FOCUS_TYPE) != 0 ||
                (smartState & LAND_GAME_MUTI_FOCUS_TYPE) != 0 ||
                (smartState & FIXED_GAME_FREESFORM_TYPE) != 0 ||
                (smartState & FULLSCREEN_TYPE) != 0;
    }

    @Override
    public void elementChanged(int eventId, Object obj, int arg1, int arg2) {
        switch (eventId) {
            case -34:
                // The cast unboxes the object, so the -34 payload has to be a Long.
                onSmartChanged((long) obj);
                break;

            case -9:
                ForegroundInfo foregroundInfo = (ForegroundInfo) obj;
                String packageName = foregroundInfo.mForegroundPackageName;
                onForegroundChanged(packageName);
                break;

            // Skips onCurrentStateChanged, so unrelated events never push a state.
            default:
                return;
        }

        onCurrentStateChanged();
    }

    @Override
    public int initCurrentState() {
        return 99;
    }

    @Override
    void init() {
        // On the device whose name matches this value, one extra package is added before
        // registration, so it counts as a game from the first event.
        if (Build.DEVICE.equals("manet")) {
            mSpecialForegroundSet.add("com.tencent.tmgp.pubgmhd");
        }
        EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        eventsAggregator.registerSmartPowerScenarioIdChanged(mElementHandler);
        eventsAggregator.registerForForegroundInfo(mElementHandler);
    }

    @Override
    public void uninstall() {
        // Removes the two registrations made in init.
        EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        eventsAggregator.unregisterSmartPowerScenarioIdChanged(mElementHandler);
        eventsAggregator.unregisterForForegroundInfo(mElementHandler);
    }
}
