/*
 * Base activity whose subclasses supply the single fragment that fills the content view.
 */
package com.miui.powerkeeper.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import miuix.appcompat.app.AppCompatActivity;

public abstract class BaseFragmentActivity extends AppCompatActivity {
    public abstract Fragment onCreateFragment();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A non-null bundle means the activity is being recreated, and the fragment manager
        // restores the earlier fragment itself. Adding another one would stack a duplicate.
        if (bundle == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(android.R.id.content, onCreateFragment());
            transaction.commit();
        }
    }
}
