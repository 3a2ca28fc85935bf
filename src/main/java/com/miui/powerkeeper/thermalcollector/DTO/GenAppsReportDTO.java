/*
 * Accumulates one report made of a start string, a list of process data strings and an end string,
 * which Gson writes under start, process_data and end.
 */
package com.miui.powerkeeper.thermalcollector.DTO;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GenAppsReportDTO {
    @SerializedName("start")
    private String mStart;
    @SerializedName("process_data")
    private List<String> mProcess;
    @SerializedName("end")
    private String mEnd;

    /**
     * Keeps the caller's list itself, not a copy, so additions through either reference are seen
     * by both; start and end stay null until set.
     */
    public GenAppsReportDTO(List<String> mProcess) {
        this.mProcess = mProcess;
    }

    /**
     * Empties the shared list in place, so it must be mutable and the caller's list is emptied
     * too; start and end become empty strings, not null.
     */
    public void clear() {
        this.mStart = "";
        this.mEnd = "";
        this.mProcess.clear();
    }

    public String getEnd() {
        return mEnd;
    }

    public List<String> getProcess() {
        return mProcess;
    }

    public String getStart() {
        return mStart;
    }

    public void setEnd(String mEnd) {
        this.mEnd = mEnd;
    }

    public void setProcess(List<String> mProcess) {
        this.mProcess = mProcess;
    }

    public void setStart(String mStart) {
        this.mStart = mStart;
    }

    @Override
    public String toString() {
        return "AppsDTO{" +
                "mStart='" + mStart + '\'' +
                ", mProcess=" + mProcess +
                ", mEnd='" + mEnd + '\'' +
                '}';
    }
}
