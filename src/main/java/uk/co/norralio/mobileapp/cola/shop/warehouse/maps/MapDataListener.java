package uk.co.norralio.mobileapp.cola.shop.warehouse.maps;

/**
 * A listener that is notified when OSTiles have changed.
 */
public interface MapDataListener {

    /**
     * Called when the map data has changed. This call is always dispatched from the main thread.
     */
    void onDataChange();

}
