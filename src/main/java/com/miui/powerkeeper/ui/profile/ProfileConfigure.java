/*
 * Holds an editable power profile parsed from JSON: a header plus power groups, each kept by
 * integer ID in a SparseArray of GroupInfo objects that own the group's apps, events and action
 * parameters. The constructor parses the text once; public methods then read or change groups
 * under a read-write lock and delegate per-group work to GroupInfo, while ProfileCapability
 * supplies the optional events and action parameter choices. getProfileString turns the groups
 * back into JSON, reusing the parsed header with a freshly computed md5sum, so a profile whose
 * text never parsed as JSON cannot be serialized.
 */
package com.miui.powerkeeper.ui.profile;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseArray;

import com.miui.powerkeeper.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileConfigure {
    private static final String TAG = "ProfileConfigure";
    
    private Context mContext = null;
    /**
     * Source of the optional event list and action parameter texts, fetched once in the
     * constructor.
     */
    private ProfileCapability mProfileCapability = null;
    
    /**
     * Last parsed document, null until content parses as JSON; its header object is reused when
     * serializing.
     */
    protected JSONObject mJSONObject = null;
    /**
     * Group ID to GroupInfo; SparseArray keeps keys ascending, which newGroup relies on to find
     * the highest ID.
     */
    protected SparseArray mGroupInfoArray = null;
    /**
     * Guards mGroupInfoArray; because it is reentrant, a thread holding the write lock may also
     * take the read lock, which addEvent depends on.
     */
    protected ReadWriteLock mRWLock = new ReentrantReadWriteLock();
    
    /**
     * Group state exists after construction even for null or invalid content; the group array is
     * then simply empty.
     */
    public ProfileConfigure(Context context, String content) {
        super();
        
        mContext = context;
        mProfileCapability = ProfileCapability.getInstance(mContext);
        
        init(content);
    }
    
    public String getProfileString() {
        return parseObjectToJSONString(mContext);
    }
    
    public String getProfileVersion() {
        return null;
    }
    
    /**
     * IDs come in ascending order; an empty profile yields null rather than an empty list.
     */
    public ArrayList getGroupIDList() {
        ArrayList list = new ArrayList();
        
        mRWLock.readLock().lock();
        
        for (int i = 0; i < mGroupInfoArray.size(); i++) {
            list.add(Integer.valueOf(
                    mGroupInfoArray.keyAt(i)));
        }
        
        mRWLock.readLock().unlock();
        
        return list.size() == 0 ? null : list;
    }
    
    public boolean removeGroupByID(int groupID) {
        boolean ret = false;
        
        mRWLock.writeLock().lock();
        
        // The group's resources are released before its entry is dropped.
        if (mGroupInfoArray.get(groupID) != null) {
            ((GroupInfo) mGroupInfoArray.get(groupID)).clearProfileResource();
            mGroupInfoArray.remove(groupID);
            
            ret = true;
        }
        
        mRWLock.writeLock().unlock();
        
        return ret;
    }
    
    /**
     * IDs below 10000, negative ones included, count as system groups, which setGroupName refuses
     * to rename.
     */
    public boolean isSystemGroup(int groupID) {
        return groupID < 10000;
    }
    
    /**
     * 新增组标号从10000到maxint之间, 不够进行整理
     * @param groupName 组名
     * @return groupID  返回组号
     */
    public int newGroup(String groupName) {
        int groupID = 10000;
        
        mRWLock.writeLock().lock();
        
        // The next ID is one past the highest key, and a system highest key restarts user
        // numbering: keys {1, 5} give 6, a system ID, so 10000; keys {1, 10003} give 10004.
        if (mGroupInfoArray.size() > 0) {
            groupID = mGroupInfoArray.keyAt(
                    mGroupInfoArray.size() - 1) + 1;
            if (isSystemGroup(groupID)) {
                groupID = 10000;
            }
        }
        
        // System entries keep their IDs while user groups are renumbered from 10000 in ascending
        // order, so keys {3, 10000, 10007, MAX_VALUE-1} become {3, 10000, 10001, 10002} and the
        // new group gets 10003.
        if (groupID == Integer.MAX_VALUE) {
            SparseArray sparseArray = new SparseArray();
            int userGroupOffset = 0;
            for (int i = 0; i < mGroupInfoArray.size(); i++) {
                int key = mGroupInfoArray.keyAt(i);
                if (isSystemGroup(key)) {
                    sparseArray.append(key,
                            mGroupInfoArray.valueAt(i));
                } else {
                    sparseArray.append(10000 + userGroupOffset,
                            mGroupInfoArray.valueAt(i));
                    userGroupOffset++;
                }
            }
            
            mGroupInfoArray.clear();
            mGroupInfoArray = sparseArray;
            
            groupID = mGroupInfoArray.keyAt(
                    mGroupInfoArray.size() - 1) + 1;
            // -1 means no free ID remains even after renumbering; the lock is released by hand on
            // each early return.
            if (groupID == Integer.MAX_VALUE) {
                mRWLock.writeLock().unlock();
                return -1;
            }
        }
        
        GroupInfo groupInfo = new GroupInfo(mContext, groupID, groupName);
        // A group that GroupInfo rejects is released and not stored, and the caller gets -1 as for
        // an exhausted ID range.
        if (!groupInfo.isValidGroup()) {
            groupInfo.clearProfileResource();
            mRWLock.writeLock().unlock();
            return -1;
        }
        
        mGroupInfoArray.append(groupID, groupInfo);
        
        mRWLock.writeLock().unlock();
        
        return groupID;
    }
    
    public String getGroupName(int groupID) {
        String groupName = null;
        
        mRWLock.readLock().lock();
        
        GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.get(groupID);
        if (groupInfo != null) {
            groupName = groupInfo.groupName;
        }
        
        mRWLock.readLock().unlock();
        
        return groupName;
    }
    
    public boolean setGroupName(int groupID, String groupName) {
        boolean ret = false;
        
        mRWLock.writeLock().lock();
        
        GroupInfo groupInfo = null;
        // The assignment inside the condition fetches the group only for user IDs, so system
        // groups keep their names.
        if (!isSystemGroup(groupID)
                && (groupInfo = (GroupInfo) mGroupInfoArray.get(groupID)) != null) {
            groupInfo.groupName = groupName;
            ret = true;
        }
        
        mRWLock.writeLock().unlock();
        
        return ret;
    }
    
    public int getGroupType(int groupID) {
        int groupType = -1;
        
        mRWLock.readLock().lock();
        
        GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.get(groupID);
        if (groupInfo != null) {
            groupType = groupInfo.groupType;
        }
        
        mRWLock.readLock().unlock();
        
        return groupType;
    }
    
    public void setGroupType(int groupID, int groupType) {
        mRWLock.writeLock().lock();
        
        // Only group 5 accepts a type change, and only when both low bits of the new type are set;
        // the stored value is masked to three bits, so 0xB passes the check and is stored as 0x3.
        if (groupID == 5
                && (groupType & 0x3) == 3) {
            GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.get(groupID);
            if (groupInfo != null) {
                groupInfo.setGroupType(groupType & 0x7);
            }
        }
        
        mRWLock.writeLock().unlock();
    }
    
    public ArrayList getAppList(int groupID) {
        mRWLock.readLock().lock();
        
        ArrayList appList = null;
        
        GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.get(groupID);
        if (groupInfo != null) {
            appList = groupInfo.getAppList();
        }
        
        mRWLock.readLock().unlock();
        
        return appList;
    }
    
    /**
     * Concatenates each group's list in ascending group order, keeping duplicates when an app sits
     * in more than one group.
     */
    public ArrayList getAppListOfAllGroups() {
        ArrayList appList = new ArrayList();
        
        mRWLock.readLock().lock();
        
        for (int i = 0; i < mGroupInfoArray.size(); i++) {
            GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.valueAt(i);
            if (groupInfo.getAppList() != null) {
                appList.addAll(groupInfo.getAppList());
            }
        }
        
        mRWLock.readLock().unlock();
        
        return appList.size() == 0 ? null : appList;
    }
    
    public Map getAppGroupIdMap() {
        mRWLock.readLock().lock();
        
        Map appMap = new HashMap();
        
        // An app listed in several groups is overwritten by each later group in ascending ID
        // order, so the highest group ID wins.
        for (int i = 0; i < mGroupInfoArray.size(); i++) {
            GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.valueAt(i);
            if (groupInfo.getAppList() != null) {
                for (Iterator<String> it = groupInfo.getAppList().iterator(); it.hasNext();) {
                  String app = it.next();
                  appMap.put(app, groupInfo.groupId);
                }
            }
        }
        
        mRWLock.readLock().unlock();
        
        return appMap.isEmpty() ? null : appMap;
    }
    
    public boolean setAppList(int groupID, ArrayList list) {
        boolean ret = false;
        
        mRWLock.writeLock().lock();
        
        GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.get(groupID);
        if (groupInfo != null) {
            ret = groupInfo.setAppList(mContext, list);
        }
        
        mRWLock.writeLock().unlock();
        
        return ret;
    }
    
    public boolean addApp(int groupID, String package_name) {
        boolean ret = false;
        
        mRWLock.writeLock().lock();
        
        GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.get(groupID);
        if (groupInfo != null) {
            ret = groupInfo.addApp(package_name);
        }
        
        mRWLock.writeLock().unlock();
        
        return ret;
    }
    
    public boolean removeApp(int groupID, String package_name) {
        boolean ret = false;
        
        mRWLock.writeLock().lock();
        
        GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.get(groupID);
        if (groupInfo != null) {
            ret = groupInfo.removeApp(package_name);
        }
        
        mRWLock.writeLock().unlock();
        
        return ret;
    }
    
    /**
     * The app leaves the source first; if the destination is missing or rejects it, false is
     * returned and the removal still stands.
     */
    public boolean moveApp(int groupID_src, int groupID_dst, String package_name) {
        boolean ret = false;
        
        mRWLock.writeLock().lock();
        
        GroupInfo groupInfo1 = (GroupInfo) mGroupInfoArray.get(groupID_src);
        if (groupInfo1 != null) {
            ret = groupInfo1.removeApp(package_name);
        }
        
        if (ret) {
            ret = false;
            GroupInfo groupInfo2 = (GroupInfo) mGroupInfoArray.get(groupID_dst);
            if (groupInfo2 != null) {
                ret = groupInfo2.addApp(package_name);
            }
        }
        
        mRWLock.writeLock().unlock();
        
        return ret;
    }
    
    public ArrayList getCurrentEventList(int groupID) {
        mRWLock.readLock().lock();
        
        ArrayList eventList = null;
        
        GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.get(groupID);
        if (groupInfo != null) {
            groupInfo.getEventList();
            eventList = groupInfo.getEventList();
        }
        
        mRWLock.readLock().unlock();
        
        return eventList;
    }
    
    public boolean addEvent(int groupID, String eventName) {
        boolean ret = false;
        
        mRWLock.writeLock().lock();
        
        // Runs with the write lock held and takes the read lock inside, which the reentrant lock
        // allows for the same thread. Only an optional event the group does not already have is
        // accepted, and it starts from a fresh ActionInfo built for that event name.
        ArrayList availableEventList = getAvailableOptionalEventList(groupID, null);
        if (availableEventList != null && availableEventList.contains(eventName)) {
            ActionInfo actionInfo = new ActionInfo(mContext, eventName);
            GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.get(groupID);
            if (groupInfo != null) {
                groupInfo.setEventActionInfo(eventName, actionInfo);
                ret = true;
            }
        }
        
        mRWLock.writeLock().unlock();
        
        return ret;
    }
    
    public boolean removeEvent(int groupID, String eventName) {
        boolean ret = false;
        
        mRWLock.writeLock().lock();
        
        GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.get(groupID);
        if (groupInfo != null) {
            ret = groupInfo.removeEvent(eventName);
        }
        
        mRWLock.writeLock().unlock();
        
        return ret;
    }
    
    /**
     * 获取当前方案特定事件的动作参数Map
     * @param groupID   组号
     * @param eventName 事件名
     * @return HashMap  动作参数Map <参数-参数值>
     */
    public HashMap getActionMap(int groupID, String eventName) {
        mRWLock.readLock().lock();
        
        HashMap actionMap = null;
        
        GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.get(groupID);
        if (groupInfo != null) {
            ActionInfo actionInfo = groupInfo.getActionInfo(eventName);
            // The caller receives the ActionInfo's own map object, and reads of it happen after
            // the lock is released.
            actionMap = actionInfo.actionMap;
        }
        
        mRWLock.readLock().unlock();
        
        return actionMap;
    }
    
    /**
     * 获取满足动作参数key的字符串数组
     * @param groupID 组号
     * @param actionName 动作名
     */
    @SuppressWarnings("unchecked")
    public CharSequence[] getActionParamTextArray(int groupID, String actionName) {
        // groupID plays no part: choices come from the capability map keyed by action name, and no
        // lock is taken since no group state is read.
        Map actionParamsMap = mProfileCapability.getAvailableActionParamsMap();
        if (actionParamsMap.containsKey(actionName)) {
            return (CharSequence[])actionParamsMap.get(actionName);
        } else {
            return null;
        }
    }
    
    public boolean changeActionParam(int groupID, String eventName,
            String paramKey, String paramValue) {
        boolean ret = false;
        
        mRWLock.writeLock().lock();
        
        GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.get(groupID);
        if (groupInfo != null) {
            ret = groupInfo.changeActionInfo(eventName, paramKey, paramValue);
        }
        
        mRWLock.writeLock().unlock();
        
        return ret;
    }
    
    private void init(String content) {
        // initDefaultVariable always returns true, so parsing is always attempted on a freshly
        // emptied group array.
        if (initDefaultVariable()) {
            initFromJSONString(content);
        } else {
            Log.e(TAG, "initDefaultVariable fails");
        }
    }
    
    private boolean initDefaultVariable() {
        mJSONObject = null;
        mGroupInfoArray = new SparseArray();
        
        return true;
    }
    
    private boolean initFromJSONString(String content) {
        Log.i(TAG, "init from JSONString");
        
        boolean ret = false;
        
        // Null content leaves an empty profile with no header, so later serialization yields null.
        if (content == null) {
            return false;
        }
        
        mRWLock.writeLock().lock();
        
        ret = parseJSONStringToObject(mContext, content);
        
        mRWLock.writeLock().unlock();
        
        return ret;
    }
    
    private boolean parseJSONStringToObject(Context context, String content) {
        boolean ret = false;
        long beginTime = System.currentTimeMillis();
        
        try {
            // Expected layout is an object with a header holding device, model and md5sum, and a
            // power_group array with one object per group. A JSONException partway through the
            // group loop leaves mJSONObject set and the groups parsed so far in place, while false
            // is returned.
            mJSONObject = new JSONObject(content);
            
            if (!checkProfile(mJSONObject)) {
                return ret;
            }
            
            JSONArray jsonArray = mJSONObject.getJSONArray("power_group");
            
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject subJSONObject = jsonArray.getJSONObject(i);
                GroupInfo groupInfo = new GroupInfo(context, subJSONObject);
                // Entries that GroupInfo deems invalid are skipped without logging.
                if (groupInfo.isValidGroup()) {
                    mGroupInfoArray.append(groupInfo.groupId, groupInfo);
                }
            }
            
            // Re-orders the groups by ID before any caller sees them.
            mGroupInfoArray = sortSparseArray(mGroupInfoArray);
            
            ret = true;
        } catch (JSONException e) {
            Log.e(TAG, "parseJSONStringToObject JSONException e:" + e.getMessage());
        }
        
        long costTime = System.currentTimeMillis() - beginTime;
        Log.d(TAG, "parseJSONStringToObject cost:" + costTime + " ms");
        
        return ret;
    }
    
    /**
     * Serializes under the write lock and stores the text through ProfileManager, which also
     * records the written file as the current profile path.
     */
    private boolean writeToFile() {
        boolean ret = false;
        
        mRWLock.writeLock().lock();
        
        String profileString = parseObjectToJSONString(mContext);
        if (profileString != null) {
            ProfileManager profileManager = ProfileManager.getInstance(mContext);
            ret = profileManager.writeToProfile(profileString);
        }
        
        mRWLock.writeLock().unlock();
        
        return ret;
    }
    
    /**
     * Each group contributes its own JSON object, and groups returning null are left out. Output
     * is indented by two spaces; any JSONException, including the missing-header case, yields
     * null.
     */
    private String parseObjectToJSONString(Context context) {
        String jsonString = null;
        long beginTime = System.currentTimeMillis();
        
        try {
            JSONObject generateJSONObject = new JSONObject();
            JSONArray generateJSONArray = new JSONArray();
            for (int i = 0; i < mGroupInfoArray.size(); i++) {
                GroupInfo groupInfo = (GroupInfo) mGroupInfoArray.valueAt(i);
                JSONObject groupJSONobj = groupInfo.getJSONObject();
                if (groupJSONobj != null) {
                    generateJSONArray.put(groupJSONobj);
                }
            }
            generateJSONObject = generateJSONObj(generateJSONObject, generateJSONArray);
            jsonString = generateJSONObject.toString(2);
        } catch (JSONException e) {
            Log.e(TAG, "parseObjectToJSONString JSONException e:" + e.getMessage());
        }
        
        long costTime = System.currentTimeMillis() - beginTime;
        Log.d(TAG, "parseObjectToJSONString cost:" + costTime + " ms");
        
        return jsonString;
    }
    
    // Mismatches are only logged; the profile is always accepted
    private boolean checkProfile(JSONObject jsonObject) throws JSONException {
        JSONObject jsonHeader = jsonObject.getJSONObject("header");
        
        String device = SystemProperties.get("ro.product.name", "unknown");
        if (!jsonHeader.getString("device").equalsIgnoreCase(device)) {
            Log.w(TAG, "checkProfile device:" +jsonHeader.getString("device") + " != " + device + " ret false");
        }
        
        String model = SystemProperties.get("ro.product.model", "unknown");
        if (!jsonHeader.getString("model").equalsIgnoreCase(model)) {
            Log.w(TAG, "checkProfile model:" + jsonHeader.getString("model") + " != " + model + " ret false");
        }
        
        // The hash covers the compact string form of the group array, the same form
        // generateJSONObj hashes when writing, so a written profile re-reads with matching md5sum.
        String md5 = Utils.MD5(jsonObject.getJSONArray("power_group").toString());
        if (!jsonHeader.getString("md5sum").equalsIgnoreCase(md5)) {
            Log.w(TAG, "checkProfile MD5:" + jsonHeader.getString("md5sum") + " != " + md5 + " ret false");
        }
        
        return true;
    }
    
    private JSONObject generateJSONObj(JSONObject generateJSONObject, JSONArray generateJSONArray) throws JSONException {
        if (mJSONObject == null) {
            throw new JSONException("no parsed profile header");
        }
        JSONObject jsonHeader = mJSONObject.getJSONObject("header");
        // The parsed header object itself is updated and reused, so mJSONObject carries the new
        // md5sum afterwards.
        jsonHeader.put("md5sum", Utils.MD5(generateJSONArray.toString()));
        generateJSONObject.put("header", jsonHeader);
        
        generateJSONObject.put("power_group", generateJSONArray);
        
        return generateJSONObject;
    }
    
    /**
     * The same capability list is returned for every group; groupID is not consulted.
     */
    private ArrayList getTotalOptionalEventList(int groupID) {
        ArrayList eventList = mProfileCapability.getOptionalEventList();
        
        return eventList;
    }
    
    /**
     * Keeps, in the group's own order, the events the group has that are also optional events;
     * null when none match.
     */
    private ArrayList getCurrentOptionalEventList(int groupID) {
        mRWLock.readLock().lock();
        
        ArrayList currentEvents = null;
        ArrayList totalEvents = null;
        ArrayList effectiveEvents = new ArrayList();
        
        currentEvents = getCurrentEventList(groupID);
        totalEvents = getTotalOptionalEventList(groupID);
        
        if (currentEvents != null && totalEvents != null) {
            for (Iterator it = currentEvents.iterator(); it.hasNext();) {
                String currentEvent = (String) it.next();
                if (totalEvents.contains(currentEvent)) {
                    effectiveEvents.add(currentEvent);
                }
            }
        }

        mRWLock.readLock().unlock();
        
        return effectiveEvents.size() == 0 ? null : effectiveEvents;
    }
    
    /**
     * Yields the optional events the group does not yet use, plus keepEvent when given: optional
     * {A, B, C} with group events {B} give {A, C} for a null keepEvent and {A, B, C} for keepEvent
     * B.
     */
    private ArrayList getAvailableOptionalEventList(int groupID, String keepEvent) {
        mRWLock.readLock().lock();
        
        ArrayList currentEvents = null;
        ArrayList totalEvents = null;
        ArrayList availableEvents = new ArrayList();
        
        totalEvents = getTotalOptionalEventList(groupID);
        currentEvents = getCurrentOptionalEventList(groupID);
        
        if (totalEvents != null) {
            for (Iterator it = totalEvents.iterator(); it.hasNext();) {
                String totalEvent = (String) it.next();
                if (keepEvent != null && keepEvent.equals(totalEvent)) {
                    availableEvents.add(totalEvent);
                } else {
                    if (currentEvents != null) {
                        if (!currentEvents.contains(totalEvent)) {
                            availableEvents.add(totalEvent);
                        }
                    } else {
                        availableEvents.add(totalEvent);
                    }
                }
            }
        }

        mRWLock.readLock().unlock();
        
        return availableEvents.size() == 0 ? null : availableEvents; 
    }
    
    /**
     * SparseArray iterates keys in ascending order, so the sorted key list lines up with the value
     * list collected beside it and each pair is put back together.
     */
    private SparseArray sortSparseArray(SparseArray sparseArray) {
        List keyList = new ArrayList();
        List valueList = new ArrayList();
        for (int i = 0; i < sparseArray.size(); i++) {
            keyList.add(sparseArray.keyAt(i));
            valueList.add(sparseArray.valueAt(i));
        }
        
        Collections.sort(keyList);
        sparseArray.clear();
        
        for (int i = 0; i < keyList.size(); i++) {
            sparseArray.put((Integer) keyList.get(i), valueList.get(i));
        }
        
        return sparseArray;
    }
}
