package com.miui.powerkeeper;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name kept as a constant, so code that checks or requires it uses one string.
         */
        public static final String HIDDEN_MODE_PROVIDER = "miui.permission.powerkeeper.HIDDEN_MODE_PROVIDER";
    }
}
