/*
 * Shows power-saving switches for sleep mode and a non-UI mode and stores the user's choices in
 * SimpleSettings.Misc for the owner user. onCreatePreferences loads the preference XML and records
 * stat events, including a notification tap when NightAbnormalReceiver started the activity, then
 * calls initView. initView removes a checkbox when the device or feature does not allow it, seeds
 * the checked state from settings and attaches one shared change listener. Changing the non-UI box
 * also broadcasts a settings-changed action to this package. A disclaimer dialog path writes the
 * sleep choice and resets the notification counter.
 */
package com.miui.powerkeeper.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Slog;
import android.view.View;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.R;
import com.miui.powerkeeper.analysis.MiStatsWrapper;
import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.statemachine.NonUiModeController;
import com.miui.powerkeeper.utils.Utils;

import miuix.appcompat.app.AlertDialog;
import miuix.preference.PreferenceFragment;

public class ScenarioPowerSavingFragment extends PreferenceFragment implements DialogInterface.OnClickListener {

    private static final String KEY_CONFIG_NONUI_MODE_ENABLE = "nonui_mode_config";
    private static final String KEY_CONFIG_SLEEP_ENABLE = "sleep_config_enhance";

    private CheckBoxPreference mConfigSleepEnable;
    private CheckBoxPreference mNonUiModeEnable;

    private Context mContext = null;

