/*
 * Keeps the auto_feedback_enable setting in step with whether the current Xiaomi account name,
 * passed through Utils.MD5, appears in the colon-separated list stored under
 * vip_feedback_id_list_content. setVipFeedback does the check. It runs once from init on the
 * PowerKeeper thread, again when the stored list changes (through the content observer), and again
 * after an account update (through the account listener). saveIdList writes the list in the same
 * transformed form, and that write is what wakes the observer.
 */
package com.miui.powerkeeper;

import android.accounts.Account;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.collect.Lists;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Utils;

import java.util.List;

import miui.accounts.ExtraAccountManager;
import miui.accounts.MiuiOnAccountsUpdateListener;

public class VipFeedbackManager {
    private static final String TAG = "VipFeedbackManager";
    /**
     * Bound to the PowerKeeper thread's looper; the content observer and the posted init both run
     * on it.
     */
    private final Handler mHandler = new Handler(PowerKeeperManager.getThread().getLooper());
    private Context mContext;
    private ContentObserver mVipObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            setVipFeedback(mContext);
        }
    };
    private PowerKeeperManager mPowerKeeperManager;
    private final MiuiOnAccountsUpdateListener mAccountsUpdateListener = new MiuiOnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
        }

        @Override
        public void onPostAccountUpdated(Account xmsfAccount, int userId, Bundle bundle) {
            Log.d(TAG, "onPostAccountUpdated");
            setVipFeedback(mContext);
        }

        @Override
        public void onPreAccountUpdated(Account xmsfAccount, int userId, Bundle bundle) {
        }
    };

    public VipFeedbackManager(Context context, PowerKeeperManager powerKeeperManager) {
        mContext = context;
        // Watches only this exact key (notifyForDescendants is false), so writes from saveIdList
        // trigger a fresh setVipFeedback.
        context.getContentResolver().registerContentObserver(SimpleSettings.Misc.getUriFor("vip_feedback_id_list_content"), false, mVipObserver);
        mPowerKeeperManager = powerKeeperManager;
        // Listener registration and the first check are posted, so they run on the handler thread
        // rather than the caller's.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
    }

    /**
     * Splits the stored value on ':' into entries; a missing or empty value yields an empty list,
     * so setVipFeedback then treats the account as not listed.
     */
    private List<String> getIdList(Context context) {
        List<String> list = Lists.newArrayList();
        String idListContent = SimpleSettings.Misc.getString(mContext, "vip_feedback_id_list_content", "");
        if (idListContent != null && !"".equals(idListContent)) {
            String[] array = idListContent.split(":");
            for (String id : array) {
                list.add(id);
            }
        }
        return list;
    }

    private void init() {
        ExtraAccountManager.getInstance(mContext).addOnAccountsUpdatedListener(mAccountsUpdateListener, mHandler, false);
        setVipFeedback(mContext);
    }

    /**
     * Example: "a:b" is stored as MD5(a) + ":" + MD5(b), the same form getIdList splits and
     * setVipFeedback matches against. Null or empty input returns before writing, leaving any
     * earlier stored list in place.
     */
    public static void saveIdList(Context context, String list) {
        StringBuffer sb = new StringBuffer();
        if (list == null || "".equals(list)) {
            return;
        }
        String[] array = list.split(":");
        for (int i = 0; i < array.length; i++) {
            sb.append(Utils.MD5(array[i]));
            if (i != array.length - 1) {
                sb.append(":");
            }
        }
        SimpleSettings.Misc.putString(context, "vip_feedback_id_list_content", sb.toString());
    }

    /**
     * When listed, the flag is written as true only if the key is absent, so an existing value,
     * including false, is kept. When not listed, the key is deleted outright rather than set to
     * false.
     */
    private void setVipFeedback(Context context) {
        boolean containMD5Vip = getIdList(context).contains(Utils.MD5(Utils.getXiaomiAccountName(context)));
        if (!containMD5Vip) {
            if (SimpleSettings.Misc.contains(context, "auto_feedback_enable")) {
                SimpleSettings.Misc.delete(context, "auto_feedback_enable");
            }
        } else if (!SimpleSettings.Misc.contains(context, "auto_feedback_enable")) {
            SimpleSettings.Misc.putBoolean(context, "auto_feedback_enable", true);
        }
    }
}
