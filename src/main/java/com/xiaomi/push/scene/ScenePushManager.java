/*
 * Keeps scene-based push rules, listens for the device scenes they name, and reports rules whose
 * scene fires. Server messages add or delete rules in SceneDataCacher. Screen-off and user-present
 * intents stop or start listening for the scene of every cached rule. When a scene fires, the
 * shared trigger callback hands its type and constraint to triggerSceneInQueued, which reports
 * matching rules, deletes expired ones and records the triggers. Every read or write of the cacher
 * is posted to QueuedWork. The lazily built singleton stores the application context in a static
 * field that getContext returns. It also registers a heads-up listener that re-posts removed
 * heads-ups to the status bar for certain removal reasons.
 */
package com.xiaomi.push.scene;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.channel.commonutils.android.MIUIUtils;
import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.push.extension.QueuedWork;
import com.xiaomi.push.headsup.HeadsUpConstants;
import com.xiaomi.push.headsup.HeadsUpManager;
import com.xiaomi.push.headsup.HeadsUpNotification;
import com.xiaomi.push.headsup.HeadsUpNotificationListener;
import com.xiaomi.push.service.ChannelPushReportAgent;
import com.xiaomi.push.service.NotificationManagerHelper;
import com.xiaomi.push.service.NotificationUtils;
import com.xiaomi.push.service.PacketHelper;
import com.xiaomi.xmpush.thrift.NotificationType;
import com.xiaomi.xmpush.thrift.XmPushActionNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 场景推送
 *
 */
public class ScenePushManager {
    /**
     * Written once inside singleton's synchronized block; volatile so the unsynchronized first
     * check in singleton sees a fully built instance.
     */
    private static volatile ScenePushManager sInstance;
    /**
     * Set only by the constructor, so it stays null until the first singleton call builds the
     * instance.
     */
    private static Context sAppContext;

    // 场景实现类
    private final NoneScene mNoneScene;
    /**
     * Scene type 1, the only type getScene maps away from mNoneScene.
     */
    private final ForegroundScene mForegroundScene;

    // 数据处理类
    private SceneDataCacher mDataCacher;

    /**
     * Static and touching no instance state, so it works before any manager exists; callers add
     * content to the returned builder.
     */
    public static HeadsUpNotification.Builder createHeadsUpBuilder(Context context, int priority) {
        return new HeadsUpNotification.Builder(context)
                // 不响铃震动
                .setSuppressEffects(true)
                // 锁屏显示模式
                .setKeyguardLockedMode(3);
    }

    /**
     * Before the first instance is built this logs a warning and returns null instead of throwing,
     * so callers must expect null.
     */
    static Context getContext() {
        if (sAppContext == null) {
            SceneLog.w("Warn: called by static method, context is null!");
        }
        return sAppContext;
    }

    private ScenePushManager(Context context) {
        // The application context is kept in the static field because it lives as long as the
        // process, unlike the passed-in context.
        sAppContext = context.getApplicationContext();
        mDataCacher = new SceneDataCacher(context);

        // One callback serves both scenes; each trigger is re-posted to QueuedWork, so
        // triggerSceneInQueued and its cacher access run there and not on whatever thread the
        // scene fires on.
        AbsScene.OnTriggerSceneCallback callback = new AbsScene.OnTriggerSceneCallback() {

            @Override
            public void onTrigger(final int sceneType, final String triggerConstraint) {
                if (SceneLog.DEBUG) {
                    SceneLog.i("onTrigger:" + sceneType + " triggerConstraint:" + triggerConstraint);
                }
                QueuedWork.post(new Runnable() {
                    @Override
                    public void run() {
                        triggerSceneInQueued(sceneType, triggerConstraint);
                    }
                });
            }
        };

        // 场景类型：0 无场景，1 前台场景
        mNoneScene = new NoneScene(0, callback);
        // Type numbers given here must match getScene, which sends only 1 to mForegroundScene.
        mForegroundScene = new ForegroundScene(1, callback);

        // The listener is registered under key 0 once per instance, and the instance is built
        // once.
        HeadsUpManager.getInstance(context).registerListener(0, new HeadsUpNotificationListener() {
            @Override
            public void onNotificationPosted(HeadsUpNotification headsUpNotification) {

            }

            @Override
            public HeadsUpConstants.ActionAfterRemoved onNotificationRemoved(HeadsUpNotification headsUpNotification, int removeReason) {
                // For removal reasons 2 and 4 the notification is rebuilt asynchronously and the
                // manager is told RecoverToStatusBar; any other reason returns DidRemoved and
                // nothing is re-posted.
                if (removeReason == 2 || removeReason == 4) {
                    // 指定的移除原因时恢复到通知区域
                    recoverToStatusBarInQueued(headsUpNotification);
                    return HeadsUpConstants.ActionAfterRemoved.RecoverToStatusBar;
                }
                return HeadsUpConstants.ActionAfterRemoved.DidRemoved;
            }
        });
    }

