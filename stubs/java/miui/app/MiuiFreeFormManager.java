// Stand-in for the vendor framework's miui.app.MiuiFreeFormManager: the freeform (small window) stacks.
package miui.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the callbacks registered. The freeform stacks are the window manager's (a test's) to fill
 * in; none open here, so the list starts empty.
 */
public class MiuiFreeFormManager {
    public static final List<MiuiFreeFormStackInfo> sStacks = new ArrayList<>();
    public static final List<IFreeformCallback> sCallbacks = new ArrayList<>();

    public static class MiuiFreeFormStackInfo {
        public String packageName;
        public int windowState;
        public int displayId;

        /** windowState 0 is a floating window, 1 a mini floating window, -1 none. */
        public boolean isInFreeFormMode() {
            return windowState == 0;
        }

        public boolean isInMiniFreeFormMode() {
            return windowState == 1;
        }
    }

    public static synchronized List<MiuiFreeFormStackInfo> getAllFreeFormStackInfosOnDisplay(int displayId) {
        List<MiuiFreeFormStackInfo> result = new ArrayList<>();
        for (MiuiFreeFormStackInfo info : sStacks) {
            if (info.displayId == displayId) {
                result.add(info);
            }
        }
        return result;
    }

    public static synchronized void registerFreeformCallback(IFreeformCallback callback) {
        if (!sCallbacks.contains(callback)) {
            sCallbacks.add(callback);
        }
    }

    public static synchronized void unregisterFreeformCallback(IFreeformCallback callback) {
        sCallbacks.remove(callback);
    }
}
