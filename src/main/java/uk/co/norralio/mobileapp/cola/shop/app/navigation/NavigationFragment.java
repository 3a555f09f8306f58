/*
 * Builds the panel's buttons from one of two layouts, chosen by the stored map-screen flag, tags
 * each button with its Place and passes taps to the hosting Activity through the callback cast in
 * onAttach. Between onResume and onPause it listens to the planning editor and binds to the
 * recorder service, so the two status indicators follow their state; onPause removes the listener
 * and unbinds. The indicator refresh methods run from those callbacks and from onResume, and they
 * do nothing unless the fragment is resumed.
 */
package uk.co.norralio.mobileapp.cola.shop.app.navigation;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import roboguice.RoboIcsFragment;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.trails.ActiveTrailProvider;
import uk.co.norralio.mobileapp.cola.shop.trails.planner.PlanningEditor;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.app.RecorderServiceConnection;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.app.TrailRecorderService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.location.LocationService;

/**
 * Navigation panel letting the user switch between the app's main screens.
 * It also shows whether a trail is being planned or recorded.
 */
public class NavigationFragment extends RoboIcsFragment {
	    
    /**
     * Set in onAttach; each button's click listener reads it at tap time instead of capturing it
     * when the button is wired.
     */
    private NavigationCallback mCallback;
    
    @Inject
    private PlanningEditor mPlanningEditor;
    
    @Inject
    private NavigationService mService;
    
    @Inject
    private LocationService mLocationService;
    
    /**
     * Every callback refreshes the recorder indicator; the connected callback calls super first,
     * so the base class has handled the connection before getService is read.
     */
    private RecorderServiceConnection mRecorderServiceConnection = new RecorderServiceConnection() {
    	
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder service) {
    		super.onServiceConnected(name, service);
    		toggleRecorderIndicator();
    	}

    	@Override
    	public void onRecord() {
    		toggleRecorderIndicator();
    	}

    	@Override
    	public void onPause() {
    		toggleRecorderIndicator();
    	}

    	@Override
    	public void onStop() {
    		toggleRecorderIndicator();
    	}
    };
    
    /**
     * Registered only while resumed; each change of the active trail's state shows or hides the
     * planning indicator.
     */
    private final ActiveTrailProvider.ActiveTrailChangeListener mActiveTrailChangeListener = new ActiveTrailProvider.ActiveTrailChangeListener() {
		@Override
		public void onStateChange() {
			togglePlanningIndicator();
		}
	};

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// isMapScreen defaults to true when the flag was never stored, so the map layout is used
    	// unless setMapScreen(false) was called.
    	View v = inflater.inflate(mService.isMapScreen() ? R.layout.navigation_fragment_mapview : R.layout.navigation_fragment, container, false);
    	setUpNavigationItem(v, R.id.navigation_btn_mapviewer, Place.MAPS_VIEW);
    	setUpNavigationItem(v, R.id.navigation_btn_plantrail, Place.TRAILS_PLANNER);
    	// Recording is offered only on devices with GPS; unlike setUpNavigationItem, this lookup
    	// has no null check, so both layouts must contain this button.
    	if (mLocationService.hasGps()) {
        	setUpNavigationItem(v, R.id.navigation_btn_recordtrail, Place.TRAILS_RECORDER);
    	} else {
    		v.findViewById(R.id.navigation_btn_recordtrail).setVisibility(View.GONE);
    	}
    	setUpNavigationItem(v, R.id.navigation_btn_viewtrail, Place.TRAILS_LIST);
    	setUpNavigationItem(v, R.id.navigation_btn_import_gpx, Place.IMPORT_GPX);
    	setUpNavigationItem(v, R.id.navigation_btn_buymaps, Place.MAPS_BUY);
    	setUpNavigationItem(v, R.id.navigation_btn_mymaps, Place.MAPS_OWNED_MASTER);
    	setUpNavigationItem(v, R.id.navigation_btn_faq, Place.INFO_FAQ);
    	setUpNavigationItem(v, R.id.navigation_btn_contact, Place.INFO_CONTACT);
    	setUpNavigationItem(v, R.id.navigation_btn_about, Place.INFO_ABOUT);
    	setUpNavigationItem(v, R.id.navigation_btn_legal, Place.INFO_LEGAL);
    	setUpNavigationItem(v, R.id.navigation_btn_privacy, Place.INFO_PRIVACY);
    	setUpNavigationItem(v, R.id.navigation_btn_settings, Place.INFO_SETTINGS);
        return v;
    }
	
	/**
	 * The hosting Activity must implement NavigationCallback.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the Activity does not implement
		// NavigationCallback.
		this.mCallback = (NavigationCallback) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration here is paired with removal in onPause, so the editor never holds more than
		// one registration of this listener.
		mPlanningEditor.addListener(mActiveTrailChangeListener);
		mRecorderServiceConnection.connect(getActivity());
		// Changes made while paused were ignored by the resumed guards, so both indicators are
		// brought up to date now that they can be touched.
		togglePlanningIndicator();
		toggleRecorderIndicator();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mPlanningEditor.removeListener(mActiveTrailChangeListener);
		// Unbinds so the service connection is not held while the fragment is off screen; onResume
		// binds again.
		mRecorderServiceConnection.disconnect();
	}
	
	/**
	 * @param v The View retrieved via a call to LayoutInflater.
	 * @param viewId The ID of the View; nothing is done if the View is absent
	 * @param place The non-null Place to be associated with the View
	 */
	private void setUpNavigationItem(View v, int viewId, Place place) {
		View vv = v.findViewById(viewId);
		if (vv != null) {
			vv.setTag(place);
			// The Place is read back from the tapped view's tag, so a tap on the FAQ button sends
			// Place.INFO_FAQ to mCallback.navigateTo.
			vv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Place place = (Place) v.getTag();
					mCallback.navigateTo(place);
				}
			});
		}
	}
	
	private void togglePlanningIndicator() {
		if (!isResumed()) {
			// the UI is only touched once the fragment is resumed
			return;
		}
		
		// getView is non-null here because the fragment is resumed.
		View v = getView().findViewById(R.id.navigation_active_planning);
		if (mPlanningEditor.isActive()) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}
	
	private void toggleRecorderIndicator() {
		if (!isResumed()) {
			// the UI is only touched once the fragment is resumed
			return;
		}
		
		View recording = getView().findViewById(R.id.navigation_active_recording);
		View paused = getView().findViewById(R.id.navigation_active_recording_paused);
		
		// Null until the connection is made; in that case the indicators are left as the layout
		// set them, and onServiceConnected refreshes them once bound.
		TrailRecorderService service = mRecorderServiceConnection.getService();
		if (service != null) {
			// Only RECORDING and PAUSED show an indicator, and never both; any other state hides
			// the two.
			switch (service.getServiceState()) {
			case RECORDING:
				recording.setVisibility(View.VISIBLE);
				paused.setVisibility(View.GONE);
				break;
			case PAUSED:
				recording.setVisibility(View.GONE);
				paused.setVisibility(View.VISIBLE);
				break;
			default:
				recording.setVisibility(View.GONE);
				paused.setVisibility(View.GONE);
				break;
			}
		}
	}
}
