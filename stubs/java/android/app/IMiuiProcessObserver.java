// Stand-in for the vendor framework's android.app.IMiuiProcessObserver: a process observer with the vendor's extra callbacks.
package android.app;

public abstract class IMiuiProcessObserver extends IProcessObserver.Stub {
    @Override
    public void onProcessStarted(int pid, int processUid, int packageUid, String packageName, String processName) {
    }

    @Override
    public void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {
    }

    public void onProcessStateChanged(int pid, int uid, int procState) {
    }

    public void onImportanceChanged(int pid, int uid, int importance) {
    }
}
