package uk.co.norralio.mobileapp.cola.shop.app.navigation;

/**
 * A Place represents any location in the app that a user may wish to navigate to.
 *
 */
public enum Place {
	/**
	 * The numbered comments mark ordinals, so inserting or reordering constants shifts any value
	 * saved by ordinal.
	 */
	MAPS_BUY,					// 0
	MAPS_VIEW,
	MAPS_OWNED_MASTER,
	TRAILS_PLANNER,
	TRAILS_RECORDER,			// 4
	TRAILS_LIST,
	TRAILS_TRAIL_VIEW,
	INFO_FAQ,
	INFO_CONTACT,				// 8
	INFO_ABOUT,
	INFO_LEGAL,
	INFO_PRIVACY,
	INFO_SETTINGS,
	IMPORT_GPX					// 13
}
