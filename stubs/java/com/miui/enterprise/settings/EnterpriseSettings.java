// Stand-in for the vendor enterprise SDK's com.miui.enterprise.settings.EnterpriseSettings.
package com.miui.enterprise.settings;

public class EnterpriseSettings {
    /** No enterprise policy is active on this device unless set. */
    public static boolean ENTERPRISE_ACTIVATED = false;
}
