// Stand-in for the vendor framework's miui.telephony.TelephonyManagerEx: the satellite part of the modem.
package miui.telephony;

/**
 * Keeps the satellite switch the user side sets. Whether the device and carrier support satellite
 * is the modem's to say; here there is no such modem, so neither does.
 */
public class TelephonyManagerEx {
    private static TelephonyManagerEx sInstance;
    private boolean mSatelliteEnabled;
    public int mLastSatelliteReason;

    public static synchronized TelephonyManagerEx getDefault() {
        if (sInstance == null) {
            sInstance = new TelephonyManagerEx();
        }
        return sInstance;
    }

    public boolean isSupportSatelliteByDevice() {
        return false;
    }

    public boolean isSupportSatelliteByCarrier() {
        return false;
    }

    public synchronized boolean isSatelliteEnabled() {
        return mSatelliteEnabled;
    }

    public synchronized void setSatelliteEnableByUser(boolean enable, int reason) {
        mSatelliteEnabled = enable;
        mLastSatelliteReason = reason;
    }
}
