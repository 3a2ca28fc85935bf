// Stand-in for the vendor framework's miui.process.ProcessConfig: what a ProcessManager.kill is asked to do.
package miui.process;

import java.util.List;

public class ProcessConfig {
    public final int mPolicy;
    public String mKillingPackage;
    public int mUid = -1;
    public List<String> mWhiteList;

    public ProcessConfig(int policy) {
        mPolicy = policy;
    }

    public ProcessConfig(int policy, String packageName, int uid) {
        mPolicy = policy;
        mKillingPackage = packageName;
        mUid = uid;
    }

    public void setWhiteList(List<String> whiteList) {
        mWhiteList = whiteList;
    }

    @Override
    public String toString() {
        return "ProcessConfig{policy=" + mPolicy + ", pkg=" + mKillingPackage + ", uid=" + mUid
                + ", whiteList=" + mWhiteList + "}";
    }
}
