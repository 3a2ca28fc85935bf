/*
 * Customizes search-index nodes for PowerKeeper settings. initialize can stop a performance
 * category node from initializing, and it adds two checkbox children under the scenario policies
 * node. getStatus returns 0 instead of the base status for nodes whose feature, build, user or
 * target activity is absent. Checks are keyed on the node's category_origin and resource columns;
 * getStatus tries the category checks first, then the resource checks, and only a node passing
 * both reaches the base class.
 */
package com.miui.powerkeeper.ui.search.tree;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;

import miui.util.FeatureParser;

import com.miui.internal.search.SettingsTree;
import com.miui.internal.search.TinyIntent;
import com.miui.powerkeeper.provider.PowerKeeperConfigure;
import com.miui.powerkeeper.statemachine.NonUiModeController;
import com.miui.powerkeeper.ui.ScenarioPowerSavingFragment;
import com.miui.powerkeeper.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerKeeperSettingsTree extends SettingsTree {
    private static final String POWER_KEEPER_PACKAGE = "com.miui.powerkeeper";

    protected PowerKeeperSettingsTree(Context context, JSONObject item, SettingsTree parent, boolean dedup) {
        super(context, item, parent, dedup);
    }

    /**
     * Builds a child description as JSON (resource name, checkbox flag and an intent with the
     * scenario policy action) and attaches the node SettingsTree.newInstance makes for it, with
     * this node as parent.
     */
    private void addSon(String resource) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("resource", resource);
            jsonObject.put("is_checkbox", true);
            TinyIntent intent = new TinyIntent();
            intent.setAction("miui.intent.action.POWER_SCENARIO_POLICY_ACTION");
            jsonObject.put("intent", intent.toJSONObject());
            SettingsTree child = SettingsTree.newInstance(this.mContext, jsonObject, this);
            addSon(child);
        } catch (JSONException e) {

        }
    }

    @Override
    public boolean initialize() {
        String categoryOrigin = getColumnValue("category_origin");
        // When the device lacks support_power_mode, a performance category node returns true
        // without calling super.initialize.
        if ("performance_category".equals(categoryOrigin)) {
            if (!FeatureParser.getBoolean("support_power_mode", false)) {
                return true;
            }
        }
        String resource = getColumnValue("resource");
        if ("config_scenario_policies_title".equals(resource)) {
            // The two scenario children are added only for the system user, the same user check
            // getStatus applies to the extreme power category.
            if (UserHandle.myUserId() == UserHandle.USER_SYSTEM)
            {
                addSon("sleep_config_enhance_title");
                addSon("nonui_mode_config_title");
            }
        }
        return super.initialize();
    }

    public String getPackage() {
        return POWER_KEEPER_PACKAGE;
    }

    @Override
    protected int getStatus() {
        String category = getColumnValue("category_origin");
        if ("scenario_policies_title".equals(category)) {
            if (miui.os.Build.IS_INTERNATIONAL_BUILD) {
                if (!ScenarioPowerSavingFragment.hasSlpiSensor(mContext)) {
                    return 0;
                }
            }
        } else if ("scenario_policies_warmcontrol".equals(category)) {
            // Asks the PowerKeeper provider through ContentResolver.call; a null reply is treated
            // the same as unsupported.
            Bundle bundle = mContext.getContentResolver().call(PowerKeeperConfigure.CONTENT_URI, "warmControlModeSupported", null, null);
            if (bundle == null || !bundle.getBoolean("warmControlModeSupported")) {
                return 0;
            }
        }  else if ("extreme_power_config_mode_category".equals(category)) {
            if (!FeatureParser.getBoolean("support_extreme_battery_saver",false)
                    || UserHandle.myUserId() != UserHandle.USER_SYSTEM) {
                return 0;
            }
        } else if ("pref_config_title".equals(category)) {
            // This category is always reported with status 0.
            return 0;
        }
        String resource = getColumnValue("resource");
        if ("power_center".equals(resource)) {
            Intent intent = getIntent();
            // Returns 0 when the node has no intent or no activity on the device resolves it.
            if (intent == null || this.mContext.getPackageManager().resolveActivity(intent, 0) == null) {
                return 0;
            }
        } else if ("adaptive_battery_title".equals(resource)) {
            // Needs both an international build and API level 28 or newer; a domestic build or an
            // older release returns 0.
            if (!miui.os.Build.IS_INTERNATIONAL_BUILD || Build.VERSION.SDK_INT < 28) {
                return 0;
            }
        } else if ("sleep_config_enhance_title".equals(resource)) {
            if (!Utils.isSleepModeViewVisable(true)) {
                return 0;
            }
        } else if ("nonui_mode_config_title".equals(resource)) {
            // Needs both the SLPI sensor check and NonUiModeController.featureSupport to pass.
            if (!ScenarioPowerSavingFragment.hasSlpiSensor(mContext) || !NonUiModeController.featureSupport()) {
                return 0;
            }
        }
        return super.getStatus();
    }
}
