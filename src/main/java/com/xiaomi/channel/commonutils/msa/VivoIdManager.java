/*
 * Reads identifiers from a system content provider. Each query goes to a path under one authority
 * and takes the "value" column of the first row. getOAID reads the OAID path, and isAllowOAID
 * reads a status path that must hold "1". isSupported checks a system property instead of the
 * provider, and isVivoPhone checks that the provider belongs to a system app; VAID, AAID and UDID
 * are always null.
 */
package com.xiaomi.channel.commonutils.msa;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.xiaomi.channel.commonutils.android.SystemProperties;

/**
 * 通过vivo的IdProvider获取OAID
 */
class VivoIdManager implements IdManager {

    private static String URI = "content://com.vivo.vms.IdProvider/IdentifierId/";

    private static String URI_OAID = URI + "OAID";
    private static String URI_VAID = URI + "VAID_";
    private static String URI_AAID = URI + "AAID_";
    /**
     * isAllowOAID is true only when this path returns exactly "1".
     */
    private static String URI_OAID_STATUS = URI + "OAIDSTATUS";


    private static String KEY_PROP_SUPPORTED = "persist.sys.identifierid.supported";

    private Context mContext;

    public VivoIdManager(Context context) {
        mContext = context;
    }

    /**
     * Returns null when the provider is absent, the cursor is empty or the query throws; the
     * cursor is closed in every case.
     */
    private String getOpenId(String uriStr) {
        String result = null;
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(
                    Uri.parse(uriStr),
                    null, null, null,
                    null
            );

            // Only the first row is read, and any later rows are ignored.
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex("value"));
            }

        } catch (Exception e) {
            // ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public static boolean isVivoPhone(Context context) {
        try {
            Uri contentUri = Uri.parse(URI);
            // Looks the provider up by the authority of the base URI alone.
            ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider((contentUri).getAuthority(), PackageManager.GET_META_DATA);
            if (providerInfo != null) {
                boolean isSystem = (providerInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (isSystem) {
                    return true;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    @Override
    public boolean isSupported() {
        // The property defaults to "0" when unset, so any value other than exactly "1" reports
        // false.
        return "1".equals(SystemProperties.get(KEY_PROP_SUPPORTED, "0"));
    }

    @Override
    public String getVAID() {
        return null;
    }

    @Override
    public String getAAID() {
        return null;
    }

    @Override
    public boolean isAllowOAID() {
        return "1".equals(getOpenId(URI_OAID_STATUS));
    }

    @Override
    public String getOAID() {
        return getOpenId(URI_OAID);
    }

    @Override
    public String getUDID() {
        return null;
    }
}
