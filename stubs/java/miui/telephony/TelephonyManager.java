// Stand-in for the vendor framework's miui.telephony.TelephonyManager: the user's 5G switch.
package miui.telephony;

/**
 * Keeps the 5G switch set through it; off until set.
 */
public class TelephonyManager {
    private static TelephonyManager sInstance;
    private boolean mUserFiveGEnabled;

    public static synchronized TelephonyManager getDefault() {
        if (sInstance == null) {
            sInstance = new TelephonyManager();
        }
        return sInstance;
    }

    public synchronized boolean isUserFiveGEnabled() {
        return mUserFiveGEnabled;
    }

    public synchronized void setUserFiveGEnabled(boolean enabled) {
        mUserFiveGEnabled = enabled;
    }
}
