/*
 * Holds one queued speech request: the text and engine settings used to speak it, the caller's
 * package and callback Bundle, and a nested Report whose timings, scene and result feed reporting.
 * updateScene turns a scene code into the reported result. cancelTask drops any pending timeout
 * task, and deepCopyFrom copies one request into another.
 */
package com.xiaomi.push.tts;

import android.os.Bundle;

import com.xiaomi.channel.commonutils.android.MIUIUtils;

import java.util.Map;

/**
 * 保存一条待播报的任务信息，封装了播报过程需要使用的所有参数以及上报所需参数
 */
class TtsSpeechBean {
    String content = "";
    String engine = "";
    String vol = "";
    boolean independent = false;
    boolean wakeLock = false;
    Map<String, String> serverExtra;

    boolean isBusinessMessage = false;
    /**
     * 播报引擎标识，语音播报的唯一标识
     */
    String key;

    /**
     * 播报成功或失败给客户端的回调信息
     */
    Bundle bundle;

    String pkgName;

    byte[] decryptedContent;

    /**
     * 语音是否在播报
     */
    boolean isSpeaking = false;

    TtsTask timeoutTask;

    Report report = new Report();

    public TtsSpeechBean() {

    }

    /**
     * Clearing the reference after cancelling makes a second call do nothing.
     */
    public void cancelTask() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * Copies the request fields and only some report fields. serverExtra and decryptedContent are
     * shared by reference, while the bundle goes through MIUIUtils.deepCopyForBundle. isSpeaking,
     * timeoutTask and the other Report timings, scene, volume and queue count keep this bean's own
     * values.
     */
    public void deepCopyFrom(TtsSpeechBean from) {
        this.key = from.key;
        this.vol = from.vol;
        this.engine = from.engine;
        this.content = from.content;
        this.independent = from.independent;
        this.wakeLock = from.wakeLock;

        this.report.msgId = from.report.msgId;
        this.report.appId = from.report.appId;

        this.serverExtra = from.serverExtra;
        this.report.disableReport = from.report.disableReport;
        this.report.ttsAckTime = from.report.ttsAckTime;
        this.pkgName = from.pkgName;
        this.decryptedContent = from.decryptedContent;
        this.isBusinessMessage = from.isBusinessMessage;
        bundle = MIUIUtils.deepCopyForBundle(from.bundle);
    }

    /**
     * 更新播报的场景
     */
    public void updateScene(int scene) {
        this.report.scene = scene;

        // 只有正常播报才算播报成功
        this.report.ttsPlayResult = scene == 88700;
    }

    /**
     * Per-request reporting data; the -1 defaults mark timestamps, volume and scene that have not
     * been recorded yet.
     */
    static class Report {
        /**
         * 消息的ID
         */
        String msgId = "";

        /**
         * 应用的 app_Id
         */
        String appId = "";

        /**
         * 单条播报TTS引擎拉起成功时间
         */
        long ttsInitSuccessTime = -1L;

        /**
         * 单条播报TTS引擎上报播报过时间
         */
        long ttsSpeakWayTime = -1L;

        long ttsStartPlayTime = -1L;

        /**
         * 通知到达时间
         */
        long sendArrivedBroadcastTime = -1L;

        /**
         * 播报ack
         */
        long ttsAckTime = -1L;

        /**
         * 播报fin
         */
        long ttsFinTime = -1L;

        /**
         * 播报是否成功
         */
        boolean ttsPlayResult;

        /**
         * 是否禁用上报
         */
        boolean disableReport = false;

        /**
         * 播报的音量
         */
        int volume = -1;

        /**
         * 播报的场景
         */
        int scene = -1;

        /**
         * 播报的请求队列中的数量
         */
        int queueNum = 0;
    }
}
