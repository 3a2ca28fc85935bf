/*
 * A process-wide singleton that watches Misc settings keys and calls updateCloudData on every user
 * registered for a key when that setting changes. One shared ContentObserver is registered once
 * for each new key, and its callbacks run on the background thread handler.
 */
package com.miui.powerkeeper.thermal.resource;

import android.annotation.Nullable;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.ArrayMap;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.cloudcontrol.IUseCloud;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DBObserver {
    private final Context mContext = PowerKeeperApplication.getAppContext();
    /**
     * Maps each settings key to the users to notify; register and unregister synchronize on this
     * map.
     */
    private final Map<String, Set<IUseCloud>> mUsers = new ArrayMap<>();
    private static DBObserver sInstance;
    private final Handler mHandler = BackgroundThread.getHandler();
    private final ContentObserver mObserver = new DBContentObserver(mHandler);

    private DBObserver(){}

    private void addObserver(String filed) {
        mContext.getContentResolver().registerContentObserver(SimpleSettings.Misc.getUriFor(filed), false, mObserver);
    }

    public static synchronized DBObserver getInstance() {
        if (sInstance == null)
            sInstance = new DBObserver();
        return sInstance;
    }

    private void removeObserver(String field) {
        // The field argument is unused; unregistering removes this observer from every URI it was
        // registered for, which is why this is called only once no keys remain.
        mContext.getContentResolver().unregisterContentObserver(mObserver);
    }

    public void registerUser(String key, IUseCloud user) {
        synchronized(mUsers) {
            // A new key gets a fresh set, which is stored and has its URI observed; because it is
            // a HashSet, registering the same user twice changes nothing.
            Set<IUseCloud> set = mUsers.getOrDefault(key, new HashSet<>());
            set.add(user);
            if (!mUsers.containsKey(key)) {
                mUsers.put(key, set);
                addObserver(key);
            }
        }
    }

    public void unregisterUser(String key, IUseCloud user) {
        synchronized(mUsers) {
            if (mUsers.containsKey(key)) {
                Set<IUseCloud> set = mUsers.get(key);
                set.remove(user);
                // A key left with no users is dropped, but its URI stays observed until the whole
                // map is empty; later changes to it then match no entry.
                if (set.isEmpty()) {
                    mUsers.remove(key);
                }

                if (mUsers.isEmpty()) {
                    removeObserver(key);
                }
            }
        }
    }

    private class DBContentObserver extends ContentObserver {

        public DBContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, @Nullable Uri uri) {
            if (uri == null)
                return;
            // Matches keys as substrings of the changed URI, so every key the URI contains
            // notifies all of its users.
            mUsers.entrySet().stream()
                    .filter(entry -> uri.toString().contains(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .flatMap(Collection::stream)
                    .forEach(IUseCloud::updateCloudData);
        }
    }
}
