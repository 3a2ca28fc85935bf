/*
 * Holds one thermal trip entry as normalized strings: trig and clr are right-padded with zeros to
 * five characters, and target1 and target2 are left-padded to two. The padding is applied both in
 * the constructor and in each setter. Entries sort by the numeric value of trig, so a list of
 * beans can be ordered by trip point.
 */
package com.miui.powerkeeper.thermalconfig;

public class ThermalConfigBean implements Comparable<ThermalConfigBean> {
    int backgroudstatus;
    String clr;
    int status;
    String target1;
    String target2;
    String trig;

    @Override
    public int compareTo(ThermalConfigBean thermalConfigBean) {
        return Integer.parseInt(this.trig) - Integer.parseInt(thermalConfigBean.trig);
    }

    public ThermalConfigBean(String trig, String clr, String target1, String target2, int status,
            int backgroudstatus) {
        this.trig = format5(trig);
        this.clr = format5(clr);
        this.target1 = format2(target1);
        this.target2 = format2(target2);
        this.status = status;
        this.backgroudstatus = backgroudstatus;
    }

    public String getTrig() {
        return this.trig;
    }

    public String getClr() {
        return this.clr;
    }

    public String getTarget1() {
        return this.target1;
    }

    public String getTarget2() {
        return this.target2;
    }

    public int getStatus() {
        return this.status;
    }

    public int getBackgroudstatus(){ return this.backgroudstatus; }

    public void setTrig(String value) {
        this.trig = format5(value);
    }

    public void setClr(String value) {
        this.clr = format5(value);
    }

    public void setTarget1(String value) {
        this.target1 = format2(value);
    }

    public void setTarget2(String value) {
        this.target2 = format2(value);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setBackgroudstatus(int backgroudstatus) { this.backgroudstatus = backgroudstatus; }

    // Left-pads with zeros to two characters
    public String format2(String value) {
        if (value.length() != 2) {
            int length = 2 - value.length();
            for (int i = 0; i < length; i++) {
                value = "0" + value;
            }
        }
        return value;
    }

    // Right-pads with zeros to five characters
    public String format5(String value) {
        int length = 5 - value.length();
        if (value.length() != 5) {
            for (int i = 0; i < length; i++) {
                value = value + "0";
            }
        }
        return value;
    }
}
