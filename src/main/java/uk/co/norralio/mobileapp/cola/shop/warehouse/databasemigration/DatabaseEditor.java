package uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration;

import android.net.Uri;

import java.util.List;

import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.GpsPoint;

/**
 * API for inter application editing of the Content Resolver
 */
public interface DatabaseEditor {

    /**
     * Creates a trail and returns its content Uri. A recordTrail of 0 means planned, and any other
     * value means recorded.
     */
    public Uri createTrail(String trailName, int recordTrail);

    /**
     * Adds one session holding these points to the trail that the Uri identifies.
     */
    public void addPoints(Uri trailUri, List<GpsPoint> points);

}
