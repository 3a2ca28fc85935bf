/*
 * Runs top once per sampling call and keeps its output, with the time it was taken, in mList.
 * catchLog later writes every kept snapshot, each after a "Time:" line, and then passes control to
 * the base class.
 */
package com.miui.powerkeeper.logsystem.log.sampling;

import android.content.Context;

import com.miui.powerkeeper.logsystem.utils.LSUtils;

/**
 * Keeps one "top" snapshot of the busiest processes per sampling call. Nothing is written out
 * until catchLog runs.
 */
public class Top extends SamplingCatchedLog {
    private static final String CMD = "top -b -n 1 -m 10";

    class TopData extends Data {
        String result;
    }

    public Top(Context context) {
        super(context);
    }

    @Override
    public String getInterfaceName() {
        return "TOP";
    }

    @Override
    public int getInterfaceLogType() {
        return 16777216;
    }

    @Override
    protected boolean realProduceSystemLog(String cmd) {
        TopData data = new TopData();
        data.time = System.currentTimeMillis();
        // maxLines 0 and empty start and end keep the command's whole output.
        data.result = LSUtils.execShellCommandForResult(CMD, 0, "", "");
        mList.add(data);
        return true;
    }

    @Override
    public void catchLog() {
        for (Data localD : mList) {
            addContent("Time: " + LSUtils.getStringDate(localD.time));
            addContent(((TopData) localD).result);
        }
        super.catchLog();
    }
}
