/*
 * Shows one app's power checker record, taking the package name, label and a serialized
 * PowerCheckerType from the intent extras. Time type 2 selects the "recently used" texts, and any
 * other type selects the "running with foreground" texts. The category lists one value row per
 * record type and, when present, per background type. The button either records the current time
 * and opens HiddenAppsConfigActivity for the same package, or kills the running package and
 * disables itself.
 */
package com.miui.powerkeeper.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.View;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.ui.model.AndroidUtils;
import com.miui.powerkeeper.ui.model.PowerCheckerType;
import com.miui.powerkeeper.ui.view.ButtonPreference;

import miui.preference.PreferenceActivity;
import miui.preference.ValuePreference;

public class PowerCheckerConfigAppActivity extends PreferenceActivity {
    private static final String TAG = PowerCheckerConfigAppActivity.class.getSimpleName();
    private static final String CONFIG_STATE_KEY = "config_state";
    private static final String STATE_BUTTON_KEY = "state_button";
    Context mContext = null;

    ButtonPreference mButtonPreference;
    private PreferenceCategory mPreferenceCategory;
    String mPackageName;
    String mPackageLabel;
    PowerCheckerType mPowerCheckerType;
    String mRunningGroupTitle;
    String mRecentGroupTitle;
    String mRunningBtnTitle;
    String mRecentBtnTitle;

    private static final int STATE_BUTTON_ID = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        PowerCheckerType.load(mContext);
        addPreferencesFromResource(R.xml.app_configure);
        // All four titles are read before initView, which chooses one button title and one group
        // title.
        mRunningGroupTitle = getResources().getString(R.string.run_with_foreground_control_state);
        mRecentGroupTitle = getResources().getString(R.string.recently_used_control_state);
        mRunningBtnTitle = getResources().getString(R.string.run_with_foreground);
        mRecentBtnTitle = getResources().getString(R.string.recently_used);

        initView();
    }

    private void initView() {
         mButtonPreference = (ButtonPreference) findPreference(STATE_BUTTON_KEY);
         mPreferenceCategory = (PreferenceCategory) findPreference(CONFIG_STATE_KEY);
         mButtonPreference.setButtonId(STATE_BUTTON_ID);
         mButtonPreference.setOnClickListener(mOnClickListener);

         try {
             // If the intent has no extras, getExtras returns null and the call throws, so the
             // activity finishes; missing keys fall back to "android" and "Android".
             mPackageName = getIntent().getExtras().getString("package_name" ,"android");
             mPackageLabel = getIntent().getExtras().getString("package_label" ,"Android");
         } catch (Exception e) {
             Log.e(TAG, "initView", e);
             finish();
             return;
         }
         mPowerCheckerType = (PowerCheckerType)getIntent().getExtras().getSerializable("power_checker_type");

         // time type 2 means the app was recently used rather than running
         if (mPowerCheckerType.getTimeType() == 2) {
             mButtonPreference.setText(mRecentBtnTitle);
             mPreferenceCategory.setTitle(mRecentGroupTitle);
         } else {
             mButtonPreference.setText(mRunningBtnTitle);
             mPreferenceCategory.setTitle(mRunningGroupTitle);
         }

         // Adds one untitled-value row per record type, each titled with the translated type at
         // that index.
         for (int i = 0; i < mPowerCheckerType.getRecordTypeSize(); i++) {
             ValuePreference vp = new ValuePreference(this);
             vp.setTitle(mPowerCheckerType.getTranslateType(i));
             mPreferenceCategory.addPreference(vp);
         }

         String string = mPowerCheckerType.getTranslateBgType();
         // Background rows are added only when the combined translated background string is
         // neither null nor empty.
         if (string != null && !string.isEmpty()) {
             for (int i = 0; i < mPowerCheckerType.getRecordBgTypeSize(); i++) {
                 ValuePreference vp = new ValuePreference(this);
                 vp.setTitle(mPowerCheckerType.getTranslateBgType(i));
                 mPreferenceCategory.addPreference(vp);
             }
         }

         setTitle(mPackageLabel);
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Tests the same time type as initView, so the action matches the button text.
            if (mPowerCheckerType.getTimeType() == 2) {
                // Stores the current time as this package's config time before opening the config
                // screen.
                AndroidUtils.putAppConfigTime(mContext, mPackageName, System.currentTimeMillis());
                Intent intent = new Intent(mContext, HiddenAppsConfigActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("package_name", mPackageName);
                bundle.putString("package_label", mPackageLabel);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                // Kills the package named by the PowerCheckerType rather than mPackageName, and
                // the button is never re-enabled here.
                AndroidUtils.killRunningPackage(mContext, mPowerCheckerType.getPackageName());
                mButtonPreference.setEnabled(false);
            }
        }
    };
}
