package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.MapProjection;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.trails.ActiveTrailProvider.TrailType;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter.format.gpx.GpxRouteWriter;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter.format.gpx.GpxTrackWriter;

/**
 * Exports recorded trails as GPX tracks with one segment per session, and every other type as a
 * single GPX route made of all points from all sessions.
 */
public class GpxExportImpl implements GpxExport {

    private static final String CLASS_TAG = GpxExportImpl.class.getSimpleName();
    private static final String GPX_DIRECTORY = "gpx";
    Context mContext;

    @Inject
    public GpxExportImpl(Context context) {
        mContext = context;
    }

    /**
     * Creates a GPX file from the provided trail
     *
     * @param trailUri the trail to export
     * @return the gpx file of the trail
     * @throws IOException if there is a problem writing to the file
     */
    @Override
    public File exportGpxForTrail(Uri trailUri) throws IOException {

        // Throws NumberFormatException if the last URI segment is not numeric, before any query
        // runs.
        String exportPath = getGpxFilePath(trailUri);

        File exportFile = new File(exportPath);

        // get a cursor of all the sessions belonging to the trail
        Cursor sessionsCursor = getCursorForSessions(trailUri);

        // With no sessions, or a null cursor, no file is written and the returned File may not
        // exist or may still hold an earlier export.
        if (sessionsCursor != null && sessionsCursor.moveToFirst()) {

            // getTrailType returns null when the trail is missing, which throws
            // NullPointerException here.
            if (getTrailType(trailUri).equalsIgnoreCase(TrailType.RECORDED.toString())) {

                // we need to create segments
                GpxTrackWriter gpxWriter = new GpxTrackWriter(exportFile);

                gpxWriter.open(getTrailName(trailUri));

                while (!sessionsCursor.isAfterLast()) {

                    // get the session id
                    int sessionId = sessionsCursor.getInt(sessionsCursor.getColumnIndex(BaseColumns._ID));

                    // Each session becomes its own segment, even when it has no points.
                    gpxWriter.openSegment();

                    Cursor pointsCursor = getCursorForPoints(sessionId);

                    if (pointsCursor != null && pointsCursor.moveToFirst()) {

                        while (!pointsCursor.isAfterLast()) {
                            double lat = pointsCursor.getDouble(pointsCursor.getColumnIndex("latitude"));
                            double lon = pointsCursor.getDouble(pointsCursor.getColumnIndex("longitude"));
                            double alt = pointsCursor.getDouble(pointsCursor.getColumnIndex("elevation"));
                            long time = pointsCursor.getLong(pointsCursor.getColumnIndex("time"));

                            String name = pointsCursor.getString(pointsCursor.getColumnIndex("name"));
                            String description = pointsCursor.getString(pointsCursor.getColumnIndex("description"));

                            gpxWriter.writePoint(lat, lon, alt, time, name, description);
                            pointsCursor.moveToNext();
                        }
                    }
                    if (pointsCursor != null) {
                        pointsCursor.close();
                    }

                    // add session details
                    long sessionStartTime = sessionsCursor.getLong(sessionsCursor.getColumnIndex("start_time"));
                    long sessionEndTime = sessionsCursor.getLong(sessionsCursor.getColumnIndex("end_time"));
                    gpxWriter.writeSegmentExtensions(sessionStartTime, sessionEndTime);

                    gpxWriter.closeSegment();
                    sessionsCursor.moveToNext();
                }

                // close is called before release; nothing is closed if a write throws.
                gpxWriter.close();
                gpxWriter.release();

            } else {
                // Create a route
                GpxRouteWriter gpxWriter = new GpxRouteWriter(exportFile);

                gpxWriter.open(getTrailName(trailUri));

                // for each session we're doing the same thing as we're not using segments
                while (!sessionsCursor.isAfterLast()) {

                    // get the session id
                    int sessionId = sessionsCursor.getInt(sessionsCursor.getColumnIndex(BaseColumns._ID));

                    Cursor pointsCursor = getCursorForPoints(sessionId);

                    if (pointsCursor != null && pointsCursor.moveToFirst()) {

                        while (!pointsCursor.isAfterLast()) {

                            double[] latLong = getLatLong(pointsCursor);

                            double alt = pointsCursor.getDouble(pointsCursor.getColumnIndex("elevation"));
                            // Route points carry no timestamp, so 0 is written.
                            long time = 0;

                            String name = pointsCursor.getString(pointsCursor.getColumnIndex("name"));
                            String description = pointsCursor.getString(pointsCursor.getColumnIndex("description"));


                            gpxWriter.writePoint(latLong[0], latLong[1], alt, time, name, description);
                            pointsCursor.moveToNext();
                        }
                    }
                    if (pointsCursor != null) {
                        pointsCursor.close();
                    }

                    // Points from consecutive sessions are appended into the same route in session
                    // _id order.
                    sessionsCursor.moveToNext();
                }

                gpxWriter.close();
                gpxWriter.release();
            }


        }

        // Closed whether or not any sessions were found.
        if (sessionsCursor != null) {
            sessionsCursor.close();
        }

        return exportFile;
    }

