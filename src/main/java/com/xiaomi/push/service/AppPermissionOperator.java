/*
 * Carries out a pushed request to open or close an app's badge or ongoing notification setting,
 * then answers it with an ack. setAppNotificationPermission works on a new thread: it reads four
 * extras, checks them with isDataValid, applies them with changeSwitch, and in its finally block
 * always passes the resulting code and reason to sendMessage. changeSwitch writes each completed
 * instruction to the "mipush_extra" shared preferences under a key made from the package plus a
 * type and direction suffix, so repeating a request returns code 3 and leaves the setting
 * untouched.
 */
package com.xiaomi.push.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.channel.commonutils.android.AppInfoUtils;
import com.xiaomi.channel.commonutils.android.SystemUtils;
import com.xiaomi.channel.commonutils.logger.MyLog;
import com.xiaomi.xmpush.thrift.ActionType;
import com.xiaomi.xmpush.thrift.NotificationType;
import com.xiaomi.xmpush.thrift.XmPushActionAckNotification;
import com.xiaomi.xmpush.thrift.XmPushActionContainer;
import com.xiaomi.xmpush.thrift.XmPushActionNotification;
import com.xiaomi.xmpush.thrift.XmPushThriftSerializeUtils;

import java.util.Map;

public class AppPermissionOperator {
    /**
     * Extra keys read from the request and validated by isDataValid.
     */
    private static final String TARGET_APPID = "targetAppId";
    private static final String TARGET_PACKAGE_NAME = "targetPackageName";
    private static final String PERMISSION_TYPE = "permissionType";
    private static final String PERMISSION_STATUS = "permissionStatus";
    private static final String PERMISSION_TYPE_BADGE = "badge";
    private static final String PERMISSION_TYPE_ONGOING = "ongoing";
    /**
     * Status values are compared as strings, so only exactly "1" or "0" pass validation.
     */
    private static final String PERMISSION_STATUS_OPEN = "1";
    private static final String PERMISSION_STATUS_CLOSE = "0";
    /**
     * Each type has separate open and close suffixes, so a recorded close does not block a later
     * open, but once both are recorded neither runs again.
     */
    private static final String SP_KEY_OO_O_SUFFIX = "_np_oo_setted_o";
    private static final String SP_KEY_OO_C_SUFFIX = "_np_oo_setted_c";
    private static final String SP_KEY_BD_O_SUFFIX = "_np_bd_setted_o";
    private static final String SP_KEY_BD_C_SUFFIX = "_np_bd_setted_c";
    private static final String SP_MIPUSH_EXTRA = "mipush_extra";
    /**
     * Delay between changing a setting and reading it back to confirm the change.
     */
    private static final long CHECK_PERMISSION_WAITING_TIME_MS = 1000L;
    /**
     * Result codes 0 to 6 are sent to the server as the ack's error code; 0 means success.
     */
    private static final long CODE_SET_SUCCESS = 0;
    private static final long CODE_SET_FAILED = 1;
    private static final long CODE_NO_NEED_SET = 2;
    private static final long CODE_NO_REPEAT_EXECUTE = 3;
    private static final long CODE_APP_UNINSTALL = 4;
    private static final long CODE_THROW_EXCEPTION = 5;
    private static final long CODE_DATA_ERROR = 6;

