// Stand-in for the vendor screen-mirroring service's com.xiaomi.mirror.IMirrorManager.
package com.xiaomi.mirror;

public interface IMirrorManager {
    interface AcceptInputCallback {
        void onAcceptInputStatus(int inputState, int appType);
    }
}
