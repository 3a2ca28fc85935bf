/*
 * Runs a settings screen that edits one power-mode group of a profile: the CPU and LCD modes used
 * when an app comes to the foreground, background switches, and the optional full-screen, charging
 * and idle events. The screen waits for ProfileManager to hand over a ProfileConfigure. It then
 * runs init, which reads the intent and builds the widgets, followed by refreshView, which fills
 * them and snapshots the raw values into mModeState. Each user edit is written straight into the
 * profile and sets mValueChanged, and onStop commits the profile when that flag is set. Abandoning
 * edits either removes a newly added group or writes the snapshot back through restoreState.
 */
package com.miui.powerkeeper.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.ui.model.Utils;
import com.miui.powerkeeper.ui.profile.ProfileConfigure;
import com.miui.powerkeeper.ui.profile.ProfileManager;
import com.miui.powerkeeper.ui.profile.ProfileManager.ProfileManagerCallBack;
import com.miui.powerkeeper.ui.profile.ProfileTranslate;
import com.miui.powerkeeper.ui.view.ButtonPreference;
import com.miui.powerkeeper.ui.view.PowerModeEditorTitleView;
import com.miui.powerkeeper.ui.view.SingleLinePreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import miui.app.ActionBar;
import miui.app.AlertDialog;
import miui.preference.PreferenceActivity;

/**
 * Serves as its own change listener for every ListPreference wired in initListPreference and
 * initView, so onPreferenceChange dispatches on the preference key.
 */
public class PowerConfigureModeView extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private static final String ALARM_KEY = "alarm";
    private static final String APP_BACKGROUND_KEY = "app_background";
    private static final String APP_FULL_SCREEN_KEY = "app_full_screen";
    private static final String APP_LAUNCH_KEY = "app_launch";
    private static final String BG_DATA_DELAY_KEY = "bg_data_delay";
    private static final String CHARGING_CPU_MODE_KEY = "charging_cpu_mode";
    /**
     * Button ids handed to ButtonPreference.setButtonId in initView and matched against
     * view.getId() in showDeleteEventDialog to pick which event to delete.
     */
    private static final int CHARGING_DELETE = 3;
    private static final String CHARGING_DELETE_KEY = "charging_delete";
    private static final String CHARGING_LCD_MODE_KEY = "charging_lcd_mode";
    private static final String DATA_CONNECT_KEY = "data_connect";
    private static final String FULL_SCREEN_CPU_MODE_KEY = "full_screen_cpu_mode";
    private static final int FULL_SCREEN_DELETE = 2;
    private static final String FULL_SCREEN_DELETE_KEY = "full_screen_delete";
    private static final String FULL_SCREEN_LCD_MODE_KEY = "full_screen_lcd_mode";
    private static final int IDLE_DELETE = 4;
    private static final String IDLE_DELETE_KEY = "idle_delete";
    private static final String IDLE_NOTIFICATION_KEY = "idle_notification";
    private static final String KEYGUARD_NOTIFICATION_KEY = "keyguard_notification";
    private static final String LAUNCH_CPU_MODE_KEY = "launch_cpu_mode";
    private static final String LAUNCH_LCD_MODE_KEY = "launch_lcd_mode";
    private static final String LOCATION_KEY = "location";
    /**
     * Item id of the add-event action created in onCreateOptionsMenu and handled in
     * onOptionsItemSelected.
     */
    private static final int MENU_ADD_NEW = 1;
    private static final String MODE_NAME_KEY = "mode_name";
    /**
     * ADD marks a group opened with is_new_group, DEFAULT a system group and CUSTOM any other
     * group. The type decides the action-bar title, what the ok button saves and what
     * abandonChanges undoes.
     */
    private static final int MODE_TYPE_ADD = 1;
    private static final int MODE_TYPE_CUSTOM = 2;
    private static final int MODE_TYPE_DEFAULT = 0;
    private static final String PHONE_CHARGING_KEY = "phone_charging";
    private static final String PHONE_IDLE_KEY = "phone_idle";
    private static final String SELECT_APPS_KEY = "select_apps";
    public static final String TAG = "PowerConfigureModeView";
    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateMenuItem checks it first.
     */
    MenuItem mAddMenuItem;
    private CheckBoxPreference mAlarm;
    private PreferenceCategory mAppBackground;
    PreferenceCategory mAppFullScreen;
    private PreferenceCategory mAppLaunch;
    /**
     * Each Keys array holds raw parameter values read from the profile, and the matching Values
     * array holds their translated display texts at the same indexes; updateChanges relies on that
     * pairing to map a chosen text back to its key.
     */
    private CharSequence[] mBgDataDelayKeys;
    private CharSequence[] mBgDataDelayValues;
    private ButtonPreference mChargingDelete;
    private Context mContext;
    private CharSequence[] mCpuModeKeys;
    private CharSequence[] mCpuModeValues;
    private CheckBoxPreference mDataConnect;
    /**
     * Assigned only for non-system groups, where initView adds the name editor header.
     */
    EditText mEditor;
    private ButtonPreference mFullScreenDelete;
    /**
     * Starts as the profile's name for the group, translated for system groups, then follows the
     * editor text; it is written back to the profile only by the ok button.
     */
    String mGroupName;
    private int mGroupType;
    private ButtonPreference mIdleDelete;
    private CheckBoxPreference mIdleNotification;
    /**
     * These three flags record whether the group currently has the full-screen, charging and idle
     * events. They decide which categories are on screen, which entries the add dialog offers, and
     * whether the add item is visible.
     */
    boolean mIsAppFullScreen;
    boolean mIsPhoneCharging;
    boolean mIsPhoneIdle;
    private CheckBoxPreference mKeyguardNotification;
    private CharSequence[] mLcdModeKeys;
    private CharSequence[] mLcdModeValues;
    private CheckBoxPreference mLocation;
    /**
     * Snapshot of the group's raw values taken by refreshView (plus the event flags from
     * initData); restoreState writes it back when edits are abandoned, and onDestroy clears it.
     */
    public Bundle mModeState;
    PreferenceCategory mPhoneCharging;
    PreferenceCategory mPhoneIdle;
    /**
     * Null until ProfileCallBack delivers the profile; onResume and onStop test it to know whether
     * loading has finished.
     */
    ProfileConfigure mPowerModeProfile;
    private SingleLinePreference mSelectAppsPref;
    private ListPreference mSelectBgDataDelay;
    private ListPreference mSelectChargingCpuMode;
    private ListPreference mSelectChargingLcdMode;
    private ListPreference mSelectFullScreenCpuMode;
    private ListPreference mSelectFullScreenLcdMode;
    private ListPreference mSelectLaunchCpuMode;
    private ListPreference mSelectLaunchLcdMode;
    private ArrayList mSelectedApps;
    private ProfileTranslate mTranslate;
    /**
     * Set by any edit and read by onStop, onBackPressed and the cancel button to decide whether to
     * commit or to ask for confirmation.
     */
    boolean mValueChanged;
    int mGroupId = -1;
    /**
     * Left false here, so the background category is removed in initView and its values are
     * neither refreshed nor restored.
     */
    private boolean mIsAppBackground = false;
    private ProfileManager.ProfileManagerCallBack mCallBack = new ProfileCallBack();
    DialogInterface.OnClickListener mNewEventListener = new NewEventClickListener();
    View.OnClickListener mDeleteEventListener = new DeleteEventClickListener();

    /**
     * Receives the loaded profile, possibly off the main thread, so the widget work is posted with
     * runOnUiThread.
     */
    class ProfileCallBack implements ProfileManager.ProfileManagerCallBack {
        ProfileCallBack() {
        }

        public void onProfileConfigureGet(ProfileConfigure profileConfigure) {
            PowerConfigureModeView.this.mPowerModeProfile = profileConfigure;
            PowerConfigureModeView.this.runOnUiThread(new Runnable() {
                public void run() {
                    // init must come first: refreshView reads mGroupId, the event flags and the
                    // preference fields that init sets.
                    PowerConfigureModeView.this.init();
                    PowerConfigureModeView.this.refreshView();
                }
            });
        }
    }

    class NewEventClickListener implements DialogInterface.OnClickListener {
        NewEventClickListener() {
        }

        /**
         * Rebuilds the same order showNewEventDialog used for its titles, so the tapped position
         * maps to an event. With full screen already present and the other two absent, eventCount
         * starts at 0, charging takes slot 0 and idle slot 1, so which = 1 adds idle_enter.
         */
        public void onClick(DialogInterface dialogInterface, int which) {
            // Map the dialog item position to the events that are not added yet
            int eventCount = 1;
            PowerConfigureModeView.this.mValueChanged = true;
            SparseArray events = new SparseArray();
            if (!PowerConfigureModeView.this.mIsAppFullScreen) {
                events.put(0, "full_screen_enter");
            } else {
                // Slot 0 is taken only when full screen is offered; otherwise numbering starts
                // from 0 for the next absent event.
                eventCount = 0;
            }
            if (!PowerConfigureModeView.this.mIsPhoneCharging) {
                events.put(eventCount, "start_charging");
                eventCount++;
            }
            if (!PowerConfigureModeView.this.mIsPhoneIdle) {
                events.put(eventCount, "idle_enter");
                eventCount++;
            }
            // A position beyond the offered events is ignored, and the "none" default matches no
            // branch.
            if (which < eventCount) {
                String event = (String) events.get(which, "none");
                if (event.equals("full_screen_enter")) {
                    PowerConfigureModeView.this.newFullScreenEvent();
                } else if (event.equals("start_charging")) {
                    PowerConfigureModeView.this.newPhoneChargingEvent();
                } else if (event.equals("idle_enter")) {
                    PowerConfigureModeView.this.newPhoneIdleEvent();
                }
            }
            // Hides the add item once all three events exist.
            PowerConfigureModeView.this.updateMenuItem();
        }
    }

    class DeleteEventClickListener implements View.OnClickListener {
        DeleteEventClickListener() {
        }

        public void onClick(View view) {
            PowerConfigureModeView.this.showDeleteEventDialog(view);
        }
    }

    /**
     * Handles the ok and cancel buttons of the custom action-bar view built in setActionBar; the
     * mode type is fixed when the listener is created.
     */
    static class ButtonClickListener implements View.OnClickListener {
        private Activity mActivity;
        private int mModeType;
        private final PowerConfigureModeView mOwner;

        public ButtonClickListener(PowerConfigureModeView owner, Activity activity, int modeType) {
            this.mOwner = owner;
            this.mActivity = activity;
            this.mModeType = modeType;
        }

        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancel:
                    // With unsaved edits, cancel asks first; the dialog's ok calls abandonChanges.
                    if (this.mOwner.mValueChanged) {
                        this.mOwner.showDialog();
                        return;
                    } else {
                        this.mActivity.finish();
                        return;
                    }
                case R.id.ok:
                    // For added and custom groups the flag is set so onStop commits, and a
                    // non-empty name is written back; an empty name leaves the stored one
                    // unchanged.
                    if (this.mModeType != PowerConfigureModeView.MODE_TYPE_DEFAULT) {
                        this.mOwner.mValueChanged = true;
                        if (!this.mOwner.mGroupName.isEmpty()) {
                            this.mOwner.mPowerModeProfile.setGroupName(this.mOwner.mGroupId, this.mOwner.mGroupName);
                        }
                    }
                    this.mActivity.finish();
                    return;
                default:
                    this.mActivity.finish();
                    return;
            }
        }
    }

    class GroupNameWatcher implements TextWatcher {
        GroupNameWatcher() {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Keeps the name within 20 as measured by Utils.getStringLength by removing characters
         * just before the cursor.
         */
        public void afterTextChanged(Editable editable) {
            int selectionStart = PowerConfigureModeView.this.mEditor.getSelectionStart();
            int selectionEnd = PowerConfigureModeView.this.mEditor.getSelectionEnd();
            // Detaching first stops the setText below from calling this method again.
            PowerConfigureModeView.this.mEditor.removeTextChangedListener(this);
            // Trim characters before the cursor until the name fits the length limit
            while (Utils.getStringLength(editable.toString()) > 20) {
                // Each pass removes from one before the cursor up to the selection end. With a
                // collapsed cursor at 6 on a text that is still too long, pass one deletes the
                // character at 5, pass two the one at 4, and so on until it fits.
                int i = selectionStart - 1;
                editable.delete(i, selectionEnd);
                selectionEnd--;
                selectionStart = i;
            }
            // setText resets the cursor, so it is put back where the trimming left it.
            PowerConfigureModeView.this.mEditor.setText(editable);
            PowerConfigureModeView.this.mEditor.setSelection(selectionStart);
            PowerConfigureModeView.this.mEditor.addTextChangedListener(this);
            PowerConfigureModeView.this.mGroupName = editable.toString();
        }
    }

    /**
     * The preference XML is loaded before any lookup; the ProfileManager onCreate call is paired
     * with onDestory in onDestroy under the same component name.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.launch_mode_manager_pref);
        this.mContext = this;
        this.mModeState = new Bundle();
        this.mPowerModeProfile = null;
        ProfileManager.getInstance(this.mContext).onCreate(new ComponentName(this.mContext, PowerConfigureModeView.class));
    }

    /**
     * Writes the snapshot back into the group, then commits. Launch modes are always restored;
     * background values only with mIsAppBackground. Each optional event is either given its saved
     * parameters or removed, depending on whether it existed when initData ran, so an event added
     * during the session is removed again.
     */
    public void restoreState(int groupId, ProfileConfigure profileConfigure) {
        if (profileConfigure != null) {
            profileConfigure.changeActionParam(groupId, "foreground_change", "set_cpu_powermode", this.mModeState.getString("launch_cpu_mode"));
            profileConfigure.changeActionParam(groupId, "foreground_change", "set_lcd_mode", this.mModeState.getString("launch_lcd_mode"));
            if (this.mIsAppBackground) {
                profileConfigure.changeActionParam(groupId, "background_change", "set_data_connection", String.valueOf(this.mModeState.getBoolean("data_connect")));
                profileConfigure.changeActionParam(groupId, "background_change", "set_location", String.valueOf(this.mModeState.getBoolean("location")));
                profileConfigure.changeActionParam(groupId, "background_change", "set_sync_alarm", String.valueOf(this.mModeState.getBoolean("alarm")));
                profileConfigure.changeActionParam(groupId, "background_change", "set_bg_data_delay_time", String.valueOf(this.mModeState.getString("bg_data_delay")));
            }
            if (this.mModeState.getBoolean("app_full_screen")) {
                profileConfigure.changeActionParam(groupId, "full_screen_enter", "set_cpu_powermode", this.mModeState.getString("full_screen_cpu_mode"));
                profileConfigure.changeActionParam(groupId, "full_screen_enter", "set_lcd_mode", this.mModeState.getString("full_screen_lcd_mode"));
            } else {
                profileConfigure.removeEvent(groupId, "full_screen_enter");
            }
            if (this.mModeState.getBoolean("phone_charging")) {
                profileConfigure.changeActionParam(groupId, "start_charging", "set_cpu_powermode", this.mModeState.getString("charging_cpu_mode"));
                profileConfigure.changeActionParam(groupId, "start_charging", "set_lcd_mode", this.mModeState.getString("charging_lcd_mode"));
            } else {
                profileConfigure.removeEvent(groupId, "start_charging");
            }
            if (this.mModeState.getBoolean("phone_idle")) {
                profileConfigure.changeActionParam(groupId, "idle_enter", "set_idle_notification", String.valueOf(this.mModeState.getBoolean("idle_notification")));
                profileConfigure.changeActionParam(groupId, "idle_enter", "set_keyguard_notification", String.valueOf(this.mModeState.getBoolean("keyguard_notification")));
            } else {
                profileConfigure.removeEvent(groupId, "idle_enter");
            }
            ProfileManager.getInstance(this.mContext).commitProfileConfigure();
        }
    }

    /**
     * Fills every visible widget from the profile and retakes the snapshot. A new group starts as
     * changed, so leaving prompts and onStop commits, while an existing group starts clean.
     * Returning from the app picker runs this again through onResume, which resets both the
     * snapshot and the flag.
     */
    final void refreshView() {
        if (this.mGroupType == MODE_TYPE_ADD) {
            this.mValueChanged = true;
        } else {
            this.mValueChanged = false;
        }
        updateSelectApps();
        updateLaunch(true);
        if (this.mIsAppBackground) {
            updateBackground(true);
        }
        if (this.mIsAppFullScreen) {
            updateFullScreen(true);
        }
        if (this.mIsPhoneCharging) {
            updatePhoneCharging(true);
        }
        if (this.mIsPhoneIdle) {
            updatePhoneIdle(true);
        }
    }

    /**
     * On the first resume the profile is not loaded yet, so the callback is registered; later
     * resumes refresh the widgets directly.
     */
    public void onResume() {
        super.onResume();
        if (this.mPowerModeProfile == null) {
            ProfileManager.getInstance(this.mContext).registerCallBack(this.mCallBack);
        } else {
            refreshView();
        }
    }

    /**
     * Commits only when something changed and the profile has loaded.
     */
    public void onStop() {
        super.onStop();
        if (!checkChanged() || this.mPowerModeProfile == null) {
            Log.i(TAG, "No commitChange!");
            return;
        }
        ProfileManager.getInstance(this.mContext).commitProfileConfigure();
        Log.i(TAG, "commitChange");
    }

    /**
     * Drops the snapshot, unregisters the callback and releases the ProfileManager registration
     * made in onCreate.
     */
    protected void onDestroy() {
        if (this.mModeState != null) {
            this.mModeState.clear();
            this.mModeState = null;
        }
        ProfileManager.getInstance(this.mContext).unregisterCallBack(this.mCallBack);
        ProfileManager.getInstance(this.mContext).onDestory(new ComponentName(this.mContext, PowerConfigureModeView.class));
        super.onDestroy();
    }

    /**
     * With unsaved edits, back opens the confirm dialog instead of closing.
     */
    public void onBackPressed() {
        if (this.mValueChanged) {
            showDialog();
        } else {
            super.onBackPressed();
        }
    }

    private boolean checkChanged() {
        return this.mValueChanged;
    }

    final void init() {
        initData();
        initView();
    }

    /**
     * Reads the group id and new-group flag from the intent extras. When there are no extras,
     * getExtras returns null, the calls throw, and the activity finishes.
     */
    private void initData() {
        this.mTranslate = ProfileTranslate.getInstance(this);
        Bundle extras = getIntent().getExtras();
        boolean isNewGroup;
        try {
            isNewGroup = extras.getBoolean("is_new_group");
            this.mGroupId = extras.getInt("group_id");
        } catch (Exception e) {
            Log.e(TAG, "initData", e);
            finish();
            return;
        }
        // System groups show a translated name, while other groups show the stored name as-is.
        this.mGroupName = this.mPowerModeProfile.getGroupName(this.mGroupId);
        if (isNewGroup) {
            this.mGroupType = MODE_TYPE_ADD;
        } else if (this.mPowerModeProfile.isSystemGroup(this.mGroupId)) {
            this.mGroupType = MODE_TYPE_DEFAULT;
            this.mGroupName = this.mTranslate.getGroupName(this.mGroupName);
        } else {
            this.mGroupType = MODE_TYPE_CUSTOM;
        }
        // Needs mGroupType and mGroupName, so it runs after they are set.
        setActionBar();
        // Option lists come from the profile for this group; each is translated in the same order
        // so the indexes line up.
        this.mCpuModeKeys = this.mPowerModeProfile.getActionParamTextArray(this.mGroupId, "set_cpu_powermode");
        this.mCpuModeValues = this.mTranslate.getActionParamTextArray("set_cpu_powermode", this.mCpuModeKeys);
        this.mLcdModeKeys = this.mPowerModeProfile.getActionParamTextArray(this.mGroupId, "set_lcd_mode");
        this.mLcdModeValues = this.mTranslate.getActionParamTextArray("set_lcd_mode", this.mLcdModeKeys);
        this.mBgDataDelayKeys = this.mPowerModeProfile.getActionParamTextArray(this.mGroupId, "set_bg_data_delay_time");
        this.mBgDataDelayValues = this.mTranslate.getActionParamTextArray("set_bg_data_delay_time", this.mBgDataDelayKeys);
        // The event list decides the three flags, which initView uses to remove absent categories.
        ArrayList currentEventList = this.mPowerModeProfile.getCurrentEventList(this.mGroupId);
        if (currentEventList.indexOf("full_screen_enter") != -1) {
            this.mIsAppFullScreen = true;
        } else {
            this.mIsAppFullScreen = false;
        }
        if (currentEventList.indexOf("start_charging") != -1) {
            this.mIsPhoneCharging = true;
        } else {
            this.mIsPhoneCharging = false;
        }
        if (currentEventList.indexOf("idle_enter") != -1) {
            this.mIsPhoneIdle = true;
        } else {
            this.mIsPhoneIdle = false;
        }
        // Stored so restoreState can tell which events to keep and which to remove.
        this.mModeState.putBoolean("app_full_screen", this.mIsAppFullScreen);
        this.mModeState.putBoolean("phone_charging", this.mIsPhoneCharging);
        this.mModeState.putBoolean("phone_idle", this.mIsPhoneIdle);
    }

    /**
     * Looks up every preference, wires listeners, removes categories of absent events and adds the
     * name editor. The removed categories stay in fields so the newXEvent methods can add them
     * back.
     */
    private void initView() {
        this.mSelectAppsPref = (SingleLinePreference) findPreference(SELECT_APPS_KEY);
        this.mAppLaunch = (PreferenceCategory) findPreference(APP_LAUNCH_KEY);
        this.mAppBackground = (PreferenceCategory) findPreference(APP_BACKGROUND_KEY);
        this.mAppFullScreen = (PreferenceCategory) findPreference(APP_FULL_SCREEN_KEY);
        this.mPhoneCharging = (PreferenceCategory) findPreference(PHONE_CHARGING_KEY);
        this.mPhoneIdle = (PreferenceCategory) findPreference(PHONE_IDLE_KEY);
        this.mFullScreenDelete = (ButtonPreference) findPreference(FULL_SCREEN_DELETE_KEY);
        this.mChargingDelete = (ButtonPreference) findPreference(CHARGING_DELETE_KEY);
        this.mIdleDelete = (ButtonPreference) findPreference(IDLE_DELETE_KEY);
        this.mSelectLaunchCpuMode = (ListPreference) findPreference(LAUNCH_CPU_MODE_KEY);
        this.mSelectLaunchLcdMode = (ListPreference) findPreference(LAUNCH_LCD_MODE_KEY);
        this.mDataConnect = (CheckBoxPreference) findPreference(DATA_CONNECT_KEY);
        this.mLocation = (CheckBoxPreference) findPreference(LOCATION_KEY);
        this.mAlarm = (CheckBoxPreference) findPreference(ALARM_KEY);
        this.mSelectBgDataDelay = (ListPreference) findPreference(BG_DATA_DELAY_KEY);
        this.mSelectFullScreenCpuMode = (ListPreference) findPreference(FULL_SCREEN_CPU_MODE_KEY);
        this.mSelectFullScreenLcdMode = (ListPreference) findPreference(FULL_SCREEN_LCD_MODE_KEY);
        this.mSelectChargingCpuMode = (ListPreference) findPreference(CHARGING_CPU_MODE_KEY);
        this.mSelectChargingLcdMode = (ListPreference) findPreference(CHARGING_LCD_MODE_KEY);
        this.mIdleNotification = (CheckBoxPreference) findPreference(IDLE_NOTIFICATION_KEY);
        this.mKeyguardNotification = (CheckBoxPreference) findPreference(KEYGUARD_NOTIFICATION_KEY);
        initListPreference(this.mSelectLaunchCpuMode, this.mSelectLaunchLcdMode);
        initListPreference(this.mSelectFullScreenCpuMode, this.mSelectFullScreenLcdMode);
        initListPreference(this.mSelectChargingCpuMode, this.mSelectChargingLcdMode);
        // Entries and entry values are both display texts, so a ListPreference reports translated
        // text and onPreferenceChange maps it back to a key.
        this.mSelectBgDataDelay.setEntries(this.mBgDataDelayValues);
        this.mSelectBgDataDelay.setEntryValues(this.mBgDataDelayValues);
        this.mSelectBgDataDelay.setOnPreferenceChangeListener(this);
        this.mFullScreenDelete.setButtonId(FULL_SCREEN_DELETE);
        this.mChargingDelete.setButtonId(CHARGING_DELETE);
        this.mIdleDelete.setButtonId(IDLE_DELETE);
        this.mFullScreenDelete.setOnClickListener(this.mDeleteEventListener);
        this.mChargingDelete.setOnClickListener(this.mDeleteEventListener);
        this.mIdleDelete.setOnClickListener(this.mDeleteEventListener);
        if (!this.mIsAppBackground) {
            getPreferenceScreen().removePreference(this.mAppBackground);
        }
        if (!this.mIsAppFullScreen) {
            getPreferenceScreen().removePreference(this.mAppFullScreen);
        }
        if (!this.mIsPhoneCharging) {
            getPreferenceScreen().removePreference(this.mPhoneCharging);
        }
        if (!this.mIsPhoneIdle) {
            getPreferenceScreen().removePreference(this.mPhoneIdle);
        }
        // Only non-system groups get an editable name header above the list.
        if (!this.mPowerModeProfile.isSystemGroup(this.mGroupId)) {
            View nameView = View.inflate(this, R.layout.custom_group_name_view, null);
            getListView().addHeaderView(nameView);
            this.mEditor = (EditText) nameView.findViewById(R.id.power_mode_custom_name_view);
            if (this.mEditor != null) {
                this.mEditor.setText(this.mGroupName);
                this.mEditor.addTextChangedListener(new GroupNameWatcher());
            }
        }
    }

    /**
     * Gives one CPU list and one LCD list the shared translated options and this activity as
     * listener.
     */
    private void initListPreference(ListPreference cpuModePreference, ListPreference lcdModePreference) {
        cpuModePreference.setEntries(this.mCpuModeValues);
        cpuModePreference.setEntryValues(this.mCpuModeValues);
        cpuModePreference.setOnPreferenceChangeListener(this);
        lcdModePreference.setEntries(this.mLcdModeValues);
        lcdModePreference.setEntryValues(this.mLcdModeValues);
        lcdModePreference.setOnPreferenceChangeListener(this);
    }

    /**
     * Returns the first index whose element equals the text, or -1 if none does. The text must not
     * be null.
     */
    private int indexOfArray(CharSequence[] texts, CharSequence text) {
        for (int i = 0; i < texts.length; i++) {
            if (text.equals(texts[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With all three events present the add dialog would be empty, so the item is hidden.
     */
    final void updateMenuItem() {
        if (this.mAddMenuItem != null) {
            if (this.mIsAppFullScreen && this.mIsPhoneCharging && this.mIsPhoneIdle) {
                this.mAddMenuItem.setVisible(false);
            } else {
                this.mAddMenuItem.setVisible(true);
            }
        }
    }

    /**
     * Builds the summary by joining app labels with ", ". For apps p1, p2, p3 where p2 has no
     * label, the summary is "L1, L3"; an empty or null list shows the none-selected text.
     */
    private void updateSelectApps() {
        StringBuilder stringBuilder = new StringBuilder();
        this.mSelectedApps = this.mPowerModeProfile.getAppList(this.mGroupId);
        String packageLabel;
        String appLabel;
        if (this.mSelectedApps == null || this.mSelectedApps.isEmpty()) {
            stringBuilder.append(getResources().getString(R.string.none_selected_app_summary));
        } else {
            packageLabel = Utils.getPackageLabel(this, (String) this.mSelectedApps.get(0));
            if (packageLabel != null) {
                stringBuilder.append(packageLabel);
            }
            for (int i = 1; i < this.mSelectedApps.size(); i++) {
                appLabel = Utils.getPackageLabel(this, (String) this.mSelectedApps.get(i));
                if (appLabel != null) {
                    stringBuilder.append(", " + appLabel);
                }
            }
        }
        this.mSelectAppsPref.setSummary(stringBuilder.toString());
    }

    /**
     * Shows the translated foreground CPU and LCD modes; the raw values go into the snapshot only
     * when saveSnapshot is true. Other actions in the map are ignored, and a missing map only
     * logs.
     */
    private void updateLaunch(boolean saveSnapshot) {
        HashMap actionMap = this.mPowerModeProfile.getActionMap(this.mGroupId, "foreground_change");
        if (actionMap == null) {
            Log.w(TAG, "can not get foreground_change");
            return;
        }
        for (Map.Entry entry : (Set<Map.Entry>) actionMap.entrySet()) {
            String action = (String) entry.getKey();
            String value = (String) entry.getValue();
            String actionParam = this.mTranslate.getActionParam(action, value);
            if (action.equals("set_cpu_powermode")) {
                this.mSelectLaunchCpuMode.setSummary(actionParam);
                this.mSelectLaunchCpuMode.setValue(actionParam);
                if (saveSnapshot) {
                    this.mModeState.putString("launch_cpu_mode", value);
                }
            } else if (action.equals("set_lcd_mode")) {
                this.mSelectLaunchLcdMode.setSummary(actionParam);
                this.mSelectLaunchLcdMode.setValue(actionParam);
                if (saveSnapshot) {
                    this.mModeState.putString("launch_lcd_mode", value);
                }
            }
        }
    }

    /**
     * Boolean values are parsed with Boolean.parseBoolean, so any text other than "true" (ignoring
     * case) reads as unchecked.
     */
    private void updateBackground(boolean saveSnapshot) {
        HashMap actionMap = this.mPowerModeProfile.getActionMap(this.mGroupId, "background_change");
        if (actionMap == null) {
            Log.w(TAG, "can not get background_change");
            return;
        }
        for (Map.Entry entry : (Set<Map.Entry>) actionMap.entrySet()) {
            String action = (String) entry.getKey();
            String value = (String) entry.getValue();
            boolean checked = Boolean.parseBoolean(value);
            if (action.equals("set_data_connection")) {
                this.mDataConnect.setChecked(checked);
                if (saveSnapshot) {
                    this.mModeState.putBoolean("data_connect", checked);
                }
                // The delay list is usable only while data connection is off;
                // onPreferenceTreeClick keeps this rule when the box is toggled.
                this.mSelectBgDataDelay.setEnabled(!checked);
                this.mSelectBgDataDelay.setSelectable(!checked);
            } else if (action.equals("set_location")) {
                this.mLocation.setChecked(checked);
                if (saveSnapshot) {
                    this.mModeState.putBoolean("location", checked);
                }
            } else if (action.equals("set_sync_alarm")) {
                this.mAlarm.setChecked(checked);
                if (saveSnapshot) {
                    this.mModeState.putBoolean("alarm", checked);
                }
            } else if (action.equals("set_bg_data_delay_time")) {
                // The translated text is kept apart from value, which is the raw value stored in
                // the snapshot.
                String actionParam = this.mTranslate.getActionParam(action, value);
                this.mSelectBgDataDelay.setSummary(actionParam);
                this.mSelectBgDataDelay.setValue(actionParam);
                if (saveSnapshot) {
                    this.mModeState.putString("bg_data_delay", value);
                }
            }
        }
    }

    /**
     * Same pattern as updateLaunch, for the full_screen_enter event.
     */
    private void updateFullScreen(boolean saveSnapshot) {
        HashMap actionMap = this.mPowerModeProfile.getActionMap(this.mGroupId, "full_screen_enter");
        if (actionMap == null) {
            Log.w(TAG, "can not get full_screen_enter");
            return;
        }
        for (Map.Entry entry : (Set<Map.Entry>) actionMap.entrySet()) {
            String action = (String) entry.getKey();
            String value = (String) entry.getValue();
            String actionParam = this.mTranslate.getActionParam(action, value);
            if (action.equals("set_cpu_powermode")) {
                this.mSelectFullScreenCpuMode.setSummary(actionParam);
                this.mSelectFullScreenCpuMode.setValue(actionParam);
                if (saveSnapshot) {
                    this.mModeState.putString("full_screen_cpu_mode", value);
                }
            } else if (action.equals("set_lcd_mode")) {
                this.mSelectFullScreenLcdMode.setSummary(actionParam);
                this.mSelectFullScreenLcdMode.setValue(actionParam);
                if (saveSnapshot) {
                    this.mModeState.putString("full_screen_lcd_mode", value);
                }
            }
        }
    }

    /**
     * Same pattern as updateLaunch, for the start_charging event.
     */
    private void updatePhoneCharging(boolean saveSnapshot) {
        HashMap actionMap = this.mPowerModeProfile.getActionMap(this.mGroupId, "start_charging");
        if (actionMap == null) {
            Log.w(TAG, "can not get start_charging");
            return;
        }
        for (Map.Entry entry : (Set<Map.Entry>) actionMap.entrySet()) {
            String action = (String) entry.getKey();
            String value = (String) entry.getValue();
            String actionParam = this.mTranslate.getActionParam(action, value);
            if (action.equals("set_cpu_powermode")) {
                this.mSelectChargingCpuMode.setSummary(actionParam);
                this.mSelectChargingCpuMode.setValue(actionParam);
                if (saveSnapshot) {
                    this.mModeState.putString("charging_cpu_mode", value);
                }
            } else if (action.equals("set_lcd_mode")) {
                this.mSelectChargingLcdMode.setSummary(actionParam);
                this.mSelectChargingLcdMode.setValue(actionParam);
                if (saveSnapshot) {
                    this.mModeState.putString("charging_lcd_mode", value);
                }
            }
        }
    }

    /**
     * Reads the idle event's two notification switches the same way updateBackground reads its
     * switches.
     */
    private void updatePhoneIdle(boolean saveSnapshot) {
        HashMap actionMap = this.mPowerModeProfile.getActionMap(this.mGroupId, "idle_enter");
        if (actionMap == null) {
            Log.w(TAG, "can not get idle_enter");
            return;
        }
        for (Map.Entry entry : (Set<Map.Entry>) actionMap.entrySet()) {
            String action = (String) entry.getKey();
            boolean checked = Boolean.parseBoolean((String) entry.getValue());
            if (action.equals("set_idle_notification")) {
                this.mIdleNotification.setChecked(checked);
                if (saveSnapshot) {
                    this.mModeState.putBoolean("idle_notification", checked);
                }
            } else if (action.equals("set_keyguard_notification")) {
                this.mKeyguardNotification.setChecked(checked);
                if (saveSnapshot) {
                    this.mModeState.putBoolean("keyguard_notification", checked);
                }
            }
        }
    }

    /**
     * keys holds the raw keys and texts the display texts. The chosen text
     * is looked up in the texts and the key at the same index is stored. With texts {"A","B"} and
     * keys {"k0","k1"}, choosing "B" writes "k1". A text that is not found gives index -1, which
     * throws ArrayIndexOutOfBoundsException.
     */
    private void updateChanges(CharSequence[] keys, CharSequence[] texts, String event, String action, Object newValue) {
        String key = (String) keys[indexOfArray(texts, (CharSequence) newValue)];
        this.mPowerModeProfile.changeActionParam(this.mGroupId, event, action, key);
    }

    /**
     * Stores the value's text, so a Boolean becomes "true" or "false", matching what the update
     * methods parse.
     */
    private void updateCheckedChanges(String event, String action, Object value) {
        this.mPowerModeProfile.changeActionParam(this.mGroupId, event, action, value.toString());
    }

    final void removeEvents(String event) {
        this.mPowerModeProfile.removeEvent(this.mGroupId, event);
    }

    private void addEvents(String event) {
        this.mPowerModeProfile.addEvent(this.mGroupId, event);
    }

    /**
     * updateMenuItem runs straight away because the event flags may already be set by the time the
     * menu is built.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.mAddMenuItem = menu.add(Menu.NONE, MENU_ADD_NEW, Menu.NONE, R.string.add);
        this.mAddMenuItem.setIcon(miui.R.drawable.action_button_new_light);
        this.mAddMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        updateMenuItem();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // Home finishes without the confirm dialog, so edits stay in the profile and onStop
            // commits them if flagged.
            case android.R.id.home:
                finish();
                break;
            case MENU_ADD_NEW:
                showNewEventDialog();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Lists titles only for absent events, in the fixed order full screen, charging, idle, which
     * NewEventClickListener must follow. No dialog is shown when nothing is absent.
     */
    private void showNewEventDialog() {
        ArrayList titles = new ArrayList();
        String fullScreenTitle = getResources().getString(R.string.full_screen_app_title);
        String chargingTitle = getResources().getString(R.string.charging_title);
        String idleTitle = getResources().getString(R.string.idle_title);
        if (!this.mIsAppFullScreen) {
            titles.add(fullScreenTitle);
        }
        if (!this.mIsPhoneCharging) {
            titles.add(chargingTitle);
        }
        if (!this.mIsPhoneIdle) {
            titles.add(idleTitle);
        }
        if (!titles.isEmpty()) {
            CharSequence[] items = new CharSequence[titles.size()];
            for (int i = 0; i < titles.size(); i++) {
                items[i] = (CharSequence) titles.get(i);
            }
            new AlertDialog.Builder(this).setItems(items, this.mNewEventListener).create().show();
        }
    }

    /**
     * saveSnapshot is false so the snapshot keeps the state from load time; since app_full_screen
     * was saved as false, restoreState would remove this event again.
     */
    final void newFullScreenEvent() {
        this.mIsAppFullScreen = true;
        getPreferenceScreen().addPreference(this.mAppFullScreen);
        addEvents("full_screen_enter");
        updateFullScreen(false);
    }

    final void newPhoneChargingEvent() {
        this.mIsPhoneCharging = true;
        getPreferenceScreen().addPreference(this.mPhoneCharging);
        addEvents("start_charging");
        updatePhoneCharging(false);
    }

    final void newPhoneIdleEvent() {
        this.mIsPhoneIdle = true;
        getPreferenceScreen().addPreference(this.mPhoneIdle);
        addEvents("idle_enter");
        updatePhoneIdle(false);
    }

    /**
     * On ok, the button id picks the event; its flag is cleared, its category hidden and the event
     * removed from the profile. At least one event is now absent, so the add item is shown. Cancel
     * does nothing.
     */
    final void showDeleteEventDialog(final View view) {
        new AlertDialog.Builder(this, miui.R.style.Theme_Light_Dialog_Alert).setTitle(R.string.delete_event_dialog_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                PowerConfigureModeView.this.mValueChanged = true;
                switch (view.getId()) {
                    case PowerConfigureModeView.FULL_SCREEN_DELETE:
                        PowerConfigureModeView.this.mIsAppFullScreen = false;
                        PowerConfigureModeView.this.getPreferenceScreen().removePreference(PowerConfigureModeView.this.mAppFullScreen);
                        PowerConfigureModeView.this.removeEvents("full_screen_enter");
                        break;
                    case PowerConfigureModeView.CHARGING_DELETE:
                        PowerConfigureModeView.this.mIsPhoneCharging = false;
                        PowerConfigureModeView.this.getPreferenceScreen().removePreference(PowerConfigureModeView.this.mPhoneCharging);
                        PowerConfigureModeView.this.removeEvents("start_charging");
                        break;
                    case PowerConfigureModeView.IDLE_DELETE:
                        PowerConfigureModeView.this.mIsPhoneIdle = false;
                        PowerConfigureModeView.this.getPreferenceScreen().removePreference(PowerConfigureModeView.this.mPhoneIdle);
                        PowerConfigureModeView.this.removeEvents("idle_enter");
                        break;
                }
                PowerConfigureModeView.this.mAddMenuItem.setVisible(true);
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * newValue is the translated text chosen in the list. updateChanges stores the matching raw
     * key, and the summary shows the text. Returning true lets the ListPreference keep the value.
     * Any key, even an unmatched one, marks the screen as changed.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (LAUNCH_CPU_MODE_KEY.equals(preference.getKey())) {
            updateChanges(this.mCpuModeKeys, this.mCpuModeValues, "foreground_change", "set_cpu_powermode", newValue);
            this.mSelectLaunchCpuMode.setSummary((CharSequence) newValue);
        } else if (LAUNCH_LCD_MODE_KEY.equals(preference.getKey())) {
            updateChanges(this.mLcdModeKeys, this.mLcdModeValues, "foreground_change", "set_lcd_mode", newValue);
            this.mSelectLaunchLcdMode.setSummary((String) newValue);
        } else if (FULL_SCREEN_CPU_MODE_KEY.equals(preference.getKey())) {
            updateChanges(this.mCpuModeKeys, this.mCpuModeValues, "full_screen_enter", "set_cpu_powermode", newValue);
            this.mSelectFullScreenCpuMode.setSummary((String) newValue);
        } else if (FULL_SCREEN_LCD_MODE_KEY.equals(preference.getKey())) {
            updateChanges(this.mLcdModeKeys, this.mLcdModeValues, "full_screen_enter", "set_lcd_mode", newValue);
            this.mSelectFullScreenLcdMode.setSummary((String) newValue);
        } else if (CHARGING_CPU_MODE_KEY.equals(preference.getKey())) {
            updateChanges(this.mCpuModeKeys, this.mCpuModeValues, "start_charging", "set_cpu_powermode", newValue);
            this.mSelectChargingCpuMode.setSummary((String) newValue);
        } else if (CHARGING_LCD_MODE_KEY.equals(preference.getKey())) {
            updateChanges(this.mLcdModeKeys, this.mLcdModeValues, "start_charging", "set_lcd_mode", newValue);
            this.mSelectChargingLcdMode.setSummary((String) newValue);
        } else if (BG_DATA_DELAY_KEY.equals(preference.getKey())) {
            updateChanges(this.mBgDataDelayKeys, this.mBgDataDelayValues, "background_change", "set_bg_data_delay_time", newValue);
            this.mSelectBgDataDelay.setSummary((String) newValue);
        }
        this.mValueChanged = true;
        return true;
    }

    /**
     * The CheckBoxPreference has already toggled when this runs, so isChecked gives the new state
     * that is written to the profile.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (SELECT_APPS_KEY.equals(preference.getKey())) {
            Intent intent = new Intent(this, AppsContainerManagementActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("group_id", this.mGroupId);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (DATA_CONNECT_KEY.equals(preference.getKey())) {
            updateCheckedChanges("background_change", "set_data_connection", Boolean.valueOf(this.mDataConnect.isChecked()));
            this.mSelectBgDataDelay.setEnabled(!this.mDataConnect.isChecked());
            this.mSelectBgDataDelay.setSelectable(!this.mDataConnect.isChecked());
            this.mValueChanged = true;
        } else if (LOCATION_KEY.equals(preference.getKey())) {
            updateCheckedChanges("background_change", "set_location", Boolean.valueOf(this.mLocation.isChecked()));
            this.mValueChanged = true;
        } else if (ALARM_KEY.equals(preference.getKey())) {
            updateCheckedChanges("background_change", "set_sync_alarm", Boolean.valueOf(this.mAlarm.isChecked()));
            this.mValueChanged = true;
        } else if (IDLE_NOTIFICATION_KEY.equals(preference.getKey())) {
            updateCheckedChanges("idle_enter", "set_idle_notification", Boolean.valueOf(this.mIdleNotification.isChecked()));
            this.mValueChanged = true;
        } else if (KEYGUARD_NOTIFICATION_KEY.equals(preference.getKey())) {
            updateCheckedChanges("idle_enter", "set_keyguard_notification", Boolean.valueOf(this.mKeyguardNotification.isChecked()));
            this.mValueChanged = true;
        }
        // Every click is reported as handled.
        return true;
    }

    /**
     * Added groups get the new-mode string as title; other groups get their name. The custom title
     * view carries ok and cancel. The display options turn on only the custom view and clear
     * title, home-as-up and logo.
     */
    private void setActionBar() {
        String title;
        if (this.mGroupType == MODE_TYPE_DEFAULT || this.mGroupType == MODE_TYPE_CUSTOM) {
            title = this.mGroupName;
        } else {
            title = getResources().getString(R.string.new_mode);
        }
        PowerModeEditorTitleView powerModeEditorTitleView = (PowerModeEditorTitleView) getLayoutInflater().inflate(R.layout.power_editor_action_bar, null);
        ButtonClickListener buttonClickListener = new ButtonClickListener(this, this, this.mGroupType);
        powerModeEditorTitleView.getOk().setText(android.R.string.ok);
        powerModeEditorTitleView.getOk().setOnClickListener(buttonClickListener);
        powerModeEditorTitleView.getCancel().setOnClickListener(buttonClickListener);
        powerModeEditorTitleView.getTitle().setText(title);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE
                            | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO);
            actionBar.setCustomView(powerModeEditorTitleView, new android.app.ActionBar.LayoutParams(
                    android.app.ActionBar.LayoutParams.MATCH_PARENT,
                    android.app.ActionBar.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * A new group is removed outright, and the flag is set so onStop commits the removal; other
     * groups get their snapshot back through restoreState, which commits on its own.
     */
    final void abandonChanges() {
        if (this.mGroupType == MODE_TYPE_ADD) {
            this.mValueChanged = true;
            this.mPowerModeProfile.removeGroupByID(this.mGroupId);
        } else {
            restoreState(this.mGroupId, this.mPowerModeProfile);
        }
        finish();
    }

    /**
     * Confirms discarding edits; ok runs abandonChanges and cancel simply closes the dialog.
     */
    final void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
        builder.setTitle(R.string.dialog_msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                PowerConfigureModeView.this.abandonChanges();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setOnCancelListener(null);
        builder.show();
    }
}
