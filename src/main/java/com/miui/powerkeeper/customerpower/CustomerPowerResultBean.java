/*
 * Mutable holder for one power problem the check found: a numeric type with its label, a detail
 * name, a time and a count. The constructor sets all five fields, and each setter replaces one of
 * them; nothing is validated, so null names and negative numbers are kept as given.
 */
package com.miui.powerkeeper.customerpower;

/**
 * model
 * describes a power consumption problem found by the customer power check
 */

public class CustomerPowerResultBean {

    private int type;
    private String typeName;
    private String detailName;
    private long time;
    private int count;


    public CustomerPowerResultBean(int type, String typeName, String detailName, long time, int count) {
        this.type = type;
        this.typeName = typeName;
        this.detailName = detailName;
        this.time = time;
        this.count = count;

    }


    public int getCount() {
        return count;
    }

    public String getDetailName() {
        return detailName;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDetailName(String detailName) {
        this.detailName = detailName;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }


}
