// Stand-in for the vendor whetstone service's com.miui.whetstone.AppInfo: the screen app now and before.
package com.miui.whetstone;

public class AppInfo {
    public int mScreenUid = -1;
    public String mScreenPackageName;
    public int mPreUid = -1;
    public String mPrePackageName;

    @Override
    public String toString() {
        return "AppInfo{mScreenUid=" + mScreenUid + ", mScreenPackageName=" + mScreenPackageName
                + ", mPreUid=" + mPreUid + ", mPrePackageName=" + mPrePackageName + "}";
    }
}
