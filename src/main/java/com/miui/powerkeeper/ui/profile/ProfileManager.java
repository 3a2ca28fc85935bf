/*
 * Keeps one process-wide manager that binds to the background service while at least one component
 * has registered through onCreate, and unbinds when the last one leaves through onDestory. Once
 * bound, the connection posts a message to a BackgroundHandler, which reads the user profile from
 * the service, builds the ProfileConfigure and delivers it to callbacks queued through
 * registerCallBack. Edited profiles go back to the service through commitProfileConfigure, while
 * writeToProfile stores text in the app's files directory and records that path in shared
 * preferences for getProfile.
 */
package com.miui.powerkeeper.ui.profile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.IPowerKeeper;
import com.miui.powerkeeper.PowerKeeperBackgroundService;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ProfileManager {
    private static final String TAG = "ProfileManager";
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;
    private static final String SYSTEM_PROFILE = "/data/data/com.miui.powerkeeper/files/profile.conf";
    private static final String KEY_PROFILE_PATH = "profile_path";
    private static final String KEY_POWERKEEPER_ENABLED = "powerkeeper_enabled";

    /**
     * Lock shared with BackgroundHandler for the user set, callback queue and loaded profile.
     */
    Object mSyncObject;
    Context mContext;
    IPowerKeeper sPowerKeeperService;
    ProfileConfigure mPowerModeProfile;
    /**
     * Callbacks waiting for the first profile load; the background handler empties it after
     * serving them.
     */
    List mCallBacks;
    BackgroundHandler mBgHandler;
    
    /**
     * Component names currently using the manager; its size decides binding and unbinding.
     */
    private HashSet mUsers = new HashSet();

    private static ProfileManager sInstance;

    private static final int MSG_SERVICE_CONNECTED = 1;

    private SharedPreferences mConfig;
    private SharedPreferences.Editor mEditor;
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the proxy is dropped; the loaded profile is kept, and commitProfileConfigure
            // sends nothing until a reconnect.
            sPowerKeeperService = null;
            Log.i(TAG, "Power keeper service Disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            sPowerKeeperService = IPowerKeeper.Stub.asInterface(service);
            // The remote read is posted to the background looper rather than done on the thread
            // that delivers connection callbacks.
            mBgHandler.obtainMessage(MSG_SERVICE_CONNECTED).sendToTarget();
            Log.i(TAG, "Power keeper service connected");
        }
    };

    public interface ProfileManagerCallBack {

        void onProfileConfigureGet(ProfileConfigure profileConfigure);
    }

    private ProfileManager(Context application) {
        mCallBacks = new ArrayList();
        mContext = application;
        mSyncObject = new Object();
        mConfig = mContext.getSharedPreferences(mContext.getPackageName(),
                Context.MODE_PRIVATE);
        mEditor = mConfig.edit();
        sPowerKeeperService = null;
        mPowerModeProfile = null;

        mBgHandler = new BackgroundHandler(this,
            BackgroundThread.get().getLooper());

        if (DEBUG) {
            Log.d(TAG, "Constructor");
        }
    }

    public static synchronized ProfileManager getInstance(Context application) {
        if (sInstance == null) {
            // The application context is stored so the singleton holds no activity or service
            // context.
            sInstance = new ProfileManager(application.getApplicationContext());
        }

        return sInstance;
    }

    public void onCreate(ComponentName component) {
        synchronized (mSyncObject) {
            String componentName = component.flattenToString();
            // A component already registered is ignored, and only the first distinct user triggers
            // the bind.
            if (!mUsers.contains(componentName)) {
                mUsers.add(componentName);
                if(mUsers.size() == 1) {
                    Intent inte = new Intent();
                    inte.setClass(mContext, PowerKeeperBackgroundService.class);
                    mContext.bindService(inte, conn, Context.BIND_AUTO_CREATE);
                    if (DEBUG) {
                        Log.d(TAG, "Bind PowerKeeper Service");
                    }
                }
            }
        }
    }

    public void onDestory(ComponentName component) {
        synchronized (mSyncObject) {
            String componentName = component.flattenToString();
            if (mUsers.contains(componentName)) {
                mUsers.remove(componentName);
                // The last user leaving unbinds; any failure there is logged and swallowed.
                if(mUsers.size() == 0) {
                    try {
                        mContext.unbindService(conn);
                        if (DEBUG) {
                            Log.d(TAG, "UnBind PowerKeeper Service");
                        }
                    } catch (Exception e) {
                         Log.e(TAG, "onDestory", e);
                    }
                }
            }
        }
    }

    public void registerCallBack(ProfileManagerCallBack callBack) {
        synchronized (mSyncObject) {
            if (callBack != null && !mCallBacks.contains(callBack)) {
                // With a profile already loaded the callback runs at once on the caller's thread
                // under mSyncObject and is not queued.
                if (mPowerModeProfile != null) {
                    callBack.onProfileConfigureGet(mPowerModeProfile);
                } else {
                    mCallBacks.add(callBack);
                }
            }
        }
    }

    public void unregisterCallBack(ProfileManagerCallBack callBack) {
        synchronized (mSyncObject) {
            if (callBack != null && mCallBacks.contains(callBack)) {
                mCallBacks.remove(callBack);
            }
        }
    }

    public void commitProfileConfigure() {
        // Nothing is sent without a loaded profile or a connected service; this check and call do
        // not take mSyncObject.
        if ((mPowerModeProfile != null) && (sPowerKeeperService != null)) {
            try {
                sPowerKeeperService.writeUserProfile(mPowerModeProfile.getProfileString());
            } catch (RemoteException e) {
                Log.e(TAG, "Occur RemoteException when writeUserProfile");
            }
        }
    }

    public String getProfile() {
        synchronized (mSyncObject) {
            // Falls back to the fixed system path until writeToProfile has recorded another.
            return mConfig.getString(KEY_PROFILE_PATH, SYSTEM_PROFILE);
        }
    }

    public String getProfileContent() {
        synchronized (mSyncObject) {
            return Utils.getJSONString(getProfile());
        }
    }

    public boolean writeToProfile(String data) {
        synchronized (mSyncObject) {
            String profilePath = getWrittenProfile();

            // On a failed write the stored path stays unchanged.
            if (!FileUtil.writeToFile(profilePath, data)) {
                Log.e(TAG, "writeToProfile fails");
                return false;
            }

            updateProfile(profilePath);

            return true;
        }
    }
    private String getWrittenProfile() {
        synchronized (mSyncObject) {
            return mContext.getFilesDir().getAbsolutePath() + "/profile.conf";
        }
    }
    private void updateProfile(String path) {
        synchronized (mSyncObject) {
            mEditor.putString(KEY_PROFILE_PATH, path);
            // commit writes the preference synchronously, so a getProfile call right after sees
            // the new path.
            mEditor.commit();
        }
    }
}
