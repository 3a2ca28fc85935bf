package com.miui.powerkeeper;

import miui.external.Application;
import miui.external.f;

public class PowerKeeperApplication extends Application {
    @Override
    public ApplicationDelegate onCreateApplicationDelegate() {
        return new ApplicationDelegate();
    }

    class ApplicationDelegate extends f {

        @Override
        public void onCreate() {
            super.onCreate();
            PowerKeeperReceiver.initPowerKeeper(getApplicationContext());
        }

        @Override
        public void onTerminate() {

        }


    }
}
