/*
 * Sets out what one log source provides: a name, plus type bits and a catch type used for
 * selection, along with producing, clearing and dumping its output for each scene and capture
 * time.
 */
package com.miui.powerkeeper.logsystem.log;

import java.io.PrintWriter;

/**
 * Interface for each system log.
 */
public interface LogInterface {
    public String getInterfaceName();

    public int getInterfaceLogType();

    public int getLogCatchType();

    public boolean produceSystemLog(int scenario, long time);

    public boolean clearSystemLog(int scenario, long time);

    public void dumpSystemLog(PrintWriter pw, int scenario, String time);

}
