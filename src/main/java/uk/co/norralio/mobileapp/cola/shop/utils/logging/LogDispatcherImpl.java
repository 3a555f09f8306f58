/*
 * Forwards each LogDispatcher call to the matching android.util.Log level, with the caller as the
 * tag. Every method returns 0 in place of the value Log itself returns.
 */
package uk.co.norralio.mobileapp.cola.shop.utils.logging;

import android.util.Log;

/**
 * Android-specific implementation that logs through android.util.Log.
 */
public class LogDispatcherImpl implements LogDispatcher {

    @Override
    public int error(String caller, String msg) {
        Log.e(caller, msg);
        return 0;
    }

    @Override
    public int error(String caller, String msg, Throwable tr) {
        Log.e(caller, msg, tr);
        return 0;
    }

    @Override
    public int debug(String caller, String msg) {
        Log.d(caller, msg);
        return 0;
    }

    @Override
    public int debug(String caller, String msg, Throwable tr) {
        Log.d(caller, msg, tr);
        return 0;
    }

}
