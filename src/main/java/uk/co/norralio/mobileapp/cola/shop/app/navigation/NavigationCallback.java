package uk.co.norralio.mobileapp.cola.shop.app.navigation;

/**
 * Interface between a NavigationFragment and the Activity hosting it, allowing the NavigationFragment to
 * initiate navigation to a certain Place in the app.
 *
 */
public interface NavigationCallback {
	/**
	 * Called from a click handler with the Place tagged on the clicked view; never null for the
	 * views this fragment sets up.
	 */
	public void navigateTo(Place place);
}
