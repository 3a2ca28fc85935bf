/*
 * Lists power-mode groups and lets the user open, add or delete them. The profile arrives
 * asynchronously: onResume registers mCallBack with ProfileManager, which stores the profile and
 * calls refreshView on the UI thread, and refreshView drops the old header views before
 * fillProfileMode rebuilds everything. System groups (IDs below 10000) become clickable header
 * views, while user-defined groups go into a SimpleListAdapter that shares mIdList and
 * mCheckedList with this activity. The delete menu item switches to edit mode, where item clicks
 * toggle check state in mItemCheckedState until OK hands the checked positions to DeleteExecutor.
 */
package com.miui.powerkeeper.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.ui.profile.ProfileConfigure;
import com.miui.powerkeeper.ui.profile.ProfileManager;
import com.miui.powerkeeper.ui.profile.ProfileManager.ProfileManagerCallBack;
import com.miui.powerkeeper.ui.profile.ProfileTranslate;
import com.miui.powerkeeper.ui.view.TitleView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import miui.app.ActionBar;
import miui.app.ListActivity;
import miui.widget.SlidingButton;

public class PowerConfigureActivity extends ListActivity implements View.OnClickListener {
    private static final String TAG = "PowerConfigureActivity";
    Context mContext;

    /**
     * Null until the manager delivers it through mCallBack, and fillProfileMode, newUserGroup and
     * the name helpers all read it.
     */
    ProfileConfigure mPowerModeProfile;
    private ProfileTranslate mTranslate;

    private SimpleListAdapter mListAdapter;
    private ListView mListView;
    private View mHideFrameView;
    private View mActionBarDefaultView;

    private TextView mTitleView;

    /**
     * Header views added for system groups, kept so that refreshView can remove exactly these
     * before a rebuild.
     */
    private List mHeaderViewList;
    /**
     * While true, the options menu is hidden and list items show checkboxes instead of opening
     * group details.
     */
    protected boolean mIsInEditMode;
    /**
     * Check flags keyed by adapter position with header rows excluded; they feed the selected
     * count and the positions passed to DeleteExecutor.
     */
    private SparseBooleanArray mItemCheckedState;
    private SlidingButton mSlidingButton;

    private static final int MSG_REFRESH = 1;

    private static final int MENU_ADD_NEW = Menu.FIRST;
    private static final int MENU_DELETE = Menu.FIRST + 1;
    private static final int MENU_IMPORT = Menu.FIRST + 2;
    private static final int MENU_EXPORT = Menu.FIRST + 3;

    // Interface Methord for callback
    private ProfileManagerCallBack mCallBack = new ProfileManagerCallBack() {
        @Override
        public void onProfileConfigureGet(ProfileConfigure profile) {
            // Stored before posting to the UI thread, so refreshView, which reads it, sees the new
            // profile.
            mPowerModeProfile = profile;
            runOnUiThread(new Runnable() {
                @Override
                public
                void run() {
                    refreshView();
                }
            });
        }
    };

