package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer;

import android.net.Uri;

import java.util.List;

import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.GpsPoint;

/**
 * Writes imported trails, sessions and points through a content provider.
 */
public interface ImportEditor {

    /**
     * Creates a trail from within the contentProvider
     *
     * @param trailName the name of the trail to create
     * @param type      the type of trail to create
     * @return the URI of the new trail
     */
    Uri createTrail(String trailName, String type);

    /**
     * Adds a session to the contentProvider
     *
     * @param trailUri the Uri of the trail associated with the session
     * @param session  the session to add
     * @return the URI of the session added
     */
    Uri addSession(Uri trailUri, Session session);

    /**
     * Add points to a session
     *
     * @param sessionUri the session to which the points will be added
     * @param points the points to add to the session
     */
    void addPoints(Uri sessionUri, List<GpsPoint> points);

    /**
     * Deletes a trail with the given Uri
     *
     * @param trailUri the Uri of the trail to delete
     */
    void deleteTrail(Uri trailUri);

    /**
     * Deletes the trails with given trail URIs
     *
     * @param trailUris the list of Uris to delete
     */
    void deleteTrails(List<Uri> trailUris);
}
