package com.miui.powerkeeper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IInterface;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;

import com.miui.powerkeeper.powerchecker.PowerCheckerService;
import com.miui.powerkeeper.statemachine.PowerStateMachine;
import com.miui.powerkeeper.utils.Utils;
import com.miui.whetstone.IPowerKeeperPolicy;
import com.miui.whetstone.server.IWhetstoneActivityManager;
import com.miui.whetstone.server.PowerKeeperPolicyService;
import com.miui.whetstone.server.WhetstoneActivityManagerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The manager's jobs, reached as the app reaches them: PowerKeeperBackgroundService is created as
 * the app's start creates it, and that builds PowerKeeperManager and its parts.
 */
public abstract class ManagerJobsBase {
    protected Application mApp;
    protected WhetstoneActivityManagerService mWhetstone;
    protected final PowerKeeperPolicyService mRecording = new PowerKeeperPolicyService();
    protected boolean mCheckerBound;
    protected boolean mWakelocksBound;
    protected org.robolectric.android.controller.ServiceController<PowerKeeperBackgroundService> mService;
    private int mStartId;

    /** Android hands a start of the running background service its intent. */
    protected void startService(Intent intent) {
        mService.withIntent(intent).startCommand(0, ++mStartId);
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Utils.APP_CONTEXT = mApp; // as PowerKeeperApplication sets it
        // The owner user is up, as on a booted phone.
        shadowOf(mApp.getSystemService(android.os.UserManager.class)).setUserState(UserHandle.of(0),
                org.robolectric.shadows.ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        mWhetstone = new WhetstoneActivityManagerService() {
            @Override
            public IPowerKeeperPolicy getPowerKeeperPolicy() {
                return mRecording;
            }
        };
        ShadowServiceManager.addBinderService("whetstone.activity", IWhetstoneActivityManager.class, mWhetstone);
        // The system uid's packages, as on a phone.
        shadowOf(mApp.getPackageManager()).setPackagesForUid(Process.SYSTEM_UID, "android");
    }

    /** Android creates the services that the manager binds and hands their binders back. */
    protected void bindAppService(Class<? extends android.app.Service> cls) {
        android.app.Service service = Robolectric.buildService(cls).create().get();
        bindAs(cls, service.onBind(new Intent()));
    }

    protected void bindAs(Class<?> cls, android.os.IBinder binder) {
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent().setClass(mApp, cls),
                new android.content.ComponentName(mApp, cls), binder);
    }

