package com.miui.powerkeeper;

import android.os.Handler;

/**
 * Holds an alarm listener and its Handler. This class only stores them and posts nothing itself.
 */
public class PowerKeeperInterface$AlarmHappenCallback {
        public Handler handler;
        public PowerKeeperInterface$IAlarmHappenListener listener;

        public PowerKeeperInterface$AlarmHappenCallback(Handler handler, PowerKeeperInterface$IAlarmHappenListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public PowerKeeperInterface$AlarmHappenCallback() {
            this.clearStatus();
        }

        /**
         * Nulls both fields. The no-arg constructor starts in this same empty state.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }
