/*
 * Drives per-app power modes using four built-in states (normal, keyguard, home, idle) plus custom
 * states loaded from a JSON profile. Every state is a PowerState whose processMessage hands off to
 * processCommonMessage. Screen and foreground events choose the target state. On entry a state
 * passes its id to nativeEnterModeById, and other events reach nativeTiggerEventByName by name.
 * Loading a profile rebuilds all states and package bindings under mPowerStateLock and restarts
 * the machine. It then replays the last known screen, foreground and full-screen status.
 * mStateMachineActionMask switches between three modes: full actions, fully disabled, or
 * transitions only while replaying.
 */
package com.miui.powerkeeper.statemachine;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface.IStateChangedListener;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.PowerKeeperManager.IPowerKeeperManagerCallback;
import com.miui.powerkeeper.TimeSpan;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.profile.ProfileConfig;
import com.miui.powerkeeper.utils.EventMessage;
import com.miui.powerkeeper.utils.IMessage;
import com.miui.powerkeeper.utils.Utils;
import com.miui.whetstone.WhetstoneConfig;
import com.miui.whetstone.WhetstoneManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerStateMachine extends StateMachine implements IPowerKeeperManagerCallback {
	
	public static final String TAG = "PowerKeeperStateMachine";
	/**
	 * Message codes for processCommonMessage, running 2 through 6 in declaration order.
	 */
	public static final int MSG_COMMON_EVENT = 2;
	public static final int MSG_STATE_MACHINE_ENABLE = MSG_COMMON_EVENT+1;
	public static final int MSG_STATE_MACHINE_DISABLE = MSG_STATE_MACHINE_ENABLE+1;
	public static final int MSG_EVENT_RESTORE_START = MSG_STATE_MACHINE_DISABLE+1;
	public static final int MSG_EVENT_RESTORE_END = MSG_EVENT_RESTORE_START+1;
	// 4000-4018 come through PowerStateMachineProxy (call, extreme power, video record)
	public static final int MSG_PROXY_EVENT_FIRST = 4000;
	public static final int MSG_PROXY_EVENT_LAST = 4018;

	// devices whose thermal game optimization is off by default; none in this build
	public static final boolean DEFAULT_OFF_DEVICES = false;
	
	/**
	 * Holds exactly one FLAG_ value at a time and is compared with ==, not tested as bits; it
	 * starts as FLAG_TRANSITION_ACTION. PowerState.enter and exit read it to decide whether native
	 * mode entry and listener callbacks run.
	 */
	int mStateMachineActionMask;
	private static final int FLAG_TRANSITION_ACTION = 1;
	private static final int FLAG_TRANSITION_DISABLED = 2;
	private static final int FLAG_TRANSITION_ONLY = 4; // while restoring events: transitions without state actions
	
	private ProfileConfig mProfileConfig;

	private PowerState mDefaultState;
	private PowerState mIdleState;
	private PowerState mKeyguardState;
	private PowerState mHomeState;
	private PowerStatus mCurrentStatus;
	private Context mContext;
	private PowerKeeperManager mPowerKeeperManager;
	
	/**
	 * Guards the rebuild in updateStateMachine against dump reading mAllPowerState while it
	 * changes.
	 */
	private Object mPowerStateLock = new Object();

	/**
	 * Maps state id to PowerState for each state built from the current profile; in this class it
	 * is read only by dump.
	 */
	private HashMap mAllPowerState = new HashMap();
	
	/**
	 * The list object itself is the lock for register, unregister and both notify methods.
	 */
	private List mStateChangedListeners = new ArrayList();

	private final SyncController mSyncController;
	private final ForceDozeController mForceDozeController;
	
    /**
     * Built-in states start with no event actions until a profile supplies them through
     * loadSystemPowerModeConfig.
     */
    public PowerStateMachine(String stateMachineName, Context context, PowerKeeperManager powerKeeperManager) {
    	super(stateMachineName);
    	mContext = context;
    	mPowerKeeperManager = powerKeeperManager;
    	mStateMachineActionMask = FLAG_TRANSITION_ACTION;
    	mIdleState = new PowerState(PowerState.POWER_MODE_IDLE, "idle_state");
    	mKeyguardState = new PowerState(PowerState.POWER_MODE_KEYGUARD, "keyguard_state");
    	mDefaultState = new PowerState(PowerState.POWER_MODE_DEFAULT, "normal_state");
    	mHomeState = new PowerState(PowerState.POWER_MODE_HOME, "home_state");
    	mCurrentStatus = new PowerStatus();
    	initStateMachine();
		mSyncController = new SyncController(mContext);
		mForceDozeController = new ForceDozeController(mContext);
    }

	@Override
	public void enableStateMachine(boolean enable) {
		if (enable) {
			sendMessage(MSG_STATE_MACHINE_ENABLE);
		} else {
			sendMessage(MSG_STATE_MACHINE_DISABLE);
		}
	}

	private void stopStateMachine() {
		stopInternal();
	}

	/**
	 * Registers the four built-in states and starts in normal_state. updateStateMachine adds
	 * custom states with addState before calling this.
	 */
	private void initStateMachine() {
    	addState(mDefaultState);
    	addState(mKeyguardState);
		addState(mHomeState);
    	addState(mIdleState);    	
    	setInitialState(mDefaultState);
    	start();
	}
    
	/**
	 * Packages in this state's primary list get the state as their primary state, and packages in
	 * the parsed list get it as their secondary state. A null from installPackage skips that
	 * package. A package listed under two states keeps whichever state is processed later in that
	 * slot.
	 */
	private void updatePackage(ProfileConfig config, PowerState _state) {
		// parse packages in state
		List<String> primaryList = config.getPrimaryPkgList(_state.mId);
		if (primaryList != null) {
			for (String pkg : primaryList) {
				PowerKeeperPackageInfo pi = mPowerKeeperManager.installPackage(pkg);
				if (pi != null) {
					pi.setPrimaryState(_state);
				}
			}
		}
		List<String> secondList = config.getParsedPkgList(_state.mId);
		if (secondList != null) {
			for (String pkg : secondList) {
				PowerKeeperPackageInfo pi = mPowerKeeperManager.installPackage(pkg);
				if (pi != null) {
					pi.setSecondState(_state);
				}
			}
		}
	}

	/**
	 * A null or empty profile leaves the running machine untouched. Otherwise the native config is
	 * updated, the machine is stopped, and the state map and package table are cleared before
	 * anything is rebuilt.
	 */
	public void updateStateMachine(ProfileConfig config) {
		if (config == null || config.getGroupCount() <= 0) {
			Log.w(TAG, "profile file nothing, do not update stateMachine");
			return;
		}
		synchronized (mPowerStateLock) {
			nativeUpdateConfig(config.getProfileConfigAbsolutePath());
			stopStateMachine();
			mAllPowerState.clear();
			mPowerKeeperManager.clearPackages();
			JSONArray jsonArray = config.getPowerGroup();
			int length = jsonArray.length();
			for(int i = 0 ; i < length ; i++) {
				PowerState _state = null;
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int groupType = jsonObject.getInt("group_type");
					// Type 0 reuses a built-in state, which initStateMachine adds again later;
					// type 1 creates a custom state and adds it here.
					if (groupType == 0) { // Set actions for system state
						_state = loadSystemPowerModeConfig(jsonObject);
					} else if (groupType == 1) { // Build new state jsonObject from profile
						_state = createCustomModeFromJSON(jsonObject);
						if (_state != null) {
							addState(_state);
						}
					} else {
						log("should not happen");
					}
					
				} catch (JSONException e) {
					// A malformed group is logged and left out; later groups still load.
					loge("updateStateMachine", e);
				}
				
				if (_state != null) {
					Utils.logd(TAG, "updateStateMachine before updatePackage _state:" +_state.mName + "_state.mId:" +_state.mId);
					updatePackage(config, _state);
					mAllPowerState.put(_state.mId, _state);
				}
			}
			// Restarts with the new states and only then queues the replay, so the replayed events
			// reach the rebuilt machine.
			initStateMachine();
			restoreEvents();
		}
	}
	
	/**
	 * Replays the saved status between RESTORE_START and RESTORE_END. Meanwhile the mask is
	 * FLAG_TRANSITION_ONLY, so the replayed events only move the state without rewriting
	 * mCurrentStatus or running event actions. The screen event is always posted after the
	 * foreground one, so replay ends in keyguard_state or idle_state. Example: screen on,
	 * foreground set and no full screen posts START, 100, 11, END. Nothing is replayed while the
	 * machine is disabled.
	 */
	private void restoreEvents() {
		if (mStateMachineActionMask != FLAG_TRANSITION_DISABLED) {
			sendMessage(MSG_EVENT_RESTORE_START);
			if (mCurrentStatus.mForeground != null) {
				sendMessage(MSG_COMMON_EVENT, new EventMessage(100, "foreground",new ComponentName[]{mCurrentStatus.mForeground}));
			}
			if (mCurrentStatus.mScreenOn) {
				sendMessage(MSG_COMMON_EVENT, new EventMessage(11));
			} else {
				sendMessage(MSG_COMMON_EVENT, new EventMessage(12));
			}
			if (mCurrentStatus.mFullScreen) {
				sendMessage(MSG_COMMON_EVENT, new EventMessage(1000));
			}
			sendMessage(MSG_EVENT_RESTORE_END);
		}
	}

	@Override
	public void logd(String msg) {
		if (Build.IS_DEBUGGABLE) {// only log on debuggable builds
			super.logd(msg);
		}
	}

	/**
	 * The event id alone chooses the branch. While the mask is FLAG_TRANSITION_ONLY, status fields
	 * are left alone so replayed events cannot overwrite them. Always returns true.
	 */
	private boolean processCommonEvent(IMessage eventMessage) {
		logd("eventMessage id:" + eventMessage.getId() + " name:" + eventMessage.getName());
		switch (eventMessage.getId()) {
        case 11: // screen on
        	if (mStateMachineActionMask != FLAG_TRANSITION_ONLY) {
				mCurrentStatus.updateScreenState(true);
        	}
        	// Moves to keyguard_state whatever app is in front, and calls the sync controller even
        	// during replay.
        	transitionTo(mKeyguardState);
			mSyncController.onScreenOn();
        	break;
        case 12: // screen off
        	if (mStateMachineActionMask != FLAG_TRANSITION_ONLY) {
				mCurrentStatus.updateScreenState(false);
        	}
        	transitionTo(mIdleState);
        	break;
        case 13: // screen off timeout
			// Clean-up runs only if the saved status still says screen off, and only for an
			// unnamed timeout event.
			if (!mCurrentStatus.mScreenOn) {
				if (eventMessage.getName() == null) {
					clearAppWhenScreenOffTimeOut(mContext);
					mSyncController.onScreenOffTimeout();
					mForceDozeController.onScreenOffTimeout();
				}
			}
			break;
		case 100: // foreground component changed
			// Acts only on exactly one ComponentName argument; any other argument list is ignored
			// with no transition.
			Object[] foreground = eventMessage.getArgs();
			if (foreground != null && foreground.length == 1 && foreground[0] != null && foreground[0] instanceof ComponentName) {
				String name = ((ComponentName)foreground[0]).getPackageName();
				if (mStateMachineActionMask != FLAG_TRANSITION_ONLY) {
					mCurrentStatus.updateForegroundComponent((ComponentName)foreground[0]);
				}
				PowerKeeperPackageInfo pi = mPowerKeeperManager.getPackageInfo(name);
				if (pi != null) {
					// A package known to the profile goes to its primary state, or else its
					// secondary one; unknown packages go to normal_state.
					transitionTo(pi.getState());
				} else {
					transitionTo(mDefaultState);
				}
			}
			break;
		default :
			if (mStateMachineActionMask != FLAG_TRANSITION_ONLY) {
				// 1000: full screen entered, 1001: full screen exited
				if (eventMessage.getId() == 1000) {
					mCurrentStatus.updateFullScreenState(true);
				} if (eventMessage.getId() == 1001) {
					mCurrentStatus.updateFullScreenState(false);
				}
			}
			// For all other ids, including proxy ids, actions run by event name and only when the
			// mask is FLAG_TRANSITION_ACTION.
			IState _state = getCurrentState();
			if (_state instanceof PowerState && mStateMachineActionMask == FLAG_TRANSITION_ACTION) {
				logd("handling event "+eventMessage.getName()+" in state "+_state.getName());
				nativeTiggerEventByName(eventMessage.getName());
			}
        	break;
		}
		return true;
	}
    /**
     * Shared by every PowerState, so handling does not depend on which state is current. Returns
     * HANDLED for every code, unknown ones included.
     */
    final boolean processCommonMessage(Message msg) {
    	switch (msg.what) {
        case MSG_COMMON_EVENT:
        	if (mStateMachineActionMask != FLAG_TRANSITION_DISABLED) {
				processCommonEvent((IMessage) msg.obj);
        	}
        	break;
        case MSG_STATE_MACHINE_ENABLE:
        	 mStateMachineActionMask = FLAG_TRANSITION_ACTION;
        	 // Enable and disable both reset to normal_state. Disable sets the mask first, so the
        	 // exit and enter of that transition run without native mode entry or listeners.
        	 transitionTo(mDefaultState);
        	 break;
        case MSG_STATE_MACHINE_DISABLE:
        	mStateMachineActionMask = FLAG_TRANSITION_DISABLED;
			transitionTo(mDefaultState);
       	 	break;
        case MSG_EVENT_RESTORE_START:
        	mStateMachineActionMask = FLAG_TRANSITION_ONLY;
        	break;
        case MSG_EVENT_RESTORE_END:
        	mStateMachineActionMask = FLAG_TRANSITION_ACTION;
        	// The replayed transitions entered this state with actions off, so enter is run again
        	// now that actions are on.
        	getCurrentState().enter();
        	break;
        default :
        	// proxy events are named by their id in the profile's event_actions
        	if (msg.what >= MSG_PROXY_EVENT_FIRST && msg.what <= MSG_PROXY_EVENT_LAST
        			&& mStateMachineActionMask != FLAG_TRANSITION_DISABLED) {
        		// Example: what 4005 becomes event id 4005 named "4005". It falls to the default
        		// branch of processCommonEvent and triggers the profile actions for "4005".
        		processCommonEvent(EventMessage.obtain(msg.what, String.valueOf(msg.what)));
        	}
        	break;
		}
		
        return HANDLED;
    }
    
    /**
     * Native hooks keyed by state id or event name; dump shows the time-in-state value divided by
     * 60.
     */
    static native int nativeEnterModeById(int _id);
    
    private static native int nativeUpdateConfig(String path);
    
    private static native int nativeTiggerEventByName(String str);
    
    public static native int nativeGetTimeInState(int id);
    
    public static native int nativeGetAverageCurrent(int id);

    /**
     * Replaces the event actions of the built-in state whose id equals group_id and returns that
     * state. Any other group_id gives null, as does any JSON error, and in both cases no state
     * changes. Each event_actions entry becomes one EventAction that pairs the event name with its
     * raw action_list. A null entry stops parsing and leaves the remaining slots null.
     */
    protected PowerState loadSystemPowerModeConfig(JSONObject jsonObject){
    	PowerState systemPowerMode = null;
    	try {
			int groupId = jsonObject.getInt("group_id");
			JSONArray eventActionsJsonArray = jsonObject.getJSONArray("event_actions");
			int length = eventActionsJsonArray.length();
			EventAction[] eventActions = new EventAction[length];
			for(int i = 0 ; i < length ; i++) {
				JSONObject eventActionsJsonObj = eventActionsJsonArray.getJSONObject(i);
				if(eventActionsJsonObj == null) {
					log("JSON config missed event_actions block");
					break;
				}
				
				String eventName = eventActionsJsonObj.getString("event_name");
				IMessage event = new EventMessage(eventName);
				JSONArray actionsJsonArray = eventActionsJsonObj.getJSONArray("action_list");
				EventAction eventAction = new EventAction(event, actionsJsonArray);
				eventActions[i] = eventAction;
			}
			if (groupId == PowerState.POWER_MODE_DEFAULT) {
				mDefaultState.updateActions(eventActions);
				systemPowerMode = mDefaultState;
			} else if (groupId == PowerState.POWER_MODE_IDLE) {
				mIdleState.updateActions(eventActions);
				systemPowerMode = mIdleState;
			} else if (groupId == PowerState.POWER_MODE_KEYGUARD) {
				mKeyguardState.updateActions(eventActions);
				systemPowerMode = mKeyguardState;
			} else if (groupId == PowerState.POWER_MODE_HOME) {
				mHomeState.updateActions(eventActions);
				systemPowerMode = mHomeState;
			}
		} catch (JSONException e) {
			Utils.loge(TAG, "loadSystemPowerModeConfig JSONException e:" + e.getMessage());
		}
    	return systemPowerMode;
    }
    
    /**
     * Builds a new state from group_id, group_name and event_actions in the same way as
     * loadSystemPowerModeConfig. A group_id of 0 or below gives null, as does any JSON error.
     */
    protected PowerState createCustomModeFromJSON(JSONObject jsonObject) {
    	PowerState state = null;
    	try {
			int groupId = jsonObject.getInt("group_id");
			String groupName = jsonObject.getString("group_name");
			JSONArray eventActionsJsonArray = jsonObject.getJSONArray("event_actions");
			if (groupId <= 0 || groupName == null || eventActionsJsonArray == null) {
				return state;
			} 
			int length = eventActionsJsonArray.length();
			EventAction[] eventActions = new EventAction[length];
			for(int i = 0 ; i < length ; i++) {
				JSONObject eventActionsJsonObj = eventActionsJsonArray.getJSONObject(i);
				if(eventActionsJsonObj == null) {
					Utils.loge(TAG, "JSON config missed event_actions block");
					break;
				}
				String eventName = eventActionsJsonObj.getString("event_name");
				IMessage event = new EventMessage(eventName);
				JSONArray actionsJsonArray = eventActionsJsonObj.getJSONArray("action_list");
				EventAction eventAction = new EventAction(event, actionsJsonArray);
				eventActions[i] = eventAction;
			}
			state = new PowerState(groupId, groupName, eventActions); 
			return state;
		} catch (JSONException e) {
			Utils.loge(TAG, "createCustomModeFromJSON JSONException e:" + e.getMessage());
		}
    	return null;
    }

	@Override
	public void sendEvent(IMessage eventMessage) {
		sendMessage(MSG_COMMON_EVENT, eventMessage);
	}

	@Override
	public Looper getLooper() {
		return getSMLooper();
	}

	@Override
	public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
		pw.println(mCurrentStatus.toString());
		pw.println("current powerState:" + getCurrentState().getName());
		pw.println("stateMachine action mask:" + mStateMachineActionMask);
		pw.println("PowerState Statistics:");
		synchronized (mPowerStateLock) {
			Iterator iterator = mAllPowerState.values().iterator();
			PowerState state;
			while (iterator.hasNext()) {
				state = (PowerState)iterator.next();
				pw.print(state.getName() + ":");
				pw.print("[average current: " + PowerStateMachine.nativeGetAverageCurrent(state.getId()) + "mA, ");
				pw.println("time in state: " + PowerStateMachine.nativeGetTimeInState(state.getId())/60 + "min" + "]");
			}
		}
		super.dump(fd, pw, args);
	}

	@Override
	public void notifyUpdatePowerProfile(String filePath, int profileOption) {
		ProfileConfig profileConfig = mPowerKeeperManager.createFromFile(filePath);
		if (profileConfig != null) {
			mProfileConfig = profileConfig;
			updateStateMachine(mProfileConfig);
		}
	}

	@Override
	public ProfileConfig getCurrentProfileConfig() {
		return mProfileConfig;
	}

	@Override
	public void registerStateChangedListener(IStateChangedListener listener) {
		synchronized (mStateChangedListeners) {
			if (!mStateChangedListeners.contains(listener)) {
				mStateChangedListeners.add(listener);
			}
		}
	}

	@Override
	public void unregisterStateChangedListener(IStateChangedListener listener) {
		synchronized (mStateChangedListeners) {
			if (mStateChangedListeners.contains(listener)) {
				mStateChangedListeners.remove(listener);
			}
		}
	}
	
	/**
	 * Calls listeners in registration order; PowerState calls this only while actions are on.
	 */
	final void notifyStateEnterListeners(PowerState state) {
		synchronized (mStateChangedListeners) {
			Iterator iterator = mStateChangedListeners.iterator();
			while (iterator.hasNext()) {
				((IStateChangedListener)iterator.next()).onStateEnter(state);
			}
		}
	}
	
	final void notifyStateExitListeners(PowerState state) {
		synchronized (mStateChangedListeners) {
			Iterator iterator = mStateChangedListeners.iterator();
			while (iterator.hasNext()) {
				((IStateChangedListener)iterator.next()).onStateExit(state);
			}
		}
	}
 
	/**
	 * Acts only when the cloud function screen_off_clean_app is on. Parameter 2 turns on
	 * night-only mode when it parses as true, and then cleaning happens only if
	 * TimeSpan.isCurrentNight holds. Parameter 1 is the clean type, default 2. Example: missing
	 * parameters clean with type 2 at any hour. Any exception, such as a non-numeric type, ends
	 * the attempt without a log.
	 */
	public void clearAppWhenScreenOffTimeOut(Context context) {
		Utils.logd(TAG, "screen off timeout, try to clear apps");
		try {
			if (CloudFunctionConfig.getFunctionEnabled(context, "screen_off_clean_app", false)) {
				String type = CloudFunctionConfig.getFunctionParameterAtIndex(context,
					"screen_off_clean_app", 2, "false");
				if (Boolean.parseBoolean(type) == false || TimeSpan.isCurrentNight()) {
					clearApp(Integer.parseInt(CloudFunctionConfig.getFunctionParameterAtIndex(context,
						"screen_off_clean_app", 1, "2")));
				} else {
					Log.d(TAG, "failed to clear app not in night");
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Passes an empty package list together with the type to deepClean.
	 */
	private void clearApp(int type) {
		Log.d(TAG, "clear app by type: " + type);
		ArrayList<String> pkgNames = new ArrayList<String>();
		WhetstoneManager.deepClean(new WhetstoneConfig(pkgNames, type));
	}

	/**
	 * Primary state of the package in the current profile, or null.
	 */
	public PowerState getPrimaryState(String packageName) {
		PowerKeeperPackageInfo pi = mPowerKeeperManager.getPackageInfo(packageName);
		return pi != null ? pi.getPrimaryState() : null;
	}

	/**
	 * The machine is shared with PowerKeeperManager: destroying the service's use of it turns its
	 * actions off, as a disabled machine.
	 */
	public void destroy() {
		enableStateMachine(false);
	}

	/**
	 * Deep clean of the apps left after a kill, as the screen-off clean does by default.
	 */
	public static void clearUnactiveApps(Context context) {
		Log.d(TAG, "clear unactive apps");
		WhetstoneManager.deepClean(new WhetstoneConfig(new ArrayList<String>(), 2));
	}

	public ForceDozeController getmForceDozeController() {
		return mForceDozeController;
	}

	/**
	 * Pairs an event with its unparsed action_list; PowerState.getEventIdex does the matching
	 * against incoming events.
	 */
	class EventAction {

		private JSONArray mActionlist;
		private IMessage mEvent;
		
		public EventAction(IMessage event, JSONArray actionlist) {
			mEvent = event;
			mActionlist = actionlist;
		}
		
		public IMessage getEvent() {
			return mEvent;
		}
		
		public JSONArray getActions() {
			return mActionlist;
		}
		
		public int getNumOfActions() {
			return mActionlist.length();
		}
		
	}

	/**
	 * Ids 0 to 3 are the built-in modes, and custom states take group_id from the profile. enter
	 * and exit reach native code and listeners only while the mask is FLAG_TRANSITION_ACTION.
	 */
	public class PowerState extends State {
		
		/**
		 * These equal the group_type values 0 and 1 tested in updateStateMachine.
		 */
		public static final int POWER_MODE_SYSTEM_DEFINE = 0;
		public static final int POWER_MODE_CUSTOM_DEFINE = 1;
		
		public static final int DEFAULT_ACTION_ID = 0;

		public static final int POWER_MODE_DEFAULT = 0;
		public static final int POWER_MODE_IDLE = 1;
		public static final int POWER_MODE_KEYGUARD = 2;
		public static final int POWER_MODE_HOME = 3;

		protected String mName = null;
		protected int mId = DEFAULT_ACTION_ID;
		protected EventAction[] mEventsActions;

		public PowerState(int id, String name,
				EventAction[] eventsActions) {
			super();
			mId = id;
			mName = name;
			mEventsActions = eventsActions;
		}
		
		public PowerState(int id, String name) {
			this(id, name, new EventAction[0]);
		}
		
		public int getId(){
			return mId;
		}

		public void updateActions(EventAction[] eventsActions) {
			mEventsActions = eventsActions;
		}
		
		/**
		 * Linear search for the first entry whose event the incoming message matches; returns -1
		 * when none does.
		 */
		public int getEventIdex(IMessage eventMessage) {
			for (int i = 0 ; i < mEventsActions.length ; i++) {
				if(eventMessage.match(mEventsActions[i].getEvent())) {
					return i;
				}
			}
			return -1;
		}
		
		public EventAction getEventActions(int index){
			// Returns null for an index at or past the end.
			if (mEventsActions.length > index) {
				return mEventsActions[index];
			}
			return null;
		}

		@Override
		public void enter() {
			Utils.logd(PowerStateMachine.TAG, mName + " entered");
			if(mStateMachineActionMask == FLAG_TRANSITION_ACTION) {
				// Native mode entry happens before the enter listeners are notified.
				PowerStateMachine.nativeEnterModeById(mId);
				notifyStateEnterListeners(this);
			}
		}
		
		@Override
		public void exit() {
			Utils.logd(PowerStateMachine.TAG, mName + " exited");
			if(mStateMachineActionMask == FLAG_TRANSITION_ACTION) {
				notifyStateExitListeners(this);
			}
		}
		
		@Override
		public boolean processMessage (Message msg) {
			return processCommonMessage(msg);
		}

		@Override
		public String getName() {
			return mName;
		}

	}

	/**
	 * Times a mode was entered and the seconds spent in it.
	 */
	public static class TimeStats {
		public int mTimes;
		public int mTotalSec;

		@Override
		public String toString() {
			return "times=" + mTimes + " totalSec=" + mTotalSec;
		}
	}

	/**
	 * Last known screen, full-screen and foreground status. processCommonEvent writes it outside
	 * replay, and restoreEvents reads it to rebuild state after a reload. It starts as screen off,
	 * not full screen and no foreground.
	 */
	class PowerStatus {
		boolean mScreenOn = false;
		boolean mFullScreen = false;
		ComponentName mForeground = null;
		
		public void updateScreenState(boolean screen) {
			mScreenOn =  screen;
		}
		
		public void updateFullScreenState(boolean full) {
			mFullScreen = full;
		}
		
		public void updateForegroundComponent(ComponentName name){
			mForeground = name;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("ScreenOn:");
			sb.append(mScreenOn);
			sb.append(", FullScreen:");
			sb.append(mFullScreen);
			sb.append(", Foreground:");
			sb.append(mForeground != null ? mForeground.toShortString() : "None");
			return sb.toString();
		}
	}
}
