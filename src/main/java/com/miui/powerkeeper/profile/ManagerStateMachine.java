/*
 * Prepares the user profile file and then forwards power events to the PowerKeeperManager, using
 * three state objects with one current state. The constructor resolves the profile path and enters
 * InitState. InitState creates or repairs the file from the bundled sample, upgrades it to the
 * system version, and then moves itself to ReadyState or NotReadyState. sendEvent passes each
 * command to the current state. transitionTo swaps the state and runs its enter() at once, so the
 * first transition happens before the constructor returns. The path is a static field, so every
 * instance shares it.
 */
package com.miui.powerkeeper.profile;

import android.content.Context;
import android.util.EventLog;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.utils.Utils;

import java.io.File;

public class ManagerStateMachine {
    public static final String TAG = "ProfileManager2StateMachine";
    /**
     * Command codes for sendEvent; each state picks the codes it reacts to, and any other code is
     * ignored without error.
     */
    public static final int CMD_READY = 1;
    public static final int CMD_NOT_READY = 2;
    public static final int CMD_OCTVM_READY = 3;
    public static final int CMD_PROFILE_UPDATE = 4;
    /**
     * The state objects are built once in field initializers, before the constructor body runs,
     * and are reused; each transition re-runs enter() on the same object.
     */
    private BaseState mInitState = new InitState(this);
    BaseState mReadyState = new ReadyState(this);
    BaseState mNotReadyState = new NotReadyState(this);

    private BaseState mCurrentState = null;

    Context mContext;
    PowerKeeperManager mPowerKeeperManager;
    /**
     * Static and shared with the states, which read it directly; the constructor replaces this
     * default literal before any state uses it.
     */
    static String mUserProfile =
            "/data/data/com.miui.powerkeeper/files/profile.conf";

    public ManagerStateMachine(Context context, PowerKeeperManager powerKeeperManager) {
        this.mContext = context;
        this.mPowerKeeperManager = powerKeeperManager;
        // The app's files folder, which is /data/data/com.miui.powerkeeper/files for the owner.
        mUserProfile = new File(context.getFilesDir(), ProfileConfig.USER_DATA_PROFILE_CONF).getPath();
        // mContext, mPowerKeeperManager and mUserProfile must be set before this, because
        // InitState.enter() reads all three during the call below.
        this.mCurrentState = mInitState;
        mCurrentState.enter();
    }
    public void sendEvent(int msg) {
        // The boolean that processMessage returns is discarded.
        mCurrentState.processMessage(msg);
    }
    final void transitionTo(BaseState state) {
        // The old state gets no exit call; enter() runs nested inside the caller's stack, which
        // may be another state's enter().
        mCurrentState = state;
        mCurrentState.enter();
    }
    /**
     * Re-applies the manager's enable or disable path from its current isEnabled() value, so
     * repeated calls are harmless to order.
     */
    final void updatePowerStateMachine() {
        if (mPowerKeeperManager.isEnabled()) {
            mPowerKeeperManager.onEnable();
        } else {
            mPowerKeeperManager.onDisable();
        }
    }

    static class BaseState {
        final ManagerStateMachine mStateMachine;
        /**
         * Each state object has its own copy of this flag, so a value set in one state is not
         * visible from another.
         */
        protected boolean mIsOCTVMReady;

        BaseState(ManagerStateMachine stateMachine) {
            mStateMachine = stateMachine;
            mIsOCTVMReady = false;
        }
        public void enter() {}
        public boolean processMessage(int msg) {
            return false;
        }
    }

    static class InitState extends BaseState {
        final ManagerStateMachine mStateMachine;
        InitState(ManagerStateMachine stateMachine) {
            super(stateMachine);
            mStateMachine = stateMachine;
        }
        @Override
        public void enter() {
            Utils.logd(ManagerStateMachine.TAG, "InitState enter()");
            // A missing file is generated from the sample with false; a file that exists but is
            // not valid JSON is regenerated with true.
            String userProfile = ManagerStateMachine.mUserProfile;
            if (!Utils.isFileExists(userProfile)) {
                ProfileConfig.generateDataProfile(
                        mStateMachine.mContext,
                        "profile_sample.conf",
                        userProfile,
                        false);
            } else if (!Utils.isValidJsonFile(userProfile)) {
                ProfileConfig.generateDataProfile(
                        mStateMachine.mContext,
                        "profile_sample.conf",
                        userProfile,
                        true);
            }
            // Checked again because generation can fail to produce the file; only an existing file
            // is upgraded and counts as ready.
            if (Utils.isFileExists(userProfile)) {
                upGrade(userProfile);
                // This transitions straight to ReadyState, whose enter() runs while this enter()
                // is still on the stack.
                processMessage(ManagerStateMachine.CMD_READY);
            } else {
                processMessage(ManagerStateMachine.CMD_NOT_READY);
            }
        }

