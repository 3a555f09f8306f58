package uk.co.norralio.mobileapp.cola.shop.warehouse.azimuth;

/**
 * Classes who are responsible to publish azimuth should be follow this contract.
 * Implementations of this class should decide how to calculate it.
 */
public interface AzimuthService {

    /**
     * AzimuthService callback to return the calculated azimuth.
     */
    interface AzimuthCallBack {
        /**
         * Receives the latest azimuth each time one is calculated, so it may be called repeatedly
         * between start and stop.
         */
        void onNewAzimuth(float azimuth);
    }

    /**
     * Starts to published callback with new calculated azimuth.
     * @param callBack to be publish when new azimuth is calculated.
     */
    void start(AzimuthCallBack callBack);

    /**
     * Stops the publication of callbacks with new calculated azimuth.
     */
    void stop();
}
