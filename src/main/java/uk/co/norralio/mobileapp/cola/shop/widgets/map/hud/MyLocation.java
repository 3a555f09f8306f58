package uk.co.norralio.mobileapp.cola.shop.widgets.map.hud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.norralio.android.maps.BitmapDescriptor;
import uk.co.norralio.android.maps.BitmapDescriptorFactory;
import uk.co.norralio.android.maps.Circle;
import uk.co.norralio.android.maps.CircleOptions;
import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.MapProjection;
import uk.co.norralio.android.maps.Marker;
import uk.co.norralio.android.maps.MarkerOptions;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.warehouse.azimuth.AzimuthService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.location.LocationService;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.MapFragment;

/**
 * A utility class to handle the processing of Device location and azimuth to update
 * device location marker on the map.
 *
 * Once initialised it can register any {@link OnGridPointChangeListener} to listen to
 * location update events.
 *
 */
public class MyLocation {

    private final Context mContext;
    private final MapFragment mMapFragment;
    private final LocationService mLocationService;
    private final AzimuthService mAzimuthService;

    /**
     * These listeners are held in fields so that the same instances can be unregistered in
     * setFrequency and shutdown.
     */
    private final LocationService.LocationUpdateListener mLocationListener = new LocationService.LocationUpdateListener() {
        @Override
        public void onNewLocation(Location location) {
            processLocation(location);
        }
    };
    private final LocationService.LocationAvailabilityListener mAvailabilityListener = new LocationService.LocationAvailabilityListener() {
        @Override
        public void onEnable() {
        }

        @Override
        public void onDisabled() {
            Toast.makeText(mContext, "Location Services are currently disabled", Toast.LENGTH_LONG).show();
        }
    };
    private final AzimuthService.AzimuthCallBack mAzimuthCallback = new AzimuthService.AzimuthCallBack() {
        @Override
        public void onNewAzimuth(float azimuth) {
            processAzimuth(azimuth);
        }
    };

    /**
     * The list is synchronized because listeners can be added or removed while processLocation is
     * iterating over it.
     */
    private List<OnGridPointChangeListener> mListeners = Collections
            .synchronizedList(new ArrayList<OnGridPointChangeListener>());

    private Marker mLocationMarker;

    private Circle mCircle;
    private Location mLastLocation;
    private float mLastAzimuth = 0f;

    public static final long IDLE_FREQUENCY = 5000;
    public static final long FOLLOW_FREQUENCY = 1000;
    private long mFrequency;

    /**
     * We only transition on every 3 degree change in azimuth
     */
    private static final float MIN_AZIMUTH_DELTA = 3f;

    /**
     * Float representing the centre of the image as all images of locationmarker are 50%x50%
     */
    private static final float MIDDLE = 0.5f;

    /**
     * This flag drops updates that arrive after shutdown has unregistered the listeners.
     */
    private transient boolean mShutdown = false;

    public MyLocation(Context context, MapFragment mapFragment, AzimuthService azimuthService, LocationService locationService) {
        mContext = context;
        mMapFragment = mapFragment;
        mLocationService = locationService;
        mAzimuthService = azimuthService;
    }

    /**
     * Initialise all the location, azimuth listeners. After calling init the
     * location and azimuth should begin updating.
     */
    public void init() {
        // first setup the services
        mLocationService.registerLocationAvailabilityListener(mAvailabilityListener);
        // mFrequency is 0 at first and after shutdown, so this call always registers the location
        // listener.
        setFrequency(IDLE_FREQUENCY);
        mAzimuthService.start(mAzimuthCallback);

        // The flag is cleared before the cached location is processed, otherwise init after a
        // shutdown would ignore that location.
        mShutdown = false;

        // The marker is drawn at once from the best known location instead of waiting for the
        // first update; a null location is ignored.
        Location lastLoc = mLocationService.getBestLocationNow();
        processLocation(lastLoc);
    }

    /**
     * Update the location frequency. Defaults to {@link MyLocation#IDLE_FREQUENCY}
     *
     * @param frequency {@link MyLocation#FOLLOW_FREQUENCY} for momentary updates or {@link
     *                  MyLocation#IDLE_FREQUENCY} for a saving on battery
     */
    public void setFrequency(long frequency) {
        // The listener is re-registered only when the interval actually changes, which avoids
        // churn on repeated calls.
        if (mFrequency != frequency) {
            mFrequency = frequency;
            mLocationService.unregisterLocationUpdateListener(mLocationListener);
            mLocationService.registerLocationUpdateListener(mLocationListener, mFrequency);
        }
    }

