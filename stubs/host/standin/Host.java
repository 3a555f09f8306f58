// Stands in for what surrounds the app on a phone: starts the local server for the app's hosts,
// sets the device state, binds the store's billing service, and does the system's part for the
// app's own services (declared in its manifest): creates them and answers binds with their
// binders, and hands them the intents of startService (Robolectric does neither by itself).
package standin;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private static PlayStoreBilling sBilling;
    private static final Map<String, Service> sServices = new HashMap<>();
    private static int sStartId;

    private Host() {
    }

    /** Call before the app's first activity starts. */
    public static void setUp(Application app) throws Exception {
        HostServer.start();
        HostDownloadManager.reset();
        Device.setUp(app);
        // Targeting SDK 22, the app is granted its manifest's permissions at install.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // As on Android, unbinding a service calls no onServiceDisconnected (Robolectric's does).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        sBilling = new PlayStoreBilling(app.getPackageName());
        Intent bind = new Intent(PlayStoreBilling.BIND_ACTION).setPackage(PlayStoreBilling.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PlayStoreBilling.PACKAGE, "com.android.vending.billing.InAppBillingService"), sBilling);
        sServices.clear();
        ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo service : services == null ? new ServiceInfo[0] : services) {
            // Every declared service is created here, before anything binds or starts it, unlike
            // Android, which creates a service only on its first bind or start.
            bindOwnService(app, Class.forName(service.name).asSubclass(Service.class));
        }
    }

    public static PlayStoreBilling billing() {
        return sBilling;
    }

    /** Creates one of the app's services and answers binds of its intent with its binder. */
    public static <T extends Service> T bindOwnService(Application app, Class<T> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                service.onBind(intent));
        sServices.put(serviceClass.getName(), service);
        return service;
    }

    /** Hands the intents the app has passed to startService to its services' onStartCommand. */
    public static void deliverStartedServices(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = intent.getComponent() == null ? null : sServices.get(intent.getComponent().getClassName());
            if (service != null) {
                service.onStartCommand(intent, 0, ++sStartId);
            }
        }
    }
}
