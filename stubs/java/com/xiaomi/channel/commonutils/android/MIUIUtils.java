// Stand-in for com.xiaomi.channel.commonutils.android.MIUIUtils (push service host): reads the process name and
// the vendor OS version properties.
package com.xiaomi.channel.commonutils.android;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

public class MIUIUtils {
    private static final String XMSF_PROCESS = "com.xiaomi.xmsf";
    private static final String PROP_VERSION_NAME = "ro.miui.ui.version.name";

    /**
     * True only inside the push service process.
     */
    public static boolean isXMSF(Context context) {
        return XMSF_PROCESS.equals(Application.getProcessName());
    }

    public static boolean isMIUI() {
        return !TextUtils.isEmpty(SystemProperties.get(PROP_VERSION_NAME, ""));
    }

    /**
     * "V12" gives 12, "V125" gives 12, "V140" gives 14; 0 when the property is unset or unreadable.
     */
    public static int getVisualMiuiVersionCode(Context context) {
        String name = SystemProperties.get(PROP_VERSION_NAME, "");
        if (name.startsWith("V")) {
            int code = ToolUtils.parseInt(name.substring(1), 0);
            while (code >= 100) {
                code /= 10;
            }
            return code;
        }
        return 0;
    }

    public static Bundle deepCopyForBundle(Bundle bundle) {
        return bundle == null ? null : bundle.deepCopy();
    }
}
