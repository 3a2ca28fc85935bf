package com.miui.powerkeeper.utils;

/**
 * Package lists of the sleep-mode controllers. They are empty here; the cloud setting
 * "sleep_mode_network_white_apps" fills the network allow list at run time.
 */
public class InternationalAdapter {
    /** Packages whose alarms are held while the phone sleeps. */
    public static final String[] mRestrictPkgs = new String[0];
    /** Comma-separated packages that keep network access in sleep mode. */
    public static final String sNetworkAllowApps = "";

    private InternationalAdapter() {
    }
}
