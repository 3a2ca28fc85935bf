/*
 * Application class that publishes itself as a static context, and also stores its application
 * context in Utils, before the base onCreate runs. It supplies a delegate whose onCreate starts
 * the power keeper through PowerKeeperReceiver.initPowerKeeper. The three static getters all
 * return the same instance.
 */
package com.miui.powerkeeper;

import android.content.Context;

import com.miui.powerkeeper.utils.Utils;

import miui.external.Application;
import miui.external.f;

public class PowerKeeperApplication extends Application {
    private static PowerKeeperApplication sInstance;

    /**
     * The application, set when it is created; null before.
     */
    public static PowerKeeperApplication getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        // Set before the delegate starts the services, which read them.
        sInstance = this;
        Utils.APP_CONTEXT = getApplicationContext();
        super.onCreate();
    }

    @Override
    public ApplicationDelegate onCreateApplicationDelegate() {
        return new ApplicationDelegate();
    }

    class ApplicationDelegate extends f {

        @Override
        public void onCreate() {
            super.onCreate();
            // Runs after the delegate's own base setup, using the application context that was
            // stored earlier.
            PowerKeeperReceiver.initPowerKeeper(getApplicationContext());
        }

        /**
         * Left empty, so termination triggers no cleanup here.
         */
        @Override
        public void onTerminate() {

        }


    }
}
