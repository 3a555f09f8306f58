/*
 * Sends error logging through a static LogDispatcher field that is marked for injection; until it
 * is replaced, an anonymous default prints to standard output. The debug methods return -1
 * straight away and never reach the dispatcher. Callers use only the static methods, since the
 * constructor is private.
 */
package uk.co.norralio.mobileapp.cola.shop.utils.logging;

import javax.inject.Inject;

/**
 * Static wrapper around the injected logging dispatcher.
 */
public final class DebugLogger {

    /**
     * The default dispatcher prints the tag and message and returns 0. Its Throwable overloads
     * print the same line and drop the throwable.
     */
    @Inject
    static LogDispatcher sDispatcher = new LogDispatcher() {
        @Override
        public int debug(String tag, String msg) {
            System.out.println("Tag: " + tag + ", " + msg);
            return 0; // dummy
        }

        @Override
        public int debug(String tag, String msg, Throwable tr) {
            System.out.println("Tag: " + tag + ", " + msg);
            return 0; // dummy
        }

        @Override
        public int error(String tag, String msg) {
            System.out.println("Error - " + tag + ", " + msg);
            return 0; // dummy
        }

        @Override
        public int error(String tag, String msg, Throwable tr) {
            System.out.println("Error - " + tag + ", " + msg);
            return 0; // dummy
        }
    };

    private static final String COMMA = ", ";

    private DebugLogger() {
    }

    public static int error(String caller, String msg) {
        return sDispatcher.error(caller, msg);
    }

    public static int error(String caller, String msg, final Throwable throwable) {
        return sDispatcher.error(caller, msg, throwable);
    }

    // Debug logging is disabled.
    public static int debug(String caller, String msg) {
        // Returns -1 before reaching the dispatcher. This sets it apart from the 0 that both the
        // default and the Android dispatchers return.
        return -1;
    }

    public static int debug(String caller, String msg, Throwable throwable) {
        return -1;
    }
}
