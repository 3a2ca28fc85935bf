/*
 * Tracks a spoken-notification task from message arrival until its notification is removed, and
 * drives a TextToSpeech engine for it. handleMessage stores a task under the message id, and
 * putParamsToACK adds the current audio scene to the message's ACK. onBeforeNotify moves the task
 * to a key made of target package and notification id, and onNotificationPosted speaks it once
 * that key is posted. Removal, a failed init or a one-minute timer all lead to stop, which cancels
 * the timer, drops the task and shuts the engine down. The maps are static and concurrent, and a
 * later task put under the same key replaces the earlier one.
 */
package com.xiaomi.push.tts;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.xiaomi.push.extension.LogPools;
import com.xiaomi.push.service.NotificationUtils;
import com.xiaomi.push.service.notification.StatusBarNotificationWrapper;
import com.xiaomi.xmpush.thrift.PushMetaInfo;
import com.xiaomi.xmpush.thrift.XmPushActionContainer;

import android.app.Notification;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 通知语音播报：消息到达时记录播报任务，通知弹出时用指定的播报引擎朗读，通知移除或超时时停止
 * <p/>
 * 消息extra: msg_busi_type=tts, tts_content（缺省为消息描述）, tts_engine（引擎包名）, tts_engine_min_ver, tts_vol（0-100）
 */
public class TtsManager {

    private static final String KEY_CONTENT = "tts_content";
    private static final String KEY_ENGINE = "tts_engine";
    private static final String KEY_ENGINE_MIN_VER = "tts_engine_min_ver";
    private static final String KEY_VOL = "tts_vol";
    private static final String KEY_INDEPENDENT = "tts_independent";
    private static final String KEY_WAKE_LOCK = "tts_wake_lock";

    /**
     * 单条播报的最长时间
     */
    private static final long SPEAK_TIMEOUT_MS = 60 * 1000;

    // 已到达、尚未弹出通知的播报，按消息id
    private static final Map<String, TtsSpeechBean> sPendingByMsgId = new ConcurrentHashMap<>();
    // 已弹出通知的播报，按播报引擎标识
    private static final Map<String, TtsSpeechBean> sByKey = new ConcurrentHashMap<>();
    /**
     * Engines by task key, so stop can find and shut down the instance created in speak.
     */
    private static final Map<String, TextToSpeech> sSpeakers = new ConcurrentHashMap<>();

    /**
     * Only TTS messages, not geo-fenced ones, and only in the China region.
     */
    public static boolean shouldHandleMessage(XmPushActionContainer container, boolean isGeoMsg) {
        // A null container or null meta gives false.
        PushMetaInfo meta = container == null ? null : container.getMetaInfo();
        return meta != null && !isGeoMsg && TtsUtils.isTTSMessage(meta.getExtra());
    }

    public static void handleMessage(Context context, XmPushActionContainer container) {
        PushMetaInfo meta = container.getMetaInfo();
        // container must not be null; a missing meta, a non-TTS extra or another region leaves the
        // message untracked.
        if (meta == null || !TtsUtils.isTTSMessage(meta.getExtra()) || !TtsUtils.isChinaRegion(context)) {
            return;
        }
        Map<String, String> extra = meta.getExtra();
        TtsSpeechBean bean = new TtsSpeechBean();
        // An empty or missing tts_content falls back to the description; String.valueOf turns a
        // null description into the text "null".
        bean.content = TextUtils.isEmpty(extra.get(KEY_CONTENT)) ? String.valueOf(meta.description) : extra.get(KEY_CONTENT);
        bean.engine = extra.get(KEY_ENGINE);
        bean.vol = extra.get(KEY_VOL);
        // parseBoolean treats a missing key as false.
        bean.independent = Boolean.parseBoolean(extra.get(KEY_INDEPENDENT));
        bean.wakeLock = Boolean.parseBoolean(extra.get(KEY_WAKE_LOCK));
        bean.serverExtra = extra;
        bean.pkgName = container.getPackageName();
        bean.report.msgId = meta.getId();
        bean.report.appId = container.getAppid();
        bean.report.sendArrivedBroadcastTime = System.currentTimeMillis();
        // queueNum records how many tasks were pending or keyed when this one arrived; for example
        // 2 pending plus 1 posted gives 3.
        bean.report.queueNum = sPendingByMsgId.size() + sByKey.size();
        // A repeated message id replaces the earlier pending task.
        sPendingByMsgId.put(meta.getId(), bean);
        LogPools.TtsLog.d("tts message arrived " + meta.getId());
    }

