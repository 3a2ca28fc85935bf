/*
 * Derives a thermal state from three inputs: the desktop-mode system setting, the focused package
 * from a broadcast, and the count of small freeform windows from a freeform callback. Each input
 * updates its own field and then calls judgeState, which picks a value and passes it on only when
 * it differs from the last one. In desktop mode the focused package is looked up in
 * mPackageTypeMap, which updateCloudData fills from a cloud JSON; outside it, two or more tracked
 * windows give 98 and fewer give 99. elementChanged does nothing, as all updates come through
 * these callbacks.
 */
package com.miui.powerkeeper.thermal.listener;

import android.annotation.Nullable;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.ScenarioManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import miui.app.IFreeformCallback;
import miui.app.MiuiFreeFormManager;

import org.json.JSONObject;

/**
 * The listener that derives a thermal state from desktop mode, the focused package
 * and the number of small freeform windows.
 **/
public class DesktopModeListener extends ElementListener {

    private static final String TAG = "DesktopModeListener";

    // settings key of desktop mode
    private static final String MIUI_DKT_MODE = "miui_dkt_mode";
    //"com.xiaomi.multisence.action.FOCUSED_CHANGE"
    private static final String ACTION_MULTISENCE_FOCUSED_CHANGE = "com.xiaomi.multisence.action.FOCUSED_CHANGE";
    //"com.xiaomi.multisence.extra.FOCUSED_PACKAGE"
    private static final String EXTRA_MULTISENCE_FOCUSED_PACKAGE = "com.xiaomi.multisence.extra.FOCUSED_PACKAGE";

    /**
     * Window count at which the non-desktop state switches from 99 to 98.
     */
    private static final int NORMAL_WINDOWS_LIMIT = 2;

    // thermal state of float game
    private static final int ELEMENT_FLOAT_GAME = 4;
    // thermal state of float video
    private static final int ELEMENT_FLOAT_VIDEO = 2;
    // thermal state of two or more small freeform windows outside desktop mode
    private static final int ELEMENT_FLOAT_MORE = 98;
    // thermal state of class0 float window
    private static final int ELEMENT_FLOAT_CLASS0 = 3;
    // thermal state of normal float
    private static final int ELEMENT_FLOAT_NORMAL = 1;

    /**
     * Package to thermal state, rebuilt by updateCloudData; packages not in it count as
     * ELEMENT_FLOAT_NORMAL in desktop mode.
     */
    private final Map<String, Integer> mPackageTypeMap = new HashMap<>();
    private final int DEFAULT_VALUE = 99;

    /**
     * Last value passed to modifyCurrentState; judgeState compares against this field to skip
     * repeats.
     */
    private int mCurrentState = DEFAULT_VALUE;

    private boolean mDesktopState = false;
    /**
     * Raw setting value; 0 matches the default read when the setting is absent, so a first read of
     * 0 changes nothing.
     */
    private int mDesktopMode = 0;
    private String mFocusPackage = "";

    private int mWindowsSize = 0;

    // package -> freeform window state map
    private final Map<String, Integer> mSmallScreenMap = new HashMap<>();

    private final ContentObserver mDeskModeContentObserver = new ContentObserver(mElementHandler) {
        @Override
        public void onChange(boolean selfChange, @Nullable Uri uri) {
            // A null uri or last segment is treated as a possible change to the setting and
            // rechecked.
            if (uri == null || uri.getLastPathSegment() == null || uri.getLastPathSegment().equals(MIUI_DKT_MODE)) {
                judgeDesktopMode();
            }
        }
    };

    private void judgeDesktopMode() {
        // Only a change of the raw value triggers judgeState; any value other than 1, e.g. 2,
        // still counts as not in desktop mode.
        int newState = Settings.System.getInt(AutoRegister.getContext().getContentResolver(), MIUI_DKT_MODE, 0);
        if (mDesktopMode != newState) {
            mDesktopMode = newState;
            mDesktopState = mapToState(newState);
            judgeState();
        }
    }

    private boolean mapToState(int state) {
        return state == 1;
    }

