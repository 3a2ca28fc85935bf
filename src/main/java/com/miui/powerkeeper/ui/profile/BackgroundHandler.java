/*
 * Loads the user power profile on a background looper after the service connection reports in,
 * then hands it to every callback queued in the shared ProfileManager and empties that queue.
 */
package com.miui.powerkeeper.ui.profile;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.Iterator;

class BackgroundHandler extends Handler {
    /**
     * Owner whose mSyncObject, service proxy, profile and callback list this handler reads and
     * updates.
     */
    final ProfileManager profileManager;

    public BackgroundHandler(ProfileManager profilemanager,
            Looper looper) {
        super(looper);
        profileManager = profilemanager;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
        default:
            break;

        case 1:
            synchronized (profileManager.mSyncObject) {
                // Loading happens once: a profile already built, or a service proxy that is null
                // again, turns the message into a no-op.
                if ((profileManager.mPowerModeProfile == null)
                        && (profileManager.sPowerKeeperService != null)) {
                    String content = null;
                    try {
                        content = profileManager.sPowerKeeperService.readUserProfile();
                    } catch (RemoteException e) {
                        Log.e("ProfileManager", "Occur RemoteException when readUserProfile");
                    }
                    // On a remote failure or null content the callbacks stay queued, so a later
                    // connection message serves them.
                    if (content != null) {
                        profileManager.mPowerModeProfile = new ProfileConfigure(
                                profileManager.mContext, content);
                        for (Iterator iterator = profileManager.mCallBacks.iterator(); iterator
                                .hasNext();) {
                            ProfileManager.ProfileManagerCallBack managecallback = (ProfileManager.ProfileManagerCallBack) 
                                    iterator.next();
                            // Callbacks run on the background thread while mSyncObject is held.
                            managecallback.onProfileConfigureGet(profileManager.mPowerModeProfile);
                        }

                        profileManager.mCallBacks.clear();
                    }
                }
            }

            break;
        }
    }
}
