// Stands in for the phone the app runs on: the state a device has before the app starts (a
// connected Wi-Fi network, mounted external storage with free space, the downloads provider
// package, a GPS provider and a compass), set through Robolectric's shadows, and the ways a run or
// a test changes it (network, free space, GPS fixes, compass heading).
package standin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    public static final long STORAGE_SIZE = 16L << 30;
    public static final long FREE_SPACE = 8L << 30;

    /** Sensor types a compass reading is made from, whichever the app listens to. */
    private static final int[] COMPASS_SENSORS = {Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION};

    private Device() {
    }

    public static void setUp(Context context) {
        setWifi(context, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeSpace(FREE_SPACE);
        installPackage(context, "com.android.providers.downloads");
        installPackage(context, "com.android.vending");
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : COMPASS_SENSORS) {
            if (sensors.getDefaultSensor(type) == null) {
                shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
            }
        }
    }

    /** A connected Wi-Fi network, or no network at all. */
    public static void setWifi(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Free space on the external storage, as StatFs reports it (4 KiB blocks). */
    public static void setFreeSpace(long bytes) {
        int block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (STORAGE_SIZE / block),
                (int) (bytes / block), (int) (bytes / block));
    }

    private static void installPackage(Context context, String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** A GPS fix, delivered to the app's location listeners as the GPS provider would. */
    public static void giveFix(Context context, double latitude, double longitude, double altitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        // Every fix claims 5 m accuracy, unlike a real GPS provider, which reports the accuracy it
        // measured.
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).simulateLocation(fix);
    }

    /**
     * Points the phone, lying flat, at a heading (degrees clockwise from magnetic north) and sends
     * each compass sensor's reading of that to its listeners.
     */
    public static void setHeading(Context context, float degrees) {
        double h = Math.toRadians(degrees);
        float horizontal = 20f, down = 44f; // microtesla, about the field in southern England
        float[][] values = {
                {0f, 0f, (float) Math.sin(-h / 2), (float) Math.cos(-h / 2), 0f},
                {0f, 0f, SensorManager.GRAVITY_EARTH},
                {(float) (-horizontal * Math.sin(h)), (float) (horizontal * Math.cos(h)), -down},
                {degrees, 0f, 0f}};
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < COMPASS_SENSORS.length; i++) {
            Sensor sensor = sensors.getDefaultSensor(COMPASS_SENSORS[i]);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(values[i]).setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build(), sensor);
        }
    }
}
