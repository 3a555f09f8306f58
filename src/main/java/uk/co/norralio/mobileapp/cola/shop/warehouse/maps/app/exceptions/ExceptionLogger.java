package uk.co.norralio.mobileapp.cola.shop.warehouse.maps.app.exceptions;

import android.util.Log;

import javax.inject.Inject;

/**
 * A logger for exceptions.
 * It always delegates the real output of the strings to the Android Log class.
 */
public final class ExceptionLogger {

    /**
     * This default prints to standard output; it stays in use until another dispatcher is
     * assigned.
     */
    @Inject
    static NotificationDispatcher sDispatcher = new NotificationDispatcher() {

        @Override
        public void postNotification(String pMessage) {
            // The one-argument form falls back to a fixed title before delegating.
            postNotification("MapFinder: ", pMessage);
        }

        @Override
        public void postNotification(String pTitle, String pMessage) {
            System.out.println("Title: " + pTitle + ", " + pMessage);
        }

    };

    private ExceptionLogger() {
        super();
    }

    /**
     * Send an exception message to the log.
     * @param pTag The tag of the log entry
     * @param pMessage The message
     * @param pThrowable the throwable
     * @return The number of bytes written
     */
    public static int e(final String pTag, final String pMessage,
                        final Throwable pThrowable) {
        return
                Log.e(pTag, pMessage, pThrowable);
    }

    /**
     * Delegates to whichever dispatcher is currently held in the static field.
     */
    public static void postNotification(final String pMessage) {
        sDispatcher.postNotification(pMessage);
    }

    public static void postNotification(final String pTitle, final String pMessage) {
        sDispatcher.postNotification(pTitle, pMessage);
    }

    /**
     * Send an exception message to the log.
     * @param pTag The tag of the log entry
     * @param pMessage The message
     * @return The number of bytes written
     */
    public static int e(final String pTag, final String pMessage) {
        return
                Log.e(pTag, pMessage);
    }

}
