/*
 * Loads a JSON power profile (a "header" object plus a "power_group" array) into lookup tables
 * keyed by group id, and offers static helpers that read, filter, merge and rewrite profile files
 * on disk. Parsing goes through parseJSONStringToObject, which runs checkProfile on the header and
 * then fills the sparse arrays from each group's string-valued group_id. For an instance made only
 * with the constructor, the getters return null, 0 or -1. generateDataProfile copies an asset
 * profile to a writable path after replaceKeyInfo has turned CPU levels into real frequencies and
 * refreshed the header. The user-profile helpers treat groups differently by group_type, and they
 * read and write through readFile and writeFile.
 */
package com.miui.powerkeeper.profile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.miui.powerkeeper.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileConfig {
    private static final String TAG = "ProfileConfig";
    /**
     * Upper bound of 1 MiB on the bytes read from a profile; anything larger is refused rather
     * than cut short.
     */
    private static final int PROFILE_MAX_BYTE = 1048576;
    /**
     * Top of the CPU level scale used by getPropValue; levels are clamped into 1..15 before
     * mapping.
     */
    private static final int LEVEL_MAX = 15;
    /**
     * Indent passed to JSONObject.toString(int) whenever a profile is written back to disk, so the
     * saved files stay readable.
     */
    private static final int INDENT_SPACES = 2;

    public static final String PROFILE_PATH = "/data/data/com.miui.powerkeeper/files/";
    public static final String USER_DATA_PROFILE_CONF = "profile.conf";
    public static final String SOURCE_PROFILE_CONF = "profile_sample.conf";

    /**
     * Maps group_id to the package names from that group's app_list, kept in file order.
     */
    public SparseArray mPrimaryPkgSparseArray = new SparseArray();
    /**
     * Maps group_id to the MIME type strings from mime_list; the list is empty when the group has
     * no mime_list.
     */
    public SparseArray mMIMESparseArray = new SparseArray();
    /**
     * Maps group_id to the packages found by resolving ACTION_VIEW for the group's MIME types;
     * empty without a mime_list.
     */
    public SparseArray mParsedPkgSparseArray = new SparseArray();
    /**
     * Maps group_id to a map of event_name to a map of action_name to action_param; a repeated
     * action_name inside one event keeps the last param.
     */
    public SparseArray mEventActionSparseArray = new SparseArray();

    /**
     * Group ids in the order they appear in power_group; a repeated id is listed twice.
     */
    public List mGroupIdList = new ArrayList();
    /**
     * SparseIntArray.get returns 0 for an unknown key, so getGroupType cannot tell a missing id
     * from a type-0 group.
     */
    public SparseIntArray mGroupTypeArray = new SparseIntArray();
    public SparseArray mGroupNameArray = new SparseArray();
    /**
     * Root of the parsed profile; mPowerGroupJArray is the same array object found under its
     * "power_group" key, so a change through one is seen through the other.
     */
    public JSONObject mJSONObject;
    public JSONArray mPowerGroupJArray;

    private Context mContext;

    /**
     * Set only by createFromFile after a successful parse.
     */
    private String mFileName;

    public ProfileConfig(Context context) {
        this.mContext = context;
    }

    /**
     * Reads the whole file into memory and parses it; returns null if the size check, the read or
     * the parse fails, and records the path only on success.
     */
    public static ProfileConfig createFromFile(Context ctx, String fileName) {
        ProfileConfig ret = null;
        if (fileName != null) {
            Utils.logd(TAG, "createFromFile fileName:" + fileName);
        }

        InputStream is = null;
        try {

            File f = new File(fileName);
            is = new FileInputStream(f);

            // For a freshly opened FileInputStream, available() is the file size, which fixes the
            // buffer length.
            int length = is.available();
            if (length > PROFILE_MAX_BYTE || length < 0) {
                Utils.logw(TAG, "createFromFile is.available() error length: " + length);
                return ret;
            }

            byte[] buffer = new byte[length];
            int offset = 0;
            int count = 0;
            // The loop stops at end of file (-1) or once the buffer is full, because a read of
            // length zero returns 0. For example, a 300-byte file could arrive as 256 bytes and
            // then 44.
            while ((count = is.read(buffer, offset, buffer.length - offset)) > 0) {
                offset += count;
            }

            // Bytes are decoded as UTF-8 whatever the platform charset is.
            String data = new String(EncodingUtils.getString(buffer, "UTF-8"));
            is.close();

            ret = parseJSONStringToObject(ctx, data);
            if (ret != null) {
                ret.mFileName = fileName;
            }
        } catch (IOException e) {
            Utils.loge(TAG, "createFromFile IOException e:" + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Utils.loge(TAG, "createFromFile finally fis.close() IOException e:" + e.getMessage());
                    // A failure while closing throws away an already parsed result.
                    return null;
                }
            }
        }

        return ret;
    }

    /**
     * No file name is recorded, so getProfileConfigAbsolutePath returns null on the result.
     */
    public static ProfileConfig createFromJString(Context ctx, String jstring) {
        return parseJSONStringToObject(ctx, jstring);
    }

    public List getPrimaryPkgList(int id) {
        List ret = null;
        ret = (List)mPrimaryPkgSparseArray.get(id);
        return ret;
    }

    public List getParsedPkgList(int id) {
        List ret = null;
        ret = (List)mParsedPkgSparseArray.get(id);
        return ret;
    }

    public List getGroupIdList() {
        List ret = mGroupIdList;
        return ret;
    }

    public String getGroupName(int id) {
        return (String)mGroupNameArray.get(id);
    }

    public int getGroupType(int id) {
        // Returns 0 for an id that was never parsed.
        return mGroupTypeArray.get(id);
    }

    public Map getEventActionMap(int id) {
        return (Map)mEventActionSparseArray.get(id);
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    public JSONArray getPowerGroup() {
        return mPowerGroupJArray;
    }

    public int getGroupCount() {
        // -1 means no power_group has been parsed into this instance.
        return mPowerGroupJArray != null ? mPowerGroupJArray.length() : -1;
    }

    public String getProfileConfigAbsolutePath() {
        return mFileName;
    }

    /**
     * Copies an asset profile to absFileName after replacing CPU levels with frequencies and
     * rewriting the header; returns true only when the new file was fully written.
     */
    public static boolean generateDataProfile(Context context, String assetFileName, String absFileName, boolean cover) {
        boolean result = false;

        InputStream is = null;
        FileOutputStream fos = null;
        try {

            File absFile = new File(absFileName);
            // A missing target is always created; an existing one is only replaced when cover is
            // true.
            if (!absFile.exists()) {
                Utils.logd(TAG, "generateDataProfile !file.exists");
                is = context.getAssets().open(assetFileName);
                // The return value of createNewFile is ignored; the FileOutputStream below
                // truncates an existing file in any case.
                absFile.createNewFile();
            } else {
                Utils.logd(TAG, "generateDataProfile file.exists");
                if (cover) {
                    is = context.getAssets().open(assetFileName);
                    absFile.createNewFile();
                } else {
                    Utils.logd(TAG, "generateDataProfile file.exists !replaceIfExist return false");
                    // false here means the existing file was kept unchanged.
                    return result;
                }
            }

            int length = is.available();
            if (length > PROFILE_MAX_BYTE || length < 0) {
                Utils.logw(TAG, "generateDataProfile is.available() error length: " + length);
                return result;
            }
            byte[] buffer = new byte[length];
            int offset = 0;
            int count = 0;
            while ((count = is.read(buffer, offset, buffer.length - offset)) > 0) {
                offset += count;
            }

            String data = new String(EncodingUtils.getString(buffer, "UTF-8"));
            is.close();

            // Parsing passes through checkProfile, so a header made for another device still gets
            // copied.
            ProfileConfig pc = parseJSONStringToObject(context, data);
            if (pc != null) {
                // replaceKeyInfo changes pc.mJSONObject in place, so the file receives frequencies
                // and a new header, not the asset's levels.
                replaceKeyInfo(pc.mJSONObject);
                fos = new FileOutputStream(absFile);
                // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
                fos.write(pc.mJSONObject.toString(INDENT_SPACES).getBytes());
                fos.close();

                result = true;
            }
        } catch (JSONException e) {
            Utils.loge(TAG, "generateDataProfile JSONException e:" + e.getMessage());
        } catch (IOException e) {
            Utils.loge(TAG, "generateDataProfile IOException e:" + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Utils.loge(TAG, "generateDataProfile finally is.close() IOException e:" + e.getMessage());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Utils.loge(TAG, "generateDataProfile finally fos.close() IOException e:" + e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Returns the file's UTF-8 text, or null when the file is missing, larger than
     * PROFILE_MAX_BYTE, or an I/O error occurs; the read loop works as in createFromFile.
     */
    public static String readFile(Context context, String filePath) {
        String result = null;

        File file = new File(filePath);
        if (!file.exists()) {
            Utils.logd(TAG,"readFile: " + filePath + "not exist");
            return result;
        }

        InputStream is = null;
        try {

            is = new FileInputStream(file);

            int length = is.available();
            if (length > PROFILE_MAX_BYTE || length < 0) {
                Utils.logw(TAG, "readFile is.available() error length: " + length);
                result = null;
                return result;
            }

            byte[] buffer = new byte[length];
            int offset = 0;
            int count = 0;
            while ((count = is.read(buffer, offset, buffer.length - offset)) > 0) {
                offset += count;
            }
            result = new String(EncodingUtils.getString(buffer, "UTF-8"));
            is.close();
        } catch (IOException e) {
            Utils.loge(TAG, "readFile IOException e:" + e.getMessage());
            result = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Utils.loge(TAG, "readFile finally is.close() IOException e:" + e.getMessage());
                    // A failed close also turns the result into null, even after a complete read.
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Overwrites an existing file only; a missing path returns false and nothing is created.
     */
    public static boolean writeFile(Context context, String filePath, String jString) {
        boolean result = false;

        File file = new File(filePath);
        if (!file.exists()) {
            Utils.logd(TAG,"writeFile: " + filePath + "not exist");
            return result;
        }

        FileOutputStream fos = null;
        try {

            // Opening without append truncates the old contents before the new text is written.
            fos = new FileOutputStream(file);

            fos.write(jString.getBytes());
            fos.close();

            result = true;
        } catch (IOException e) {
            Utils.loge(TAG, "writeFile IOException e:" + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Utils.loge(TAG, "writeFile finally fos.close() IOException e:" + e.getMessage());
                    // A failed close turns an apparently successful write into false.
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Returns the profile as compact JSON with every group_type 0 group removed. It returns null
     * when the file cannot be read or lacks the expected keys. group_type is stored as a string,
     * and a non-numeric value raises NumberFormatException, which is not caught here.
     */
    public static String readUserProfile(Context context, String profilePath) {
        String result = null;
        try {
            String strProfile = readFile(context, profilePath);
            if (strProfile != null) {
                JSONObject jsonObject = new JSONObject(strProfile);
                JSONArray jPowerGroup = jsonObject.getJSONArray("power_group");
                // Walking backwards keeps the indices still to be visited valid after remove(i).
                // For example, types [0,1,0] leave only the type-1 group.
                for (int i=jPowerGroup.length()-1; i>=0; i--) {
                    if (Integer.parseInt(jPowerGroup.getJSONObject(i).getString("group_type")) == 0) {
                        jPowerGroup.remove(i);
                    }
                }
                result = jsonObject.toString();
            }
        } catch (JSONException e) {
            Utils.loge(TAG, "readUserProfile JSONException e:" + e.getMessage());
        }
        return result;
    }

    /**
     * Builds a profile from the one at profilePath with its type-1 groups swapped for the type-1
     * groups in value, and writes it to outPath. outPath must already exist; profilePath is
     * changed only when it is the same path.
     */
    public static boolean writeUserProfile(Context context, String profilePath, String value, String outPath) {
        boolean result = false;
        try {
            String strProfile = readFile(context, profilePath);
            if (strProfile != null && value != null) {
                JSONObject jsonObjectProfile = new JSONObject(strProfile);
                JSONObject jsonObjectValue = new JSONObject(value);
                JSONArray jPowerGroupProfile = jsonObjectProfile.getJSONArray("power_group");
                JSONArray jPowerGroupValue = jsonObjectValue.getJSONArray("power_group");

                // First drops every type-1 group of the stored profile, so that the groups from
                // value replace them instead of adding duplicates.
                for (int i=jPowerGroupProfile.length()-1; i>=0; i--) {
                    if (Integer.parseInt(jPowerGroupProfile.getJSONObject(i).getString("group_type")) == 1) {
                        jPowerGroupProfile.remove(i);
                    }
                }

                // Because this loop runs backwards, the type-1 groups from value are appended in
                // reverse order: A then B in value become B then A.
                for (int i=jPowerGroupValue.length()-1; i>=0; i--) {
                    JSONObject item = jPowerGroupValue.getJSONObject(i);
                    if (Integer.parseInt(item.getString("group_type")) == 1) {
                        jPowerGroupProfile.put(item);
                    }
                }

                result = writeFile(context, outPath, jsonObjectProfile.toString(INDENT_SPACES));
            }
        } catch (JSONException e) {
            Utils.loge(TAG, "writeUserProfile JSONException e:" + e.getMessage());
        }
        return result;
    }

    /**
     * For every group with group_type above 0, removes the app_list entries whose package_name is
     * not in appNameLst, then writes the result back to profilePath.
     */
    public static boolean checkAppsAndReWriteProfile(Context context, String profilePath, List appNameLst) {
        boolean result = false;
        try {
            String strProfile = readFile(context, profilePath);
            if (strProfile != null) {
                JSONObject jsonObject = new JSONObject(strProfile);
                JSONArray jPowerGroup = jsonObject.getJSONArray("power_group");
                for (int i=0; i<jPowerGroup.length(); i++) {
                    JSONObject item = jPowerGroup.getJSONObject(i);
                    // Groups with type 0 or below keep their app_list as it is.
                    if (Integer.parseInt(item.getString("group_type")) <= 0) {
                        continue;
                    }
                    JSONArray appList = item.getJSONArray("app_list");
                    for (int j=appList.length()-1; j>=0; j--) {
                        String apkName = appList.getJSONObject(j).getString("package_name");
                        // contains() compares with equals, so appNameLst must hold package-name
                        // strings.
                        if (!appNameLst.contains(apkName)) {
                            appList.remove(j);
                        }
                    }
                }
                result = writeFile(context, profilePath, jsonObject.toString(INDENT_SPACES));
            }
        } catch (JSONException e) {
            Utils.loge(TAG, "checkAppsAndReWriteProfile JSONException e:" + e.getMessage());
        }
        return result;
    }

    /**
     * Reads dfps_mode, stored as a string; any non-zero number, such as "2", counts as enabled. A
     * missing file or key gives false.
     */
    public static boolean getLowFpsMode(Context context, String profilePath) {
        boolean result = false;
        try {
            String strProfile = readFile(context, profilePath);
            if (strProfile != null) {
                JSONObject jsonObject = new JSONObject(strProfile);
                String state = jsonObject.getString("dfps_mode");
                result = Integer.parseInt(state) != 0;
            }
        } catch (JSONException e) {
            Utils.loge(TAG, "getLowFpsMode JSONException e:" + e.getMessage());
        }
        return result;
    }

    /**
     * Stores dfps_mode as the string "1" or "0" so that getLowFpsMode's Integer.parseInt can read
     * it back, then saves the profile in place.
     */
    public static boolean setLowFpsMode(Context context, String profilePath, boolean enable) {
        boolean result = false;
        try {
            String strProfile = readFile(context, profilePath);
            if (strProfile != null) {
                JSONObject jsonObject = new JSONObject(strProfile);
                if (enable) {
                    jsonObject.put("dfps_mode", Integer.toString(1));
                } else {
                    jsonObject.put("dfps_mode", Integer.toString(0));
                }
                result = writeFile(context, profilePath, jsonObject.toString(INDENT_SPACES));
            }
        } catch (JSONException e) {
            Utils.loge(TAG, "getLowFpsMode JSONException e:" + e.getMessage());
        }
        return result;
    }

    /**
     * Builds a ProfileConfig from JSON text; any JSONException, including a missing required key,
     * gives null instead of a half-filled instance.
     */
    private static ProfileConfig parseJSONStringToObject(Context context, String data) {
        ProfileConfig ret = null;
        long ts = System.currentTimeMillis();

        try {
            JSONObject jObj = new JSONObject(data);

            // checkProfile throws when header fields are missing, and the catch below turns that
            // into null.
            if (checkProfile(jObj) != true) {
                return ret;
            }

            ret = new ProfileConfig(context);
            ret.mJSONObject = jObj;
            JSONArray powerGroupArray = jObj.getJSONArray("power_group");
            ret.mPowerGroupJArray = powerGroupArray;
            for (int i=0; i<powerGroupArray.length(); i++) {
                JSONObject group = powerGroupArray.getJSONObject(i);
                // group_id is read as a string and parsed. A non-numeric id raises
                // NumberFormatException, which escapes this method instead of yielding null.
                int id_temp = Integer.parseInt(group.getString("group_id"));
                ret.mGroupIdList.add(id_temp);
                int type = Integer.parseInt(group.getString("group_type"));
                // append with a key no larger than the last one falls back to put, so a repeated
                // group_id overwrites the earlier type and name.
                ret.mGroupTypeArray.append(id_temp, type);
                String name = group.getString("group_name");
                ret.mGroupNameArray.append(id_temp, name);
                // The list is put in place first and then filled through get, so it always exists,
                // even when app_list is empty.
                ret.mPrimaryPkgSparseArray.put(id_temp, new ArrayList());
                JSONArray appListArray = group.getJSONArray("app_list");
                for (int j=0; j<appListArray.length(); j++) {
                    JSONObject app = appListArray.getJSONObject(j);
                    String pkg = app.getString("package_name");
                    ((ArrayList)ret.mPrimaryPkgSparseArray.get(id_temp)).add(pkg);
                }

                ret.mMIMESparseArray.put(id_temp, new ArrayList());
                ret.mParsedPkgSparseArray.put(id_temp, new ArrayList());
                // mime_list is optional, but app_list and event_actions are required; without
                // either one the whole profile is rejected.
                if (group.has("mime_list")) {
                    JSONArray mime_list0 = group.getJSONArray("mime_list");
                    for (int j=0; j<mime_list0.length(); j++) {
                        JSONObject mime = mime_list0.getJSONObject(j);
                        String type0 = mime.getString("type");
                        ((ArrayList)ret.mMIMESparseArray.get(id_temp)).add(type0);
                    }
                    // The -1 ids turn off the resource-based add and exclude lists, so the parsed
                    // list equals what the package manager resolves.
                    ret.parsePkgLists((ArrayList)ret.mMIMESparseArray.get(id_temp),
                            -1,
                            -1,
                            (ArrayList)ret.mParsedPkgSparseArray.get(id_temp));
                }
                Map eventActionMap = new HashMap();
                ret.mEventActionSparseArray.put(id_temp, eventActionMap);
                JSONArray eventActions2 = group.getJSONArray("event_actions");
                for (int k=0; k<eventActions2.length(); k++) {
                    String eventName = eventActions2.getJSONObject(k).getString("event_name");
                    JSONArray actionList2 = eventActions2.getJSONObject(k).getJSONArray("action_list");
                    Map eventActionsMap = new HashMap();
                    for (int m=0; m<actionList2.length(); m++) {
                        eventActionsMap.put(actionList2.getJSONObject(m).getString("action_name"),actionList2.getJSONObject(m).getString("action_param"));
                    }
                    eventActionMap.put(eventName, eventActionsMap);
                }
            }
            Utils.logi(TAG, "parseJSONStringToObject ret.mPrimaryPkgSparseArray:" + ret.mPrimaryPkgSparseArray.toString());
            Utils.logi(TAG, "parseJSONStringToObject ret.mMIMESparseArray:" + ret.mMIMESparseArray.toString());
            Utils.logi(TAG, "parseJSONStringToObject ret.mParsedPkgSparseArray:" + ret.mParsedPkgSparseArray.toString());
            Utils.logi(TAG, "parseJSONStringToObject ret.mGroupIdList:" + ret.mGroupIdList.toString());
            Utils.logi(TAG, "parseJSONStringToObject ret.mGroupTypeArray:" + ret.mGroupTypeArray.toString());
            Utils.logi(TAG, "parseJSONStringToObject ret.mGroupNameArray:" + ret.mGroupNameArray.toString());

        } catch (JSONException e) {
            Utils.loge(TAG, "parseJSONStringToObject JSONException e:" + e.getMessage());
            ret = null;
        }

        Utils.logd(TAG, "parseJSONStringToObject cost:" + (System.currentTimeMillis() - ts) + " ms");
        return ret;
    }

    /**
     * Always returns true when the header has device, model and md5sum; a missing header key
     * throws JSONException, which rejects the profile.
     */
    private static boolean checkProfile(JSONObject jObj) throws JSONException {
        boolean result = false;
        JSONObject headerInfo = jObj.getJSONObject("header");
        // Both device and model are compared case-insensitively with system properties, with
        // "unknown" when a property is unset.
        String deviceTemp = SystemProperties.get("ro.product.name", "unknown");
        if (!headerInfo.getString("device").equalsIgnoreCase(deviceTemp)) {
            Utils.logw(TAG, "checkProfile device:" + headerInfo.getString("device") + " != " + deviceTemp + " ret false");
        }

        String modelTemp = SystemProperties.get("ro.product.model", "unknown");
        if (!headerInfo.getString("model").equalsIgnoreCase(modelTemp)) {
            Utils.logw(TAG, "checkProfile model:" + headerInfo.getString("model") + " != " + modelTemp + " ret false");
        }

        JSONArray powerGroup = jObj.getJSONArray("power_group");
        // The checksum covers the compact toString form of power_group, the same form that
        // replaceKeyInfo hashes.
        String md5Temp = Utils.MD5(powerGroup.toString());
        if (!headerInfo.getString("md5sum").equalsIgnoreCase(md5Temp)) {
        }

        // Mismatches are only logged; the profile is always accepted.
        result = true;

        return result;
    }

    /**
     * Appends to totalList the system packages, then the level-1 list, then removes the level-2
     * list. For example, system [a,b,c], level-1 [b,d] and level-2 [c] give [a,c] after the first
     * removal, [a,c,b,d] after the second add, and finally [a,b,d].
     */
    private void parsePkgLists(ArrayList mimeList, int listID1, int listID2, ArrayList totalList) {
        ArrayList systemList = parsePkgListFromSystem(mimeList);
        ArrayList totalListLevel1 = parsePkgListFromConfig(listID1);
        ArrayList totalListLevel2 = parsePkgListFromConfig(listID2);

        totalList.addAll(systemList);
        // Removing before adding keeps each level-1 package only once, at the end of the list.
        totalList.removeAll(totalListLevel1);
        totalList.addAll(totalListLevel1);
        totalList.removeAll(totalListLevel2);
        Utils.logd(TAG, "totalList:" + totalList);
    }

    /**
     * Runs one intent query per MIME type into a shared list, so a package that handles several
     * types is listed once.
     */
    private ArrayList parsePkgListFromSystem(ArrayList mimeList) {
        ArrayList systemList = new ArrayList();
        for (String mime : (ArrayList<String>)mimeList) {
            parseResolveInfo(Intent.ACTION_VIEW, mime, systemList);
        }
        Utils.logd(TAG, "parsePkgListFromSystem systemList:" + systemList.toString() + ", mime:" + mimeList.toString());
        return systemList;
    }

    /**
     * A negative id skips the resource lookup, and a missing resource gives an empty list; both
     * leave the totals unchanged.
     */
    private ArrayList parsePkgListFromConfig(int resid) {
        ArrayList configList = new ArrayList();
        if (resid >= 0) {
            try {
                String[] configs = mContext.getResources().getStringArray(resid);
                configList.addAll(Arrays.asList(configs));
            } catch (Resources.NotFoundException e) {
                Utils.loge(TAG, "parsePkgListFromConfig NotFoundException e:" + e.getMessage());
            }
            Utils.logd(TAG, "parsePkgListFromConfig configList:" + configList + ", id:" + resid);
        }
        return configList;
    }

    /**
     * Adds to list the package of each activity that handles action with the given MIME type.
     * MATCH_DEFAULT_ONLY limits the search to activities that declare CATEGORY_DEFAULT.
     */
    private void parseResolveInfo(String action, String param, ArrayList list) {
        Intent intent = new Intent(action);
        wrapResolveIntent(intent, param);
        List<ResolveInfo> resolveList = mContext.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        int size = resolveList.size();
        for (ResolveInfo rInfo : resolveList) {
            String processName = rInfo.activityInfo.applicationInfo.processName;
            String className = rInfo.activityInfo.applicationInfo.className;
            String activityName = rInfo.activityInfo.name;
            String activityPN = rInfo.activityInfo.packageName;
            // Only applications with a non-empty processName count, and each package is added
            // once.
            if (processName != null && !processName.isEmpty()) {
                if (!list.contains(activityPN))
                    list.add(activityPN);
            }
        }
    }

    private void wrapResolveIntent(Intent intent, String param) {
        intent.setDataAndType(Uri.parse("file://"), param);
    }

    /**
     * Rewrites every set_cpufreq_max action_param from a level into a frequency string taken from
     * cpu0, then stamps the header with this build's device, model and a new checksum.
     */
    private static void replaceKeyInfo(JSONObject jObj) {
        String[] cpuFreqs = parseCPUFrequencies();
        try {
            JSONArray powerGroupArray = jObj.getJSONArray("power_group");
            for (int i=0; i<powerGroupArray.length(); i++) {
                JSONArray eventActionsArray = powerGroupArray.getJSONObject(i).getJSONArray("event_actions");
                for (int k=0; k<eventActionsArray.length(); k++) {
                    JSONArray actionListArray = eventActionsArray.getJSONObject(k).getJSONArray("action_list");
                    for (int m=0; m<actionListArray.length(); m++) {
                        JSONObject actionListObject = actionListArray.getJSONObject(m);
                        String actionName = actionListObject.getString("action_name");
                        if (actionName.equalsIgnoreCase("set_cpufreq_max")) {
                            String param = actionListObject.getString("action_param");
                            // The level goes through getPropValue; with no frequency table the
                            // param becomes "0". A non-numeric level stops all further rewriting
                            // through the NumberFormatException catch.
                            String level = getPropValue(Integer.parseInt(param), cpuFreqs);
                            Utils.logi(TAG, "replaceKeyInfo: cpuLevel:" + param + ",cpufreq：" + level);
                            actionListObject.put("action_param", level);
                        }
                    }
                }
            }

            // The header is updated after the loop so that md5sum covers the rewritten params; an
            // exception in the loop leaves earlier rewrites in place and the header unchanged.
            JSONObject headerInfo = jObj.getJSONObject("header");
            headerInfo.put("device", Build.DEVICE);
            headerInfo.put("model", Build.MODEL);
            headerInfo.put("md5sum", Utils.MD5(powerGroupArray.toString()));
        } catch (JSONException e) {
            Utils.loge(TAG, "replaceKeyInfo JSONException e:" + e.getMessage());
        } catch (NumberFormatException e) {
            Utils.loge(TAG, "replaceKeyInfo NumberFormatException e:" + e.getMessage());
        }
    }

    /**
     * Returns cpu0's available frequencies split on single spaces, or null when the system file
     * reads as empty.
     */
    private static String[] parseCPUFrequencies() {
        String[] cpuFreqs = null;
        String cpuFreqStr = Utils.readSystemFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies");
        if (!cpuFreqStr.isEmpty()) {
            cpuFreqs = cpuFreqStr.split(" ");
            Utils.logi(TAG, "parseCPUFrequencies cpuFreqs:" + cpuFreqStr);
        }
        return cpuFreqs;
    }

    // Maps a level in 1..LEVEL_MAX proportionally onto the available frequency list.
    private static String getPropValue(int level, String[] cpuFreqs) {
        String ret = "0";
        if (cpuFreqs == null || cpuFreqs.length <= 0) {
            return ret;
        }
        if (level < 1) {
            level = 1;
        } else if (level > LEVEL_MAX) {
            level = LEVEL_MAX;
        }
        // Scales the level proportionally onto the table. With 10 frequencies, level 7 gives
        // 7/15*10 = 4.67, truncated to index 4, and level 1 gives index 0.
        int mapedFreq = (int)(level*1.0 / LEVEL_MAX * cpuFreqs.length);
        // Level 15 gives exactly the table length, 15/15*10 = 10, so it is clamped to the last
        // index, 9.
        if (mapedFreq >= cpuFreqs.length) {
            mapedFreq = cpuFreqs.length-1;
        } else if (mapedFreq < 0) {
            mapedFreq = 0;
        }
        ret = cpuFreqs[mapedFreq];
        return ret;
    }
}
