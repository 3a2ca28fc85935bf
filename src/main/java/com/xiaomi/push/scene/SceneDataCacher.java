/*
 * Keeps scene rules from server JSON in two stores side by side: an in-memory list used for
 * lookups, and a SharedPreferences file mapping each rule id to the rule's JSON. load fills memory
 * from the file. putJson adds server rules to both stores, optionally replacing everything while
 * carrying each rule's last trigger time over. recordTrigger stamps rules and rewrites them in the
 * file, and remove and removeAll delete by id from both. SimpleJson reads JSON without throwing,
 * Parser converts between JSON and Rule, and Rule decides whether it may fire.
 */
package com.xiaomi.push.scene;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.xiaomi.channel.commonutils.android.ToolUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 规则数据管理
 */
class SceneDataCacher {

    private static final boolean ADD_SAME_DATA_REJECTED = true;// 不支持相同数据新增
    private static final String SP_NAME = "sp_scene_data";

    private MemoryCache mMemoryCache;
    private FileCache mFileCache;

    SceneDataCacher(Context appContext) {
        mFileCache = new FileCache(appContext);
        mMemoryCache = new MemoryCache();
    }

    private void clearAll() {
        if (SceneLog.DEBUG) {
            SceneLog.i("cache clear all " + getAll());
        }
        mMemoryCache.clearAll();
        mFileCache.clearAll();
    }

    List<Rule> find(int sceneType) {
        return mMemoryCache.find(sceneType);
    }

    List<Rule> getAll() {
        return mMemoryCache.getAll();
    }

    void load() {
        Map<String, ?> all = mFileCache.getAll();
        if (all == null || all.size() <= 0) {
            return;
        }
        // Entries are added on top of whatever memory already holds, so calling load twice leaves
        // each rule in memory twice.
        for (String key : all.keySet()) {
            Rule rule = Parser.parseRule(String.valueOf(all.get(key)));

            // 本地存储数据不检查是否已存在。
            mMemoryCache.addUnChecked(rule);
        }
    }

    void putJson(String serverJson, boolean allReplace) {
        // Invalid or empty server JSON yields an empty list, and then neither store changes, even
        // with allReplace.
        List<Rule> newRules = Parser.parseServer(serverJson);
        if (ToolUtils.isEmptyList(newRules)) {
            return;
        }

        if (allReplace) {
            // 新规则替换旧规则，规则id相同的，更新本地状态
            List<Rule> localRules = getAll();
            // Example: local rule r1 last triggered at 5000, new rules r1 and r2; the new r1 takes
            // 5000 and r2 keeps its parsed value, 0 if absent. Both stores are cleared only when
            // memory held rules, so with an empty memory, old file entries stay and block new
            // rules with the same id.
            if (!ToolUtils.isEmptyList(localRules)) {
                for (Rule newRule : newRules) {
                    for (Rule localRule : localRules) {
                        if (TextUtils.equals(newRule.key(), localRule.key())) {
                            newRule.localLastTrigger = localRule.localLastTrigger;
                            break;
                        }
                    }
                }
                clearAll();
            }
        }

        // Without allReplace, any id already present is rejected by both stores, so a server
        // change to an existing rule is not applied. Within one batch, memory keeps the first rule
        // with a given id.
        mMemoryCache.addAll(newRules);
        mFileCache.addAll(newRules);

        if (SceneLog.DEBUG) {
            SceneLog.i(allReplace + " cache add succ " + newRules);
        }
    }

