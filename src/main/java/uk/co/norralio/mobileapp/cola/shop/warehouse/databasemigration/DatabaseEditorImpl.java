/*
 * Writes migrated trails into the app's content provider through a ContentResolver. createTrail
 * inserts a trail row and returns its URI. addPoints takes that URI and inserts a session row that
 * records the time span of the points. It then bulk-inserts one point row per GpsPoint under that
 * session. Each point is stored both as latitude/longitude and as easting/northing from the
 * default MapProjection. createTrail must run first, because addPoints takes the trail id from the
 * URI it returns.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.MapProjection;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.trails.ActiveTrailProvider;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.GpsPoint;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Point;

public class DatabaseEditorImpl implements DatabaseEditor {

    private final ContentResolver mContentResolver;

    @Inject
    public DatabaseEditorImpl(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }


    @Override
    public Uri createTrail(String trailName, int recordTrail) {

        ContentValues values = new ContentValues();
        String name = trailName;
        if (name == null) {
            // A null name is replaced by the current time formatted as yyyyMMdd_HHmmss in the
            // default locale and time zone.
            name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        }
        values.put("name", name);
        // A value of 0 marks a planned trail. Any other value, such as 1, marks a recorded one.
        if (recordTrail == 0) {
            values.put("type", ActiveTrailProvider.TrailType.PLANNED.toString());
        } else {
            values.put("type", ActiveTrailProvider.TrailType.RECORDED.toString());
        }
        // The returned URI is what addPoints expects. Its last path segment is the new trail's id.
        return mContentResolver.insert(MapfinderContract.Trails.CONTENT_URI, values);
    }

    @Override
    public void addPoints(Uri trailUri, List<GpsPoint> points) {
        ContentValues values = new ContentValues();
        // The trail id is the last path segment of the createTrail URI, so a URI ending in /7
        // gives trail_id 7.
        values.put("trail_id", trailUri.getLastPathSegment());
        // A value of 0 also means no timed point has been seen yet. If no point has a time, both
        // columns are stored as 0.
        long startTime = 0;
        long endTime = 0;

        for (GpsPoint p : points) {
            if (p.hasTime()) {
                long time = p.getTime();
                // The first timed point sets both ends, and later points widen the range. For
                // example, times 50, 20, 80 give start 20 and end 80.
                if (startTime == 0 && endTime == 0) {
                    startTime = time;
                    endTime = time;
                } else {

                    if (time < startTime) {
                        startTime = time;
                    }

                    if (time > endTime) {
                        endTime = time;
                    }
                }
            }
        }

        values.put("start_time", startTime);
        values.put("end_time", endTime);
        // The new session's URI carries the session id used for every point row.
        Uri sessionUri = mContentResolver.insert(MapfinderContract.Sessions.CONTENT_URI, values);
        addPointsToSession(sessionUri, points);
    }

    private void addPointsToSession(Uri sessionUri, List<GpsPoint> points) {
        ContentValues values;
        List<ContentValues> valuesArray = new ArrayList<>();

        for (GpsPoint point : points) {
            double lat = point.getLatitude();
            double lon = point.getLongitude();
            Point p = convert(lat, lon);
            values = new ContentValues();
            // The session id comes from the last path segment of the session URI, the same way the
            // trail id is read.
            values.put("session_id", sessionUri.getLastPathSegment());
            values.put("easting", p.getX());
            values.put("northing", p.getY());
            values.put("latitude", lat);
            values.put("longitude", lon);
            // Optional values are put only when present, so missing ones are left out of the row
            // rather than stored as a value.
            if (point.hasAltitude()) {
                values.put("elevation", point.getAltitude());
            }
            if (point.hasTime()) {
                values.put("time", point.getTime());
            }
            if (point.hasName()) {
                values.put("name", point.getName());
            }
            if (point.hasDescription()) {
                values.put("description", point.getDescription());
            }
            valuesArray.add(values);
        }
        // All points go in a single bulkInsert call. An empty list results in an empty array.
        mContentResolver.bulkInsert(MapfinderContract.Points.CONTENT_URI, valuesArray.toArray(new ContentValues[valuesArray.size()]));
    }

    private Point convert(double latitude, double longitude) {
        // The grid x and y of the default projection become the easting and northing columns.
        MapProjection projection = MapProjection.getDefault();
        GridPoint gridPoint = projection.toGridPoint(latitude, longitude);
        return new Point(gridPoint.x, gridPoint.y);
    }

}
