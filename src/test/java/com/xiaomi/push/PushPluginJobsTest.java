/*
 * Robolectric tests that start the push host, feed it messages, server actions and system
 * broadcasts, and then check what became visible. Heads-up cards are found by walking the window
 * manager's views, and status-bar notifications are those tagged with PushHost.TARGET. Reports
 * come from ChannelPushReportAgent, held pull-down messages are files under pullDownFileData, and
 * scene rules are entries in sp_scene_data. Each test begins with PushHost.start and the teardown
 * calls PushHost.stop. Between steps the tests call PushHost.drain, PushHost.advance or
 * PushHost.await before asserting, so queued and timed work has run first.
 */
package com.xiaomi.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.channel.commonutils.android.CrashExceptionHandler;
import com.xiaomi.push.headsup.HeadsUpManager;
import com.xiaomi.push.headsup.HeadsUpNotification;
import com.xiaomi.push.service.ChannelPushReportAgent;
import com.xiaomi.push.service.MIPushEventProcessorAgent;
import com.xiaomi.push.service.NotificationUtils;
import com.xiaomi.push.service.OnlineConfig;
import com.xiaomi.push.sweetnotification.SweetNotificationHelper;
import com.xiaomi.push.clientreport.PowerStatsHelper;
import com.xiaomi.xmpush.thrift.ConfigKey;
import com.xiaomi.xmpush.thrift.NotificationType;
import com.xiaomi.xmpush.thrift.XmPushActionNotification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Config annotation registers ShadowPanelNotificationManager, so the panel-status condition
 * provider reads as enabled for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPanelNotificationManager.class)
public class PushPluginJobsTest {

