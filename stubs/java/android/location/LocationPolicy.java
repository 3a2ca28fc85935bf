// Stand-in for the vendor framework's android.location.LocationPolicy: the minimum interval allowed for one location provider.
package android.location;

public class LocationPolicy {
    public final String mProvider;
    public final long mMinIntervalMs;

    private LocationPolicy(String provider, long minIntervalMs) {
        mProvider = provider;
        mMinIntervalMs = minIntervalMs;
    }

    public static LocationPolicy getLocationPolicy(String provider, int minIntervalMs) {
        return new LocationPolicy(provider, minIntervalMs);
    }

    public boolean matches(String provider) {
        return mProvider != null && mProvider.equals(provider);
    }

    @Override
    public String toString() {
        return "LocationPolicy{" + mProvider + ", " + mMinIntervalMs + "}";
    }
}
