package com.miui.powerkeeper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part for the app's services under Robolectric, which records starts and binds but
 * creates no service: one instance per declared service, created on its first start or bind.
 * A bind gets a binder whose local interface is the service's own binder, created when the
 * connection first asks for it.
 */
final class ServiceHost {
    private final Application mApp;
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    private final List<String> mStarted = new ArrayList<>();

    ServiceHost(Application app) throws Exception {
        mApp = app;
        ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services;
        if (services == null) {
            return;
        }
        for (ServiceInfo info : services) {
            ComponentName component = new ComponentName(info.packageName, info.name);
            Intent bind = new Intent().setComponent(component);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component,
                    new Binder() {
                        @Override
                        public IInterface queryLocalInterface(String descriptor) {
                            IBinder binder = service(component).onBind(bind);
                            return binder == null ? null : binder.queryLocalInterface(descriptor);
                        }
                    });
        }
    }

    /** The running instance of the service, created when it is not running yet. */
    @SuppressWarnings("unchecked")
    Service service(ComponentName component) {
        ServiceController<? extends Service> controller = mServices.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> cls =
                        (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(cls, new Intent().setComponent(component));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            mServices.put(component.getClassName(), controller);
            controller.create();
        }
        return controller.get();
    }

    /** Starts, in order, each service whose start the app recorded, until none is left. */
    void startRecordedServices() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            service(component);
            mServices.get(component.getClassName()).withIntent(intent).startCommand(0, mStarted.size() + 1);
            shadowOf(Looper.getMainLooper()).idle();
            mStarted.add(component.getShortClassName()
                    + (intent.getAction() != null ? " (" + intent.getAction() + ")" : ""));
        }
    }

    List<String> started() {
        return mStarted;
    }

    List<String> running() {
        return new ArrayList<>(mServices.keySet());
    }
}
