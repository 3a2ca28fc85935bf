/*
 * Holds two caller-supplied string lists and a third list that starts empty; the constructor
 * stores the passed references, so the first two field initializers are discarded.
 */
package com.miui.powerkeeper.perfengine;

import java.util.ArrayList;

public class PerfCmd {
    public ArrayList<String> mNormalList = new ArrayList<String>();
    public ArrayList<String> mMoreFuncList = new ArrayList<String>();
    public ArrayList<String> mPerfCMDList = new ArrayList<String>();

    public PerfCmd(ArrayList<String> normalList, ArrayList<String> moreFuncList) {
        this.mNormalList = normalList;
        this.mMoreFuncList = moreFuncList;
    }
}
