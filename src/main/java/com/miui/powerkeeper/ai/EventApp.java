/*
 * Holds one app launch record: package, process id, whether the launch was AI-driven, and launch
 * time in ms. toString joins them into one log line.
 */
package com.miui.powerkeeper.ai;

public class EventApp {
    private static final String TAG = "AppPredict_EventApp";
    public String mPkg = "";
    public int mPID = -1;
    public boolean mIsAI = false;
    public int mLaunchTime = -1;
    public boolean mIsAIPreloadHasBeenResumed = false;

    public EventApp(String pkg, int pid, boolean isAI, int launchTime) {
        mPkg = pkg;
        mPID = pid;
        mIsAI = isAI;
        mLaunchTime = launchTime;
    }
    @Override
    public String toString() {
        StringBuilder eventStr = new StringBuilder();
        eventStr.append(mPkg).append(": ");
        eventStr.append(mPID).append(", ");
        // Launch time gets a ms suffix, e.g. 350 prints as "350 ms, ".
        eventStr.append(mLaunchTime).append(" ms, ");
        eventStr.append("isAI: ").append(mIsAI);
        eventStr.append(", hasShownT:").append(mIsAIPreloadHasBeenResumed);
        return eventStr.toString();
    }
}
