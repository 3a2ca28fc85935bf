/*
 * At application start, installs the push service's extension hooks, but only when the isXMSF
 * check passes. It registers anonymous implementations with static setters on
 * MIPushNotificationHelper, ChannelPushReportAgent, MIPushEventProcessorAgent,
 * PingPongCallbackAgent, AppInfoUtils and LogAgent. Each implementation forwards to feature
 * managers such as heads-up, scene push, VoIP, TTS, sweet cards and pull-down. It then starts
 * those managers, registers a screen-state receiver and subscribes to notification post and
 * removal callbacks.
 */
package com.xiaomi.push.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.xiaomi.channel.commonutils.android.AppInfoUtils;
import com.xiaomi.channel.commonutils.android.MIUIUtils;
import com.xiaomi.channel.commonutils.android.ReceiverHelper;
import com.xiaomi.push.clientreport.PowerStatsHelper;
import com.xiaomi.push.crash.CrashManager;
import com.xiaomi.push.extension.AppInfoAgentImpl;
import com.xiaomi.push.extension.LogAgentImpl;
import com.xiaomi.push.headsup.HeadsUpManager;
import com.xiaomi.push.headsup.HeadsUpNotification;
import com.xiaomi.push.log.LogAgent;
import com.xiaomi.push.notificationlisten.XMSFNotificationListener;
import com.xiaomi.push.pulldown.PullDownManager;
import com.xiaomi.push.scene.ScenePushManager;
import com.xiaomi.push.service.notification.BuilderCompat;
import com.xiaomi.push.service.notification.StatusBarNotificationWrapper;
import com.xiaomi.push.sweetnotification.SweetCardBuilder;
import com.xiaomi.push.sweetnotification.SweetNotificationHelper;
import com.xiaomi.push.tts.TtsManager;
import com.xiaomi.push.voip.VoipManager;
import com.xiaomi.xmpush.thrift.NotificationType;
import com.xiaomi.xmpush.thrift.XmPushActionContainer;
import com.xiaomi.xmpush.thrift.XmPushActionNotification;

import java.util.Map;

