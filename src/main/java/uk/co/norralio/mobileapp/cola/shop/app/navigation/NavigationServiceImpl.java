/*
 * Keeps the map-screen flag in the default shared preferences and turns a Place into a screen
 * change using the injected Context. Most places start one Activity with an explicit Intent;
 * MAPS_BUY only shows a dialog. The five information places all start InformationActivity and
 * differ only in the title string and the bundled asset page passed as extras.
 */
package uk.co.norralio.mobileapp.cola.shop.app.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.BuildService;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.MainActivity;
import uk.co.norralio.mobileapp.cola.shop.app.NoSupportInfoDialog;
import uk.co.norralio.mobileapp.cola.shop.information.InformationActivity;
import uk.co.norralio.mobileapp.cola.shop.register.mymap.MyMapListActivity;
import uk.co.norralio.mobileapp.cola.shop.support.app.SettingsActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.app.TrailGridActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.planner.app.TrailPlannerActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.app.TrailRecorderActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.app.GpxFileChooserActivity;

public class NavigationServiceImpl implements NavigationService {
	
	/**
	 * Preference key shared by isMapScreen and setMapScreen.
	 */
	private static final String PREF_MAP_SCREEN = "mapview";
	
	private final Context mContext;
	
	@Inject
	public NavigationServiceImpl(Context context) {
		mContext = context;
	}

	@Override
	public boolean isMapScreen() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Defaults to true when the key has never been written, so a fresh install uses the map
		// layout.
		return prefs.getBoolean(PREF_MAP_SCREEN, true);
	}
	
	@Override
	public void navigateTo(Place place, Object params) {
		Intent intent;
		// Switching on a null place throws NullPointerException; TRAILS_TRAIL_VIEW has no case and
		// reaches the default branch, which throws IllegalArgumentException.
		switch (place) {
		case TRAILS_LIST:
			intent = new Intent(mContext, TrailGridActivity.class);
			mContext.startActivity(intent);
			break;
		case TRAILS_PLANNER:
			intent = new Intent(mContext, TrailPlannerActivity.class);
			mContext.startActivity(intent);
			break;
		case TRAILS_RECORDER:
			intent = new Intent(mContext, TrailRecorderActivity.class);
			mContext.startActivity(intent);
			break;		
		case MAPS_BUY:
			// No Activity is started for this place; the dialog is the only result.
			NoSupportInfoDialog.show(mContext);
			break;
		case MAPS_VIEW:
			intent = new Intent(mContext, MainActivity.class);
			mContext.startActivity(intent);
			break;
		case MAPS_OWNED_MASTER:
			intent = new Intent(mContext, MyMapListActivity.class);
			mContext.startActivity(intent);
			break;
		case INFO_ABOUT:
			intent = new Intent(mContext, InformationActivity.class);
			// Title and page location travel as the "arg_item_title" and "arg_item_url" extras,
			// the same two keys used by every information case below.
			intent.putExtra("arg_item_title", mContext.getString(R.string.information_about));
			intent.putExtra("arg_item_url", "file:///android_asset/html/About.html");
			mContext.startActivity(intent);
			break;
		case INFO_CONTACT:
			intent = new Intent(mContext, InformationActivity.class);
			intent.putExtra("arg_item_title", mContext.getString(R.string.information_contact));
			intent.putExtra("arg_item_url", "file:///android_asset/html/ContactUs.html");
			mContext.startActivity(intent);
			break;
		case INFO_FAQ:
			intent = new Intent(mContext, InformationActivity.class);
			intent.putExtra("arg_item_title", mContext.getString(R.string.information_faqs));
			// BuildService.isKindle chooses between two FAQ pages; the other information pages are
			// the same on every build.
			intent.putExtra("arg_item_url", BuildService.isKindle() ? "file:///android_asset/html/FAQ_Amazon.html" : "file:///android_asset/html/FAQ.html");
			mContext.startActivity(intent);
			break;
		case INFO_LEGAL:
			intent = new Intent(mContext, InformationActivity.class);
			intent.putExtra("arg_item_title", mContext.getString(R.string.information_legal));
			intent.putExtra("arg_item_url", "file:///android_asset/html/TermsAndConditions.html");
			mContext.startActivity(intent);
			break;
		case INFO_PRIVACY:
			intent = new Intent(mContext, InformationActivity.class);
			intent.putExtra("arg_item_title", mContext.getString(R.string.information_privacy));
			intent.putExtra("arg_item_url", "file:///android_asset/html/PrivacyPolicy.html");
			mContext.startActivity(intent);
			break;
		case INFO_SETTINGS:
			intent = new Intent(mContext, SettingsActivity.class);
			mContext.startActivity(intent);
			break;
		case IMPORT_GPX:
			intent = new Intent(mContext, GpxFileChooserActivity.class);
			mContext.startActivity(intent);
			break;
		default:
			throw new IllegalArgumentException("Unknown place: " + place);		
		}
	}
	
	@Override
	public void setMapScreen(boolean mapScreen) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// commit writes the value synchronously before returning, so the next onCreateView of the
		// fragment picks the matching layout.
		prefs.edit().putBoolean(PREF_MAP_SCREEN, mapScreen).commit();
	}
}
