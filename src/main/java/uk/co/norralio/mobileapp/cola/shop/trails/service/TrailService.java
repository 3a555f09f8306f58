/*
 * Declares summary queries for one trail, identified by its Uri: timings, average speed, type,
 * first and last points, point count, start date and times, estimated walking time and distance,
 * mostly returned as strings.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.service;

import android.net.Uri;

import uk.co.norralio.mobileapp.cola.shop.trails.ActiveTrailProvider;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Point;

/**
 * Prepare trails for summary
 */
public interface TrailService {

    String getActualTimeTaken(Uri uri);

    String getActualWalkingTime(Uri uri);

    /**
     * Unlike the other timing queries, returns a long millisecond count rather than a string.
     */
    long getActualWalkingTimeInMillis(Uri uri);

    String getAverageSpeed(Uri uri);

    ActiveTrailProvider.TrailType getType(Uri uri);

    Point getFirstPoint(Uri uri);

    Point getLastPoint(Uri uri);

    int getTotalPoints(Uri uri);

    String getStartDate(Uri uri);

    String getStartTime(Uri uri);

    String getEndTime(Uri uri);

    String getEstimatedWalkingTime(Uri uri);

    String getDistance(Uri uri);
}