    /**
     * The scene the message would be spoken in, for the message's ACK.
     */
    public static Map<String, String> putParamsToACK(Context context, XmPushActionContainer container) {
        PushMetaInfo meta = container.getMetaInfo();
        // The task is found only while it is pending, that is before onBeforeNotify moves it, so
        // the ACK has to be built first; otherwise null is returned.
        TtsSpeechBean bean = meta == null ? null : sPendingByMsgId.get(meta.getId());
        if (bean == null) {
            return null;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bean.updateScene(TtsUtils.getErrorSceneCode(context, am));
        bean.report.ttsAckTime = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("tts_scene", String.valueOf(bean.report.scene));
        params.put("tts_engine_support", String.valueOf(TtsUtils.isEngineVerSupport(context, bean.engine,
                bean.serverExtra.get(KEY_ENGINE_MIN_VER))));
        return params;
    }

    /**
     * The notification id is known from here on; the task is then found again by its key when posted.
     */
    public static void onBeforeNotify(Context context, XmPushActionContainer container, int notifyId, Notification n) {
        PushMetaInfo meta = container == null ? null : container.getMetaInfo();
        TtsSpeechBean bean = meta == null ? null : sPendingByMsgId.remove(meta.getId());
        if (bean != null) {
            // Built the same way as keyOf does for the posted notification, so both sides find the
            // same task.
            bean.key = TtsUtils.generateKey(NotificationUtils.getTargetPackage(n), notifyId);
            sByKey.put(bean.key, bean);
        }
    }

    public static void onNotificationPosted(Context context, StatusBarNotificationWrapper sbn) {
        TtsSpeechBean bean = sByKey.get(keyOf(sbn));
        // isSpeaking stops a re-posted or updated notification from starting a second engine.
        if (bean != null && !bean.isSpeaking) {
            speak(context, bean);
        }
    }

    public static void onNotificationRemoved(Context context, StatusBarNotificationWrapper sbn, int reason) {
        TtsSpeechBean bean = sByKey.remove(keyOf(sbn));
        if (bean != null) {
            LogPools.TtsLog.d("notification removed, stop " + bean.key + " " + reason);
            stop(bean);
        }
    }

    private static String keyOf(StatusBarNotificationWrapper sbn) {
        return TtsUtils.generateKey(NotificationUtils.getTargetPackage(sbn.getNotification()), sbn.getId());
    }

    private static void speak(Context context, final TtsSpeechBean bean) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int scene = TtsUtils.getErrorSceneCode(context, am);
        bean.updateScene(scene);
        // Any scene code other than 88700 drops the task without speaking.
        if (scene != 88700) {
            // 当前场景下静音，不播报
            LogPools.TtsLog.d("not speak " + bean.key + " in scene " + scene);
            sByKey.remove(bean.key);
            return;
        }
        // An engine older than tts_engine_min_ver also drops the task.
        if (!TtsUtils.isEngineVerSupport(context, bean.engine, bean.serverExtra.get(KEY_ENGINE_MIN_VER))) {
            LogPools.TtsLog.d("engine not support " + bean.engine);
            sByKey.remove(bean.key);
            return;
        }
        int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // volIndex maps tts_vol to a music-stream index, and percent turns that into the 0 to 1
        // volume the engine takes; if percent gives 50, the volume is 0.5.
        bean.report.volume = TtsUtils.volIndex(bean.vol, maxVol);
        final float volume = TtsUtils.percent(bean.report.volume, maxVol) / 100f;
        // Set before the engine starts, so a stop during initialisation clears it and onInit then
        // stops instead of speaking.
        bean.isSpeaking = true;
        // The one-slot array lets onInit reach the engine, which is still being constructed when
        // the listener is created.
        final TextToSpeech[] holder = new TextToSpeech[1];
        holder[0] = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS || !bean.isSpeaking) {
                    LogPools.TtsLog.d("tts init " + status + " " + bean.key);
                    stop(bean);
                    return;
                }
                bean.report.ttsInitSuccessTime = System.currentTimeMillis();
                Bundle params = new Bundle();
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
                // The task key is the utterance id; QUEUE_ADD queues this text behind anything the
                // engine is already saying.
                holder[0].speak(bean.content, TextToSpeech.QUEUE_ADD, params, bean.key);
                bean.report.ttsStartPlayTime = System.currentTimeMillis();
            }
        }, bean.engine);
        sSpeakers.put(bean.key, holder[0]);
        bean.timeoutTask = new TtsTask(new Runnable() {
            @Override
            public void run() {
                LogPools.TtsLog.d("speak timeout " + bean.key);
                stop(bean);
            }
        });
        // Limits each task to one minute, after which stop ends the speech even if the
        // notification is still shown.
        bean.timeoutTask.schedule(SPEAK_TIMEOUT_MS);
    }

    private static void stop(TtsSpeechBean bean) {
        bean.cancelTask();
        bean.isSpeaking = false;
        // The key entry is removed only if it still maps to this task, so a newer task under the
        // same key is kept.
        if (bean.key != null && sByKey.get(bean.key) == bean) {
            sByKey.remove(bean.key);
        }
        bean.report.ttsFinTime = System.currentTimeMillis();
        // The engine is removed by key, then stop and shutdown release it; a second stop on the
        // same task finds nothing to release.
        TextToSpeech tts = bean.key == null ? null : sSpeakers.remove(bean.key);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }
}