public class ExtensionPluginsInit {
    public static void onApplicationCreate(final Context context) {
        // When the isXMSF check fails, nothing below is wired, started or registered.
        if (!MIUIUtils.isXMSF(context)) {
            return;
        }
        CrashManager.listenCrash(context);
        // Maps a custom heads-up type to its builder: 0 goes to scene push and 1 to VoIP. Any
        // other type yields null. The factory is handed to HeadsUpManager on every handleNotify
        // call.
        final HeadsUpManager.BuilderFactory headsupBuilderFactory = new HeadsUpManager.BuilderFactory() {
            @Override
            public HeadsUpNotification.Builder createCustomBuilder(int type, int pushtype) {
                switch (type) {
                    case 0:
                        return ScenePushManager.createHeadsUpBuilder(context, pushtype);
                    case 1:
                        return VoipManager.createHeadsUpBuilder(context, pushtype);
                    default:
                        return null;
                }
            }
        };
        MIPushNotificationHelper.setNotificationAgent(new NotificationAgent() {
            @Override
            public void clearHeadsUpNotification(String cmdName) {
                HeadsUpManager.getInstance(context).clearHeadsUpNotification(cmdName);
            }

            @Override
            public boolean handleNotify(Map<String, String> extra, int notifyId, Notification n) {
                return HeadsUpManager.getInstance(context).handleNotify(
                        extra,
                        notifyId,
                        n,
                        headsupBuilderFactory);
            }

            // Runs the pre-notify hooks in fixed order: sweet card, scene push, VoIP, then TTS.
            // Only TTS receives the message container.
            @Override
            void onBeforeNotify(XmPushActionContainer msgContainer, Map<String, String> extra, int notifyId, Notification n) {
                SweetNotificationHelper.onBeforeNotify(context, extra, notifyId, n);
                ScenePushManager.onBeforeNotify(context, extra);
                VoipManager.onBeforeNotify(context, extra, notifyId, n);
                TtsManager.onBeforeNotify(context, msgContainer, notifyId, n);
            }

            @Override
            public BuilderCompat onCustomNotificationBuilder(Context context, int publicVersion, String sdkName, Map<String, String> extra) {
                if (extra != null) {
                    String type = extra.get("notification_style_type");
                    if ("5".equals(type)) {
                        // create sweet card builder
                        return new SweetCardBuilder(context, publicVersion, sdkName);
                    }
                    if ("6".equals(type)) {
                        return VoipManager.createNotificationBuilder(context, publicVersion, sdkName, extra);
                    }
                }

                return null;
            }

            @Override
            public boolean shouldBlockNotification(Context context, int type, String sdkName, Map<String, String> extra) {
                // Short-circuit: the VoIP drop check is skipped whenever the sweet check already
                // reports a drop.
                return SweetNotificationHelper.shouldDropSweetNotification(context, type, sdkName, extra)
                        || VoipManager.shouldDropVoipNotification(context, sdkName, extra);
            }
        });
        ChannelPushReportAgent.setReceiveAgent(new ChannelPushReportAgent.ReceiveAgent() {
            @Override
            public boolean receive(XmPushActionNotification n) {
                if (NotificationType.ScenePushRuleUpdate.value.equals(n.type)) {
                    // handle scene push rule update
                    ScenePushManager.handleServerUpdate(context, n);
                } else if (NotificationType.ScenePushRuleDelete.value.equals(n.type)) {
                    // handle scene push rule delete
                    ScenePushManager.handleServerDelete(context, n);
                } else {
                    return false;
                }
                return true;
            }
        });
        // Both clearMessage overloads go through PullDownManager. The container form clears a
        // message; the package form cancels every held message of that app.
        MIPushEventProcessorAgent.setPullDownListener(new MIPushEventProcessorAgent.PullDownListener() {
            @Override
            public void clearMessage(XmPushActionContainer container) {
                PullDownManager.clearMessage(context, container);
            }

            @Override
            public boolean handleReceiveMessage(XmPushActionContainer container) {
                return PullDownManager.handleReceiveMessage(context, container);
            }

            @Override
            public void clearMessage(String pkgName) {
                PullDownManager.cancelMessage(context, pkgName);
            }
        });
        // Pongs go to CrashManager, the same component that began crash listening at the start of
        // this method.
        PingPongCallbackAgent.setOnPingPongListener(context, new PingPongCallbackAgent.OnPingPongListener() {
            @Override
            public void onPong() {
                CrashManager.getInstance(context).onPong();
            }
        });
        // Connects the event processor to TTS for ACK parameters, message handling and the
        // should-handle decision. Permission changes are routed to AppPermissionOperator.
        MIPushEventProcessorAgent.setEventProcessorListener(new MIPushEventProcessorAgent.EventProcessorListener() {
            @Override
            public Map<String, String> fillParamsInACK(final Context context, XmPushActionContainer container) {
                //fill the params from TTS to ACK
                return TtsManager.putParamsToACK(context, container);
            }

            @Override
            public void handleMessage(final Context context, XmPushActionContainer container) {
                // handle the TTS
                TtsManager.handleMessage(context, container);
            }

            @Override
            public void setAppNotificationPermission(final Context context, XmPushActionContainer msgContainer, XmPushActionNotification n) {
                AppPermissionOperator.setAppNotificationPermission(context, msgContainer, n);
            }

            @Override
            public boolean shouldHandleMessage(final Context context, XmPushActionContainer container, boolean isGeoMsg) {
                return TtsManager.shouldHandleMessage(container, isGeoMsg);
            }
        });
        AppInfoUtils.setAppInfoAgent(new AppInfoAgentImpl());
        LogAgent.setLogAgent(new LogAgentImpl());
        // The managers start only after all hooks above are installed, and the receiver and
        // notification callback are registered after them.
        PullDownManager.start(context);
        ScenePushManager.start(context);
        VoipManager.init(context);
        registerCommonReceiver(context);
        XMSFNotificationListener.getInstance(context).addCallback(
                new XMSFNotificationListener.Callback() {
                    @Override
                    public void onNotificationPosted(Context context,
                                                     StatusBarNotificationWrapper sbnw,
                                                     int type) {
                        // Only type 0 notifications reach the sweet card and TTS handlers, while
                        // every type is passed to UploadNotificationDatas.
                        if (type == 0) {
                            ExtensionPluginsInit.onNotificationPosted(context, sbnw);
                            TtsManager.onNotificationPosted(context, sbnw);
                        }
                        UploadNotificationDatas.onNotificationPosted(context, sbnw, type);
                    }

                    @Override
                    public void onNotificationRemoved(Context context,
                                                      StatusBarNotificationWrapper sbnw,
                                                      int reason,
                                                      int type) {
                        // For type 0, upload reporting happens inside onNotificationRemoved, and
                        // only when VoIP does not claim the removal. Other types go straight to
                        // UploadNotificationDatas.
                        if (type == 0) {
                            ExtensionPluginsInit.onNotificationRemoved(context, sbnw, reason);
                            TtsManager.onNotificationRemoved(context, sbnw, reason);
                        } else {
                            UploadNotificationDatas.onNotificationRemoved(context, sbnw, reason);
                        }
                    }
                }
        );
    }

    /**
     * Sweet card handling is the only type 0 post hook here, and TTS is called separately by the
     * caller.
     */
    private static void onNotificationPosted(Context context,
                                      StatusBarNotificationWrapper sbnw) {
        SweetNotificationHelper.onNotificationPosted(context, sbnw);
    }

    private static void onNotificationRemoved(Context context,
                                      StatusBarNotificationWrapper sbnw,
                                      int reason) {
        // Every reason except 3 is passed to MIPushNotificationHelper. Sweet card and VoIP
        // handling run for all reasons.
        if (reason != 3) {
            MIPushNotificationHelper.onNotificationRemoved(context, sbnw);
        }
        SweetNotificationHelper.onNotificationRemoved(context, sbnw, reason);
        // VoipManager's return value decides whether the removal is also reported. True suppresses
        // the upload and false lets it through.
        if (!VoipManager.onNotificationRemoved(context, sbnw, reason)) {
            UploadNotificationDatas.onNotificationRemoved(context, sbnw, reason);
        }
    }

    private static void registerCommonReceiver(Context appContext) {
        // Listens for screen off, screen on and user present. Each broadcast is fanned out in
        // order to heads-up, scene push, sweet card, pull-down and power stats. Any exception
        // during registration is swallowed, so startup continues with the notification callback
        // even if no receiver is registered.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            // Registers on the application context rather than the caller's context, and passes
            // the flag 2 unchanged to ReceiverHelper.
            ReceiverHelper.registerReceiver(appContext.getApplicationContext(), new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    HeadsUpManager.getInstance(context).onReceive(intent);
                    ScenePushManager.onReceive(context, intent);
                    SweetNotificationHelper.onScreeanOn(context, intent);
                    PullDownManager.onReceive(context, intent);
                    PowerStatsHelper.handleScreenChanged(context, intent);
                }
            }, intentFilter, 2);
        } catch (Exception e) {
            // ignore
        }
    }
}