    /**
     * Double-checked locking: only the context of the first call is used, and contexts passed
     * later are ignored.
     */
    private static ScenePushManager singleton(Context context) {
        if (sInstance == null) {
            synchronized (ScenePushManager.class) {
                if (sInstance == null) {
                    sInstance = new ScenePushManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Both building the instance and loading the cache happen inside the posted task, so start
     * returns at once.
     */
    public static void start(final Context context) {
        SceneLog.i("scene push start.");
        QueuedWork.post(new Runnable() {
            @Override
            public void run() {
                singleton(context).loadCacheInQueued();
            }
        });
    }

    /**
     * Acts only when MIUIUtils.isXMSF is true and the extras carry a non-empty "rules" JSON;
     * otherwise it returns without posting anything.
     */
    public static void handleServerUpdate(final Context context, XmPushActionNotification messageNotification) {
        if (MIUIUtils.isXMSF(context)) {
            if (messageNotification != null) {
                Map<String, String> extraData = messageNotification.getExtra();
                if (extraData != null) {
                    final String json = extraData.get("rules");
                    if (TextUtils.isEmpty(json)) {
                        SceneLog.w("receive server request update, but json is empty.");
                        return;
                    }
                    // Boolean.valueOf gives true only for "true" in any case, so a missing
                    // "issueAll" or a value such as "1" gives false; the flag goes to putJson with
                    // the JSON.
                    final boolean isSyncAll = Boolean.valueOf(messageNotification.getExtra().get("issueAll")).booleanValue();
                    if (SceneLog.DEBUG) {
                        SceneLog.i(isSyncAll + " update json:" + json);
                    }
                    QueuedWork.post(new Runnable() {
                        @Override
                        public void run() {
                            ScenePushManager manager = singleton(context);
                            manager.mDataCacher.putJson(json, isSyncAll);
                            // After the cache changes, listening is retried for all rules, subject
                            // to the keyguard check in tryListenAllSceneInQueued.
                            manager.tryListenAllSceneInQueued();
                        }
                    });
                }
            }
        }
    }

    /**
     * Deletes the rules named in the "ruleIds" extra; unlike handleServerUpdate it does not retry
     * listening afterwards.
     */
    public static void handleServerDelete(final Context context, XmPushActionNotification messageNotification) {
        if (MIUIUtils.isXMSF(context)) {
            if (messageNotification != null) {
                Map<String, String> extraData = messageNotification.getExtra();
                if (extraData != null) {
                    final String ruleIds = extraData.get("ruleIds");
                    if (TextUtils.isEmpty(ruleIds)) {
                        SceneLog.w("receive server request delete, but ruleIds is empty.");
                        return;
                    }
                    if (SceneLog.DEBUG) {
                        SceneLog.i("delete ruleIds:" + ruleIds);
                    }
                    QueuedWork.post(new Runnable() {
                        @Override
                        public void run() {
                            ScenePushManager manager = singleton(context);
                            // The ids are split on commas, so "a,b" removes rules a and b.
                            manager.mDataCacher.removeAll(ToolUtils.asList(ruleIds, ","));
                        }
                    });
                }
            }
        }
    }

    /**
     * Unlike the other entry points this is not posted: the singleton may be built on the caller's
     * thread and judgeCondition runs synchronously.
     */
    public static void onForegroundStateChanged(final Context context, final int pid, final int uid, final boolean isForeground) {
        if (MIUIUtils.isXMSF(context)) {
            final ForegroundScene foregroundScene = singleton(context).mForegroundScene;
            foregroundScene.judgeCondition(pid, uid, isForeground);
        }
    }

    public static void onReceive(final Context context, Intent intent) {
        if (MIUIUtils.isXMSF(context)) {
            if (intent != null) {
                final String action = intent.getAction();
                if (SceneLog.DEBUG) {
                    SceneLog.i("receive action:" + action);
                }
                QueuedWork.post(new Runnable() {
                    @Override
                    public void run() {
                        // Comparing against the constant keeps a null action safe; actions other
                        // than these two are ignored.
                        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                            singleton(context).listenOrUnlistenAllSceneInQueued(false);
                        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                            // On user-present every rule's scene listens directly, without the
                            // keyguard check in tryListenAllSceneInQueued.
                            singleton(context).listenOrUnlistenAllSceneInQueued(true);
                        }
                    }
                });
            }
        }
    }

    public static void onBeforeNotify(final Context context, Map<String, String> extra) {
        if (MIUIUtils.isXMSF(context)) {
            if (extra != null) {
                // Only extras carrying a non-empty "scene_rule_id" post a task, which removes that
                // rule from the cache.
                final String ruleId = extra.get("scene_rule_id");
                if (SceneLog.DEBUG) {
                    SceneLog.i("handle notify ruleId is:" + ruleId);
                }
                if (!TextUtils.isEmpty(ruleId)) {
                    QueuedWork.post(new Runnable() {
                        @Override
                        public void run() {
                            singleton(context).mDataCacher.remove(ruleId);
                        }
                    });
                }
            }
        }
    }

    /**
     * 保证在QueuedWork
     */
    private void loadCacheInQueued() {
        // The cache is loaded first so that getAll, reached through tryListenAllSceneInQueued,
        // sees the stored rules.
        mDataCacher.load();
        tryListenAllSceneInQueued();
    }

    /**
     * 监听所有场景
     *
     * @see #listenOrUnlistenAllSceneInQueued(boolean)
     */
    private void tryListenAllSceneInQueued() {
        // 是否锁屏
        if (ToolUtils.isKeyguardLocked(getContext())) {
            if (SceneLog.DEBUG) {
                SceneLog.i("try listen all scene forbidden, because keyguard locked.");
            }
            // While the keyguard is locked nothing starts listening; the later ACTION_USER_PRESENT
            // in onReceive starts it.
            return;
        }
        listenOrUnlistenAllSceneInQueued(true);
    }

    /**
     * 监听或者取消所有场景
     *
     * @param isListen true为监听，false为取消
     */
    private void listenOrUnlistenAllSceneInQueued(boolean isListen) {
        // listen or unlisten is called once per rule, so a scene type shared by three rules gets
        // three calls.
        List<SceneDataCacher.Rule> rules = mDataCacher.getAll();
        if (!ToolUtils.isEmptyList(rules)) {
            for (SceneDataCacher.Rule r : rules) {
                if (SceneLog.DEBUG) {
                    SceneLog.i("listenOrUnlisten all " + isListen + " " + r.getSceneType());
                }
                // Unknown scene types fall back to mNoneScene through getScene.
                AbsScene scene = getScene(r.getSceneType());
                if (isListen) {
                    scene.listen();
                } else {
                    scene.unlisten();
                }
            }
        }
    }

    /**
     * Only type 1 selects the foreground scene; 0, negatives and any unknown value all return
     * mNoneScene.
     */
    private AbsScene getScene(int sceneType) {
        if (sceneType == 1) {
            return mForegroundScene;
        }
        return mNoneScene;
    }

    private boolean isNoneScene(int sceneType) {
        // True for every type except 1, since getScene returns mNoneScene for all of them.
        return getScene(sceneType) == mNoneScene;
    }

    /**
     * 保证在QueuedWork
     */
    private void triggerSceneInQueued(int sceneType, String triggerConstraint) {
        // If no cached rule has this scene type, the scene unlistens so it stops firing for
        // nothing.
        List<SceneDataCacher.Rule> rules = mDataCacher.find(sceneType);
        if (ToolUtils.isEmptyList(rules)) {
            // 不再监听命中条件
            getScene(sceneType).unlisten();
            SceneLog.i("triggerSceneInQueued unlisten " + sceneType);
        } else {
            List<String> needDeletes = new ArrayList<String>();
            // 需要上报的rules
            List<SceneDataCacher.Rule> canReports = new ArrayList<SceneDataCacher.Rule>();
            for (SceneDataCacher.Rule rule : rules) {
                // canTrigger is checked before isExpired, so a rule that passes both checks is
                // reported and not deleted; each rule lands in exactly one of the three branches.
                if (rule.canTrigger(triggerConstraint)) {
                    canReports.add(rule);
                    //  报告服务器
                    SceneLog.i("do trigger..." + rule);
                } else if (rule.isExpired()) {
                    // 删除过期
                    needDeletes.add(rule.key());
                    SceneLog.i("do expired..." + rule);
                } else {
                    SceneLog.i("do ignored..." + rule);
                }
            }
            // 删除过期的规则数据
            if (!ToolUtils.isEmptyList(needDeletes)) {
                // Expired rules are removed before the report, so they are gone even if no rule is
                // reported.
                mDataCacher.removeAll(needDeletes);
            }
            // 处理需要上报的命中规则数据
            if (!ToolUtils.isEmptyList(canReports)) {
                // recordTrigger runs only if the report returns true.
                if (reportTriggerRules(canReports)) {
                    // 上报成功时记录命中
                    mDataCacher.recordTrigger(canReports);
                }
            }
        }
    }

    /**
     * 上报命中规则
     */
    private boolean reportTriggerRules(List<SceneDataCacher.Rule> rules) {
        // Each id is followed by a comma, so rules r1 and r2 give "r1,r2," with a trailing comma.
        StringBuilder sb = new StringBuilder();
        for (SceneDataCacher.Rule r : rules) {
            sb.append(r.getRuleId()).append(",");
        }
        XmPushActionNotification container = new XmPushActionNotification();
        container.setType(NotificationType.ScenePushRuleTrigger.value);
        container.setId(PacketHelper.generatePacketID());
        // No ack is requested from the server for this report.
        container.setRequireAck(false);
        Map<String, String> extra = new HashMap<String, String>();
        container.setExtra(extra);
        extra.put("ruleIds", sb.toString());
        // Sensor values are read at report time: rotation is -1 and audio mode is -2 when
        // SceneUtils cannot read them.
        extra.put("screenRotate", String.valueOf(SceneUtils.getScreenRotate(getContext())));
        extra.put("audioMode", String.valueOf(SceneUtils.getAudioMode(getContext())));
        if (SceneLog.DEBUG) {
            SceneLog.i("report trigger ruleIds:" + container);
        }
        ChannelPushReportAgent.report(container);
        // 始终视为上报成功
        return true;
    }

    /**
     * 保证在QueuedWork
     */
    private void recoverToStatusBarInQueued(final HeadsUpNotification headsUpNotification) {
        // It runs from the listener callback, so the rebuild is posted to QueuedWork and
        // onNotificationRemoved can return its action at once.
        QueuedWork.post(new Runnable() {
            @TargetApi(26)
            @Override
            public void run() {
                NotificationManagerHelper notificationManagerHelper = NotificationManagerHelper.from(getContext(), headsUpNotification.pkgName);
                // The builder is rebuilt from the heads-up's stored Notification, its effect
                // suppression is switched off, and it is posted under the same id through the
                // helper for the heads-up's package.
                Notification.Builder builder = Notification.Builder.recoverBuilder(getContext(), headsUpNotification.n);
                NotificationUtils.suppressNotificationEffects(builder, false);
                Notification recoverNotification = builder.build();
                notificationManagerHelper.notify(headsUpNotification.id, recoverNotification);
                SceneLog.i("recover " + headsUpNotification + " to statusbar");
            }
        });
    }
}
