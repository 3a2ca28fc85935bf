/*
 * Routes push messages of the pulldown business type: they are held in a PullDownCacheQueue and
 * shown later, or shown at once when caching is impossible, through a lazily created singleton
 * whose work mostly runs on QueuedWork. Every shown message carries a pull_down_pop_type reason: 0
 * for a pull-down scene trigger, 1 for queue overflow, 2 for expiry, 3 for a failed cache write
 * and 4 for an unsupported system. Reasons 0 to 2 also remove the message and send a PullDownPop
 * report. Screen-off and user-present broadcasts stop and resume scene listening, and user-present
 * also starts an expiry sweep at most once every five minutes.
 */
package com.xiaomi.push.pulldown;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.channel.commonutils.android.MIUIUtils;
import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.push.extension.QueuedWork;
import com.xiaomi.push.service.ChannelPushReportAgent;
import com.xiaomi.push.service.MIPushEventProcessor;
import com.xiaomi.push.service.MIPushNotificationHelper;
import com.xiaomi.push.service.NotificationUtils;
import com.xiaomi.xmpush.thrift.NotificationType;
import com.xiaomi.xmpush.thrift.XmPushActionContainer;
import com.xiaomi.xmpush.thrift.XmPushActionNotification;
import com.xiaomi.xmpush.thrift.XmPushThriftSerializeUtils;

import java.util.HashMap;
import java.util.List;

public class PullDownManager implements PullDownTask.OnTaskExpired, PullDownScene.OnTriggerPullDownCallback {
    private static volatile PullDownManager sInstance;
    /**
     * Wall-clock time of the last expiry sweep; it starts at -1 so the first user-present event
     * always sweeps.
     */
    private static volatile long sSceenOnTime = -1;
    /**
     * Set by the constructor, or by handleReceiveMessage on unsupported systems, so
     * constructAndNotifyMessage has a context even before the singleton exists.
     */
    private static Context sAppContext;
    /**
     * Queue length above which the oldest message is shown: the sixth cached message pushes out
     * the first.
     */
    private static int MAX_SIZE = 5;
    /**
     * Five minutes between expiry sweeps.
     */
    private static final long DATA_CHECK_INTERVAL_MS = 300000;
    private PullDownCacheQueue mPullDownCacheQueue;
    private PullDownScene mPullDownScene;

    private PullDownManager(Context context) {
        this.sAppContext = context;
        this.mPullDownCacheQueue = new PullDownCacheQueue(context);
        // Registers this manager as PullDownTask's OnTaskExpired listener; the scene gets this
        // manager as its trigger callback.
        PullDownTask.setsOnTaskExpired(this);
        this.mPullDownScene = new PullDownScene(context, this);
    }

