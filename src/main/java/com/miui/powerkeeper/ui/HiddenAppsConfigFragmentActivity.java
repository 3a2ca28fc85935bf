package com.miui.powerkeeper.ui;

import androidx.fragment.app.Fragment;

/**
 * Host of HiddenAppsConfigFragment, the per-app background restriction screen. Back is handed to
 * the fragment, which sets the result before the screen closes.
 */
public class HiddenAppsConfigFragmentActivity extends BaseFragmentActivity {

    public interface OnBackClickListener {
        void onBackClick();
    }

    private OnBackClickListener mOnBackClickListener;

    @Override
    public Fragment onCreateFragment() {
        return new HiddenAppsConfigFragment();
    }

    public void setOnBackClickListener(OnBackClickListener listener) {
        mOnBackClickListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (mOnBackClickListener != null) {
            mOnBackClickListener.onBackClick();
        } else {
            super.onBackPressed();
        }
    }
}
