/*
 * Creates a new DfsEventData tagged with the given report event type for each call.
 */
package com.miui.powerkeeper.thermal.dfsreport;

public class DfsDataFactory implements ThermalDfsInterface.DfsDataInterface {

    public DfsDataFactory() {
    }

    public DfsEventData creatData(ReportEventNum reportEventNum) {
        return new DfsEventData(reportEventNum);
    }

}
