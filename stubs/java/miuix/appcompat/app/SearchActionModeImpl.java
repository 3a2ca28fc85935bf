// Stand-in for the vendor SDK's search action mode: an ActionMode holding one text input, shown as the action
// bar's custom view while the mode lasts.
package miuix.appcompat.app;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import miuix.view.SearchActionMode;

class SearchActionModeImpl extends ActionMode implements SearchActionMode {
    private final AppCompatActivity mActivity;
    private final ActionMode.Callback mCallback;
    private final EditText mInput;
    private final Menu mMenu;
    private CharSequence mTitle;
    private CharSequence mSubtitle;
    private View mAnchorView;
    private View mAnimateView;

    SearchActionModeImpl(AppCompatActivity activity, ActionMode.Callback callback) {
        mActivity = activity;
        mCallback = callback;
        mInput = new EditText(activity);
        mInput.setId(android.R.id.input);
        mMenu = new PopupMenu(activity, mInput).getMenu();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
            activity.getSupportActionBar().setCustomView(mInput);
        }
    }

    @Override
    public EditText getSearchInput() {
        return mInput;
    }

    @Override
    public void setAnchorView(View view) {
        mAnchorView = view;
    }

    @Override
    public void setAnimateView(View view) {
        mAnimateView = view;
    }

    @Override
    public void finish() {
        mCallback.onDestroyActionMode(this);
        if (mActivity.getSupportActionBar() != null) {
            mActivity.getSupportActionBar().setCustomView(null);
            mActivity.getSupportActionBar().setDisplayShowCustomEnabled(false);
        }
    }

    @Override public void setTitle(CharSequence title) { mTitle = title; }
    @Override public void setTitle(int resId) { mTitle = mActivity.getText(resId); }
    @Override public void setSubtitle(CharSequence subtitle) { mSubtitle = subtitle; }
    @Override public void setSubtitle(int resId) { mSubtitle = mActivity.getText(resId); }
    /**
     * This stub drops the view given here, and getCustomView keeps returning the search input. The
     * platform's action modes show and return the view that was set.
     */
    @Override public void setCustomView(View view) { }
    @Override public void invalidate() { mCallback.onPrepareActionMode(this, mMenu); }
    @Override public Menu getMenu() { return mMenu; }
    @Override public CharSequence getTitle() { return mTitle; }
    @Override public CharSequence getSubtitle() { return mSubtitle; }
    @Override public View getCustomView() { return mInput; }
    @Override public MenuInflater getMenuInflater() { return mActivity.getMenuInflater(); }
}