    /**
     * Add a listener to be notified of location changes
     *
     * @param listener {@link OnGridPointChangeListener}
     */
    public void addListener(OnGridPointChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Remove a listener from a list of listeners
     *
     * @param listener {@link OnGridPointChangeListener}
     */
    public void removeListener(OnGridPointChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Shutdown services and all related listeners and remove location marker. This will prevent any
     * further interaction with the listeners.
     */
    public void shutdown() {
        mLocationService.unregisterLocationAvailabilityListener(mAvailabilityListener);
        mLocationService.unregisterLocationUpdateListener(mLocationListener);
        mFrequency = 0;
        mAzimuthService.stop();
        clearLocationMarker();

        // this needs to be set to true to prevent the lifecycle events executing that call azimuth and
        // location updates
        mShutdown = true;
    }

    /**
     * The view never goes into a window, so it has to be measured and laid out by hand to get a
     * non-zero size. With UNSPECIFIED specs it takes the drawable's intrinsic size.
     */
    private Bitmap buildViewBitmap(View layout) {
        // define layout params
        LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);

        // define measure spec
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.measure(widthSpec, heightSpec);

        // lay out the view using its measured size
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

        layout.buildDrawingCache();

        // This returns an empty bitmap of the measured size; the caller draws the view onto it.
        return Bitmap.createBitmap(layout.getMeasuredWidth(),
                layout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    }

    private void clearLocationMarker() {
        if (mLocationMarker != null) {
            mLocationMarker.remove();
        }
        if (mCircle != null) {
            mCircle.remove();
        }
    }

    private Marker drawLocationMarker(Location location) {
        return drawLocationMarker(location, mLastAzimuth);
    }

    private Marker drawLocationMarker(float azimuth) {
        return drawLocationMarker(mLastLocation, azimuth);
    }

    /**
     * Every redraw replaces both the accuracy circle and the marker, and stores the location and
     * azimuth for the next partial update.
     */
    private Marker drawLocationMarker(Location location, float azimuth) {

        // add a location marker to the map
        mLastLocation = location;
        mLastAzimuth = azimuth;
        MapProjection projection = MapProjection.getDefault();
        GridPoint point = projection.toGridPoint(
                location.getLatitude(), location.getLongitude());

        // add a circle marker with radius being accuracy and transparent fill
        CircleOptions circleOpts = new CircleOptions();
        circleOpts.center(point);
        // Negative accuracy is clamped to a radius of 0.
        float radius = Math.max(location.getAccuracy(), 0F);
        radius = Math.max(radius, 0F);
        circleOpts.radius(radius);
        circleOpts.fillColor(mContext.getResources().getColor(R.color.map_mylocation_error_fill));
        circleOpts.strokeColor(Color.BLACK);
        circleOpts.strokeWidth(2F);
        if (mCircle != null) {
            mCircle.remove();
        }
        mCircle = mMapFragment.drawCircle(circleOpts);

        MarkerOptions options;

        // locations younger than five minutes get the normal arrow, older ones the grey arrow
        if (location.getTime() + 1000 * 60 * 5 > System.currentTimeMillis()) {
            options = new MarkerOptions().gridPoint(point)
                    .anchor(MIDDLE, MIDDLE).icon(getLocationDescriptor(azimuth))
                    .title(mContext.getString(R.string.your_location));
        } else {
            options = new MarkerOptions().gridPoint(point)
                    .anchor(MIDDLE, MIDDLE).icon(getStaleLocationDescriptor(azimuth))
                    .title(mContext.getString(R.string.your_location));
        }

        // keep the old marker so it can be removed afterwards
        Marker oldMarker = mLocationMarker;

        // The new marker is added before the old one is removed, so the location never briefly
        // disappears from the map.
        mLocationMarker = mMapFragment.drawLocationMarker(options);

        // leave this until we know that the new icon was a success
        if (oldMarker != null) {
            oldMarker.remove();
        }

        return mLocationMarker;
    }

    private BitmapDescriptor getLocationDescriptor(float azimuth) {
        return getLocationDescriptor(azimuth, mContext.getResources().getDrawable(R.drawable.ic_locationmarker_arrow));
    }

    private BitmapDescriptor getStaleLocationDescriptor(float azimuth) {
        return getLocationDescriptor(azimuth, mContext.getResources().getDrawable(R.drawable.ic_locationmarker_arrow_grey));
    }

    private BitmapDescriptor getLocationDescriptor(float azimuth, Drawable drawable) {
        ImageView imageView = new ImageView(mContext);
        imageView.setImageDrawable(drawable);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        Matrix matrix = new Matrix();
        // The arrow is rotated by the azimuth in degrees around the drawable's centre, which
        // matches the 0.5/0.5 anchor.
        matrix.setRotate(azimuth, (imageView.getDrawable().getIntrinsicWidth() / 2),
                (imageView.getDrawable().getIntrinsicHeight() / 2));
        // specify that we want the matrix
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        // now set the matrix to the imageview
        imageView.setImageMatrix(matrix);

        Bitmap tempImage = buildViewBitmap(imageView);
        Canvas canvas = new Canvas(tempImage);
        // supply layout with the canvas to perform the actual drawing on
        imageView.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(tempImage);
    }

    private void processAzimuth(float newAzimuth) {
        if (mShutdown) {
            Log.i(MyLocation.class.getSimpleName(), "we received an azimuth after shutdown. Consider synchronized access and removal of listeners.");
            return;
        }
        // update the location marker if we have one
        if (mLocationMarker != null) {
            // The difference is a plain subtraction, so going from 359 to 1 degree counts as 358
            // and redraws. Changes of 3 degrees or less are skipped.
            if (Math.abs(mLastAzimuth - newAzimuth) > MIN_AZIMUTH_DELTA) {
                mLastAzimuth = newAzimuth;
                // This needs mLastLocation, which is safe because mLocationMarker is non-null only
                // after a location has been drawn.
                mLocationMarker = drawLocationMarker(newAzimuth);
            }
        }
    }

    private void processLocation(Location location) {
        if (mShutdown || location == null) {
            if (mShutdown) {
                Log.i(MyLocation.class.getSimpleName(), "we received a location after shutdown. Consider synchronized access and removal of listeners.");
            }
            return;
        }
        // add a location marker to the map
        mLocationMarker = drawLocationMarker(location);

        // update all listeners in case they want to do anything
        synchronized (mListeners) {
            for (OnGridPointChangeListener listener : mListeners) {
                // Listeners get the grid point of the marker that was just drawn.
                listener.onChange(mLocationMarker.getGridPoint());
            }
        }
    }

    /**
     * Interface used to notify components that the user current location has changed.
     */
    public static interface OnGridPointChangeListener {
        /**
         * Notify components of location changes.
         *
         * @param newLocation Represents the new {@link GridPoint}.
         */
        void onChange(GridPoint newLocation);
    }
}
