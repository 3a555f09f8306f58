/*
 * Binds the app to the Play Store in-app billing service and passes the binder, with the activity
 * given to connect, to the injected IapService. connect binds only when not already bound.
 * onServiceConnected wraps the binder and initialises the IAP service. disconnect unbinds and
 * clears the binder, and it also runs when the system drops the service. Purchase results are
 * forwarded to the same service.
 */
package uk.co.norralio.mobileapp.cola.shop.register.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import javax.inject.Inject;

import roboguice.RoboGuice;

import uk.co.norralio.mobileapp.cola.shop.register.till.IapService;
import uk.co.norralio.mobileapp.cola.shop.register.till.impl.IapServiceImpl;

public class GoogleEndPointConnection implements ServiceConnection {
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private Activity mActivity = null;

    private IInAppBillingService mService;

    @Inject private IapService mIapService;

    private boolean mServiceBound = false;

    public GoogleEndPointConnection(Context context) {
        // Fills the @Inject field; mIapService is later cast to IapServiceImpl, so the injector
        // must supply that class.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
        ((IapServiceImpl) mIapService).initialise(mActivity, mService);

        // Set only here, so isServiceReady stays false from the bindService call until the binder
        // arrives.
        mServiceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        disconnect();
    }

    public void connect(Activity activity) {
        if(!mServiceBound) {
            mActivity = activity;
            Intent serviceIntent = new Intent(BIND_ACTION);
            // Limits the implicit bind action to the Play Store package.
            serviceIntent.setPackage("com.android.vending");
            mActivity.getApplicationContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            Log.d("GoogleEndPointConnection", "Connection: connect" + GoogleEndPointConnection.class.getSimpleName());
        }
    }

    public void disconnect() {
        Log.d("GoogleEndPointConnection", "Connection: disconnect" + GoogleEndPointConnection.class.getSimpleName());
        if(mServiceBound) {
            // Unbinds through the same application context used for binding, reached via the
            // activity stored by connect.
            mActivity.getApplicationContext().unbindService(this);
            mServiceBound = false;
        }

        if(mService != null) {
            mService = null;
        }
    }

    public boolean isServiceReady() {
        return mServiceBound;
    }

    public void processPurchaseResponse(int requestCode, Bundle data) {
        ((IapServiceImpl) mIapService).processPurchaseResponse(requestCode, data);
    }
}
