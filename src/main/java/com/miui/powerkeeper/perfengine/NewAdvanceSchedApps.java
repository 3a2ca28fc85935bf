/*
 * Holds a cloud-supplied table of performance nodes for each app version, and resolves each node's
 * numeric command ids into the command strings they name. update() reads the JSON root: the enable
 * flag, the "at" section (version, then node key, then node config), and three id-keyed sections
 * for sched commands, Q perflocks and M perflocks. It then calls updateAttPerfNode() to copy the
 * matching strings into the nodes. Callers query by app version with getAtPerfNode() or
 * getKeyLogList(), and both fall back to the "default" version when the exact version is absent.
 */
package com.miui.powerkeeper.perfengine;

import android.text.TextUtils;

import com.miui.powerkeeper.utils.PowerLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewAdvanceSchedApps extends JSONObject {
    public static final String TAG = "PeGameController_NewAdvanceSchedApps";
    private static final String KEY_AD_ENABLE = "enable";
    private static final String KEY_AD_SCHED_CMDS = "sched_cmds";
    private static final String KEY_AD_Q_PERFLOCK = "q_perflock";
    private static final String KEY_AD_M_PERFLOCK = "m_perflock";
    /**
     * Only getKeyLogList checks this flag; getAtPerfNode answers whether it is set or not.
     */
    public boolean mIsEnable = false;

    /**
     * Maps an app version string, or the literal "default", to the nodes parsed from that
     * version's object.
     */
    public HashMap<String, ArrayList<NewAtPerfNode>> mATTVer2NodeMap = new HashMap();
    /**
     * These three maps are keyed by the id written as a decimal string, e.g. "3", because JSON
     * object keys are strings; updateAttPerfNode builds the same form from each node's int id.
     */
    public HashMap<String, ArrayList<String>> mStrSchedCmdMap = new HashMap();
    public HashMap<String, String> mStrQPerflockMap = new HashMap();
    public HashMap<String, String> mStrMPerflockMap = new HashMap();

    public NewAdvanceSchedApps(boolean isEnable) {
        this.mIsEnable = isEnable;
    }

    /**
     * Changes nodes in place. When a later update has no "at" section, the old nodes are kept, and
     * a node already returned to a caller picks up the newly parsed strings.
     */
    private void updateAttPerfNode() {
        Iterator verIterator = this.mATTVer2NodeMap.keySet().iterator();
        while (verIterator.hasNext()) {
            String keyVer = (String) verIterator.next();
            if (PowerLog.V) {
                PowerLog.v(TAG, "updateAttPerfNode keyVer:" + keyVer);
            }

            Iterator nodeIterator = this.mATTVer2NodeMap.get(keyVer).iterator();

            while (nodeIterator.hasNext()) {
                NewAtPerfNode node = (NewAtPerfNode) nodeIterator.next();
                if (PowerLog.V) {
                    PowerLog.v(TAG, "updateAttPerfNode node:" + node.dump());
                }

                // An id of 5 looks up "5"; a node whose config had no "cmd" carries -10 and looks
                // up "-10". When no entry matches, the node keeps what it held before, which is
                // the empty default for a freshly parsed node.
                String key = "" + node.mCMDID;
                if (this.mStrSchedCmdMap.containsKey(key)) {
                    node.mStrAdPerfCmdlist = this.mStrSchedCmdMap.get(key);
                }

                String keyQ = "" + node.mQPerflockID;
                if (this.mStrQPerflockMap.containsKey(keyQ)) {
                    node.mStrQPerflockCmd = this.mStrQPerflockMap.get(keyQ);
                }

                String keyM = "" + node.mMPerflockID;
                if (this.mStrMPerflockMap.containsKey(keyM)) {
                    node.mStrMPerflockCmd = this.mStrMPerflockMap.get(keyM);
                }
            }
        }
    }

    /**
     * Returns the first node in the version's list whose full key equals keyLog, or null. If the
     * version has its own entry, the search ends there even when none of its nodes match, and the
     * "default" list is tried only when the version is absent. keyLog must not be null once a list
     * has nodes, because isInMyRange calls equals on it.
     */
    public NewAtPerfNode getAtPerfNode(String appVersion, String keyLog) {
        if (PowerLog.V) {
            PowerLog.v(TAG, "getAttPerfNode ver:" + appVersion + ", key:" + keyLog);
        }

        if (this.mATTVer2NodeMap.containsKey(appVersion)) {
            ArrayList<NewAtPerfNode> listNode = this.mATTVer2NodeMap.get(appVersion);
            if (listNode != null) {
                for (NewAtPerfNode node : listNode) {
                    if (node.isInMyRange(keyLog)) {
                        if (PowerLog.V) {
                            PowerLog.v(TAG, "getAttPerfNode ret key:[" + keyLog + "]");
                        }

                        return node;
                    }
                }
            }
        } else {
            if (PowerLog.V) {
                PowerLog.v(TAG, "getAttPerfNode mATTVer2NodeMap not contain ver:" + appVersion + ", get default");
            }

            ArrayList<NewAtPerfNode> listNode = this.mATTVer2NodeMap.get("default");
            if (listNode != null) {
                for (NewAtPerfNode node : listNode) {
                    if (node.isInMyRange(keyLog)) {
                        if (PowerLog.V) {
                            PowerLog.v(TAG, "getAttPerfNode ret key:[" + keyLog + "]");
                        }

                        return node;
                    }
                }
            } else if (PowerLog.V) {
                PowerLog.v(TAG, "getAttPerfNode mATTVer2NodeMap not contain ver:" + appVersion + ", key:" + keyLog + ", get default list == null");
            }
        }

        return null;
    }

    /**
     * Collects the logcat part of each node's key for the version, or for "default". Nodes whose
     * key did not split into three parts are skipped, since their logcat part stayed empty.
     * Returns an empty list, never null, when the version string is empty, the flag is off or no
     * list exists.
     */
    public ArrayList<String> getKeyLogList(String appVersion) {
        ArrayList<String> ret = new ArrayList();
        if (!TextUtils.isEmpty(appVersion) && this.mIsEnable) {
            if (this.mATTVer2NodeMap.containsKey(appVersion)) {
                ArrayList<NewAtPerfNode> listNode = this.mATTVer2NodeMap.get(appVersion);
                if (listNode != null) {
                    for (NewAtPerfNode node : listNode) {
                        if (!TextUtils.isEmpty(node.mLogcat)) {
                            ret.add(node.mLogcat);
                        }
                    }
                }
            } else {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "getKeyLogList mATTVer2NodeMap not contain ver:" + appVersion + ", get default");
                }

                ArrayList<NewAtPerfNode> listNode = this.mATTVer2NodeMap.get("default");
                if (listNode != null) {
                    for (NewAtPerfNode node : listNode) {
                        if (!TextUtils.isEmpty(node.mLogcat)) {
                            ret.add(node.mLogcat);
                        }
                    }
                } else if (PowerLog.V) {
                    PowerLog.v(TAG, "getKeyLogList mATTVer2NodeMap not contain ver:" + appVersion + ", get default list == null");
                }
            }
        }

        return ret;
    }

    /**
     * A section missing from jRoot keeps its previous map contents, while a section that is
     * present replaces its map entirely. With a non-null root, mIsEnable is always overwritten and
     * becomes false when the key is absent. An exception, such as a version entry that
     * getJSONObject rejects as not an object, stops parsing partway: earlier sections stay updated
     * and updateAttPerfNode is skipped.
     */
    public void update(JSONObject jRoot) {
        if (jRoot != null) {
            try {
                this.mIsEnable = jRoot.optBoolean(KEY_AD_ENABLE, false);
                JSONObject adRoot = jRoot.optJSONObject("at");
                Iterator it;
                String keyVer;
                JSONObject jVer;
                if (adRoot != null) {
                    this.mATTVer2NodeMap.clear();
                    it = adRoot.keys();

                    while (it.hasNext()) {
                        keyVer = (String) it.next();
                        jVer = adRoot.getJSONObject(keyVer);
                        ArrayList<NewAtPerfNode> listNode = new ArrayList();

                        Iterator it2 = jVer.keys();
                        while (it2.hasNext()) {
                            String key = (String) it2.next();
                            JSONObject jvalue = jVer.getJSONObject(key);
                            // NewAtPerfNode splits each key into activity and logcat parts; the
                            // value supplies the fps setting and the three ids.
                            listNode.add(new NewAtPerfNode(key, jvalue));
                        }

                        this.mATTVer2NodeMap.put(keyVer, listNode);
                    }
                }

                JSONObject adCmds = jRoot.optJSONObject(KEY_AD_SCHED_CMDS);
                if (adCmds != null) {
                    this.mStrSchedCmdMap.clear();
                    it = adCmds.keys();

                    while (it.hasNext()) {
                        keyVer = (String) it.next();
                        ArrayList<AdPerfCmd> listCmd = new ArrayList();
                        ArrayList<String> listStrCmd = new ArrayList();
                        // A value that is not an array still stores an empty command list under
                        // its id rather than being skipped.
                        JSONArray jCmds = adCmds.optJSONArray(keyVer);
                        if (jCmds != null) {
                            for (int i = 0; i < jCmds.length(); ++i) {
                                String cmd = jCmds.optString(i, "");
                                listCmd.add(new AdPerfCmd(cmd));
                                listStrCmd.add(cmd);
                            }
                        }

                        this.mStrSchedCmdMap.put(keyVer, listStrCmd);
                    }
                }

                JSONObject qPerflock = jRoot.optJSONObject(KEY_AD_Q_PERFLOCK);
                if (qPerflock != null) {
                    this.mStrQPerflockMap.clear();
                    it = qPerflock.keys();

                    while (it.hasNext()) {
                        String key = (String) it.next();
                        JSONArray npCfg = qPerflock.optJSONArray(key);
                        // A missing or empty array stores an empty string under the key; the M
                        // section below follows the same rule.
                        String npCfgStr = "";
                        if (npCfg != null) {
                            // only the last entry of the array is kept
                            for (int i = 0; i < npCfg.length(); ++i) {
                                npCfgStr = npCfg.optString(i, "");
                            }
                        }

                        this.mStrQPerflockMap.put(key, npCfgStr);
                    }
                }

                JSONObject mPerflock = jRoot.optJSONObject(KEY_AD_M_PERFLOCK);
                if (mPerflock != null) {
                    this.mStrMPerflockMap.clear();
                    it = mPerflock.keys();

                    while (it.hasNext()) {
                        String key = (String) it.next();
                        JSONArray npCfg = mPerflock.optJSONArray(key);
                        String keyBoardCfg = "";
                        if (npCfg != null) {
                            for (int i = 0; i < npCfg.length(); ++i) {
                                keyBoardCfg = npCfg.optString(i, "");
                            }
                        }

                        this.mStrMPerflockMap.put(key, keyBoardCfg);
                    }
                }

                // Runs last so that every node, whether rebuilt above or kept from before, is
                // linked against the freshly parsed command maps.
                this.updateAttPerfNode();
            } catch (Exception ex) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "update fail Exception ex:" + ex.getMessage());
                }
            }


        }
    }
}
