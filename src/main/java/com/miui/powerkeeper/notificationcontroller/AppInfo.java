/*
 * Tracks one controlled package: its uid, the network policy it had when the object was built, and
 * the profile group whose primary package list contains it. It applies or undoes a
 * background-metered-data rejection for that uid through NetworkPolicyManager. The package comes
 * either from a name or from a notification, where a vendor target package wins over the package
 * that posted it. init resolves the uid before anything that queries policy, then reads the group
 * and that group's idle_enter flag from the controller's current ProfileConfig.
 * setToInitialNetworkState writes back the construction-time policy, so the object must be built
 * before any restriction it is meant to undo.
 */
package com.miui.powerkeeper.notificationcontroller;

import android.app.Notification;
import android.content.pm.PackageManager;
import android.net.NetworkPolicyManager;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Map;

class AppInfo {

    private String packageName;
    private int uid;
    private int groupId;
    private boolean isIdleNotification;
    /**
     * Taken once in init, before this object applies any restriction; setToInitialNetworkState
     * restores from it.
     */
    private boolean initIsDataRestricted;
    private int initUidPolicy;

    final FirstNotificationController controller;
    /**
     * uid is resolved first because the policy snapshot and getDataRestrict both query by it.
     * controller.mProfileConfig must already be set, which holds because the controller builds
     * AppInfo only while started.
     */
    private void init(String pkgName) {
        packageName = pkgName;
        uid = getUid(pkgName);
        initUidPolicy = NetworkPolicyManager.from(controller.mContext).getUidPolicy(uid);
        initIsDataRestricted = getDataRestrict();
        setGroupId(pkgName);
        if (groupId >= 0)
            setIdleNotification(groupId);

        if (FirstNotificationController.DEBUG)
            Log.d(FirstNotificationController.TAG, "AppInfo init: " + packageName + " dataRestricted: "
                    + initIsDataRestricted + " groupId " + groupId + " isIdleNotification " + isIdleNotification);
    }

    public AppInfo(FirstNotificationController controller, String pkgName) {
        this.controller = controller;
        init(pkgName);
    }

    public AppInfo(FirstNotificationController controller, StatusBarNotification ntf) {
        this.controller = controller;
        init(getPackageName(ntf));
    }

    /**
     * Only the package name is dropped; uid and the policy snapshot stay, and getPackageName
     * returns null afterwards.
     */
    public void clearResource() {
        packageName = null;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Any policy other than POLICY_NONE counts as restricted. A restore writes back the policy
     * read at construction.
     */
    public boolean getDataRestrict() {
        return NetworkPolicyManager.from(controller.mContext).getUidPolicy(uid) != NetworkPolicyManager.POLICY_NONE;
    }

    public boolean setDataRestrict(boolean restrict) {

        // The package was not found at construction, so nothing is written, yet success is
        // reported; this method returns true on every path.
        if (uid < 0) {
            return true;
        }
        if (restrict) {
            NetworkPolicyManager.from(controller.mContext).setUidPolicy(uid, NetworkPolicyManager.POLICY_REJECT_METERED_BACKGROUND);
        } else {
            NetworkPolicyManager.from(controller.mContext).setUidPolicy(uid, NetworkPolicyManager.POLICY_NONE);
        }

        return true;

    }

    public boolean setNetworkRestrict(boolean restrict) {
        return setDataRestrict(restrict);
    }

    public boolean setToInitialNetworkState() {
        // An app that was restricted at construction gets its exact original policy back, which
        // may carry flags beyond POLICY_REJECT_METERED_BACKGROUND; otherwise
        // setDataRestrict(false) writes POLICY_NONE. Example: initial policy POLICY_NONE gives
        // initIsDataRestricted false, so a restriction added later is replaced by POLICY_NONE.
        if (initIsDataRestricted && uid >= 0) {
            NetworkPolicyManager.from(controller.mContext).setUidPolicy(uid, initUidPolicy);
            return true;
        }
        return setDataRestrict(initIsDataRestricted);
    }

    public int getGroupId() {
        return groupId;
    }

    public boolean isIdleNotification() {
        return isIdleNotification;
    }

    /**
     * Prefers the target package from the notification's vendor extra over the posting package; a
     * null or empty target keeps the posting package.
     */
    private String getPackageName(StatusBarNotification ntf) {
        String packageName = ntf.getPackageName();
        CharSequence targetPkg = null;
        try {
            // The vendor field extraNotification is read by reflection; without it the posting
            // package stays.
            Object extra = Notification.class.getField("extraNotification").get(ntf.getNotification());
            targetPkg = (CharSequence) extra.getClass().getMethod("getTargetPkg").invoke(extra);
        } catch (Exception e) {
            // no vendor extra on this platform
        }
        if (!TextUtils.isEmpty(targetPkg)) {
            packageName = targetPkg.toString();
        }
        return packageName;
    }

    /**
     * Returns -1 when the package is not found, and policy writes are then skipped.
     */
    private int getUid(String pkgName) {
        int uid = -1;
        try {
            uid = controller.mContext.getPackageManager().getApplicationInfo(pkgName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(FirstNotificationController.TAG, "getUid exception: " + pkgName + " " + e.getMessage());
        }
        return uid;
    }

    /**
     * The first group in getGroupIdList order whose primary package list contains the package
     * wins; groupId stays -1 if no group contains it.
     */
    private void setGroupId(String pkgName) {
        groupId = -1;
        List<Integer> groupIdList = controller.mProfileConfig.getGroupIdList();
        for (Integer gid : groupIdList) {
            List<String> pkgList = controller.mProfileConfig.getPrimaryPkgList(gid);
            if (pkgList.contains(pkgName)) {
                groupId = gid;
                break;
            }
        }
    }

    /**
     * Reads the set_idle_notification action of the group's idle_enter event. A missing map, event
     * or key leaves the flag false, and Boolean.parseBoolean yields true only for "true", ignoring
     * case.
     */
    private void setIdleNotification(int groupId) {
        isIdleNotification = false;
        if (groupId < 0)
            return;
        Map<String, Map<String, String>> eventActionMap = controller.mProfileConfig.getEventActionMap(groupId);
        if (eventActionMap == null)
            return;

        if (eventActionMap.containsKey("idle_enter")) {
            Map<String, String> idleEnterActionMap = eventActionMap.get("idle_enter");
            if (idleEnterActionMap.containsKey("set_idle_notification"))
                isIdleNotification = Boolean.parseBoolean(idleEnterActionMap.get("set_idle_notification"));
        }

    }

}