    //设置指定应用的通知权限
    //permissionType : 权限种类(桌面图标角标badge/锁屏角标ongoing)
    //permissionStatus : 权限的状态(1:打开(默认)；0关闭)
    private static synchronized long changeSwitch(Context context, String targetPackageName, String permissionType, String permissionStatus) {
        long resultCode = CODE_SET_SUCCESS;
        NotificationUtils.Third<String, String, String> settingType = null;
        String instruction = null;
        if (!AppInfoUtils.isPkgInstalled(context, targetPackageName)) {
            resultCode = CODE_APP_UNINSTALL;
        } else {
            // Any status other than "1" counts as closing here; isDataValid has already limited
            // the value to "1" or "0".
            boolean openFlag = PERMISSION_STATUS_OPEN.equals(permissionStatus);
            if (PERMISSION_TYPE_BADGE.equals(permissionType)) {
                settingType = NotificationUtils.SETTING_BADGE;
                if (openFlag) {
                    // For example, package "com.example.app" with type badge and status "1" gives
                    // the key "com.example.app_np_bd_setted_o".
                    instruction = targetPackageName + SP_KEY_BD_O_SUFFIX;
                } else {
                    instruction = targetPackageName + SP_KEY_BD_C_SUFFIX;
                }
            } else if (PERMISSION_TYPE_ONGOING.equals(permissionType)) {
                settingType = NotificationUtils.SETTING_ONGOING;
                if (openFlag) {
                    instruction = targetPackageName + SP_KEY_OO_O_SUFFIX;
                } else {
                    instruction = targetPackageName + SP_KEY_OO_C_SUFFIX;
                }
            }

            // Reached only for a type that is neither badge nor ongoing, which isDataValid already
            // rejects before this is called.
            if (settingType == null || TextUtils.isEmpty(instruction)) {
                resultCode = CODE_DATA_ERROR;
            } else {
                SharedPreferences preferences = context.getSharedPreferences(SP_MIPUSH_EXTRA, Context.MODE_PRIVATE);
                boolean instructionExecuted = preferences.getBoolean(instruction, false);
                //防止重复执行
                if (instructionExecuted) {
                    resultCode = CODE_NO_REPEAT_EXECUTE;
                } else {
                    //比较原先的配置，如果不需要更改，无需设置权限，直接返回CODE_NO_NEED_SET
                    String originStatus = null;
                    // A check result of 1 means open; any other return value counts as closed.
                    if (NotificationUtils.checkNotificationSetting(SystemUtils.getContext(), targetPackageName, null, settingType) == 1) {
                        originStatus = PERMISSION_STATUS_OPEN;
                    } else {
                        originStatus = PERMISSION_STATUS_CLOSE;
                    }
                    if (TextUtils.equals(permissionStatus, originStatus)) {
                        resultCode = CODE_NO_NEED_SET;
                        // A setting that already matches is recorded as done, so later identical
                        // requests return code 3.
                        preferences.edit().putBoolean(instruction, true).apply();
                    } else {
                        //执行对指定应用的权限设置，然后判断最后的执行情况
                        NotificationUtils.setNotificationSetting(context, targetPackageName, null, settingType, openFlag);
                        // Blocks this worker thread for one second so the re-read below sees the
                        // new setting.
                        SystemClock.sleep(CHECK_PERMISSION_WAITING_TIME_MS);
                        String currentStatus = null;
                        if (NotificationUtils.checkNotificationSetting(context, targetPackageName, null, settingType) == 1) {
                            currentStatus = PERMISSION_STATUS_OPEN;
                        } else {
                            currentStatus = PERMISSION_STATUS_CLOSE;
                        }

                        if (TextUtils.equals(permissionStatus, currentStatus)) {
                            resultCode = CODE_SET_SUCCESS;
                            preferences.edit().putBoolean(instruction, true).apply();
                        } else {
                            // A failed attempt is not recorded, so a later identical request tries
                            // again.
                            resultCode = CODE_SET_FAILED;
                        }
                    }

                }

            }
        }
        return resultCode;
    }


    /**
     * Checks run in order and only the first failure sets result.reason; on success the reason is
     * left as it was.
     */
    private static boolean isDataValid(String targetAppId, String targetPackageName, String permissionType, String permissionStatus, ExecuteResult result) {
        boolean isValid = true;
        if (TextUtils.isEmpty(targetAppId)) {
            isValid = false;
            result.reason = "appId is null";
        } else if (TextUtils.isEmpty(targetPackageName)) {
            isValid = false;
            result.reason = "packageName is null";
        } else if (!PERMISSION_TYPE_BADGE.equals(permissionType) && !PERMISSION_TYPE_ONGOING.equals(permissionType)) {
            isValid = false;
            result.reason = "permissionType illegal : " + permissionType;
        } else if (!PERMISSION_STATUS_OPEN.equals(permissionStatus) && !PERMISSION_STATUS_CLOSE.equals(permissionStatus)) {
            isValid = false;
            result.reason = "permissionStatus illegal : " + permissionStatus;
        }
        return isValid;
    }


