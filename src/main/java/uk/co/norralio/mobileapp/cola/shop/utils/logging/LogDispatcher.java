package uk.co.norralio.mobileapp.cola.shop.utils.logging;

/**
 * Interface to abstract API calls shared by the logging tools.
 *
 */
public interface LogDispatcher {

    /**
     * Return value is implementation-defined; the shown implementations return 0 or -1.
     */
    int error(String caller, String msg);

    int error(String caller, String msg, Throwable tr);

    int debug(String caller, String msg);

    int debug(String caller, String msg, Throwable tr);

}
