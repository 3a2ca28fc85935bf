// Stand-in for the vendor whetstone service's com.miui.whetstone.WhetstoneConfig: what a deep clean is asked to do.
package com.miui.whetstone;

import java.util.List;

public class WhetstoneConfig {
    public List<String> mPackageNames;
    public int mType;

    public WhetstoneConfig(List<String> packageNames, int type) {
        mPackageNames = packageNames;
        mType = type;
    }
}