    /**
     * Drops, without showing them, every cached message whose target package equals pkgName;
     * messages with an empty target package are kept. It works on deserialized copies, which
     * remove matches back to the cache by message ID.
     */
    public static void cancelMessage(final Context context, final String pkgName) {
        PullDownLog.w("PullDownManager cancelMessage enter");
        QueuedWork.post(new Runnable() {
            @Override
            public void run() {
                PullDownManager manager = singleton(context);
                List<XmPushActionContainer> containers = manager.mPullDownCacheQueue.getAll();
                if (!ToolUtils.isEmptyList(containers)) {
                    for (int i = 0; i < containers.size(); i++) {
                        String msgPkg = MIPushNotificationHelper.getTargetPackage(containers.get(i));
                        if (!TextUtils.isEmpty(msgPkg)) {
                            if (pkgName.equals(MIPushNotificationHelper.getTargetPackage(containers.get(i)))) {
                                manager.mPullDownCacheQueue.remove(containers.get(i));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Removes the container's cached entry, matched by message ID, without showing it.
     */
    public static void clearMessage(final Context context, final XmPushActionContainer container) {
        PullDownLog.w("PullDownManager clearMessage enter");
        QueuedWork.post(new Runnable() {
            @Override
            public void run() {
                PullDownManager manager = singleton(context);
                manager.mPullDownCacheQueue.remove(container);
            }
        });
    }

    /**
     * Stamps the reason into the extras before serializing, so the bytes posted for notification
     * carry it. Containers without meta info are only logged.
     */
    private static void constructAndNotifyMessage(XmPushActionContainer container, String reason) {
        if (container != null && container.getMetaInfo() != null) {
            container.getMetaInfo().putToExtra("pull_down_pop_type", reason);
            PullDownLog.w("notifyMessage reason : " + reason);
            byte[] data = XmPushThriftSerializeUtils.convertThriftObjectToBytes(container);
            MIPushEventProcessor.postNotifyPushMessage(sAppContext, container, data);
        } else {
            PullDownLog.w("null container");
        }
    }

    /**
     * Returns false only when MIUIUtils.isXMSF is false or the message is not of the pulldown
     * type; otherwise the message is taken over. On supported systems caching runs asynchronously,
     * so true does not mean the write succeeded. Unsupported systems mark pull_down_support false
     * and notify at once with reason 4.
     */
    public static boolean handleReceiveMessage(final Context context, final XmPushActionContainer container) {
        if (!MIUIUtils.isXMSF(context) || !isPullDownMessage(container)) {
            return false;
        }
        boolean isSupport = PullDownSupport.isSystemSupportMonitorPullDown(context);
        PullDownLog.w("cache pull down message");
        if (isSupport) {
            QueuedWork.post(new Runnable() {
                @Override
                public void run() {
                    PullDownManager manager = singleton(context);
                    long time = System.currentTimeMillis();
                    if (!manager.mPullDownCacheQueue.add(container, time)) {
                        constructAndNotifyMessage(container, "3");
                    } else {
                        // After the add, a size above MAX_SIZE means one message too many. The
                        // oldest, which peek returns, is shown with reason 1 and removed.
                        if (manager.mPullDownCacheQueue.getSize() > MAX_SIZE) {
                            XmPushActionContainer popMessage = manager.mPullDownCacheQueue.peek();
                            if (popMessage != null && popMessage.getMetaInfo() != null) {
                                constructAndNotifyMessage(popMessage, "1");
                                manager.mPullDownCacheQueue.remove(popMessage);
                                String msgId = popMessage.getMetaInfo().getId();
                                String appId = popMessage.getAppid();
                                String pkg = popMessage.getPackageName();
                                manager.reportPopNotification("1", msgId, appId, pkg);
                            } else {
                                PullDownLog.w("PullDownManager handleReceiveMessage container is null");
                            }
                        }
                        // Starts scene listening now that the queue is non-empty, unless the
                        // keyguard is locked.
                        manager.tryListenPullDownSceneInQueued();
                    }
                }
            });
        } else {
            container.getMetaInfo().putToExtra("pull_down_support", "false");
            if (sAppContext == null) {
                sAppContext = context;
            }
            constructAndNotifyMessage(container, "4");
        }
        return true;
    }

    private static boolean isPullDownMessage(XmPushActionContainer container) {
        boolean isPullDownMsg = false;
        if (container != null && container.getMetaInfo() != null && container.getMetaInfo().getExtra() != null) {
            String businessType = NotificationUtils.getMsgBusinessType(container.getMetaInfo().getExtra());
            isPullDownMsg = "pulldown".equals(businessType);
        }
        return isPullDownMsg;
    }

    /**
     * Listening needs both a request and at least one cached message; any other case, including an
     * empty queue, unlistens.
     */
    private void listenOrUnlistenPullDownScene(boolean listen) {
        if (mPullDownCacheQueue.getSize() > 0 && listen) {
            mPullDownScene.listen();
        } else {
            mPullDownScene.unlisten();
        }
    }

    /**
     * Rebuilds the index and timers from disk, then listens if anything was restored.
     */
    private void loadCacheInQueued() {
        PullDownLog.w(" pdm loadCacheInQueued");
        mPullDownCacheQueue.load();
        tryListenPullDownSceneInQueued();
    }

    /**
     * Does nothing when MIUIUtils.isXMSF is false or the intent is null. User present sweeps only
     * when more than 300000 ms have passed since the last sweep: a last sweep at 0 and now 300001
     * sweeps, while now 300000 does not.
     */
    public static void onReceive(final Context context, final Intent intent) {
        if (MIUIUtils.isXMSF(context) && intent != null) {
            final String action = intent.getAction();
            QueuedWork.post(new Runnable() {
                @Override
                public void run() {
                    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        singleton(context).listenOrUnlistenPullDownScene(false);
                    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                        singleton(context).listenOrUnlistenPullDownScene(true);
                        long nowTime = System.currentTimeMillis();
                        if (nowTime - sSceenOnTime > DATA_CHECK_INTERVAL_MS) {
                            PullDownTask.onTaskCheckExpired();
                            sSceenOnTime = System.currentTimeMillis();
                            PullDownLog.w("PullDownManager start check data expired");
                        }
                    }
                }
            });
        }
    }

    /**
     * An empty appId or package is only logged; the report is still sent, without requiring an
     * ack.
     */
    private void reportPopNotification(String popType, String msgId, String appId, String pkgName) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(pkgName)) {
            PullDownLog.w("msgId: " + msgId + " appId or pkgName is null ");
        }
        XmPushActionNotification notification = new XmPushActionNotification();
        notification.setType(NotificationType.PullDownPop.value);
        notification.setId(msgId);
        notification.setAppId(appId);
        notification.setPackageName(pkgName);
        notification.setRequireAck(false);
        notification.extra = new HashMap<>();
        notification.extra.put("pull_down_pop_type", popType);
        ChannelPushReportAgent.report(notification);
    }

    /**
     * Double-checked locking on the volatile field. The first caller's context is kept and later
     * contexts are ignored.
     */
    private static PullDownManager singleton(Context context) {
        if (sInstance == null) {
            synchronized (PullDownManager.class) {
                if (sInstance == null) {
                    sInstance = new PullDownManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Loading runs on QueuedWork, like the other queue accesses.
     */
    public static void start(final Context context) {
        PullDownLog.w(" pdm start");
        QueuedWork.post(new Runnable() {
            @Override
            public void run() {
                singleton(context).loadCacheInQueued();
            }
        });
    }

    /**
     * Shows the oldest cached message with reason 0 when the scene fires, then removes and reports
     * it. An empty queue only logs.
     */
    private void triggerPullDownScene() {
        XmPushActionContainer container = mPullDownCacheQueue.peek();
        if (container != null && container.getMetaInfo() != null) {
            constructAndNotifyMessage(container, "0");
            mPullDownCacheQueue.remove(container);
            String msgId = container.getMetaInfo().getId();
            String appId = container.getAppid();
            String pkg = container.getPackageName();
            reportPopNotification("0", msgId, appId, pkg);
        } else {
            PullDownLog.w("PullDownManager triggerPullDownScene container is null");
        }
    }

    /**
     * Never starts listening while the keyguard is locked; the next user-present broadcast starts
     * it instead.
     */
    private void tryListenPullDownSceneInQueued() {
        if (ToolUtils.isKeyguardLocked(sAppContext)) {
            if (PullDownLog.DEBUG) {
                PullDownLog.i("start monitor forbidden, because keyguard locked.");
            }
        } else {
            listenOrUnlistenPullDownScene(true);
        }

    }

    @Override
    public void onTaskExpired(XmPushActionContainer container) {
        if (container != null && container.getMetaInfo() != null) {
            constructAndNotifyMessage(container, "2");
            mPullDownCacheQueue.remove(container);
            String msgId = container.getMetaInfo().getId();
            String appId = container.getAppid();
            String pkg = container.getPackageName();
            reportPopNotification("2", msgId, appId, pkg);
        } else {
            PullDownLog.w("PullDownManager onTaskExpired container is null");
        }
    }

    @Override
    public void onTrigger() {
        // Posted so that the pop runs on QueuedWork with the other queue accesses.
        QueuedWork.post(new Runnable() {
            @Override
            public void run() {
                triggerPullDownScene();
            }
        });
    }
}
