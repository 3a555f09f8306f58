package uk.co.norralio.mobileapp.cola.shop.app;

/**
 * Provide a contract for fragments to notify the parenting activity that the
 * back button has been used and been consumed.
 * <p>
 * This allows a fragment to explain that some key event should occur instead of
 * this
 * </p>
 *
 */
public interface BackButtonConsumer {

    /**
     * Compared against the result of onBackPressed(), so returning true means the fragment handled
     * back and the activity skips its own handling.
     */
    boolean CONSUMED = true;

    /**
     * Called only while the fragment is visible; return CONSUMED to stop the activity from closing
     * or popping.
     */
    boolean onBackPressed();

}