    /**
     * Queries the session table to get the records for the provided trail
     *
     * @param trailUri the trail of which to get sessions
     * @return the cursor of the session
     */
    private Cursor getCursorForSessions(Uri trailUri) {

        String trailId = trailUri.getLastPathSegment();

        String[] projection = new String[]{"_id", "start_time", "end_time"};
        String selection = "trail_id = ?";
        String[] selectionArgs = new String[]{trailId};
        // Sessions are ordered by _id so the segment order matches the order they were inserted.
        String sortOrder = "_id";

        return mContext.getContentResolver().query(MapfinderContract.Sessions.CONTENT_URI,
                projection,
                selection,
                selectionArgs, sortOrder);
    }

    /**
     * Queries the points table to get the records for the provided sessions
     *
     * @param sessionId the session to be associated with points
     * @return the cursor of the points table
     */
    private Cursor getCursorForPoints(int sessionId) {

        String[] projection = new String[]{"easting", "northing", "latitude", "longitude", "elevation", "time", "name", "description"};
        String selection = "session_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(sessionId)};
        // Points are ordered by _id, so within a session they keep their insertion order.
        String sortOrder = "_id";

        return mContext.getContentResolver().query(MapfinderContract.Points.CONTENT_URI,
                projection,
                selection,
                selectionArgs, sortOrder);
    }

    /**
     * Gets the Lat Long co-ordinates from the provided points cursor
     *
     * @param pointsCursor the database cursor containing locations
     * @return the lat long co-ordinates as doubles
     */
    private double[] getLatLong(Cursor pointsCursor) {

        boolean useGridRef = false;
        // The grid columns are used only when both latitude and longitude are null; a single null
        // still reads the lat/long columns, and getDouble then gives 0.
        if (pointsCursor.isNull(pointsCursor.getColumnIndex("latitude")) &&
                pointsCursor.isNull(pointsCursor.getColumnIndex("longitude"))) {
            useGridRef = true;
        }

        double[] latLong = new double[2];

        if (useGridRef) {
            // need to use grid coordinates columns and convert to lat long
            double easting = pointsCursor.getDouble(pointsCursor.getColumnIndex("easting"));
            double northing = pointsCursor.getDouble(pointsCursor.getColumnIndex("northing"));

            GridPoint gridRef = new GridPoint(easting, northing);
            // fromGridPoint fills latLong in place, with latitude at index 0 and longitude at
            // index 1 as the callers expect.
            MapProjection.getDefault().fromGridPoint(gridRef, latLong);

        } else {
            // use the latitude and longitude columns as they're filled
            latLong[0] = pointsCursor.getDouble(pointsCursor.getColumnIndex("latitude"));
            latLong[1] = pointsCursor.getDouble(pointsCursor.getColumnIndex("longitude"));
        }
        return latLong;
    }

    /**
     * Gets the name of the trail
     *
     * @param trailUri the uri to query with
     * @return The trail name
     */
    public String getTrailName(Uri trailUri) {

        String trailId = trailUri.getLastPathSegment();
        String[] projection = new String[]{"name"};
        String selection = "_id = ?";
        String[] selectionArgs = new String[]{trailId};

        Cursor cursor = mContext.getContentResolver().query(MapfinderContract.Trails.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        // Returns null when the trail is missing or the query returns null.
        String trailName = null;
        if (cursor != null && cursor.moveToFirst()) {
            trailName = cursor.getString(cursor.getColumnIndex("name"));
        }
        if (cursor != null) {
            cursor.close();
        }

        return trailName;

    }

    /**
     * Gets the type of a trail
     *
     * @param trailUri the trail to query
     * @return the type of a trail
     */
    public String getTrailType(Uri trailUri) {

        String trailId = trailUri.getLastPathSegment();
        String[] projection = new String[]{"type"};
        String selection = "_id = ?";
        String[] selectionArgs = new String[]{trailId};

        Cursor cursor = mContext.getContentResolver().query(MapfinderContract.Trails.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        // Returns null when no matching trail row is found.
        String trailType = null;
        if (cursor != null && cursor.moveToFirst()) {
            trailType = cursor.getString(cursor.getColumnIndex("type"));
        }
        if (cursor != null) {
            cursor.close();
        }

        return trailType;

    }

    /**
     * Gets the export location directory, creating it if it doesn't already exist.
     *
     * @return the export directory
     */
    private File getExportDirectory() {
        // get the app's external files location
        File directory = new File(mContext.getExternalFilesDir(null) + File.separator + GPX_DIRECTORY);

        // create the directory if it doesn't currently exist
        if (!directory.exists()) {
            // The result of mkdirs is ignored, so a failure only shows up when the file is
            // written.
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Returns the file name for the given trail
     *
     * @param trailId the trail to relate to the file
     * @return the file name
     */
    private String getFileName(long trailId) {
        // For example, trail id 42 gives "trail_42.gpx", so each new export of a trail overwrites
        // the previous file.
        return "trail_" + trailId + ".gpx";
    }

    /**
     * Builds the path at which the gpx file should be written to
     *
     * @param trailUri the trail to create the file for
     * @return the file path
     */
    private String getGpxFilePath(Uri trailUri) {
        // The id comes from the last path segment of the URI; for example, .../trails/42 gives 42.
        long trailId = Long.parseLong(trailUri.getLastPathSegment());
        return getExportDirectory().getAbsolutePath() +
                File.separator + getFileName(trailId);
    }
}