    /**
     * Handles the refresh message that DeleteExecutor sends after removing groups.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    /*
                     *commit changes to the file
                     *update local cache and UI
                     */
                    ProfileManager.getInstance(mContext).commitProfileConfigure();
                    refreshView();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Group ID of each user-defined row, indexed by adapter position; each new SimpleListAdapter
     * replaces it with a fresh list.
     */
    ArrayList mIdList = new ArrayList();
    /**
     * Boolean check flag for each row, with the same indexing as mIdList, and likewise replaced by
     * each new adapter.
     */
    ArrayList mCheckedList = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTranslate = ProfileTranslate.getInstance(this);
        mContext = this;
        mHeaderViewList = new ArrayList();
        mItemCheckedState = new SparseBooleanArray();
        /* the profile is delivered through mCallBack */
        mPowerModeProfile = null;
        ProfileManager.getInstance(mContext).onCreate(new ComponentName(mContext,
                PowerConfigureActivity.class));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onResume.
        ProfileManager.getInstance(mContext).unregisterCallBack(mCallBack);
        ProfileManager.getInstance(mContext).onDestory(new ComponentName(mContext,
                PowerConfigureActivity.class));
        super.onDestroy();
    }

    /**
     * Restores the standard home-and-title action bar and removes the custom edit-mode view.
     */
    private void setDefaultActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(null);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    /**
     * Puts an OK/Cancel title view in the action bar; both buttons route to onClick, and the title
     * starts at zero selected.
     */
    private void setEditModeActionBar() {
        TitleView customView = (TitleView) getLayoutInflater().inflate(R.layout.custom_actionbar,
                null);
        customView.getOk().setText(android.R.string.ok);
        customView.getOk().setOnClickListener(this);
        customView.getCancel().setOnClickListener(this);
        mTitleView = customView.getTitle();
        mTitleView.setText(mContext.getString(R.string.selected, 0));

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The mask limits the change to the listed flags, so the custom view is shown while
            // logo, home-as-up and title are cleared.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP
                            | ActionBar.DISPLAY_SHOW_CUSTOM
                            | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                deleteSelectedItems();
                break;
            default:
        }
        setDefaultActionBar();
        exitEditMode();
        mItemCheckedState.clear();
        mListAdapter.clearCheckedState();
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_ADD_NEW, 1, R.string.add_new_group)
                .setIcon(miui.R.drawable.action_button_new_light)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, MENU_DELETE, 2, R.string.delete_item)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Returning false in edit mode keeps the menu from showing; enterEditMode and exitEditMode
        // call invalidateOptionsMenu so this check runs again.
        return !isInEditMode();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case MENU_ADD_NEW:
                newUserGroup();
                break;
            case MENU_DELETE:
                // The custom bar is set before entering edit mode so that mTitleView exists when
                // onItemCheckedStateChanged updates the count.
                setEditModeActionBar();
                enterEditMode();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActionBarDefaultView = getActionBar().getCustomView();
        // On the first resume no profile exists yet, so this waits for the callback; later resumes
        // rebuild from the profile already held.
        if (mPowerModeProfile == null) {
            ProfileManager.getInstance(mContext).registerCallBack(mCallBack);
        } else {
            refreshView();
        }
    }

    /**
     * Header views must be removed before fillProfileMode adds new ones, or each refresh would
     * duplicate the system-group rows.
     */
    final void refreshView() {
        for (Iterator it = mHeaderViewList.iterator(); it.hasNext();) {
            getListView().removeHeaderView((View) it.next());
        }
        mHeaderViewList.clear();
        // re-fill the content
        fillProfileMode();
    }

    private void newUserGroup() {

        String newName = getAvailableUserDefineName(mContext);

        // A non-positive ID signals failure. On success the profile is committed before the detail
        // screen opens for the new group.
        int newID = mPowerModeProfile.newGroup(newName);

        if (newID > 0) {
            ProfileManager.getInstance(mContext).commitProfileConfigure();
            startGroupDetail(newID, true);
        } else {
            Toast.makeText(PowerConfigureActivity.this,
                    R.string.updating_failed,
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Appends increasing numbers to the base name until the result is unused; with the base name
     * plus 1 and plus 2 both taken, seqNum reaches 3 and the base name plus 3 is returned.
     */
    private String getAvailableUserDefineName(Context context) {
        Set existNames = getExistModeNames(context);
        String baseName = context.getString(R.string.user_define);
        int seqNum = 0;
        String newName;
        do {
            newName = baseName + ++seqNum;
        } while (existNames.contains(newName));
        return newName;
    }

    // system groups have IDs below 10000
    private boolean isSystemGroup(int groupID) {
        return groupID < 10000;
    }

    private boolean isGroupShown(int groupID) {
        return mPowerModeProfile.getGroupType(groupID) > 0;
    }

    /**
     * System group names pass through mTranslate, so the set holds names as displayed, and new
     * names are compared against those.
     */
    private Set getExistModeNames(Context context) {
        ArrayList groupIDs = mPowerModeProfile.getGroupIDList();
        Set names = new HashSet();
        String name;
        for (int groupID : (ArrayList<Integer>) groupIDs) {
            name = mPowerModeProfile.getGroupName(groupID);
            if (isSystemGroup(groupID)) {
                name = mTranslate.getGroupName(name);
            }
            names.add(name);
        }
        return names;
    }

    /**
     * Builds a fresh adapter each time, which also resets mIdList and mCheckedList. Each group is
     * then sorted: it is skipped if its ID is 5 or its type is not positive, becomes a header row
     * if it is a system group, and becomes an adapter row otherwise.
     */
    private void fillProfileMode() {

        ArrayList groupIDs = mPowerModeProfile.getGroupIDList();
        mListAdapter = new SimpleListAdapter(this);
        String name;
        // find all system group id and id of user defined groups
        for (int groupID : (ArrayList<Integer>) groupIDs) {
            if (groupID == 5 // group 5 is never listed
                    || !isGroupShown(groupID)) {
                continue;
            }
            name = mPowerModeProfile.getGroupName(groupID);
            if (isSystemGroup(groupID)) {
                addHeaderViews(groupID, mTranslate.getGroupName(name));
            } else {
                mListAdapter.addItem(groupID, name);
            }
        }
        mListView = getListView();
        // The adapter doubles as the item click listener, while header rows carry their own
        // listeners from addHeaderViews.
        mListView.setOnItemClickListener(mListAdapter);
        mListView.setAdapter(mListAdapter);

    }

    /**
     * Opens the group editor with the group ID and a flag that is true only when called from
     * newUserGroup.
     */
    final void startGroupDetail(int groupID, boolean isNew) {
        Intent intent = new Intent(mContext, PowerConfigureModeView.class);
        Bundle extras = new Bundle();
        extras.putInt("group_id", groupID);
        extras.putBoolean("is_new_group", isNew);
        intent.putExtras(extras);
        mContext.startActivity(intent);
    }

    /**
     * Header rows handle their own clicks and open the group's details even in edit mode, since
     * they sit outside the adapter.
     */
    private void addHeaderViews(final int id, String label) {
        View powerMode = View.inflate(this, R.layout.power_mode_item, null);
        ((TextView) powerMode.findViewById(android.R.id.text1)).setText(label);
        getListView().addHeaderView(powerMode);
        powerMode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startGroupDetail(id, false);

            }

        });
        mHeaderViewList.add(powerMode);
    }

    /**
     * Does nothing when no row is checked; otherwise the confirmation dialog holds the positions
     * array.
     */
    private void deleteSelectedItems() {
        long[] positions = this.getCheckedItemIds();
        if (positions.length > 0) {
            new DeleteExecutor(this, positions).showDialog(mContext
                    .getString(R.string.confirm_delete));
        }
    }

    public void enterEditMode() {
        if (!mIsInEditMode) {
            mIsInEditMode = true;
        }
        invalidateOptionsMenu();
    }

    public void exitEditMode() {
        if (mIsInEditMode) {
            mIsInEditMode = false;
        }
        invalidateOptionsMenu();
    }

    public boolean isInEditMode() {
        return mIsInEditMode;
    }

    public boolean isItemChecked(int position) {
        return mItemCheckedState.get(position);
    }

    /**
     * Converts a ListView position to an adapter position by skipping header rows: with 3 headers,
     * list position 4 becomes 1, and header clicks give negative values.
     */
    public int translatePosition(int position) {
        return position - mHeaderViewList.size();
    }

    /**
     * Records the toggle and refreshes the selected count shown in the edit-mode title.
     */
    public void onItemCheckedStateChanged(int position, boolean check) {
        mItemCheckedState.put(position, check);
        mTitleView.setText(mContext.getString(R.string.selected, getCheckedItemIds().length));
    }

    /**
     * Returns the adapter positions whose flag is true, in ascending order because
     * SparseBooleanArray keeps its keys sorted. Unchecked entries stay in the array with false
     * values and are skipped.
     */
    public long[] getCheckedItemIds() {

        ArrayList ids = new ArrayList();
        for (int i = 0; i < mItemCheckedState.size(); i++) {
            if (mItemCheckedState.valueAt(i)) {
                ids.add(mItemCheckedState.keyAt(i));
            }
        }

        long[] idsLong = new long[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            idsLong[i] = (Integer) ids.get(i);
        }

        return idsLong;
    }
}
