/*
 * Constants naming a content provider authority and the base content URI built from it.
 */
package com.miui.powerkeeper.provider;

import android.net.Uri;

public class PowerKeeperConfigure {


    public PowerKeeperConfigure() {
    }

    public static final String AUTHORITY = "com.miui.powerkeeper.configure";

    public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY);

}
