/*
 * Hosts the power-saving settings screen; onCreateFragment supplies a new
 * ScenarioPowerSavingFragment, and onCreate only defers to the base class.
 */
package com.miui.powerkeeper.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class ScenarioPowerSavingActivity extends BaseFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Fragment onCreateFragment() {
        return new ScenarioPowerSavingFragment();
    }
}