    protected PowerKeeperManager startApp() {
        bindAppService(com.miui.powerkeeper.feedbackcontrol.FeedbackControlService.class);
        if (!mCheckerBound) {
            bindAppService(PowerCheckerService.class);
        }
        if (!mWakelocksBound) {
            bindAppService(WakelockManagerService.class);
        }
        mService = Robolectric.buildService(PowerKeeperBackgroundService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        return PowerKeeperManager.getInstance();
    }

    /** An installed app under its uid. */
    public static void install(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    protected static JSONObject group(int id, int type, String name, String... pkgs) throws Exception {
        JSONArray apps = new JSONArray();
        for (String pkg : pkgs) {
            apps.put(new JSONObject().put("package_name", pkg));
        }
        return new JSONObject().put("group_id", String.valueOf(id)).put("group_type", String.valueOf(type))
                .put("group_name", name).put("app_list", apps).put("event_actions", new JSONArray());
    }

    protected static List<String> groupNames(String profile) throws Exception {
        JSONArray groups = new JSONObject(profile).getJSONArray("power_group");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            names.add(groups.getJSONObject(i).getString("group_name"));
        }
        return names;
    }

    /** The package manager tells the registered package monitors of an installed package. */
    protected static void packageAdded(String pkg, int uid) throws Exception {
        packageChanged(Intent.ACTION_PACKAGE_ADDED, pkg, uid);
    }

    /** An uninstall: the package, then its uid, leave. */
    protected static void packageRemoved(String pkg, int uid) throws Exception {
        packageChanged(Intent.ACTION_PACKAGE_REMOVED, pkg, uid);
        packageChanged(Intent.ACTION_UID_REMOVED, pkg, uid);
    }

    private static void packageChanged(String action, String pkg, int uid) throws Exception {
        ShadowPackageMonitorPackageManager.sendPackageEvent(new Intent(action,
                android.net.Uri.fromParts("package", pkg, null))
                .putExtra(Intent.EXTRA_UID, uid).putExtra(Intent.EXTRA_USER_HANDLE, 0));
    }

    /** A binary event-log record as the native reader hands it on: header, tag, list payload. */
    protected static byte[] record(int tag, Object... values) {
        java.nio.ByteBuffer payload = java.nio.ByteBuffer.allocate(512).order(java.nio.ByteOrder.nativeOrder());
        payload.put((byte) 3).put((byte) values.length);
        for (Object value : values) {
            if (value instanceof Integer) {
                payload.put((byte) 0).putInt((Integer) value);
            } else {
                byte[] bytes = value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                payload.put((byte) 2).putInt(bytes.length).put(bytes);
            }
        }
        int length = payload.position();
        java.nio.ByteBuffer entry = java.nio.ByteBuffer.allocate(24 + length).order(java.nio.ByteOrder.nativeOrder());
        entry.putShort(0, (short) (4 + length));
        entry.putInt(20, tag);
        entry.position(24);
        entry.put(payload.array(), 0, length);
        return entry.array();
    }

    /** A binder named service whose interface answers nothing: the service is present. */
    protected static void addPresentService(String name) {
        ShadowServiceManager.addBinderService(name, IInterface.class, () -> null);
    }

    /** A system service whose call of that name answers as given; the others answer nothing. */
    public static <T extends android.os.IInterface> void addService(String name, Class<T> type, String call,
            java.util.function.Function<Object[], Object> answer) {
        T none = ReflectionHelpers.createNullProxy(type);
        org.robolectric.shadows.ShadowServiceManager.addBinderService(name, type, type.cast(
                java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                        (proxy, method, args) -> call.equals(method.getName())
                                ? answer.apply(args) : method.invoke(none, args))));
    }

    /**
     * The network service, whose interface observers are returned, and the VPN service, which
     * names the app as the owner of tun0.
     */
    protected static java.util.List<android.net.INetworkManagementEventObserver> vpnOnTun0(String owner) {
        java.util.List<android.net.INetworkManagementEventObserver> observers = new java.util.ArrayList<>();
        addService("network_management", android.os.INetworkManagementService.class, "registerObserver",
                args -> observers.add((android.net.INetworkManagementEventObserver) args[0]));
        com.android.internal.net.VpnConfig vpn = new com.android.internal.net.VpnConfig();
        vpn.user = owner;
        vpn.interfaze = "tun0";
        addService("vpn_management", android.net.IVpnManager.class, "getVpnConfig", args -> vpn);
        return observers;
    }

    /** Lets the power state machine start and handle what is queued for it. */
    protected void settle(PowerStateMachine machine) throws InterruptedException {
        for (int i = 0; i < 10 || (i < 50 && machine.getCurrentState() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(machine.getLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static String dump(PowerKeeperBackgroundService service, String... args) {
        java.io.StringWriter out = new java.io.StringWriter();
        java.io.PrintWriter writer = new java.io.PrintWriter(out);
        service.dump(null, writer, args);
        writer.flush();
        return out.toString();
    }

    /** A running process of the app, under a pid that no process of this machine has. */
    protected void runningProcess(String pkg, int uid) {
        android.app.ActivityManager.RunningAppProcessInfo process =
                new android.app.ActivityManager.RunningAppProcessInfo(pkg, 2147000, null);
        process.uid = uid;
        shadowOf(mApp.getSystemService(android.app.ActivityManager.class)).setProcesses(List.of(process));
    }
}