    /**
     * Rules taken from find or getAll are the same objects memory holds, because those methods
     * copy the list and not the rules, so stamping them here updates memory as well.
     */
    void recordTrigger(List<Rule> allPassedRules) {
        if (ToolUtils.isEmptyList(allPassedRules)) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Rule rule : allPassedRules) {
            rule.localLastTrigger = now;
        }
        // update writes every given rule, adding file entries for ids that were not stored yet.
        mFileCache.update(allPassedRules);
    }

    void remove(String ruleId) {
        if (TextUtils.isEmpty(ruleId)) {
            return;
        }
        List<String> ruleIds = new ArrayList<>();
        ruleIds.add(ruleId);
        removeAll(ruleIds);
    }

    void removeAll(List<String> ruleIds) {
        if (ToolUtils.isEmptyList(ruleIds)) {
            return;
        }
        mMemoryCache.removeAll(ruleIds);
        mFileCache.removeAll(ruleIds);
        if (SceneLog.DEBUG) {
            SceneLog.i("cache remove succ " + ruleIds);
        }
    }

    /**
     * json工具
     */
    private static class SimpleJson {

        /**
         * Never null: a null or unparsable input leaves an empty object, so the opt getters return
         * their defaults ("" for strings, 0 for numbers) instead of failing.
         */
        private JSONObject jsonObject;

        SimpleJson(String json) {
            JSONObject obj = null;
            try {
                if (json != null) {
                    obj = new JSONObject(json);
                }
            } catch (Exception e) {
                // ignore
            }
            initJsonObj(obj);
        }

        private SimpleJson(JSONObject obj) {
            initJsonObj(obj);
        }

        private SimpleJson() {
            initJsonObj(null);
        }

        private void initJsonObj(JSONObject obj) {
            this.jsonObject = obj;
            if (obj == null) {
                this.jsonObject = new JSONObject();
            }
        }

        /**
         * Exceptions from put, such as for a non-finite number, are swallowed and the key is
         * simply left unset.
         */
        void optPut(String key, Object val) {
            try {
                jsonObject.put(key, val);
            } catch (Exception e) {
                // ignore
            }
        }

        String optString(String key) {
            return jsonObject.optString(key);
        }

        long optLong(String key) {
            return jsonObject.optLong(key);
        }

        int optInt(String key) {
            return jsonObject.optInt(key);
        }

        SimpleJson optJsonObject(String key) {
            // A missing or non-object value wraps into an empty object, so a chained lookup such
            // as the scene attribute's package never meets null.
            return new SimpleJson(jsonObject.optJSONObject(key));
        }

        @Override
        public String toString() {
            return jsonObject.toString();
        }
    }

    /**
     * 规则属性、规则组装
     */
    private static class Parser {

        private static final String KEY_RULE_ID = "ruleId";
        private static final String KEY_SCENE_TYPE = "sceneType";
        private static final String KEY_SCENE_ATTR = "sceneAttr";
        private static final String KEY_FOREGROUND_PKG = "foregroundPkg";
        private static final String KEY_START_HOUR = "startHour";
        private static final String KEY_END_HOUR = "endHour";
        private static final String KEY_FREQUENCY = "frequency";
        private static final String KEY_EXPIRE_TIME = "expireTime";
        private static final String KEY_LOCAL_LAST_TRIGGER = "localLastTrigger";

        static String toJson(Rule rule) {
            SimpleJson ruleJson = new SimpleJson();
            ruleJson.optPut(KEY_RULE_ID, rule.ruleId);
            ruleJson.optPut(KEY_SCENE_TYPE, rule.sceneType);
            ruleJson.optPut(KEY_START_HOUR, rule.startHour);
            ruleJson.optPut(KEY_END_HOUR, rule.endHour);
            ruleJson.optPut(KEY_FREQUENCY, rule.frequency);
            ruleJson.optPut(KEY_EXPIRE_TIME, rule.expireTime);
            ruleJson.optPut(KEY_LOCAL_LAST_TRIGGER, rule.localLastTrigger);

            // sceneAttr is written only when constraints exist, and foregroundPkg is the only key
            // it contains.
            if (rule.constraints != null) {
                SimpleJson attrJson = new SimpleJson();
                attrJson.optPut(KEY_FOREGROUND_PKG, rule.constraints.foregroundPkg);
                ruleJson.optPut(KEY_SCENE_ATTR, attrJson.jsonObject);
            }
            return ruleJson.toString();
        }

        static Rule parseRule(String rule) {
            SimpleJson ruleJson = new SimpleJson(rule);
            Rule result = new Rule();
            result.ruleId = ruleJson.optString(KEY_RULE_ID);
            // Missing fields parse as 0, so a rule without expireTime is expired at once, and a
            // rule without hours can fire only during hour 0.
            result.sceneType = ruleJson.optInt(KEY_SCENE_TYPE);
            result.startHour = ruleJson.optInt(KEY_START_HOUR);
            result.endHour = ruleJson.optInt(KEY_END_HOUR);
            result.frequency = ruleJson.optInt(KEY_FREQUENCY);
            result.expireTime = ruleJson.optLong(KEY_EXPIRE_TIME);
            result.localLastTrigger = ruleJson.optLong(KEY_LOCAL_LAST_TRIGGER);
            // constraints is always set, even when sceneAttr is absent; foregroundPkg is then
            // empty, which matchConstraints treats as no constraint.
            Rule.SceneAttr sceneAttr = new Rule.SceneAttr();
            SimpleJson attrJson = ruleJson.optJsonObject(KEY_SCENE_ATTR);
            sceneAttr.foregroundPkg = attrJson.optString(KEY_FOREGROUND_PKG);
            result.constraints = sceneAttr;
            return result;
        }

        static List<Rule> parseServer(String serverJson) {
            List<Rule> all = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(serverJson);
                for (int i = 0; i < array.length(); i++) {
                    // A non-object element makes optJSONObject return null, and calling toString
                    // on it throws; the catch then ends the loop and returns the rules parsed
                    // before that element. Input that is not a JSON array returns an empty list.
                    String eachRuleJson = array.optJSONObject(i).toString();
                    all.add(parseRule(eachRuleJson));
                }
            } catch (Exception e) {
                SceneLog.w("parse json error " + e);
            }
            return all;
        }
    }

    /**
     * 内存数据缓存
     */
    private static class MemoryCache {

        /**
         * Kept in insertion order; load can add duplicate ids here, while addAll checks the id
         * first.
         */
        private List<Rule> mAll = new ArrayList<>();

        MemoryCache() {
        }

        private void addUnChecked(Rule newRule) {
            mAll.add(newRule);
        }

        /**
         * Linear scan by key, so adding n rules to m stored ones costs about n times m
         * comparisons.
         */
        private void addIfAbsent(Rule newRule) {
            for (int i = 0; i < mAll.size(); i++) {
                Rule rule = mAll.get(i);
                if (TextUtils.equals(newRule.key(), rule.key())) {
                    SceneLog.w("memory reject new:" + newRule);
                    return;
                }
            }
            addUnChecked(newRule);
        }

        void addAll(List<Rule> rules) {
            for (Rule rule : rules) {
                addIfAbsent(rule);
            }
        }

        void clearAll() {
            mAll.clear();
        }

        /**
         * Returns a new list holding the same Rule objects, so changes made to a found rule show
         * in the cache.
         */
        List<Rule> find(int sceneType) {
            List<Rule> ret = new ArrayList<>();
            for (Rule r : mAll) {
                if (r.sceneType == sceneType) {
                    ret.add(r);
                }
            }
            return ret;
        }

        List<Rule> getAll() {
            return new ArrayList<>(mAll);
        }

        /**
         * Removes only the first match, so a duplicate left by load stays.
         */
        void remove(String ruleId) {
            for (int i = 0; i < mAll.size(); i++) {
                if (TextUtils.equals(ruleId, mAll.get(i).key())) {
                    mAll.remove(i);
                    return;
                }
            }
        }

        void removeAll(List<String> ruleIds) {
            for (String id : ruleIds) {
                remove(id);
            }
        }
    }

    /**
     * 文件数据缓存
     */
    private static class FileCache {

        private SharedPreferences mSp;

        FileCache(Context appContext) {
            mSp = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }

        void clearAll() {
            // commit writes synchronously, so every call in this class blocks the caller until the
            // file is written.
            mSp.edit().clear().commit();
        }

        Map<String, ?> getAll() {
            return mSp.getAll();
        }

        void addAll(List<Rule> rules) {
            SharedPreferences.Editor edit = mSp.edit();
            for (Rule rule : rules) {
                String key = rule.key();
                // contains sees only committed entries, not puts still pending in this editor, so
                // two rules with one id in the same batch both pass and the later one is stored.
                if (mSp.contains(key)) {
                    SceneLog.w("file reject new:" + rule);
                    continue;
                }
                edit.putString(key, rule.value());
            }
            edit.commit();
        }

        void update(List<Rule> rules) {
            SharedPreferences.Editor edit = mSp.edit();
            for (Rule rule : rules) {
                edit.putString(rule.key(), rule.value());
            }
            edit.commit();
        }

        void removeAll(List<String> ruleIds) {
            SharedPreferences.Editor edit = mSp.edit();
            for (String id : ruleIds) {
                edit.remove(id);
            }
            edit.commit();
        }
    }

    /**
     * 规则属性
     */
    public static class Rule {

        /**
         * ruleId is also the key in both stores; frequency is compared directly with a millisecond
         * difference, so it is a minimum gap in milliseconds; expireTime is an absolute wall-clock
         * time in milliseconds.
         */
        private String ruleId;
        private int sceneType;
        private SceneAttr constraints;
        private int startHour;
        private int endHour;
        private int frequency;
        private long expireTime;
        private long localLastTrigger;

        private Rule() {
        }

        boolean canTrigger(String context) {
            long now = System.currentTimeMillis();

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now);
            // The hour uses the default time zone, and the window is inclusive and cannot wrap
            // midnight: startHour 22 with endHour 2 never passes. Example: window 9 to 21,
            // frequency 3600000, last trigger 30 minutes ago gives sinceLastTrigger 1800000, which
            // is not above 3600000, so the result is false.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            long sinceLastTrigger = now - localLastTrigger;

            if (SceneLog.DEBUG) {
                SceneLog.i("canTrigger.isValid:" + !isExpired());
                SceneLog.i("canTrigger.hour:" + startHour + "<=" + hour + "<=" + endHour);
                SceneLog.i("canTrigger.lastTrigger:" + now + "-" + localLastTrigger + "=" + sinceLastTrigger + ">" + frequency);
                SceneLog.i("canTrigger.constraints:" + constraints + "=" + context);
            }

            // All four checks must pass; a rule never triggered (localLastTrigger 0) passes the
            // gap check for any int frequency, since the current time in milliseconds exceeds the
            // largest int.
            return !isExpired()
                    && startHour <= hour && hour <= endHour
                    && sinceLastTrigger > frequency
                    && matchConstraints(constraints, context);
        }

        /**
         * Null constraints or an empty foregroundPkg match any context; otherwise the result is
         * whatever ToolUtils.contains returns for the package field and the context.
         */
        private static boolean matchConstraints(SceneAttr constraints, String context) {
            if (constraints == null) {
                return true;
            }
            if (TextUtils.isEmpty(constraints.foregroundPkg)) {
                return true;
            }
            return ToolUtils.contains(constraints.foregroundPkg, context);
        }

        String getRuleId() {
            return ruleId;
        }

        int getSceneType() {
            return sceneType;
        }

        boolean isExpired() {
            // Expired only strictly after expireTime; at exactly expireTime the rule is still
            // valid.
            return System.currentTimeMillis() > expireTime;
        }

        private String value() {
            return Parser.toJson(this);
        }

        String key() {
            return ruleId;
        }

        @Override
        public String toString() {
            // Gives the full JSON only when debug logging is on, and otherwise only the id.
            if (SceneLog.DEBUG) {
                return value();
            }
            return key();
        }

        private static class SceneAttr {

            private String foregroundPkg;

            @Override
            public String toString() {
                return foregroundPkg;
            }
        }
    }
}
