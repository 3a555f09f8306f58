package uk.co.norralio.mobileapp.cola.shop.warehouse.azimuth;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import javax.inject.Inject;

/**
 * Works out the compass heading from the device's sensors: the rotation vector where the device
 * has one, otherwise the accelerometer together with the magnetometer. The heading is given in
 * degrees clockwise from north, 0 to 360.
 */
public class AzimuthServiceImpl implements AzimuthService, SensorEventListener {

    private final SensorManager mSensorManager;

    private final float[] mRotation = new float[9];
    private final float[] mOrientation = new float[3];
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private boolean mHasGravity;
    private boolean mHasGeomagnetic;

    private AzimuthCallBack mCallBack;

    @Inject
    public AzimuthServiceImpl(SensorManager sensorManager) {
        mSensorManager = sensorManager;
    }

    @Override
    public void start(AzimuthCallBack callBack) {
        mCallBack = callBack;
        Sensor rotation = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation != null) {
            mSensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
        } else {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void stop() {
        mSensorManager.unregisterListener(this);
        mCallBack = null;
        mHasGravity = false;
        mHasGeomagnetic = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                SensorManager.getRotationMatrixFromVector(mRotation, event.values);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, mGravity, 0, 3);
                mHasGravity = true;
                if (!fromGravityAndField()) {
                    return;
                }
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
                mHasGeomagnetic = true;
                if (!fromGravityAndField()) {
                    return;
                }
                break;
            default:
                return;
        }
        SensorManager.getOrientation(mRotation, mOrientation);
        float azimuth = ((float) Math.toDegrees(mOrientation[0]) + 360f) % 360f;
        if (mCallBack != null) {
            mCallBack.onNewAzimuth(azimuth);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Fills the rotation matrix once both readings are there; false while one is missing or the
     * device is in free fall.
     */
    private boolean fromGravityAndField() {
        return mHasGravity && mHasGeomagnetic
                && SensorManager.getRotationMatrix(mRotation, null, mGravity, mGeomagnetic);
    }
}
