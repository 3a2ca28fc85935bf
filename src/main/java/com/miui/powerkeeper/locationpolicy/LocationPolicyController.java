/*
 * Applies the numeric setting "key_network_min_interval" as the location policy for the network
 * provider, and reapplies it whenever that setting changes. The constructor registers an observer
 * on the setting and posts a first apply to a handler on the PowerKeeperManager thread. The
 * observer is bound to that same handler, so every apply runs on that one thread.
 * unregisterLocationObserver removes the observer when the controller is no longer used.
 */
package com.miui.powerkeeper.locationpolicy;

import android.content.Context;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.location.LocationPolicy;
import android.location.LocationPolicyManager;
import android.os.Handler;
import android.util.Log;

import com.google.android.collect.Lists;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.util.List;

public class LocationPolicyController
{
    private static final String TAG = LocationPolicyController.class.getSimpleName();
    private Context mContext;
    private final Handler mHandler = new Handler(PowerKeeperManager.getThread().getLooper());

    public LocationPolicyController(Context paramContext)
    {
        mContext = paramContext;

        // mLocationObserver is declared further down, but field initializers run before the
        // constructor body, so it is already built here.
        mContext.getContentResolver().registerContentObserver(SimpleSettings.Misc.getUriFor("key_network_min_interval"), false,
                mLocationObserver);

        // Posting the first apply, rather than calling it directly, keeps it on the handler thread
        // that later observer callbacks also use.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setLocationPolicy();
            }
        });
    }

    private ContentObserver mLocationObserver = new ContentObserver(mHandler)
    {
        public void onChange(boolean update) {
            super.onChange(update);
            setLocationPolicy();
        }
    };

    /**
     * Reads the interval (default "0") and keeps every existing policy that does not match the
     * network provider. It then appends the new network policy and writes the whole array back, so
     * repeated calls replace the network entry instead of piling up copies. A non-numeric setting
     * throws NumberFormatException, which is caught and logged, and the policies stay unchanged.
     */
    private void setLocationPolicy() {
        LocationPolicy etc;
        try {

            etc = LocationPolicy.getLocationPolicy(LocationManager.NETWORK_PROVIDER,
                    Integer.parseInt(SimpleSettings.Misc.getString(mContext, "key_network_min_interval", "0")));
            LocationPolicy old[] = LocationPolicyManager.from(mContext).getLocationPolicies();
            List<LocationPolicy> newPolicys = Lists.newArrayList();

            newPolicys.clear();
            if (old != null) {
                for (LocationPolicy p: old) {
                    if (!p.matches(LocationManager.NETWORK_PROVIDER)) {
                        newPolicys.add(p);
                    }
                }
            }
            newPolicys.add(etc);

            // The array is sized exactly to the list, so toArray fills it and returns the same
            // array.
            LocationPolicy policys[] = new LocationPolicy[newPolicys.size()];

            policys = newPolicys.toArray(policys);
            LocationPolicyManager.from(mContext).setLocationPolicies(policys);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void unregisterLocationObserver() {
        mContext.getContentResolver().unregisterContentObserver(mLocationObserver);
    }
}
