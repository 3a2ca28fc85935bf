// Stand-in for the vendor framework's android.location.LocationPolicyManager: the location service's per-uid and per-provider policies.
package android.location;

import android.content.Context;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what it is told: the provider policies, the uid policies (0 when never set), the uids
 * navigating, the fake-GPS switch, the stationary state and the GPS black list. Whether a
 * navigating app holds the screen lock is the location service's to say; nothing here does.
 */
public class LocationPolicyManager {
    private static LocationPolicyManager sInstance;
    private LocationPolicy[] mLocationPolicies;
    private final SparseIntArray mUidPolicies = new SparseIntArray();
    public final List<Integer> mNavigatingUids = new ArrayList<>();
    public boolean mFakeGpsFeatureOn;
    public boolean mPhoneStationary;
    public Location mStationaryLocation;
    public List<String> mGpsBlackPackages = new ArrayList<>();

    public static synchronized LocationPolicyManager from(Context context) {
        if (sInstance == null) {
            sInstance = new LocationPolicyManager();
        }
        return sInstance;
    }

    public synchronized LocationPolicy[] getLocationPolicies() {
        return mLocationPolicies;
    }

    public synchronized void setLocationPolicies(LocationPolicy[] policies) {
        mLocationPolicies = policies;
    }

    public synchronized int getUidPolicy(int uid) {
        return mUidPolicies.get(uid, 0);
    }

    public synchronized void setUidPolicy(int uid, int policy) {
        mUidPolicies.put(uid, policy);
    }

    public synchronized void setUidNavigationStart(int uid) {
        if (!mNavigatingUids.contains(uid)) {
            mNavigatingUids.add(uid);
        }
    }

    public synchronized void setUidNavigationStop(int uid) {
        mNavigatingUids.remove(Integer.valueOf(uid));
    }

    /** Uids that hold the screen on for navigation (the device's location service knows this). */
    public final List<Integer> mNavigationScreenLockUids = new ArrayList<>();

    public synchronized boolean checkUidNavigationScreenLock(int uid) {
        return mNavigationScreenLockUids.contains(uid);
    }

    public synchronized void setFakeGpsFeatureOnState(boolean on) {
        mFakeGpsFeatureOn = on;
    }

    public synchronized void setPhoneStationary(boolean stationary, Location location) {
        mPhoneStationary = stationary;
        mStationaryLocation = location;
    }

    public synchronized void updateGpsBlackPackages(List<String> packages) {
        mGpsBlackPackages = packages;
    }
}
