/*
 * Helpers for the speech path: building the engine key, checking region, engine version and
 * message type, and converting volumes. getErrorSceneCode checks the audio mode, do-not-disturb,
 * the ringer mode, a voice assistant's state and the media volume in a fixed priority. It returns
 * the scene code that TtsSpeechBean.updateScene records, and the first condition that matches
 * wins.
 */
package com.xiaomi.push.tts;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.xiaomi.channel.commonutils.android.AppInfoUtils;
import com.xiaomi.channel.commonutils.android.Region;
import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.channel.commonutils.reflect.JavaCalls;
import com.xiaomi.push.extension.AppRunningUtils;
import com.xiaomi.push.extension.LogPools;
import com.xiaomi.push.service.AppRegionStorage;
import com.xiaomi.push.service.NotificationUtils;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

class TtsUtils {

    private static final String XIAO_AI_UI_APPEARANCE = "content://com.miui.voiceassist.xiaoai.manager.provider/ui/appearance_status";
    private static final String KEY_FORMAT = "%s_%s";

    /**
     * @param pkgName 请求的包名
     * @param msgId 消息的id
     * @return 播报引擎标识
     */
    public static String generateKey(String pkgName, int msgId) {
        // Joins the package and id with an underscore, e.g. "com.example.app" and 7 give
        // "com.example.app_7".
        return String.format(KEY_FORMAT, pkgName, msgId);
    }

    /**
     * The checks run in priority order, so a call in progress reports 88701 even when
     * do-not-disturb or a silent ringer is also on. 88700 comes back only when none of the
     * conditions apply.
     */
    public static int getErrorSceneCode(Context context, AudioManager audioManager) {
        int mode = getMode(audioManager);
        if (mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL) {
            // 通话中播报静音；
            return 88701;
        }
        int ringerMode = getRingerMode(audioManager);
        // 勿扰模式
        if (isDndMode(context)) {
            return 88703;
        } else if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            // 静音或震动模式播报静音；
            return 88702;
        } else if (isTalkToXiaoAi(context, audioManager)) {
            // 与系统小爱同学对话
            return 88704;
        } else if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            // 媒体音量为0时播报静音
            return 88710;
        } else {
            // 正常播报
            return 88700;
        }
    }

    private static int getMode(AudioManager audioManager) {
        return audioManager.getMode();
    }

    private static int getRingerMode(AudioManager audioManager) {
        return audioManager.getRingerMode();
    }

    public static boolean isChinaRegion(Context context) {
        return Region.China.name().equals(AppRegionStorage.getInstance(context).getRegion());
    }

    public static boolean isDndMode(Context context) {
        boolean isDnd = false;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // getZenMode is called by reflection. A null result counts as not DND, and only
        // ZEN_MODE_IMPORTANT_INTERRUPTIONS counts as DND.
        Integer zenMode = (Integer) JavaCalls.callMethod(notificationManager, "getZenMode");
        if (zenMode != null && zenMode == Settings.Global.ZEN_MODE_IMPORTANT_INTERRUPTIONS) {
            isDnd = true;
        }
        return isDnd;
    }

    /**
     * 判断播报引擎版本是否支持播报需求
     *
     * @param targetPkg 判断的目标pkg
     * @param minVer 播报引擎的最小版本
     * @return true命中支持播报的规则,反之false
     */
    public static boolean isEngineVerSupport(Context context, String targetPkg, String minVer) {
        int targetVersion = AppInfoUtils.getVersionCode(context, targetPkg);
        int minVerCode = ToolUtils.parseInt(minVer, -1);
        // An empty or non-numeric minVer parses to -1 and counts as unsupported; otherwise minVer
        // "300" with installed version 305 passes.
        if (minVerCode == -1) {
            return false;
        }
        return targetVersion >= minVerCode;
    }

    public static boolean isTTSMessage(Object notification) {
        String bizType = NotificationUtils.getMsgBusinessType(notification);
        return "tts".equals(bizType);
    }

    /**
     * 判断与小爱同学交互
     */
    private static boolean isTalkToXiaoAi(Context context, AudioManager audioManager) {
        // Three sources are tried in turn: the assistant's content provider status, then the
        // "lock_voiceassit_stream" global setting, then whether music is active while the
        // "com.miui.voiceassist" process is in the foreground. Each later source is consulted only
        // when the earlier one gave no answer.
        Cursor cursor = null;
        String state = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse(XIAO_AI_UI_APPEARANCE), null, null, null, null);
            if (cursor != null) {
                // Any exception from the query or the read is caught and leaves state null, so the
                // next source is tried; the finally block closes the cursor either way.
                cursor.moveToFirst();
                int index = cursor.getColumnIndex("appearance_status");
                state = cursor.getString(index);
            }
        } catch (Exception ignore) {
            // ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A non-empty status decides the answer by itself: "show" in any letter case means
        // talking, and any other value means not.
        if (!TextUtils.isEmpty(state)) {
            LogPools.TtsLog.d("XiaoAi ui status : " + state);
            return "show".equalsIgnoreCase(state);
        }

        // -2 marks a missing or unreadable setting. A present value of 0 means talking, and any
        // other value means not.
        int value = -2;
        try {
            value = Settings.Global.getInt(context.getContentResolver(), "lock_voiceassit_stream", -2);
        } catch (Exception ignore) {
        }
        if (value != -2) {
            LogPools.TtsLog.d("voice stream : " + value);
            return value == 0;
        }

        if (audioManager.isMusicActive()) {
            List<ActivityManager.RunningAppProcessInfo> tops = AppRunningUtils.getForegroundProcess(context);
            if (!ToolUtils.isEmptyList(tops)) {
                for (ActivityManager.RunningAppProcessInfo top : tops) {
                    if ("com.miui.voiceassist".equalsIgnoreCase(top.processName)) {
                        LogPools.TtsLog.d("cur name is xiaoai");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param percentage 待计算的数（百分比）
     * @param divisor 以此做除数
     * @return 计算的百分数
     */
    public static int percent(double percentage, double divisor) {
        // Either input being zero returns 0 early, which also keeps an infinite or NaN ratio from
        // reaching the formatter.
        if (percentage == 0 || divisor == 0) {
            return 0;
        }
        double ratio = percentage / divisor;
        // The US percent format multiplies by 100 and rounds to a whole percent, e.g. 1 and 3 give
        // 0.333, then "33%", then 33. A formatted result that fails to parse becomes 0.
        NumberFormat num = NumberFormat.getPercentInstance(Locale.US);
        return ToolUtils.parseInt(num.format(ratio).replace("%", ""), 0);
    }

    /**
     * 将系统的音量百分比换算为具体的音量索引
     *
     * @param volStr 0-100的音量值
     * @param maxVol 系统最大音量值
     * @return TTS内部音量索引，0-maxVol
     */
    public static int volIndex(String volStr, int maxVol) {
        // A non-numeric volStr counts as 0. With "50" and maxVol 15, 0.5*15 = 7.5, plus 0.5 is
        // 8.0, truncated to 8. No clamping is done, so "150" gives 23.
        int vol = ToolUtils.parseInt(volStr, 0);
        // 按百分比换算并加上0.5F四舍五入
        return (int) ((vol / 100.0F) * maxVol + 0.5F);
    }
}