    /**
     * Mutable holder so isDataValid can set the reason while the worker thread sets the code, and
     * sendMessage reads both.
     */
    private static class ExecuteResult {
        public long code;
        public String reason;

        public ExecuteResult(long code, String reason) {
            this.code = code;
            this.reason = reason;
        }
    }


    private static void sendMessage(XMPushService pushService, XmPushActionContainer container, XmPushActionNotification notification, ExecuteResult result) {
        XmPushActionAckNotification ack = new XmPushActionAckNotification();
        // The ack copies the request's id, appId, package, target and extras so the reply can be
        // matched to its request.
        ack.setId(notification.id);
        ack.setAppId(notification.appId);
        ack.setPackageName(notification.packageName);
        ack.setTarget(notification.target);
        ack.setType(NotificationType.SettingAppNotificationPermissionACK.value);
        ack.setErrorCode(result.code);
        ack.setExtra(notification.extra);
        // A null or empty reason is left unset in the ack.
        if (!TextUtils.isEmpty(result.reason)) {
            ack.setReason(result.reason);
        }

        // The ack is wrapped for the original container's package and app id and marked as a
        // response, not a request.
        XmPushActionContainer responseContainer = MIPushHelper.generateRequestContainer(container.packageName, container.appid, ack, ActionType.Notification);
        responseContainer.setIsRequest(false);

        pushService.sendMessage("com.xiaomi.xmsf", XmPushThriftSerializeUtils.convertThriftObjectToBytes(responseContainer), true);
    }


    //本地逻辑修改用户通知栏设置
    public static void setAppNotificationPermission(final Context context, final XmPushActionContainer container, final XmPushActionNotification notification) {
        // The context must be an XMPushService because sendMessage casts it; on any failed check
        // this only logs and no ack is sent.
        if (context == null || !(context instanceof XMPushService) || container == null || notification == null) {
            MyLog.w("containner and notification data must not be null");
        } else {
            // A new thread is used so the one-second wait and the class lock in changeSwitch never
            // block the caller.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Starts as success with no reason; every later path overwrites the code.
                    ExecuteResult result = new ExecuteResult(CODE_SET_SUCCESS, null);
                    try {
                        Map<String, String> extra = notification.getExtra();
                        if (extra != null) {
                            String targetPackageName = null;
                            String targetAppId = null;
                            String permissionType = null;
                            String permissionStatus = null;

                            targetAppId = extra.get(TARGET_APPID);
                            targetPackageName = extra.get(TARGET_PACKAGE_NAME);
                            permissionType = extra.get(PERMISSION_TYPE);
                            permissionStatus = extra.get(PERMISSION_STATUS);
                            if (isDataValid(targetAppId, targetPackageName, permissionType, permissionStatus, result)) {
                                result.code = changeSwitch(context, targetPackageName, permissionType, permissionStatus);
                            } else {
                                // isDataValid has already written the reason, so only the code is
                                // set here.
                                result.code = CODE_DATA_ERROR;
                            }
                        } else {
                            result.code = CODE_DATA_ERROR;
                            result.reason = "notification extra is null";
                        }
                    } catch (Throwable e) {
                        // Throwable is caught so that even errors still produce an ack with code
                        // 5.
                        result.code = CODE_THROW_EXCEPTION;
                        result.reason = "set switch error :" + e;
                        MyLog.e("exception occurred in changing switch :" + e);
                    } finally {
                        try {
                            // The finally block sends one ack on every path; if sending fails, the
                            // failure is only logged.
                            sendMessage((XMPushService) context, container, notification, result);
                        } catch (Throwable e) {
                            MyLog.e("exception occurred in sending ack message :" + e);
                        }
                    }
                }
            }).start();
        }
    }

}