    /**
     * One listener serves both checkboxes and dispatches by preference key. Returning true lets
     * the checkbox keep its new value.
     */
    private Preference.OnPreferenceChangeListener mListener
            = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object objValue) {
            if (KEY_CONFIG_SLEEP_ENABLE.equals(preference.getKey())) {
                boolean isEnabled = (Boolean) objValue;
                // Sleep mode is stored as the string "on" or "off" under sleep_mode_user, not as a
                // boolean.
                SimpleSettings.Misc.putStringForUser(mContext, "sleep_mode_user",
                        isEnabled ? "on" : "off",
                        UserHandle.USER_OWNER);
            } else  if (KEY_CONFIG_NONUI_MODE_ENABLE.equals(preference.getKey())) {
                if ((Boolean) objValue) {
                    SimpleSettings.Misc.putBooleanForUser(mContext,
                            "nonui_mode_user", true, UserHandle.USER_OWNER);
                } else {
                    SimpleSettings.Misc.putBooleanForUser(mContext,
                            "nonui_mode_user", false, UserHandle.USER_OWNER);
                }
                // setPackage limits delivery of this broadcast to receivers in
                // com.miui.powerkeeper.
                Intent intent = new Intent("intent_action_nonui_setting_changed");
                intent.setPackage("com.miui.powerkeeper");
                mContext.sendBroadcast(intent);
                Slog.d("Power.NonUi", "send nonui setting changed");
            }
            return true;
        }
    };

    /**
     * Static, so it can be called without a fragment instance. initView needs it to return true,
     * together with NonUiModeController.featureSupport, before it shows the non-UI checkbox. It
     * returns true when a default wake-up sensor of the given type exists.
     */
    public static boolean hasSlpiSensor(Context context) {
        // Utils.APP_CONTEXT may not be initialized yet; fall back to the given context
        Context localContext = Utils.APP_CONTEXT != null ? Utils.APP_CONTEXT : context;
        SensorManager sMgr = (SensorManager) localContext.getSystemService(Context.SENSOR_SERVICE);
        // vendor-specific wake-up sensor type
        return sMgr.getDefaultSensor(33171027, true) != null;
    }

    private void initView() {
        PreferenceCategory cate = (PreferenceCategory) findPreference("auto_save_power");
        mConfigSleepEnable = (CheckBoxPreference) findPreference(KEY_CONFIG_SLEEP_ENABLE);
        // When the sleep option is hidden, the checkbox is removed from the category but still
        // receives the listener below.
        if (!Utils.isSleepModeViewVisable(true)) {
            cate.removePreference(mConfigSleepEnable);
        } else {
            if (Utils.isSleepModeEnabled(mContext)) {
                mConfigSleepEnable.setChecked(true);
            } else {
                mConfigSleepEnable.setChecked(false);
            }
            // Two Build.DEVICE codes get their own summary, and other devices without NFC get a
            // third. The rest keep the summary from the XML.
            if (ArrayUtils.contains(new String[]{"elish", "nabu"}, Build.DEVICE)){
                mConfigSleepEnable.setSummary(R.string.sleep_config_enhance_description_pad);
            } else if (!Utils.isNfcSupported(mContext)) {
                mConfigSleepEnable.setSummary(R.string.sleep_config_enhance_description_non_nfc);
            }
        }
        mConfigSleepEnable.setOnPreferenceChangeListener(mListener);

        // Both the sensor and the feature flag are required; otherwise the checkbox is removed
        // from the category and the field is set to null.
        if (hasSlpiSensor(mContext) && NonUiModeController.featureSupport()) {
            mNonUiModeEnable = (CheckBoxPreference) findPreference(KEY_CONFIG_NONUI_MODE_ENABLE);
            if (isNonUiModeUiEnabled()) {
                mNonUiModeEnable.setChecked(true);
            } else {
                mNonUiModeEnable.setChecked(false);
            }
            mNonUiModeEnable.setOnPreferenceChangeListener(mListener);
        } else {
            cate.removePreference((CheckBoxPreference) findPreference(KEY_CONFIG_NONUI_MODE_ENABLE));
            mNonUiModeEnable = null;
        }
    }

    /**
     * The user key can only force the box off: if nonui_mode_user exists and is false, the result
     * is false. Otherwise nonui_mode decides, and an absent key counts as on. Examples: with
     * neither key the result is true; with the user key true and nonui_mode false the result is
     * false.
     */
    private boolean isNonUiModeUiEnabled() {
        if (SimpleSettings.Misc.containsForUser(mContext,
                "nonui_mode_user", UserHandle.USER_OWNER) &&
                !SimpleSettings.Misc.getBooleanForUser(mContext,
                        "nonui_mode_user", true, UserHandle.USER_OWNER)) {
            return false;
        }

        return !SimpleSettings.Misc.containsForUser(mContext,
                "nonui_mode", UserHandle.USER_OWNER)
                || SimpleSettings.Misc.getBooleanForUser(mContext,
                "nonui_mode", false, UserHandle.USER_OWNER);
    }

    /**
     * Builds a non-cancelable disclaimer whose text ends with a link built from
     * Constants.GUIDE_PRIVACY. Html.fromHtml turns the anchor into a link span, and
     * LinkMovementMethod makes it tappable. Both buttons report to this fragment's onClick.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.sleepmode_privacy_title)
                .setCancelable(false)
                .setPositiveButton(R.string.sleepmode_disclaimer_agree, this)
                .setNegativeButton(R.string.sleepmode_disclaimer_cancel, this);
        String dislink = getString(R.string.sleepmode_privacy_link);
        String disclaimer = getString(R.string.sleepmode_privacy_content);
        String js = "<a href='" + Constants.GUIDE_PRIVACY + "'>";
        String finalText = stringConnect(disclaimer, js, dislink, "</a>");
        View view = getLayoutInflater().inflate(R.layout.dialog_view,null);
        TextView tv = (TextView)view.findViewById(R.id.re_download);
        tv.setText(Html.fromHtml(finalText));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Joins the parts in order; for example ("x", "<a href='u'>", "y", "</a>") gives "x<a
     * href='u'>y</a>". A null array gives null, and a null element is appended as the text "null".
     */
    private String stringConnect(String... strings) {
        if (strings != null) {
            StringBuilder builder = new StringBuilder();
            for (String s : strings) {
                builder.append(s);
            }
            return builder.toString();
        }
        return null;
    }

    /**
     * Agree stores "on" and resets sleep_notification_count to 0. That is the counter
     * NightAbnormalReceiver reads for user 0, since UserHandle.USER_OWNER is 0. Cancel unchecks
     * the box and stores "off". Other button values are ignored.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                SimpleSettings.Misc.putStringForUser(mContext, "sleep_mode_user",
                        "on", UserHandle.USER_OWNER);
                SimpleSettings.Misc.putIntForUser(mContext, "sleep_notification_count",
                        0, UserHandle.USER_OWNER);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                mConfigSleepEnable.setChecked(false);
                SimpleSettings.Misc.putStringForUser(mContext, "sleep_mode_user",
                        "off", UserHandle.USER_OWNER);
                break;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.scenario_power_saving_settings, rootKey);
        // mContext must be set before initView and before any listener callback, because both use
        // it.
        mContext = getActivity();
        String caller = getActivity().getIntent().getStringExtra("caller");
        // The "caller" extra matches the one NightAbnormalReceiver puts on its notification
        // intent, so this counts notification taps.
        if (caller != null && caller.equals("NightAbnormalReceiver")) {
            MiStatsWrapper.recordCountEvent("com_miui_powerkeeper_setting", "click_notification");
        }
        initView();
        MiStatsWrapper.recordCountEvent("com_miui_powerkeeper_setting", "init_scene");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatsWrapper.recordPageEnd("ScenarioPower");
    }

    @Override
    public void onResume() {
        super.onResume();
        MiStatsWrapper.recordPageStart("ScenarioPower");
    }
}