    /**
     * Alternating key/value pairs in the form PushHost.message and serverAction take them; tests
     * append more pairs with with() to send a message in heads-up mode.
     */
    private static final String[] HEADS_UP = {"is_headsup_mode", "true", "use_clicked_activity", "true"};

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones, so each test starts from its
        // own PushHost.start.
        PushHost.stop();
    }

    /**
     * Concatenates a and b into a new array with a first, leaving both inputs unchanged. For
     * example, with(HEADS_UP, "notify_id", "11") gives six entries: the four heads-up ones, then
     * the id pair.
     */
    private static String[] with(String[] a, String... b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Only notifications whose tag equals PushHost.TARGET are counted, so notifications under
     * other tags are ignored; the order is that of getActiveNotifications.
     */
    private static List<StatusBarNotification> statusBar(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        List<StatusBarNotification> list = new ArrayList<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (PushHost.TARGET.equals(sbn.getTag())) {
                list.add(sbn);
            }
        }
        return list;
    }

    /**
     * Ids come out in the same order as statusBar, which lets tests compare them directly with
     * List.of(...).
     */
    private static List<Integer> statusBarIds(Context c) {
        List<Integer> ids = new ArrayList<>();
        for (StatusBarNotification sbn : statusBar(c)) {
            ids.add(sbn.getId());
        }
        return ids;
    }

    /** Texts shown in the heads-up window, empty when no card is on screen. */
    private static List<String> cardTexts(Context c) {
        List<String> texts = new ArrayList<>();
        // Shadow.extract reaches Robolectric's shadow of the window manager, so the test can list
        // every view added as a window; the heads-up card appears there.
        ShadowWindowManagerImpl wm = Shadow.extract(c.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            collect(v, texts);
        }
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // A GONE view and its whole subtree are skipped, so hidden parts of a card don't count as
        // shown text; INVISIBLE views are still collected.
        if (v.getVisibility() == View.GONE) {
            return;
        }
        if (v instanceof TextView) {
            // String.valueOf turns a null text into "null" instead of failing.
            texts.add(String.valueOf(((TextView) v).getText()));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /**
     * Counts every report collected so far whose type string equals the wanted type's value.
     * Reports accumulate during a test, so later counts include earlier ones.
     */
    private static int reports(NotificationType type) {
        int n = 0;
        for (XmPushActionNotification r : ChannelPushReportAgent.getReports()) {
            if (type.value.equals(r.type)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Builds a server action from alternating key/value pairs. A trailing key without a value is
     * dropped by the condition i + 1 < pairs.length, and a repeated key keeps its last value. The
     * action id is built from the type.
     */
    private static XmPushActionNotification serverAction(NotificationType type, String... pairs) {
        Map<String, String> extra = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            extra.put(pairs[i], pairs[i + 1]);
        }
        return new XmPushActionNotification("srv-" + type, false).setType(type.value).setExtra(extra);
    }

    /**
     * Builds one scene rule as JSON text with hours 0 to 23, frequency 0 and an expiry of
     * Long.MAX_VALUE / 2, far in the future. The tests use scene 0 with an empty package as the
     * rule of no condition, and scene 1 with a package as the foreground rule.
     */
    private static String rule(String id, int scene, String foregroundPkg) {
        return "{\"ruleId\":\"" + id + "\",\"sceneType\":" + scene + ",\"startHour\":0,\"endHour\":23,"
                + "\"frequency\":0,\"expireTime\":" + (Long.MAX_VALUE / 2)
                + ",\"sceneAttr\":{\"foregroundPkg\":\"" + foregroundPkg + "\"}}";
    }

    /**
     * Sends the intent and then drains the host, so receivers and any work they queue have run
     * before the caller asserts.
     */
    private static void broadcast(Context c, String action) {
        c.sendBroadcast(new Intent(action));
        PushHost.drain();
    }

    /**
     * True while some receiver is registered for the panel-status response intent; the tests take
     * this as the sign that the pull-down part is subscribed.
     */
    private static boolean pullDownListening(Application app) {
        return !shadowOf(app).getReceiversForIntent(
                new Intent("com.xiaomi.action.RESPONSE_STATUS_BAR_PANEL_STATUS")).isEmpty();
    }

    @Test
    public void bootstrapInstallsAgentsAndScreenEventsReachEachPart() {
        // The first two asserts check that start installed the crash handler and the
        // event-processor listener.
        Application app = PushHost.start();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler);
        assertNotNull(MIPushEventProcessorAgent.getEventProcessorListener());
        // a scene card on screen, a scene rule of no condition, a message held for the pull-down
        PushHost.deliver(PushHost.message("card", with(HEADS_UP, "headsup_style", "0", "notify_id", "11")));
        // The card is checked by its title, which for these messages reads "title " plus the
        // message id.
        assertTrue(cardTexts(app).contains("title card"));
        // issueAll with one rule of no condition; after the drain it has triggered once, giving
        // one ScenePushRuleTrigger report.
        ChannelPushReportAgent.receive(serverAction(NotificationType.ScenePushRuleUpdate,
                "rules", "[" + rule("r1", 0, "") + "]", "issueAll", "true"));
        PushHost.drain();
        assertEquals(1, reports(NotificationType.ScenePushRuleTrigger));
        // A cache time of 600000 ms holds the message instead of posting it. After the drain, a
        // receiver for panel-status responses is registered.
        assertTrue(MIPushEventProcessorAgent.getPullDownListener().handleReceiveMessage(
                PushHost.message("held", "msg_busi_type", "pulldown", "pull_down.cache_time_ms", "600000")));
        PushHost.drain();
        assertTrue(pullDownListening(app));

        // After screen off, the card is gone, notify_id 11 sits in the status bar and the
        // panel-status receiver has been unregistered.
        broadcast(app, Intent.ACTION_SCREEN_OFF);
        // heads-up: the card leaves the screen and the scene style puts it in the status bar
        assertFalse(cardTexts(app).contains("title card"));
        assertEquals(List.of(11), statusBarIds(app));
        assertFalse(pullDownListening(app));
        PushHost.advance(Duration.ofSeconds(1));
        // Screen on and then user present, each followed by a drain, are the steps after which the
        // scene and pull-down checks below hold again.
        broadcast(app, Intent.ACTION_SCREEN_ON);
        broadcast(app, Intent.ACTION_USER_PRESENT);
        // scene: listening again lets the no-condition rule trigger again
        assertEquals(2, reports(NotificationType.ScenePushRuleTrigger));
        assertTrue(pullDownListening(app));
        // Only entries starting with "screen:" are compared, because sEvents may hold other kinds.
        // The three broadcasts must appear in the order they were sent.
        assertEquals(List.of("screen:" + Intent.ACTION_SCREEN_OFF, "screen:" + Intent.ACTION_SCREEN_ON,
                "screen:" + Intent.ACTION_USER_PRESENT), screenEvents(SweetNotificationHelper.sEvents));
        // PowerStatsHelper also recorded one action for each of the three screen broadcasts.
        assertEquals(3, PowerStatsHelper.sScreenActions.size());
    }

    private static List<String> screenEvents(List<String> events) {
        List<String> screen = new ArrayList<>();
        for (String e : events) {
            if (e.startsWith("screen:")) {
                screen.add(e);
            }
        }
        return screen;
    }

    @Test
    public void headsUpCardShowsAndFollowsKeyguardModes() {
        Application app = PushHost.start();
        // A heads-up call message with headsup_style 1 and notify_id 21. The card shows while the
        // screen is unlocked, and nothing is posted to the status bar.
        PushHost.deliver(PushHost.message("call", with(HEADS_UP, "headsup_style", "1", "notification_style_type", "6",
                "msg_busi_type", "voip", "voip_type", "1", "notify_id", "21")));
        assertTrue(cardTexts(app).contains("title call"));
        assertTrue(statusBar(app).isEmpty());

        // From here the test calls HeadsUpManager directly, with the keyguard locked and builders
        // that differ only in their keyguard-locked mode.
        HeadsUpManager headsUp = HeadsUpManager.getInstance(app);
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setKeyguardLocked(true);
        Map<String, String> extra = new HashMap<>();
        extra.put("is_headsup_mode", "true");
        extra.put("use_clicked_activity", "true");
        extra.put("headsup_style", "0");
        // 1 discards, 3 leaves it to the status bar, 2 leaves it to the status bar and keeps it for the unlock
        assertTrue(headsUp.handleNotify(extra, 31, notification(app, "discarded"), factory(app, 1)));
        assertFalse(headsUp.handleNotify(extra, 33, notification(app, "to bar"), factory(app, 3)));
        Notification snoozed = notification(app, "snoozed");
        assertFalse(headsUp.handleNotify(extra, 32, snoozed, factory(app, 2)));
        // A false result leaves posting to the caller, so the test posts id 32 itself through
        // NotificationManagerHelper. While locked, no card appears for it.
        com.xiaomi.push.service.NotificationManagerHelper.from(app, PushHost.TARGET).notify(32, snoozed);
        PushHost.drain();
        assertFalse(cardTexts(app).contains("snoozed"));

        // After unlocking, USER_PRESENT and two more seconds, the snoozed notification shows as a
        // card and id 32 is no longer in the status bar.
        shadowOf(km).setKeyguardLocked(false);
        broadcast(app, Intent.ACTION_USER_PRESENT);
        PushHost.advance(Duration.ofSeconds(2));
        assertTrue(cardTexts(app).contains("snoozed"));
        assertFalse(statusBarIds(app).contains(32));
    }

    /**
     * Puts the target package into the extras under EXTRA_TARGET_PACKAGE and builds the
     * notification on channel mipush_default with a platform icon.
     */
    private static Notification notification(Context c, String title) {
        Bundle extras = new Bundle();
        extras.putString(NotificationUtils.EXTRA_TARGET_PACKAGE, PushHost.TARGET);
        return new Notification.Builder(c, "mipush_default").setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title).addExtras(extras).build();
    }

    /**
     * The returned factory ignores style and uiType and always builds a card with the given
     * keyguard-locked mode.
     */
    private static HeadsUpManager.BuilderFactory factory(Context c, int keyguardMode) {
        return (style, uiType) -> new HeadsUpNotification.Builder(c).setKeyguardLockedMode(keyguardMode);
    }

    @Test
    public void voipCallsHangUpsAndOldSequences() {
        Application app = PushHost.start();
        // Call fields without heads-up, with notify_id 41; later messages append a sequence number
        // and, where needed, other pairs.
        String[] call = {"notification_style_type", "6", "msg_busi_type", "voip", "voip_type", "1", "notify_id", "41"};
        // without heads-up the call goes to the status bar in the standard form
        PushHost.deliver(PushHost.message("c1", with(call, "sequence", "5")));
        assertEquals(List.of(41), statusBarIds(app));
        // an older sequence of the same app is dropped
        PushHost.deliver(PushHost.message("c0", with(call, "sequence", "3", "notify_id", "42")));
        // The status bar still holds only 41, so the message with sequence 3, older than 5, posted
        // nothing under 42.
        assertEquals(List.of(41), statusBarIds(app));
        // a hang-up cancels the call notification of the same id before it is posted
        Map<String, String> hangUp = new HashMap<>();
        hangUp.put("msg_busi_type", "voip");
        hangUp.put("voip_type", "0");
        com.xiaomi.push.voip.VoipManager.onBeforeNotify(app, hangUp, 41, notification(app, "hang up"));
        assertTrue(statusBar(app).isEmpty());
        // with heads-up: unlocked the card shows and the builder is the small one, locked the big one
        PushHost.deliver(PushHost.message("c2", with(with(call, HEADS_UP), "headsup_style", "1", "sequence", "6")));
        // This call carries sequence 6, newer than 5, and shows as a card because the screen is
        // unlocked.
        assertTrue(cardTexts(app).contains("title c2"));
        // the card times out into the small call notification; removed other than by a click, it is reported
        PushHost.advance(Duration.ofSeconds(6));
        assertFalse(cardTexts(app).contains("title c2"));
        // After six seconds the card is gone, and id 41 is in the status bar again.
        assertEquals(List.of(41), statusBarIds(app));
        // The removal is made with reason 2. The report list holds only this entry at this point,
        // so its removed_reason is checked at index 0.
        com.xiaomi.push.notificationlisten.XMSFNotificationListener.getInstance(app).onNotificationRemoved(
                new com.xiaomi.push.service.notification.StatusBarNotificationWrapper(statusBar(app).get(0)), 2, 0);
        PushHost.drain();
        assertEquals(1, reports(NotificationType.NotificationRemoved));
        assertEquals("2", ChannelPushReportAgent.getReports().get(0).extra.get("removed_reason"));
        // With headsup_style 1, createNotificationBuilder gives the small builder while unlocked
        // and the big one once the keyguard is locked.
        Map<String, String> voip = new HashMap<>();
        voip.put("is_headsup_mode", "true");
        voip.put("use_clicked_activity", "true");
        voip.put("headsup_style", "1");
        assertEquals("VoipNotificationSmallBuilder", com.xiaomi.push.voip.VoipManager.createNotificationBuilder(
                app, 41, PushHost.TARGET, voip).getClass().getSimpleName());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        com.xiaomi.push.service.notification.BuilderCompat big =
                com.xiaomi.push.voip.VoipManager.createNotificationBuilder(app, 41, PushHost.TARGET, voip);
        assertEquals("VoipNotificationBigBuilder", big.getClass().getSimpleName());
        big.setPushExtra(voip).setChannelId("mipush_default").setSmallIcon(android.R.drawable.stat_notify_chat);
        // The big builder's content view must use the big call layout resource looked up by name
        // in the app's resources.
        assertEquals(app.getResources().getIdentifier("notification_voip_big_miui12", "layout", app.getPackageName()),
                big.build().contentView.getLayoutId());
        // With headsup_style 2 the standard builder is chosen. The call also changes the map it is
        // given: it adds REMOVE_CHANNEL_MARK with the value voip and removes the large-icon uri.
        voip.put("headsup_style", "2");
        voip.put("notification_large_icon_uri", "content://x");
        assertEquals("VoipNotificationStandardBuilder", com.xiaomi.push.voip.VoipManager.createNotificationBuilder(
                app, 41, PushHost.TARGET, voip).getClass().getSimpleName());
        assertEquals("voip", voip.get("REMOVE_CHANNEL_MARK"));
        assertFalse(voip.containsKey("notification_large_icon_uri"));
    }

    @Test
    public void sceneRulesAreStoredDeletedAndTriggeredByTheirScene() {
        Application app = PushHost.start();
        // Sets the foreground-duration config to 60000 ms; the advance of 61 seconds below goes
        // past it.
        OnlineConfig.getInstance(app).updateValue(ConfigKey.ScenePushForegroundDurationLong.getValue(), "60000");
        // A running process of com.example.game at foreground importance, given to the
        // ActivityManager shadow so the scene-1 rule for that package can match.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("com.example.game", 4321, null);
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        game.processState = 2;
        game.flags = 4;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(game));

        // One update with issueAll carries two rules, and each is stored as its own entry in
        // sp_scene_data.
        assertTrue(ChannelPushReportAgent.receive(serverAction(NotificationType.ScenePushRuleUpdate, "issueAll", "true",
                "rules", "[" + rule("now", 0, "") + "," + rule("fg", 1, "com.example.game") + "]")));
        PushHost.drain();
        assertEquals(2, app.getSharedPreferences("sp_scene_data", Context.MODE_PRIVATE).getAll().size());
        // the rule of no condition triggers at once, the foreground rule is held
        assertEquals(1, reports(NotificationType.ScenePushRuleTrigger));
        // ruleIds lists the triggered ids, each followed by a comma, for example "now,".
        assertEquals("now,", ChannelPushReportAgent.getReports().get(0).extra.get("ruleIds"));
        PushHost.advance(Duration.ofSeconds(61));
        // After 61 seconds with the game in the foreground, the held foreground rule triggers,
        // giving the second report.
        assertEquals(2, reports(NotificationType.ScenePushRuleTrigger));
        assertEquals("fg,", ChannelPushReportAgent.getReports().get(1).extra.get("ruleIds"));

        // Deleting "now" returns true, while receive returns false for a PullDownPop action.
        assertTrue(ChannelPushReportAgent.receive(serverAction(NotificationType.ScenePushRuleDelete, "ruleIds", "now")));
        assertFalse(ChannelPushReportAgent.receive(serverAction(NotificationType.PullDownPop)));
        PushHost.drain();
        // Only the key "fg" is left in storage.
        assertEquals(List.of("fg"), new ArrayList<>(
                app.getSharedPreferences("sp_scene_data", Context.MODE_PRIVATE).getAll().keySet()));
    }

    @Test
    public void pullDownReleasesHeldMessagesWhenTheStatusBarIsPulledDown() {
        Application app = PushHost.start();
        shadowOf(app).grantPermissions("android.permission.STATUS_BAR_SERVICE");
        // Holds p1 and then p2, 10 ms apart, with notify ids "1" and "2" taken from the id. Each
        // is written as its own file, and nothing is posted yet.
        for (String id : new String[]{"p1", "p2"}) {
            assertTrue(MIPushEventProcessorAgent.getPullDownListener().handleReceiveMessage(PushHost.message(id,
                    "msg_busi_type", "pulldown", "pull_down.cache_time_ms", "600000", "notify_id", id.substring(1))));
            PushHost.advance(Duration.ofMillis(10));
        }
        assertEquals(2, new File(app.getFilesDir(), "pullDownFileData").list().length);
        assertTrue(statusBar(app).isEmpty());

        app.sendBroadcast(new Intent("com.xiaomi.action.RESPONSE_STATUS_BAR_PANEL_STATUS"));
        // The panel-status broadcast is not followed by a single drain; await repeats the drain
        // until something is posted.
        PushHost.await("the oldest held message", () -> {
            PushHost.drain();
            return !statusBar(app).isEmpty();
        });
        // Only the oldest held message, p1 with id 1, is posted. It is reported with
        // pull_down_pop_type 0, and its file is removed, leaving p2's.
        assertEquals(List.of(1), statusBarIds(app));
        assertEquals(1, reports(NotificationType.PullDownPop));
        assertEquals("0", ChannelPushReportAgent.getReports().get(0).extra.get("pull_down_pop_type"));
        assertEquals(1, new File(app.getFilesDir(), "pullDownFileData").list().length);
        // the host clears the app's held messages
        MIPushEventProcessorAgent.getPullDownListener().clearMessage(PushHost.TARGET);
        // After clearMessage and a drain, no held files remain for the app.
        PushHost.drain();
        assertEquals(0, new File(app.getFilesDir(), "pullDownFileData").list().length);
    }

    @Test
    public void pullDownPostsAMessageWithoutCacheTimeOnce() {
        Application app = PushHost.start();
        shadowOf(app).grantPermissions("android.permission.STATUS_BAR_SERVICE");
        // without pull_down.cache_time_ms the message is posted at once; p2 is held
        assertTrue(MIPushEventProcessorAgent.getPullDownListener().handleReceiveMessage(
                PushHost.message("p1", "msg_busi_type", "pulldown", "notify_id", "1")));
        PushHost.advance(Duration.ofMillis(10));
        assertTrue(MIPushEventProcessorAgent.getPullDownListener().handleReceiveMessage(PushHost.message("p2",
                "msg_busi_type", "pulldown", "pull_down.cache_time_ms", "600000", "notify_id", "2")));
        PushHost.drain();
        // p1 has no cache time, so it is posted at once under id 1, while p2 stays held.
        assertEquals(List.of(1), statusBarIds(app));

        // the next pull-down pops the held p2, not p1 a second time
        app.sendBroadcast(new Intent("com.xiaomi.action.RESPONSE_STATUS_BAR_PANEL_STATUS"));
        PushHost.await("the pull-down pop", () -> {
            PushHost.drain();
            return reports(NotificationType.PullDownPop) == 2;
        });
        // p1's report, listed first, has pop type 2 for the direct post; p2's has type 0 for the
        // pop. No held files remain afterwards.
        assertEquals("p1:2", ChannelPushReportAgent.getReports().get(0).id + ":"
                + ChannelPushReportAgent.getReports().get(0).extra.get("pull_down_pop_type"));
        assertEquals("p2:0", ChannelPushReportAgent.getReports().get(1).id + ":"
                + ChannelPushReportAgent.getReports().get(1).extra.get("pull_down_pop_type"));
        assertEquals(0, new File(app.getFilesDir(), "pullDownFileData").list().length);
    }
}
