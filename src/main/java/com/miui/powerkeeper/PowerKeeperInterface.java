/*
 * Defines how power-management components report events to each other. Listener interfaces name
 * the events, and Callback classes pair a listener with an android.os.Handler. Register and
 * Interface types accept those callbacks, and several also answer a direct query about current
 * state. A caller builds a Callback, passes it to the matching register method, and later passes
 * it to the unregister method to stop hearing events. Every Callback class only holds public
 * mutable fields and sets or nulls them; nothing here posts to a Handler or calls a listener.
 * Three registers (notification, freeze, power state) take the bare listener with no Handler.
 */
package com.miui.powerkeeper;

import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.miui.powerkeeper.statemachine.PowerStateMachine;
import java.util.Map;

/**
 * Declares no members of its own. The listener, register and callback types are its nested types.
 */
public class PowerKeeperInterface {
    /**
     * Holds the pair a caller passes to IAlarmHappenRegister. Both fields are public and mutable,
     * so a holder can be filled again after clearStatus. The Handler is only stored next to the
     * listener and is never used inside this class.
     */
    public static class AlarmHappenCallback {
        public Handler handler;
        public IAlarmHappenListener listener;

        public AlarmHappenCallback(Handler handler, IAlarmHappenListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * The no-argument form leaves both fields null through clearStatus, which matches Java's
         * default for reference fields. Such a holder carries no listener until its fields are
         * assigned.
         */
        public AlarmHappenCallback() {
            this.clearStatus();
        }

        /**
         * Nulls the Handler and listener so the holder keeps no reference to either, and the same
         * object can then be refilled through its public fields.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    /**
     * Pairs an IAppActiveChangedListener with a Handler for IAppActiveCheckInterface, using the
     * same set-or-clear pattern as AlarmHappenCallback.
     */
    public static class AppActiveChangedCallback {
        public Handler handler;
        public IAppActiveChangedListener listener;

        public AppActiveChangedCallback(Handler handler, IAppActiveChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }


        public AppActiveChangedCallback() {
            this.clearStatus();
        }

        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    /**
     * Holder for IAppRuleCheckInterface; it follows the same set-or-clear pattern as the other
     * Callback classes.
     */
    public static class AppRuleChangedCallback {
        public Handler handler;

        public IAppRuleChangedListener listener;

        public AppRuleChangedCallback(Handler handler, IAppRuleChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }


        public AppRuleChangedCallback() {
            this.clearStatus();
        }

        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    /**
     * Unlike the other holders, this one has two listener fields for two battery listener shapes:
     * five ints go through listener and six go through statusListener.
     */
    public static class BatteryChangedCallback {
        public Handler handler;
        public IBatteryChangedListener listener;
        public BatteryStatusCallback statusListener;

        /**
         * Sets listener and leaves statusListener null, so code that reads this holder has to
         * handle either field being null.
         */
        public BatteryChangedCallback(Handler handler, IBatteryChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Sets statusListener and leaves listener null. Both two-argument constructors take an
         * unrelated interface as the second parameter, so new BatteryChangedCallback(handler,
         * null) fails to compile as ambiguous; the null must be cast to one interface type. A
         * BatteryStatusListener argument picks this constructor, because that type extends
         * BatteryStatusCallback.
         */
        public BatteryChangedCallback(Handler handler, BatteryStatusCallback statusListener) {
            this.handler = handler;
            this.statusListener = statusListener;
        }

        public BatteryChangedCallback() {
            this.clearStatus();
        }

        /**
         * Clears all three fields, statusListener included, so a reused holder cannot keep an old
         * listener of either shape.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
            this.statusListener = null;
        }
    }

    /**
     * The cloud listener takes no arguments, so this holder carries just the Handler and a
     * signal-only listener.
     */
    public static class CloudUpdateCallback {
        public Handler handler;
        public ICloudUpdateListener listener;

        public CloudUpdateCallback(Handler handler, ICloudUpdateListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public CloudUpdateCallback() {
            this.clearStatus();
        }

        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    /**
     * Groups three feedback listeners under one Handler. Any of them may be null, because the
     * constructor stores whatever it is given and clearStatus nulls all four fields.
     */
    public static class FeedBackCallback {
        public IFeedBackBatteryListener batteryListener;
        public IFeedBackNetworkListener networkListener;
        public IFeedBackGoogleNetworkListener googleNetworkListener;
        public Handler handler;

        public FeedBackCallback(Handler handler, IFeedBackBatteryListener batteryListener, IFeedBackNetworkListener networkListener, IFeedBackGoogleNetworkListener googleNetworkListener) {
            this.handler = handler;
            this.batteryListener = batteryListener;
            this.networkListener = networkListener;
            this.googleNetworkListener = googleNetworkListener;
        }

        public FeedBackCallback() {
            this.clearStatus();
        }

        public void clearStatus() {
            this.handler = null;
            this.batteryListener = null;
            this.networkListener = null;
            this.googleNetworkListener = null;
        }
    }

    /**
     * Holder for the foreground-activities register; it has the same shape as the other holders
     * but a distinct type, so each register accepts only its own callback.
     */
    public static class ForegroundActivitiesChangedCallback {
        public Handler handler;
        public IForegroundActivitiesChangedListener listener;

        public ForegroundActivitiesChangedCallback(Handler handler, IForegroundActivitiesChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public ForegroundActivitiesChangedCallback() {
            this.clearStatus();
        }

        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    /**
     * Same shape as ForegroundActivitiesChangedCallback but for the pre-task listener. The
     * separate type keeps the two registers from accepting each other's callbacks.
     */
    public static class ForegroundPreTaskChangedCallback {
        public Handler handler;
        public IForegroundPreTaskChangedListener listener;

        public ForegroundPreTaskChangedCallback(Handler handler, IForegroundPreTaskChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public ForegroundPreTaskChangedCallback() {
            this.clearStatus();
        }

        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    public interface IAlarmHappenListener {
        void onAlarmHappen(long triggerAtMillis);
    }

    /**
     * Register and unregister take the same Callback type, so a caller keeps the object it
     * registered in order to hand it back later.
     */
    public interface IAlarmHappenRegister {
        void registerAlarmHappenListener(AlarmHappenCallback callback);

        void unregisterAlarmHappenListener(AlarmHappenCallback callback);
    }

    /**
     * active is true while AppActiveChecker counts the uid as active.
     */
    public interface IAppActiveChangedListener {
        void onAppActiveChange(int uid, boolean active);
    }

    /**
     * Combines four things: a per-uid policy Bundle that can be read and written, listener
     * registration, an enable/disable switch, and a direct query of one uid's active state.
     * getAppActive lets a caller read the current value without waiting for a change event.
     */
    public interface IAppActiveCheckInterface {
        Bundle getUidPolicy(int uid);

        void setUidPolicy(int uid, Bundle bundle);

        void registerAppActiveChangeListener(AppActiveChangedCallback callback);

        void unregisterAppActiveChangeListener(AppActiveChangedCallback callback);

        void enable();

        void disable();

        boolean getAppActive(int uid);
    }

    public interface IAppRuleChangedListener {
        void onAppRuleChange(int uid, int rule);
    }

    /**
     * Mirrors IAppActiveCheckInterface but reports an int rule instead of a boolean. getAppsRule
     * answers for a whole int[] of uids in one call and returns a SparseIntArray.
     */
    public interface IAppRuleCheckInterface {
        Bundle getUidPolicy(int uid);

        void setUidPolicy(int uid, Bundle bundle);

        void registerAppRuleChangeListener(AppRuleChangedCallback callback);

        void unregisterAppRuleChangeListener(AppRuleChangedCallback callback);

        void enable();

        void disable();

        int getAppRule(int uid);

        SparseIntArray getAppsRule(int[] uids);
    }

    /**
     * Delivers five ints per change, in the order BatteryStateObserver sends them: status, health,
     * level, temperature (whole degrees) and plugged.
     */
    public interface IBatteryChangedListener {
        void onBatteryChanged(int status, int health, int level, int temperature, int plugged);
    }

    /**
     * Accepts a BatteryChangedCallback whose listener or statusListener is set, so one register
     * serves both battery listener shapes.
     */
    public interface IBatteryChangedRegister {
        void registerBatteryChangedListener(BatteryChangedCallback callback);

        void unregisterBatteryChangedListener(BatteryChangedCallback callback);
    }

    public interface ICloudUpdateListener {
        void onCloudUpdate();
    }

    public interface ICloudUpdateRegister {
        void registerCloudUpdateListener(CloudUpdateCallback callback);

        void unregisterCloudUpdateListener(CloudUpdateCallback callback);
    }

    /**
     * Each feedback listener has a pair of no-argument methods, one for each direction of a
     * transition. The current side is read from IFeedBackInterface.
     */
    public interface IFeedBackBatteryListener {
        void batteryCoolDown();

        void batteryBecomeHeat();
    }

    public interface IFeedBackGoogleNetworkListener {
        void googleNetworkConnected();

        void googleNetworkDisconnect();
    }

    /**
     * Besides registration, gives three boolean queries for current network, battery-heat and
     * Google-network state, one for each listener kind in FeedBackCallback. A caller can therefore
     * read the state at registration instead of waiting for the next transition.
     */
    public interface IFeedBackInterface {
        public void registerFeedBackListener(FeedBackCallback callback);

        public void unregisterFeedBackListener(FeedBackCallback callback);

        public boolean isNetworkConnected();

        public boolean isBatteryHeat();

        public boolean isGoogleNetworkConnected();
    }

    public interface IFeedBackNetworkListener {
        void networkReconnectToInternet();

        void networkDisconnectFromInternet();
    }

    public interface IForegroundActivitiesChangedListener {
        public void onForegroundActivitiesChanged(int uid, boolean isForeground);
    }

    /**
     * isUidForeground gives a direct per-uid query alongside the change events.
     */
    public interface IForegroundActivitiesChangedRegister {
        public void registerForegroundActivitiesChangedListener(ForegroundActivitiesChangedCallback callback);

        public void unregisterForegroundActivitiesChangedListener(ForegroundActivitiesChangedCallback callback);

        public boolean isUidForeground(int uid);
    }

    public interface IForegroundPreTaskChangedListener {
        public void onForegroundPreTaskChanged(int uid, boolean isForeground);
    }

    /**
     * Same pattern as IForegroundActivitiesChangedRegister, with its own callback type and per-uid
     * query.
     */
    public interface IForegroundPreTaskChangedRegister {
        public void registerForegroundPreTaskChangedListener(ForegroundPreTaskChangedCallback callback);

        public void unregisterForegroundPreTaskChangedListener(ForegroundPreTaskChangedCallback callback);

        public boolean isUidForegroundPreTask(int uid);
    }

    /**
     * The user whose input method changed and the uid of its new input method.
     */
    public interface IIMEChangedListener {
        public void onIMEChange(int userId, int uid);
    }

    /**
     * Besides register and unregister, getCurrentIME lets a caller read a current int value
     * directly instead of waiting for onIMEChange.
     */
    public interface IIMECheckRegister {
        public void registerIMEChangeListener(IMEChangedCallback callback);

        public void unregisterIMEChangeListener(IMEChangedCallback callback);

        public int getCurrentIME(int uid);
    }

    public static class IMEChangedCallback {
        public Handler handler;
        public IIMEChangedListener listener;

        public IMEChangedCallback(Handler handler, IIMEChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public IMEChangedCallback() {
            this.clearStatus();
        }

        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    public interface INavigatingChangedListener {
        void onNavigatingChange(int uid, boolean isNavigating);
    }

    /**
     * getNavigatingUids returns navigating state as a SparseBooleanArray, an int-to-boolean map,
     * rather than through callbacks.
     */
    public interface INavigatingRecognizeInterface {
        void registerNavigatingChangedListener(NavigatingChangedCallback callback);

        void unregisterNavigatingChangedListener(NavigatingChangedCallback callback);

        SparseBooleanArray getNavigatingUids();
    }

    public interface INotificationListener {
        public void onNotificationPosted(StatusBarNotification sbn);

        public void onNotificationRemoved(StatusBarNotification sbn);
    }

    /**
     * Takes the listener directly with no Handler, so the listener has no way to name the thread
     * its two methods run on.
     */
    public interface INotificationRegister {
        public void registerNotificationListener(INotificationListener listener);

        public void unregisterNotificationListener(INotificationListener listener);
    }

    /**
     * onRegistered carries no state. onUserReadyPackageAdded delivers a whole Map<String, Integer>
     * for one user at once, the same type getPackageUidsMap returns. The other three methods each
     * report a single change, and onUidRemoved carries no package name.
     */
    public interface IPackageManagerListener {
        void onRegistered();

        void onUserReadyPackageAdded(int userId, Map<String, Integer> packageUids);

        void onPackageAdded(int userId, String packageName, int uid);

        void onPackageRemoved(int userId, String packageName, int uid);

        void onUidRemoved(int userId, int uid);
    }

    /**
     * getPackageUidsMap lets a caller fetch a user's whole map on demand, in the same form
     * onUserReadyPackageAdded delivers it.
     */
    public interface IPackageManagerRegister {
        public void registerPackageChangedListener(PackageManagerCallback callback);

        public void unregisterPackageChangedListener(PackageManagerCallback callback);

        public Map<String, Integer> getPackageUidsMap(int userId);
    }

    public interface IProcessDiedListener {
        void onProcessDiedListener(int uid, int pid);
    }

    /**
     * Registers ProcessDiedCallback holders. The listener method receives both the uid and the pid
     * of the process.
     */
    public interface IProcessDiedRegister {
        void registerProcessDiedListener(ProcessDiedCallback callback);

        void unregisterProcessDiedListener(ProcessDiedCallback callback);
    }

    /**
     * onRegistered carries the screen state, so a listener learns the starting value as well as
     * later changes. isScreenOn on the register gives the same kind of value on demand.
     */
    public interface IScreenChangedListener {
        void onRegistered(boolean isScreenOn);

        void onScreenChanged(boolean isScreenOn);
    }

    public interface IScreenChangedRegister {
        void registerScreenChangedListener(ScreenChangedCallback callback);

        void unregisterScreenChangedListener(ScreenChangedCallback callback);

        boolean isScreenOn();
    }

    public interface IUserCheckRegister {
        void registerUserStatusChangeListener(UserStatusChangedCallback callback);

        void unregisterUserStatusChangeListener(UserStatusChangedCallback callback);
    }

    /**
     * Four independent events, each keyed by userId with its own boolean flag. Any implementer
     * must provide all four methods, even if it cares about only one.
     */
    public interface IUserStatusChangedListener {
        void onUserRunningStatusChange(int userId, boolean started);

        void onUserForegroundStatusChange(int userId, boolean started);

        void onUserEnableStatusChange(int userId, boolean enabled);

        void onXSpaceStatusChange(int userId, boolean isInXSpace);
    }

    /**
     * widgetIds is a boxed Integer[], the same type getCurrentWidgets returns, so unlike an int[]
     * its elements can be null.
     */
    public interface IWidgetChangedListener {
        void onWidgetChange(int uid, Integer[] widgetIds);
    }

    public interface IWidgetCheckRegister {
        void registerWidgetChangeListener(WidgetChangedCallback callback);

        void unregisterWidgetChangeListener(WidgetChangedCallback callback);

        Integer[] getCurrentWidgets(int uid);
    }

    /**
     * Holder for INavigatingRecognizeInterface, following the same set-or-clear pattern as the
     * other Callback classes.
     */
    public static class NavigatingChangedCallback {
        public Handler handler;
        public INavigatingChangedListener listener;

        public NavigatingChangedCallback(Handler handler, INavigatingChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public NavigatingChangedCallback() {
            this.clearStatus();
        }

        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    /**
     * The single Handler travels with the listener and is shared by all five
     * IPackageManagerListener methods.
     */
    public static class PackageManagerCallback {
        public Handler handler;
        public IPackageManagerListener listener;

        public PackageManagerCallback(Handler handler, IPackageManagerListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public PackageManagerCallback() {
            this.clearStatus();
        }

        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    /**
     * Holder for IProcessDiedRegister with the usual public Handler and listener fields.
     */
    public static class ProcessDiedCallback {
        public Handler handler;
        public IProcessDiedListener listener;

        public ProcessDiedCallback(Handler handler, IProcessDiedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public ProcessDiedCallback() {
            this.clearStatus();
        }

        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    /**
     * A ScreenStateListener can be stored in the listener field, because that type extends
     * IScreenChangedListener.
     */
    public static class ScreenChangedCallback {
        public Handler handler;
        public IScreenChangedListener listener;

        public ScreenChangedCallback(Handler handler, IScreenChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public ScreenChangedCallback() {
            this.clearStatus();
        }

        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    /**
     * Holder for IUserCheckRegister. One Handler serves all four user-status methods of its
     * listener.
     */
    public static class UserStatusChangedCallback {
        public Handler handler;
        public IUserStatusChangedListener listener;

        public UserStatusChangedCallback(Handler handler, IUserStatusChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public UserStatusChangedCallback() {
            this.clearStatus();
        }

        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    /**
     * Holder for IWidgetCheckRegister with the usual public fields and clearStatus reset.
     */
    public static class WidgetChangedCallback {
        public Handler handler;
        public IWidgetChangedListener listener;

        public WidgetChangedCallback(Handler handler, IWidgetChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public WidgetChangedCallback() {
            this.clearStatus();
        }

        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    /**
     * The six-value battery listener. Values come in the order BatteryStateObserver sends them:
     * status, health, level, temperature (whole degrees), plugged, voltage (mV).
     */
    public interface BatteryStatusCallback {
        /**
         * The first five parameters match IBatteryChangedListener in name and order, so the two
         * battery shapes differ only by the trailing voltage value.
         */
        void onBatteryChanged(int status, int health, int level, int temperature, int plugged,
                int voltage);
    }

    /**
     * The same six-value battery listener under the name most callers use.
     */
    public interface BatteryStatusListener extends BatteryStatusCallback {
    }

    /**
     * A screen listener under the name some callers use; it hears what IScreenChangedListener
     * hears.
     */
    public interface ScreenStateListener extends IScreenChangedListener {
    }

    /**
     * enter tells whether the scenario starts or ends; scenario is the scenario's type.
     */
    public interface IScenarioChangedListener {
        void onScenarioChanged(boolean enter, int scenario);
    }

    /**
     * Accepts ScenarioChangedCallback holders in the same register and unregister pattern as the
     * other Handler-based registers.
     */
    public interface IScenarioChangedRegister {
        void registerScenarioChangedListener(ScenarioChangedCallback callback);

        void unregisterScenarioChangedListener(ScenarioChangedCallback callback);
    }

    /**
     * Pairs a scenario listener with its Handler. This class only stores them.
     */
    public static class ScenarioChangedCallback {
        public Handler handler;
        public IScenarioChangedListener listener;

        public ScenarioChangedCallback(Handler handler, IScenarioChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public ScenarioChangedCallback() {
            this.clearStatus();
        }

        /**
         * Nulls both fields; the no-argument constructor relies on this to start empty.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    /**
     * Freeze events: the uids just frozen, and the reason all were thawed.
     */
    public interface IFreezeListener {
        /**
         * One onFreezeUid call can report several uids at once, while onThawAll names no uids at
         * all.
         */
        void onFreezeUid(int[] uids);

        void onThawAll(String reason);
    }

    /**
     * Takes the bare listener with no Handler, like INotificationRegister and
     * IStateChangedRegister.
     */
    public interface IFreezeRegister {
        void registerFreezeListener(IFreezeListener listener);

        void unregisterFreezeListener(IFreezeListener listener);
    }

    /**
     * A uid starts or stops running a foreground service.
     */
    public interface IForegroundServiceChangedListener {
        void onForegroundServiceChanged(int uid, boolean isForeground);
    }

    /**
     * Pairs a foreground-service listener with its Handler. This class only stores them.
     */
    public static class ForegroundServiceChangedCallback {
        public Handler handler;
        public IForegroundServiceChangedListener listener;

        public ForegroundServiceChangedCallback(Handler handler,
                IForegroundServiceChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Starts with both fields null; they must be assigned before the holder carries a
         * listener.
         */
        public ForegroundServiceChangedCallback() {
            this.clearStatus();
        }

        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }

    /**
     * The sleep-mode listener: enabled is true when the phone enters sleep mode.
     */
    public interface SleepModeListener {
        void onSleepMode(boolean enabled);
    }

    /**
     * Each PowerStateMachine.PowerState is reported at both edges, once on entry and once on exit,
     * so a listener sees where every state begins and ends.
     */
    public interface IStateChangedListener {
        void onStateEnter(PowerStateMachine.PowerState state);

        void onStateExit(PowerStateMachine.PowerState state);
    }

    public interface IStateChangedRegister {
        /**
         * Like IFreezeRegister, takes the listener itself with no Callback holder or Handler.
         */
        void registerStateChangedListener(IStateChangedListener listener);

        void unregisterStateChangedListener(IStateChangedListener listener);
    }
}
