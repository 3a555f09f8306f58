/*
 * Writes imported trails, sessions and points to the content provider through a ContentResolver.
 * Each trail and each session gets one insert, and a session's points go in one bulk insert. Child
 * rows point at their parent through the id taken from the last path segment of the parent's URI.
 * A trail must therefore be created before its sessions, and a session before its points. Trails
 * are deleted either one URI at a time or many in a single delete by id.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.GpsPoint;

public class ImportEditorImpl implements ImportEditor {

    private static final String IMPORT_GPX = "Imported GPX";

    private final ContentResolver mContentResolver;

    @Inject
    public ImportEditorImpl(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    @Override
    public Uri createTrail(String trailName, String type) {
        ContentValues trailValues = new ContentValues();
        // The stored name always ends in the suffix: a trail named Ridge becomes "Ridge-Imported
        // GPX", and a null name becomes "null-Imported GPX" by Java string concatenation.
        String nameToInsert = trailName + "-" + IMPORT_GPX;
        trailValues.put("name", nameToInsert);
        trailValues.put("type", type);
        return mContentResolver.insert(MapfinderContract.Trails.CONTENT_URI, trailValues);
    }

    @Override
    public Uri addSession(Uri trailUri, Session session) {
        ContentValues sessionValues = new ContentValues();
        // For example, a trail URI ending in /42 gives trail_id "42".
        sessionValues.put("trail_id", trailUri.getLastPathSegment());
        Long startTime = session.getStartTime();
        if (startTime != null) {
            sessionValues.put("start_time", startTime);
        } else {
            // With no start time the session must have at least one point, or get(0) fails;
            // GpxImport only passes sessions that have both times or have points. If that first
            // point has no time, start_time is left out of the row.
            List<GpsPoint> sessionPoints = session.getPoints();
            GpsPoint startPoint = sessionPoints.get(0);
            if (startPoint.hasTime()) {
                sessionValues.put("start_time", startPoint.getTime());
            }
        }
        Long endTime = session.getEndTime();
        if (endTime != null) {
            sessionValues.put("end_time", endTime);
        } else {
            List<GpsPoint> sessionPoints = session.getPoints();
            // The end time follows the same rule using the last point, so a single-point session
            // uses that point for both.
            GpsPoint endPoint = sessionPoints.get(sessionPoints.size() - 1);
            if (endPoint.hasTime()) {
                sessionValues.put("end_time", endPoint.getTime());
            }
        }

        return mContentResolver.insert(MapfinderContract.Sessions.CONTENT_URI, sessionValues);
    }

    @Override
    public void addPoints(Uri sessionUri, List<GpsPoint> points) {
        ArrayList<ContentValues> pointsToInsert = new ArrayList<ContentValues>();
        String sessionId = sessionUri.getLastPathSegment();
        // Elevation, time, name and description are put in the row only when the point has them;
        // otherwise the column is left out.
        for (GpsPoint point : points) {
            ContentValues pointValues = new ContentValues();
            pointValues.put("session_id",
                            sessionId);
            pointValues.put("easting", point.getX());
            pointValues.put("northing", point.getY());
            pointValues.put("latitude", point.getLatitude());
            pointValues.put("longitude", point.getLongitude());
            if (point.hasAltitude()) {
                pointValues.put("elevation", point.getAltitude());
            }
            if (point.hasTime()) {
                pointValues.put("time", point.getTime());
            }
            if (point.hasName()) {
                pointValues.put("name", point.getName());
            }
            if (point.hasDescription()) {
                pointValues.put("description", point.getDescription());
            }
            pointsToInsert.add(pointValues);
        }
        // All of the session's points go in one bulkInsert instead of one insert each.
        mContentResolver.bulkInsert(MapfinderContract.Points.CONTENT_URI,
                                    pointsToInsert.toArray(new ContentValues[pointsToInsert.size()]));

    }

    @Override
    public void deleteTrail(Uri contentUri) {
        mContentResolver.delete(contentUri, null, null);
    }

    @Override
    public void deleteTrails(List<Uri> trailUris) {
        // Returning early also avoids building "_id IN ()" from an empty list.
        if (trailUris == null || trailUris.isEmpty()) {
            return;
        }
        String whereClause = buildRestriction(trailUris);
        String[] selectionArgs = buildRestrictionArgs(trailUris);
        mContentResolver.delete(MapfinderContract.Trails.CONTENT_URI, whereClause, selectionArgs);
    }

    private String buildRestriction(List<Uri> trailUris) {

        final StringBuilder whereClause = new StringBuilder();

        for (int i = 0; i < trailUris.size(); i++) {
            if (i == 0) {
                whereClause.append("?");
            } else {
                whereClause.append(", ?");
            }
        }
        // For three URIs this gives "_id IN (?, ?, ?)", with the ids passed separately as
        // selection arguments.
        return "_id IN (" + whereClause.toString() + ")";
    }

    private String[] buildRestrictionArgs(List<Uri> trailUris) {
        String[] restrictionArgs = new String[trailUris.size()];
        for (int i = 0; i < trailUris.size(); i++) {
            Uri currentTrail = trailUris.get(i);
            // Each argument is the trail id from the URI's last path segment, in the same order as
            // the placeholders.
            String currentTrailId = currentTrail.getLastPathSegment();
            restrictionArgs[i] = currentTrailId;
        }
        return restrictionArgs;
    }

}
