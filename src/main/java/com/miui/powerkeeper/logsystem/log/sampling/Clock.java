/*
 * Reads the node at FILE_PATH on each sample and stores the text with a timestamp in mList. On
 * flush, catchLog writes each entry's time and text into the record and then hands off to the base
 * class.
 */
package com.miui.powerkeeper.logsystem.log.sampling;

import android.content.Context;

import com.miui.powerkeeper.batterylife.BLUtils;
import com.miui.powerkeeper.logsystem.utils.LSUtils;

public class Clock extends SamplingCatchedLog {
    private String FILE_PATH = "/d/clk/clk_enabled_list";

    class ClockData extends Data {
        String result;
    }

    public Clock(Context context) {
        super(context);
    }

    @Override
    public String getInterfaceName() {
        return "clock";
    }

    @Override
    public int getInterfaceLogType() {
        return 524288;
    }

    @Override
    protected boolean realProduceSystemLog(String cmd) {
        ClockData data = new ClockData();
        data.time = System.currentTimeMillis();

        // The raw node text is stored as it is read; formatting happens only later, in catchLog.
        data.result = BLUtils.readSysNodeInfoByWhetstone(FILE_PATH);

        mList.add(data);
        return true;
    }

    @Override
    public void catchLog() {
        for (Data localD : mList) {
            addContent("Time: " + LSUtils.getStringDate(localD.time));
            addContent(((ClockData) localD).result);
        }
        // Called last so the lines written above go into the flushed record before the base class
        // clears mList.
        super.catchLog();
    }
}
