/*
 * Handler that keeps thermal state on its looper: message 1 replaces the set of thermal ids with
 * those parsed from a comma-separated string in msg.obj, and message 3 re-reads the
 * white-foreground flag from TraceExtensionService. getThermalIds and dump read back the state
 * these messages leave.
 */
package thermal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.miui.powerkeeper.unionpower.traceextension.TraceExtensionService;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the thermal ids that TraceExtensionService's cloud config names ("thermal", ids separated
 * by ','; message 1) and the white state of the current thermal id (message 3).
 */
public class ThermalMonitorHandler extends Handler {
    private static final String TAG = "TraceExtension";
    private static final int MSG_UPDATE_THERMAL_IDS = 1;
    private static final int MSG_REFRESH_THERMAL_ID = 3;

    private final Context mContext;
    private final Set<Integer> mThermalIds = new HashSet<>();
    private boolean mWhiteFg;

    private ThermalMonitorHandler(Context context, Looper looper) {
        super(looper);
        mContext = context;
    }

    public static ThermalMonitorHandler create(Context context, Looper looper) {
        return new ThermalMonitorHandler(context, looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_THERMAL_IDS: {
                // The old ids are cleared first, so a null string, or one with no valid entry,
                // leaves the set empty.
                mThermalIds.clear();
                String ids = (String) msg.obj;
                if (ids != null) {
                    for (String id : ids.split(",")) {
                        try {
                            // Entries are trimmed and blanks skipped; for example " 3, ,x,7" gives
                            // {3, 7}, and "x" is logged as a bad thermal id.
                            if (!id.trim().isEmpty()) mThermalIds.add(Integer.parseInt(id.trim()));
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "bad thermal id " + id);
                        }
                    }
                }
                break;
            }
            case MSG_REFRESH_THERMAL_ID:
                mWhiteFg = TraceExtensionService.isWhiteFg();
                break;
            // Any other message code is ignored.
            default:
                break;
        }
    }

    /**
     * Returns the field itself, not a copy, so later messages change what the caller holds.
     */
    public Set<Integer> getThermalIds() {
        return mThermalIds;
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println(" thermalIds=" + mThermalIds + ", whiteFg=" + mWhiteFg);
    }
}