        /**
         * Compares the system version with the file's version. Example: system 5 and user 3
         * upgrades to 5 and rewrites the file, logging event 1990201 only if both steps succeed.
         * Equal versions log the event with no change. A newer user version writes nothing and
         * logs nothing.
         */
        private void upGrade(String userProfile) {
            Log.i(ManagerStateMachine.TAG ,"userProfile is " + userProfile);
            ProfileDatabaseHelper profileDatabaseHelper =
                    new ProfileDatabaseHelper(mStateMachine.mContext, userProfile);
            int systemProfileVersion = profileDatabaseHelper.getSystemVersion();
            int userProfileVersion = profileDatabaseHelper.getCurrentVersion();
            Log.i(ManagerStateMachine.TAG ,"systemVersion is " + systemProfileVersion +
                    " userVersion is "+ userProfileVersion);
            if (systemProfileVersion > userProfileVersion) {
                if (profileDatabaseHelper.upGrade(systemProfileVersion) &&
                        profileDatabaseHelper.generateToFile(userProfile)) {
                    EventLog.writeEvent(1990201, userProfile);
                }
            } else if (systemProfileVersion == userProfileVersion) {
                EventLog.writeEvent(1990201, userProfile);
            }

            profileDatabaseHelper.clearResource();
        }

        @Override
        public boolean processMessage(int msg) {
            Utils.logd(ManagerStateMachine.TAG, "InitState processMessage() what：" + msg);
            switch (msg) {
                case ManagerStateMachine.CMD_READY:
                    mStateMachine.transitionTo(mStateMachine.mReadyState);
                    break;
                case ManagerStateMachine.CMD_NOT_READY:
                    mStateMachine.transitionTo(mStateMachine.mNotReadyState);
                    break;
                case ManagerStateMachine.CMD_OCTVM_READY:
                    // Only the flag is recorded; InitState stays current.
                    mIsOCTVMReady = true;
                    break;
                case ManagerStateMachine.CMD_PROFILE_UPDATE:
                    mStateMachine.transitionTo(mStateMachine.mReadyState);
                    break;
            }
            // Returns true for every code, handled or not.
            return true;
        }
    }

    static class NotReadyState extends BaseState {
        final ManagerStateMachine mStateMachine;
        NotReadyState(ManagerStateMachine stateMachine) {
            super(stateMachine);
            mStateMachine = stateMachine;
        }
        @Override
        public void enter() {
            Utils.logd(ManagerStateMachine.TAG, "NotReadyState" + "enter()");
        }
        @Override
        public boolean processMessage(int msg) {
            Utils.logd(ManagerStateMachine.TAG, "InitState NotReadyMessage() what：" + msg);

            // No code leads out of this state, so once here the machine stays here.
            switch (msg) {
                case ManagerStateMachine.CMD_OCTVM_READY:
                    mIsOCTVMReady = true;
                default:
            }
            return true;
        }
    }

    static class ReadyState extends BaseState {
        final ManagerStateMachine mStateMachine;
        ReadyState(ManagerStateMachine stateMachine) {
            super(stateMachine);
            mStateMachine = stateMachine;
        }
        @Override
        public void enter() {
            // The two Utils calls are made only to build this log line.
            Utils.logd(ManagerStateMachine.TAG, "ReadyState" +  "enter()" +
                    " Utils.isPowerKeeperPropertyEnabled():" + Utils.isPowerKeeperPropertyEnabled() +
                    ",isMCDExists:" + Utils.isSystemServiceExists("miui.whetstone.power"));

            // The event is written only when the manager reports enabled.
            if (mStateMachine.mPowerKeeperManager.isEnabled()){
                EventLog.writeEvent(1990201, mUserProfile);
            }
        }

        @Override
        public boolean processMessage(int msg) {
            Utils.logd(ManagerStateMachine.TAG, "ReadyState processMessage() what：" + msg);

            switch (msg) {
                case ManagerStateMachine.CMD_OCTVM_READY:
                    // Both codes do the same work, pushing the current enabled state to the
                    // manager.
                    mStateMachine.updatePowerStateMachine();
                    break;
                case ManagerStateMachine.CMD_PROFILE_UPDATE:
                    mStateMachine.updatePowerStateMachine();
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
