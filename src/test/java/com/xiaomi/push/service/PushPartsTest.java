/*
 * Robolectric tests of separate push-service parts, each started on the host and stopped in the
 * teardown. They cover the server order that changes another app's notification setting and the
 * ack codes it sends, and speech for notifications driven through the notification listener. They
 * also cover click-to-start reports, the duplicate-message checker, the batch send job, and the
 * byte counters of the JSON writers. Results are read from what XMPushService, PushServiceClient,
 * UploadNotificationDatas and the TextToSpeech shadow recorded.
 */
package com.xiaomi.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import com.xiaomi.channelcollection.JSONArrayBytesCount;
import com.xiaomi.channelcollection.JSONObjectBytesCount;
import com.xiaomi.mipush.sdk.AppInfoHolder;
import com.xiaomi.mipush.sdk.ClickToStartActivityReporter;
import com.xiaomi.mipush.sdk.PushServiceClient;
import com.xiaomi.push.PushHost;
import com.xiaomi.push.notificationlisten.XMSFNotificationListener;
import com.xiaomi.push.service.notification.StatusBarNotificationWrapper;
import com.xiaomi.slim.Blob;
import com.xiaomi.xmpush.thrift.ActionType;
import com.xiaomi.xmpush.thrift.XmPushActionAckNotification;
import com.xiaomi.xmpush.thrift.XmPushActionContainer;
import com.xiaomi.xmpush.thrift.XmPushActionNotification;
import com.xiaomi.xmpush.thrift.XmPushThriftSerializeUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushPartsTest {

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones, so each test gets its own
        // PushHost.start.
        PushHost.stop();
    }

    /**
     * Builds a permission order from the xmsf package for PushHost.TARGET. The id joins type and
     * status, so the two badge "1" orders both get the id perm-badge1.
     */
    private static XmPushActionNotification order(String type, String status) {
        Map<String, String> extra = new HashMap<>();
        extra.put("targetAppId", "2882303761517");
        extra.put("targetPackageName", PushHost.TARGET);
        extra.put("permissionType", type);
        extra.put("permissionStatus", status);
        return new XmPushActionNotification("perm-" + type + status, true).setPackageName("com.xiaomi.xmsf").setExtra(extra);
    }

    /**
     * Element 1 of the index-th sent entry holds the container's bytes. These are parsed first,
     * then the container's pushAction bytes are parsed as the ack, and its errorCode is returned.
     */
    private static long ackCode(XMPushService service, int index) throws Exception {
        XmPushActionContainer c = new XmPushActionContainer();
        XmPushThriftSerializeUtils.convertByteArrayToThriftObject(c, (byte[]) service.sentMessages.get(index)[1]);
        XmPushActionAckNotification ack = new XmPushActionAckNotification();
        XmPushThriftSerializeUtils.convertByteArrayToThriftObject(ack, c.pushAction);
        return ack.errorCode;
    }

    @Test
    public void serverOrderChangesAnotherAppsNotificationSettingOnce() throws Exception {
        Application app = PushHost.start();
        // The service is built through Robolectric, and its sentMessages list records each message
        // it sends.
        XMPushService service = Robolectric.buildService(XMPushService.class).create().get();
        XmPushActionContainer container = PushHost.message("perm");
        String[][] orders = {{"badge", "1"}, {"badge", "1"}, {"ongoing", "0"}, {"sound", "1"}};
        for (int i = 0; i < orders.length; i++) {
            AppPermissionOperator.setAppNotificationPermission(service, container, order(orders[i][0], orders[i][1]));
            // sent is copied into a final local for the lambda. Waiting for each ack before the
            // next order keeps the acks in the same order as the orders.
            final int sent = i + 1;
            PushHost.await("ack " + sent, () -> service.sentMessages.size() == sent);
        }
        // set, already done, already as asked, unknown type
        assertEquals(0, ackCode(service, 0));
        assertEquals(3, ackCode(service, 1));
        assertEquals(2, ackCode(service, 2));
        assertEquals(6, ackCode(service, 3));
        // The badge setting of the target reads 1 after the orders.
        assertEquals(1, NotificationUtils.checkNotificationSetting(app, PushHost.TARGET, null, NotificationUtils.SETTING_BADGE));
    }

    @Test
    public void ttsSpeaksAPostedNotificationUntilItIsRemoved() {
        Application app = startWithTtsEngine();
        XmPushActionContainer msg = PushHost.message("t1", "msg_busi_type", "tts", "tts_content", "hello",
                "tts_engine", "com.example.tts", "tts_engine_min_ver", "200", "tts_vol", "50", "notify_id", "51");

        MIPushEventProcessorAgent.EventProcessorListener host = MIPushEventProcessorAgent.getEventProcessorListener();
        // The host listener declines the tts message when the third argument is true and accepts
        // it when it is false.
        assertFalse(host.shouldHandleMessage(app, msg, true));
        assertTrue(host.shouldHandleMessage(app, msg, false));
        host.handleMessage(app, msg);
        Map<String, String> ack = host.fillParamsInACK(app, msg);
        // The ack reports the scene value 88700 and engine support true. The installed engine is
        // at version 300, above the message's minimum of 200.
        assertEquals("88700", ack.get("tts_scene"));
        assertEquals("true", ack.get("tts_engine_support"));
        StatusBarNotificationWrapper posted = deliverAndListen(app, msg);

        // Speech begins only after the engine reports SUCCESS to its init listener, which the test
        // fires by hand.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("hello", shadowOf(tts).getLastSpokenText());
        // Removal with reason 2 shuts the engine down. UploadNotificationDatas recorded the post
        // with reason 0 and the removal with reason 2, both keyed by the notification key.
        XMSFNotificationListener.getInstance(app).onNotificationRemoved(posted, 2, 0);
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals(List.of("posted:" + posted.getKey() + ":0", "removed:" + posted.getKey() + ":2"),
                UploadNotificationDatas.sEvents);
    }

    @Test
    public void ttsSpeechThatTimedOutIsNotSpokenAgainWhenItsNotificationIsUpdated() {
        Application app = startWithTtsEngine();
        XmPushActionContainer msg = PushHost.message("t2", "msg_busi_type", "tts", "tts_content", "hello",
                "tts_engine", "com.example.tts", "tts_engine_min_ver", "200", "tts_vol", "50", "notify_id", "52");
        MIPushEventProcessorAgent.EventProcessorListener host = MIPushEventProcessorAgent.getEventProcessorListener();
        host.handleMessage(app, msg);
        StatusBarNotificationWrapper posted = deliverAndListen(app, msg);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // the speech times out, then the app updates the same notification
        PushHost.advance(Duration.ofSeconds(61));
        assertTrue(shadowOf(tts).isShutdown());
        XMSFNotificationListener.getInstance(app).onNotificationPosted(posted, 0);
        // No new TextToSpeech was made for the update, since the last instance is still the one
        // from the first speech.
        assertEquals(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void clickToStartReporterSendsTheResultOutsideThePushService() {
        Application app = PushHost.start();
        XmPushActionContainer msg = PushHost.message("k1").setAction(ActionType.SendMessage);
        PushServiceClient client = PushServiceClient.getInstance(app);
        ClickToStartActivityReporter.startActivity(app, msg);
        // Before the process name is set to the app's package, startActivity sends nothing to the
        // client.
        assertTrue(client.sentActions.isEmpty());

        ShadowApplication.setProcessName(app.getPackageName());
        ClickToStartActivityReporter.registerInfoIncorrect(app, msg, true);
        AppInfoHolder.getInstance(app).putRegIDAndSecret("reg", "secret");
        ClickToStartActivityReporter.registerInfoIncorrect(app, msg, true);
        AppInfoHolder.getInstance(app).invalidate();
        ClickToStartActivityReporter.registerInfoIncorrect(app, msg, true);
        ClickToStartActivityReporter.messageContentEmpty(app, msg, false);
        ClickToStartActivityReporter.startActivity(app, msg);
        List<String> results = new ArrayList<>();
        for (Object sent : client.sentActions) {
            results.add(((XmPushActionNotification) sent).extra.get("result"));
        }
        // The five calls made after setting the process name give four results in this order.
        assertEquals(List.of("6", "5", "7", "0"), results);
    }

    @Test
    public void duplicateCheckerAndBatchSendJob() {
        PushHost.start();
        byte[] payload = "payload".getBytes(StandardCharsets.UTF_8);
        // The same payload and sdk is a duplicate the second time. Another sdk, or an empty
        // payload, is not.
        assertFalse(DuplicateSDKMsgChecker.isMsgDuplicated(payload, "sdkA"));
        assertTrue(DuplicateSDKMsgChecker.isMsgDuplicated(payload, "sdkA"));
        assertFalse(DuplicateSDKMsgChecker.isMsgDuplicated(payload, "sdkB"));
        assertFalse(DuplicateSDKMsgChecker.isMsgDuplicated(new byte[0], "sdkA"));
        // After 61 seconds on the main looper, another call to the checker leaves the first
        // payload counted as new again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        DuplicateSDKMsgChecker.isMsgDuplicated("other".getBytes(StandardCharsets.UTF_8), "sdkA");
        assertFalse(DuplicateSDKMsgChecker.isMsgDuplicated(payload, "sdkA"));

        // without a server connection the batch fails and the job drops the connection
        XMPushService service = Robolectric.buildService(XMPushService.class).create().get();
        // A null blob array sets disconnectReason to -1, and a one-blob batch without a server
        // connection sets it to 10.
        new BatchSendMessageJob(service, null).process();
        assertEquals(-1, service.disconnectReason);
        BatchSendMessageJob job = new BatchSendMessageJob(service, new Blob[]{new Blob()});
        job.process();
        assertEquals(10, service.disconnectReason);
    }

    @Test
    public void byteCountersMatchTheWrittenJson() throws Exception {
        JSONObjectBytesCount app = new JSONObjectBytesCount();
        app.put("pkg", "com.example.chat");
        app.put("channels", 3);
        app.put("enabled", true);
        app.put("name", "值");
        JSONObjectBytesCount other = new JSONObjectBytesCount();
        other.put("pkg", "b");
        other.put("size", 12L);
        other.remove("size");
        JSONArrayBytesCount array = new JSONArrayBytesCount();
        array.put(app);
        array.put(other);
        JSONObjectBytesCount root = new JSONObjectBytesCount();
        root.put("apps", array);
        // getBytesCount must equal the UTF-8 length of toString, including the three-byte
        // character in "name" and after "size" has been removed. The last assert checks that the
        // text parses back to the same JSON.
        assertEquals(app.toString().getBytes(StandardCharsets.UTF_8).length, app.getBytesCount());
        assertEquals(array.toString().getBytes(StandardCharsets.UTF_8).length, array.getBytesCount());
        assertEquals(root.toString().getBytes(StandardCharsets.UTF_8).length, root.getBytesCount());
        assertEquals(new JSONObject(root.toString()).toString(), root.toString());
    }

    /** The host started with a TTS engine (version 300) installed and the music volume up. */
    private static Application startWithTtsEngine() {
        Application app = PushHost.start();
        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.example.tts";
        // Version 300 meets the tts_engine_min_ver of 200 that the tts messages carry.
        engine.setLongVersionCode(300);
        engine.applicationInfo = new ApplicationInfo();
        engine.applicationInfo.packageName = engine.packageName;
        shadowOf(app.getPackageManager()).installPackage(engine);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        return app;
    }

    /** Delivers msg through the host and hands the notification it posts to the notification listener. */
    private static StatusBarNotificationWrapper deliverAndListen(Application app, XmPushActionContainer msg) {
        PushHost.deliver(msg);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first active notification is taken, so the host is expected to have posted exactly
        // the one from msg.
        StatusBarNotificationWrapper posted = new StatusBarNotificationWrapper(nm.getActiveNotifications()[0]);
        XMSFNotificationListener.getInstance(app).onNotificationPosted(posted, 0);
        return posted;
    }
}
