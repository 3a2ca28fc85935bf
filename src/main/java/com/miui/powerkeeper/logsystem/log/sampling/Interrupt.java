/*
 * Takes two snapshots of /proc/interrupts per round, at the first and the third call. On flush it
 * writes only the lines that differ, each snapshot under its capture time. mStarted and count
 * carry the round across calls, and catchLog resets them together with both snapshots so the next
 * round starts over.
 */
package com.miui.powerkeeper.logsystem.log.sampling;

import android.content.Context;

import com.miui.powerkeeper.logsystem.utils.LSUtils;

public class Interrupt extends SamplingCatchedLog {

    private String FILE_PATH = "/proc/interrupts";
    private String mFirstString;
    private String mLastString;
    private boolean mStarted = false;
    private int count = 0;

    public Interrupt(Context context) {
        super(context);
    }

    @Override
    public String getInterfaceName() {
        return "interrupt";
    }

    @Override
    public int getInterfaceLogType() {
        return 65536;
    }

    @Override
    protected boolean realProduceSystemLog(String cmd) {
        // First call of a round: count becomes 1, and the opening snapshot's timestamp goes into
        // mList at index 0.
        if (!mStarted) {
            mStarted = true;
            count ++;
            mFirstString = LSUtils.readFromDynamicFile(FILE_PATH);
            Data data = new Data();
            data.time = System.currentTimeMillis();
            mList.add(data);
        } else if (++count == 3) {
            mLastString = LSUtils.readFromDynamicFile(FILE_PATH);
            Data data = new Data();
            data.time = System.currentTimeMillis();
            mList.add(data);
        }
        return true;
    }

    @Override
    public void catchLog() {
        // If the round ended before the third call, mLastString is null and nothing is written,
        // yet the state below is still reset.
        if (mFirstString != null && mLastString != null) {
            StringBuilder firstBuilder = new StringBuilder();
            StringBuilder secondBuilder = new StringBuilder();

            String[] fArray = mFirstString.split("\n");
            String[] lArray = mLastString.split("\n");

            firstBuilder.append(fArray[0]).append("\n");
            secondBuilder.append(lArray[0]).append("\n");

            // Keep only the lines whose counters changed between the two snapshots
            for (int i = 1; i < fArray.length && i < lArray.length; i++) {
                // Lines are compared by position, so the loop stops at the shorter snapshot and
                // extra trailing lines in either are not written.
                if (!fArray[i].equals((lArray[i]))) {
                    firstBuilder.append(fArray[i]).append("\n");
                    secondBuilder.append(lArray[i]).append("\n");
                }
            }

            addContent("Time: " + LSUtils.getStringDate(mList.get(0).time));
            addContent(firstBuilder.toString());
            addContent("\n");
            addContent("Time: " + LSUtils.getStringDate(mList.get(1).time));
            addContent(secondBuilder.toString());
        }
        mFirstString = null;
        mLastString = null;
        mStarted = false;
        count = 0;
        super.catchLog();
    }
}
