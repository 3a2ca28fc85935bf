package com.miui.powerkeeper.cloudcontrol;

import android.content.Context;

import com.miui.powerkeeper.PowerKeeperApplication;

/**
 * This is a abstract class which can use the function of cloud control and do not call unregister listener
 */
public abstract class AutoRegister implements IUseCloud {

    public AutoRegister() {
        CloudControlManager.getInstance().registerListener(this, getModel());
    }

    protected static Context getContext() {
        return PowerKeeperApplication.getAppContext();
    }

    /**
     * To identify this user is which Controller
     * @return the flag to identify this user
     */
    protected abstract int getModel();
}
