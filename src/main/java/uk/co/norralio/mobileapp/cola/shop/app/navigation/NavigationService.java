package uk.co.norralio.mobileapp.cola.shop.app.navigation;

/**
 * Service for navigating to a certain Place and for storing whether the map screen
 * layout is used.
 *
 */
public interface NavigationService {
	
	public boolean isMapScreen();
	
	public void setMapScreen(boolean mapScreen);
	
	/**
	 * params is accepted, but the shown implementation never reads it.
	 */
	public void navigateTo(Place place, Object params);
}
