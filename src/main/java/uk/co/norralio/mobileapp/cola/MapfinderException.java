package uk.co.norralio.mobileapp.cola;

/**
 * A checked failure of the app's own logic, as opposed to an I/O failure: callers catch it
 * separately from IOException.
 */
public class MapfinderException extends Exception {
}
