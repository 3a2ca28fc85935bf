package service;

import android.util.SparseArray;

/**
 * The SmartPower services by id: strategies and monitors add themselves when they are built (for
 * example AppUsageN is 104, ThemeMonitorM 300), and other parts look them up by that id.
 */
public class ServiceHub {
    private static final ServiceHub sInstance = new ServiceHub();
    private final SparseArray<Object> mServices = new SparseArray<>();

    public static ServiceHub getInstance() {
        return sInstance;
    }

    /**
     * The id-to-service table itself; get(id) is null for a service not built.
     */
    public static SparseArray<Object> getServiceManager() {
        return sInstance.mServices;
    }

    public synchronized void addService(int id, Object service) {
        mServices.put(id, service);
    }

    public synchronized void removeService(int id) {
        mServices.remove(id);
    }

    public synchronized Object getService(int id) {
        return mServices.get(id);
    }
}