    private final BroadcastReceiver mFocusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(ACTION_MULTISENCE_FOCUSED_CHANGE)) {
                // A missing extra is stored as an empty string so mFocusPackage is never null.
                mFocusPackage = intent.getStringExtra(EXTRA_MULTISENCE_FOCUSED_PACKAGE);
                if (mFocusPackage == null) {
                    mFocusPackage = "";
                }
            }

            // Runs for every received intent, not only the focused-change action.
            judgeState();
        }
    };

    private void judgeMultiScreen(String packageName, int state) {
        // A window state of -1 drops the package; any other state adds or overwrites it, so one
        // package counts once however many updates it sends.
        if (state == -1) {
            if (mSmallScreenMap.containsKey(packageName)) {
                mSmallScreenMap.remove(packageName);
            }
        } else {
            mSmallScreenMap.put(packageName, state);
        }

        mWindowsSize = mSmallScreenMap.size();

        judgeState();
    }

    private void judgeState() {
        int newState;

        // In desktop mode, e.g., a focused package listed under game gives 4 and one absent from
        // the map gives 1.
        if(mDesktopState) {
            // in desktop mode
            newState = mPackageTypeMap.getOrDefault(mFocusPackage, ELEMENT_FLOAT_NORMAL);
        }else {
            if (mWindowsSize >= NORMAL_WINDOWS_LIMIT) {
                // two or more small freeform windows
                newState = ELEMENT_FLOAT_MORE;
            } else {
                // initial state
                newState = DEFAULT_VALUE;
            }
        }

        // Repeated equal results are dropped here, so modifyCurrentState only sees changes.
        if (newState != mCurrentState) {
            mCurrentState = newState;
            modifyCurrentState(newState);
        }
    }

    private IFreeformCallback mFreeformCallback = new IFreeformCallback.Stub() {
        @Override
        public void dispatchFreeFormStackModeChanged(int action,
                                                     MiuiFreeFormManager.MiuiFreeFormStackInfo stackInfo) {
            // Windows are counted only outside desktop mode; in desktop mode the records are
            // cleared instead.
            if (!mDesktopState) {
                // judge only in full screen or small freeform window mode
                judgeMultiScreen(stackInfo.packageName, stackInfo.windowState);
            } else {
                // clear record
                mSmallScreenMap.clear();
            }
        }
    };

    @Override
    void init() {
        final IntentFilter filter = new IntentFilter();
        MiuiFreeFormManager.registerFreeformCallback(mFreeformCallback);
        filter.addAction(ACTION_MULTISENCE_FOCUSED_CHANGE);
        AutoRegister.getContext().registerReceiver(
                mFocusReceiver, filter, Context.RECEIVER_EXPORTED);
        AutoRegister.getContext().getContentResolver().registerContentObserver(Settings.System
                .getUriFor(MIUI_DKT_MODE), true, mDeskModeContentObserver);
        // Reads the setting once so a desktop mode already on at startup is picked up without
        // waiting for a change.
        judgeDesktopMode();
    }

    @Override
    public void elementChanged(int elementId, Object arg, int arg1, int arg2) {
    }

    @Override
    public int initCurrentState() {
        return DEFAULT_VALUE;
    }

    @Override
    public void uninstall() {
        super.uninstall();
        // Undoes the three registrations from init, so uninstall must follow init.
        MiuiFreeFormManager.unregisterFreeformCallback(mFreeformCallback);
        AutoRegister.getContext().getContentResolver().unregisterContentObserver(
                mDeskModeContentObserver);
        AutoRegister.getContext().unregisterReceiver(mFocusReceiver);
    }

    @Override
    public void updateCloudData() {
        String json = SimpleSettings.Misc.getString(AutoRegister.getContext(),
                "thermal_group", "");
        JSONObject jsonObject = null;
        // If the stored text does not parse, the stack trace goes to the scenario history and the
        // previous map is kept.
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception exception) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            ScenarioManager.getHistory().log(sw.toString());
        }
        if (jsonObject == null) {
            return;
        }
        // Cleared only after a successful parse; later keys overwrite earlier ones, so a package
        // listed in both video and game ends up 4.
        mPackageTypeMap.clear();
        String string = jsonObject.optString("video", "");
        if (!string.isEmpty()) {
            // Entries are split on commas without trimming, so "a, b" stores "a" and " b".
            String[] videoSplit = string.split(",");
            for (int i = 0; i < videoSplit.length; i++) {
                mPackageTypeMap.put(videoSplit[i], ELEMENT_FLOAT_VIDEO);
            }
        }
        string = jsonObject.optString("class0", "");
        if (!string.isEmpty()) {
            String[] class0Split = string.split(",");
            for (int i = 0; i < class0Split.length; i++) {
                mPackageTypeMap.put(class0Split[i], ELEMENT_FLOAT_CLASS0);
            }
        }

        // game, game2, pubg and yuanshen all map to the same state, ELEMENT_FLOAT_GAME.
        string = jsonObject.optString("game", "");
        if (!string.isEmpty()) {
            String[] gameSplit = string.split(",");
            for (int i = 0; i < gameSplit.length; i++) {
                mPackageTypeMap.put(gameSplit[i], ELEMENT_FLOAT_GAME);
            }
        }

        string = jsonObject.optString("game2", "");
        if (!string.isEmpty()) {
            String[] game2Split = string.split(",");
            for (int i = 0; i < game2Split.length; i++) {
                mPackageTypeMap.put(game2Split[i], ELEMENT_FLOAT_GAME);
            }
        }

        string = jsonObject.optString("pubg", "");
        if (!string.isEmpty()) {
            String[] pubgSplit = string.split(",");
            for (int i = 0; i < pubgSplit.length; i++) {
                mPackageTypeMap.put(pubgSplit[i], ELEMENT_FLOAT_GAME);
            }
        }

        // The current state is not recomputed here; new entries apply at the next judgeState call.
        string = jsonObject.optString("yuanshen", "");
        if (!string.isEmpty()) {
            String[] yuanshenSplit = string.split(",");
            for (int i = 0; i < yuanshenSplit.length; i++) {
                mPackageTypeMap.put(yuanshenSplit[i], ELEMENT_FLOAT_GAME);
            }
        }
    }
}
