/*
 * start registers for rotation vector updates at UI rate and keeps the callback. Each event
 * becomes a rotation matrix, then orientation angles, whose first angle is passed on as the
 * heading. stop unregisters and clears the callback.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.azimuth;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import javax.inject.Inject;

/**
 * Works out the compass heading from the device's rotation vector sensor. The heading is given in
 * degrees clockwise from north, 0 to 360.
 */
public class AzimuthServiceImpl implements AzimuthService, SensorEventListener {

    private final SensorManager mSensorManager;

    /**
     * A 3x3 rotation matrix, reused for every event instead of allocating a new one.
     */
    private final float[] mRotation = new float[9];
    /**
     * Azimuth, pitch and roll in radians; only the azimuth at index 0 is used.
     */
    private final float[] mOrientation = new float[3];

    private AzimuthCallBack mCallBack;

    @Inject
    public AzimuthServiceImpl(SensorManager sensorManager) {
        mSensorManager = sensorManager;
    }

    @Override
    public void start(AzimuthCallBack callBack) {
        mCallBack = callBack;
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void stop() {
        mSensorManager.unregisterListener(this);
        mCallBack = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(mRotation, event.values);
        SensorManager.getOrientation(mRotation, mOrientation);
        // Shifts the range from -180..180 to 0..360: -90 becomes 270, and 45 becomes 405 % 360 =
        // 45.
        float azimuth = ((float) Math.toDegrees(mOrientation[0]) + 360f) % 360f;
        // stop clears the callback, so an event handled after it is dropped.
        if (mCallBack != null) {
            mCallBack.onNewAzimuth(azimuth);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
