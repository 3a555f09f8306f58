/*
 * Computes statistics for a trail (distance, average speed, point count, first and last points,
 * start and end times, walking and elapsed times) by querying sessions and GPS points through the
 * injected ContentResolver. A trail is identified by the numeric last path segment of its Uri. Its
 * sessions are rows matched on trail_id, and their points are rows matched on session_id. Private
 * inner helpers share the resolver: TrailHelper lists a trail's sessions in _id order,
 * DistanceHelper sums straight-line steps between consecutive points, PointHelper counts points
 * and picks first or last points and their times, and PersonHelper derives start, end and elapsed
 * times, falling back to point times when session times are zero. Numbers are turned into display
 * text by TrailServiceUtil, using the injected unit preference.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.support.UnitPreferenceProvider;
import uk.co.norralio.mobileapp.cola.shop.trails.ActiveTrailProvider;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.RecordingEditor;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Point;

/**
 * An implementation of {@link TrailService} for getting stats about a trail.
 *
 */
public class TrailServiceImpl implements TrailService {

    /**
     * Appended to a column name to form a one-placeholder selection such as "session_id = ?", with
     * the value supplied separately in the selection arguments.
     */
    private static final String RESTRICTION_ARGS = " = ?";

    /**
     * Milliseconds per second, used both to turn millisecond timestamps into seconds and back.
     */
    private static final long MILLISECONDS = 1000;

    /**
     * Appended to a sort order so that the query string itself asks for a single row, for example
     * "_id DESC LIMIT 1".
     */
    private static final String LIMIT = " LIMIT 1";

    private static final String SORT_ASC = " ASC";

    private static final String SORT_DESC = " DESC";

    private final Context mContext;

    /**
     * Field-injected rather than passed to the constructor; consulted only to tell whether a
     * session's Uri is the session currently being recorded.
     */
    @Inject
    RecordingEditor mRecordingEditor;

    /**
     * Supplies the metric or imperial choice used when formatting distances and speeds.
     */
    @Inject
    UnitPreferenceProvider mUnitPreferenceProvider;

    private final ContentResolver mContentResolver;

    /**
     * The helpers are inner classes, so they query through mContentResolver, and they call each
     * other through these fields.
     */
    private final DistanceHelper mDistanceHelper = new DistanceHelper();

    private final PersonHelper mPersonHelper = new PersonHelper();

    private final PointHelper mPointHelper = new PointHelper();

    @Inject
    public TrailServiceImpl(Context context, ContentResolver contentResolver) {
        this.mContext = context;
        this.mContentResolver = contentResolver;
    }

    /**
     * Reads the "type" column of the first row and maps it with the enum's valueOf, so a stored
     * value that matches no TrailType constant makes valueOf throw IllegalArgumentException; an
     * empty result throws IllegalStateException.
     */
    @Override
    public ActiveTrailProvider.TrailType getType(Uri trail) {
        Cursor trailCursor = mContentResolver.query(trail, null, null, null, null);
        if (trailCursor.moveToFirst()) {
            String type = trailCursor.getString(trailCursor.getColumnIndex("type"));
            trailCursor.close();
            return ActiveTrailProvider.TrailType.valueOf(type);
        } else {
            trailCursor.close();
            throw new IllegalStateException("Unknown trail: " + trail);
        }
    }

    private boolean isRecordedTrail(Uri trail) {
        // Each call runs a fresh query of the trail Uri through getType.
        return getType(trail) == ActiveTrailProvider.TrailType.RECORDED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDistance(Uri trail) {
        // Throws NumberFormatException if the Uri's last segment is not a number.
        long trailId = Long.parseLong(trail.getLastPathSegment());
        double distance = mDistanceHelper.getDistanceInMeters(trailId);
        return TrailServiceUtil.getDistanceFormattedAsString(distance, mUnitPreferenceProvider.getUnitPreference());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAverageSpeed(Uri trail) {
        long trailId = Long.parseLong(trail.getLastPathSegment());
        // Speed is distance summed over every session divided by recording time summed over every
        // session, so pauses between sessions do not count as time.
        double distance = mDistanceHelper.getDistanceInMeters(trailId);
        return TrailServiceUtil
                .getSpeedFormattedAsString(distance, getRecordingTimeInSeconds(trail), mUnitPreferenceProvider.getUnitPreference());
    }

    /**
     * Returns the recording time for a given trail in seconds. This only makes sense in the
     * context of a recorded trail.
     */
    private long getRecordingTimeInSeconds(Uri trail) {
        // Adds up each session's duration in milliseconds and converts the total to whole seconds.
        long trailId = Long.parseLong(trail.getLastPathSegment());
        Cursor trailSessions = new TrailHelper().getTrailSessionCursor(trailId);

        long timeInMs = 0;
        while (trailSessions.moveToNext()) {
            long sessionId = trailSessions
                    .getLong(trailSessions.getColumnIndex("_id"));
            long startTime = trailSessions
                    .getLong(trailSessions.getColumnIndex("start_time"));
            long endTime = trailSessions
                    .getLong(trailSessions.getColumnIndex("end_time"));
            Uri session = Uri
                    .withAppendedPath(MapfinderContract.Sessions.CONTENT_URI, String.valueOf(sessionId));
            // An end_time of zero marks a session with no end. If it is the session now being
            // recorded, the clock is used; otherwise the time of its last point is used, which is
            // itself zero when the session has no points.
            if (endTime == 0 && mRecordingEditor.getSession() != null && mRecordingEditor.getSession().equals(session)) {
                // If this is the session that we are currently recording use the current time as
                // the end time.
                endTime = System.currentTimeMillis();
            } else if (endTime == 0) {
                // When this returns zero, the difference below is negative and the clamp counts
                // the session as zero time.
                endTime = mPointHelper.getTimeOfLastPoint(sessionId);
            }

            // In the strange event where a timezone change occurs we may end up with a start
            // time that comes after the endTime, in this case, return 0
            timeInMs += Math.max(endTime - startTime, 0);
        }
        trailSessions.close();
        // Integer division truncates, so 125,900 ms becomes 125 seconds.
        return timeInMs / MILLISECONDS;
    }

    /**
     * Measures trail length as the sum, over sessions, of straight-line distances between
     * successive points. No distance is added across the gap from one session's last point to the
     * next session's first.
     */
    private class DistanceHelper extends TrailHelper {

        /**
         * Returns the distance of the trail in meters.
         * @param trailId The ID of the route.
         * @return The distance of the trail in meters.
         */
        private double getDistanceInMeters(long trailId) {
            // Sessions come back in _id order, though the order does not affect the summed total.
            Cursor trailSessions = getTrailSessionCursor(trailId);
            double distance = getTotalDistanceForCursor(trailSessions);
            trailSessions.close();
            return distance;
        }

        private double getTotalDistanceForCursor(Cursor trailSessions) {
            double distance = 0;
            if (trailSessions != null) {
                while (trailSessions.moveToNext()) {
                    // The session _id is read as an int here, while other methods in this class
                    // read it as a long.
                    int sessionId = trailSessions.getInt(trailSessions.getColumnIndex("_id"));
                    distance += getSessionDistance(sessionId);
                }
            }
            return distance;
        }

        private double getSessionDistance(int sessionId) {
            // Points are sorted by _id, so the path follows the order in which points were stored,
            // not their time column.
            List<GridPoint> gridPoints = new ArrayList<>();
            String[] pointProjection = new String[] { "easting", "northing" };
            String selection = "session_id" + RESTRICTION_ARGS;
            String[] selectionArgs = new String[] { String.valueOf(sessionId) };
            Cursor pointsCursor =
                    mContentResolver.query(MapfinderContract.Points.CONTENT_URI, pointProjection, selection, selectionArgs, "_id");
            if (pointsCursor != null) {
                while (pointsCursor.moveToNext()) {
                    double x = pointsCursor.getDouble(pointsCursor.getColumnIndex("easting"));
                    double y = pointsCursor.getDouble(pointsCursor.getColumnIndex("northing"));
                    gridPoints.add(new GridPoint(x, y));
                }
                pointsCursor.close();
            }
            return getTrailLength(gridPoints);
        }

        /**
         * Adds the length of each step between neighbouring points; an empty list or a single
         * point gives 0.
         */
        private double getTrailLength(List<GridPoint> points) {
            double length = 0;
            GridPoint lastPoint = null;
            for (GridPoint point : points) {
                if (lastPoint != null) {
                    length += getDistanceBetweenPoints(lastPoint, point);
                }
                lastPoint = point;
            }
            return length;
        }

        /**
         * Pythagorean distance in the same units as easting and northing, which callers treat as
         * metres; for example (0,0) to (3,4) gives 5.
         */
        private double getDistanceBetweenPoints(GridPoint point1, GridPoint point2) {
            double x1 = point1.x;
            double y1 = point1.y;
            double x2 = point2.x;
            double y2 = point2.y;
            double dY = Math.abs(y2 - y1);
            double dX = Math.abs(x2 - x1);
            return Math.sqrt(dX * dX + dY * dY);
        }
    }

    /**
     * Point queries shared by the other helpers and by the trail-level methods.
     */
    private class PointHelper {

        /**
         * Return the number of points in a given session.
         *
         * @param sessionId The ID of the session to return the points for.
         * @return The number of points in a given session.
         */
        public int getTotalPointsInSession(long sessionId) {
            String restriction = "session_id" + RESTRICTION_ARGS;
            String[] args = new String[] { String.valueOf(sessionId) };
            // Aggregate projection, so the provider returns one row whose column 0 holds the
            // number of points in the session.
            String[] projection = new String[] { "count(*) AS count" };
            Cursor totalPointsCursor =
                    mContentResolver.query(MapfinderContract.Points.CONTENT_URI, projection, restriction, args, null);

            int count = 0;
            if (totalPointsCursor.moveToFirst()) {
                count = totalPointsCursor.getInt(0);
            }
            totalPointsCursor.close();
            return count;
        }

        private Point getSessionStartPoint(List<Uri> sessions) {
            // Start and end are picked by the lowest or highest point _id across all the given
            // sessions, not by the point's time column.
            return getPoint(sessions, "_id" + SORT_ASC + LIMIT);
        }

        private Uri getSessionStartPointUri(List<Uri> sessions) {
            return getPointUri(sessions, "_id" + SORT_ASC + LIMIT);
        }

        private Point getSessionEndPoint(List<Uri> sessions) {
            return getPoint(sessions, "_id" + SORT_DESC + LIMIT);
        }

        private Uri getSessionEndPointUri(List<Uri> sessions) {
            return getPointUri(sessions, "_id" + SORT_DESC + LIMIT);
        }

        /**
         * Returns null when none of the sessions has any points.
         */
        private Point getPoint(List<Uri> sessions, String sortOrder) {
            String[] projection =
                    new String[] { "easting", "northing" };
            String restriction = buildSessionRestriction(sessions);
            String[] ids = getSessionIds(sessions);
            Cursor cursor =
                    mContentResolver.query(MapfinderContract.Points.CONTENT_URI, projection, restriction, ids, sortOrder);
            Point point = convertCursorToPoint(cursor);
            cursor.close();
            return point;
        }

        /**
         * Returns the content Uri of the single point picked by the sort order, or null when there
         * is none.
         */
        private Uri getPointUri(List<Uri> sessions, String sortOrder) {
            String[] projection = new String[] { "_id" };
            String restriction = buildSessionRestriction(sessions);
            String[] ids = getSessionIds(sessions);
            Cursor cursor =
                    mContentResolver.query(MapfinderContract.Points.CONTENT_URI, projection, restriction, ids, sortOrder);
            Uri point = null;
            if (cursor.moveToFirst()) {
                Long pointId = cursor.getLong(cursor.getColumnIndex("_id"));
                point = Uri.withAppendedPath(MapfinderContract.Points.CONTENT_URI, String.valueOf(pointId));
            }
            cursor.close();
            return point;
        }

        /**
         * One argument per session, in the same order as the placeholders from
         * buildSessionRestriction, so both must be built from the same list.
         */
        private String[] getSessionIds(List<Uri> sessions) {
            String[] ids = new String[sessions.size()];
            for (int i = 0; i < sessions.size(); i++) {
                ids[i] = sessions.get(i).getLastPathSegment();
            }
            return ids;
        }

        /**
         * Returns the time of the session's highest-_id point, or 0 when the session has no
         * points.
         */
        private long getTimeOfLastPoint(long sessionId) {
            String[] projection = new String[] { "time" };
            String restriction = "session_id" + RESTRICTION_ARGS;
            String[] args = new String[] { String.valueOf(sessionId) };
            Cursor pointsCursor = mContentResolver.query(MapfinderContract.Points.CONTENT_URI,
                    projection, restriction, args, "_id" + SORT_DESC + LIMIT);
            long timeOfLastPoint = 0;
            if (pointsCursor.moveToFirst()) {
                timeOfLastPoint = pointsCursor.getLong(pointsCursor.getColumnIndex("time"));
            }
            pointsCursor.close();
            return timeOfLastPoint;
        }

        private Point convertCursorToPoint(Cursor cursor) {
            Point point = null;
            if (cursor != null && cursor.moveToFirst()) {
                double easting = cursor.getDouble(cursor.getColumnIndex("easting"));
                double northing = cursor.getDouble(cursor.getColumnIndex("northing"));
                point = new Point(easting, northing);
            }
            return point;
        }

        /**
         * Builds one placeholder per session; for three sessions the result is "session_id IN (?,
         * ?, ?)".
         */
        private String buildSessionRestriction(List<Uri> sessions) {
            StringBuilder restrictionBuilder = new StringBuilder();

            for (int i = 0; i < sessions.size(); i++) {
                if (i == 0) {
                    restrictionBuilder.append("?");
                } else {
                    restrictionBuilder.append(", ").append("?");
                }
            }

            return "session_id" + " IN (" + restrictionBuilder.toString() + ")";
        }

    }

    /**
     * Lists a trail's sessions with their id and start and end times, oldest _id first, so
     * moveToFirst and moveToLast reach the first and last sessions.
     */
    private class TrailHelper {

        private final String[] mProjection;
        {
            // Set in an instance initializer, so every helper subclass shares the same projection.
            mProjection = new String[] { "_id", "start_time", "end_time" };
        }

        /**
         * Returns a cursor for all sessions belonging to a trail.
         * @param trailId The ID of the trail to return the sessions for.
         * @return A cursor for all sessions belonging to a trail.
         */
        public Cursor getTrailSessionCursor(long trailId) {
            String restriction = "trail_id" + RESTRICTION_ARGS;
            String[] selectionArgs = new String[] { String.valueOf(trailId) };
            return mContentResolver.query(MapfinderContract.Sessions.CONTENT_URI, mProjection,
                    restriction, selectionArgs, "_id" + SORT_ASC);
        }
    }

    private class PersonHelper extends TrailHelper {

        /**
         * Takes the first session's start_time. If that is zero, it uses the time of the
         * lowest-_id point across all of the trail's sessions, and returns 0 when neither is
         * found.
         */
        private long getRecordedStartTime(long trailId) {
            long timeInMs = 0;
            Cursor trailSessions = getTrailSessionCursor(trailId);
            if (trailSessions != null && trailSessions.moveToFirst()) {
                timeInMs = getLong(trailSessions, "start_time");
            }
            if (trailSessions != null) {
                trailSessions.close();
            }

            if (timeInMs == 0) {
                // No start time on the session, so fall back to the time of the first recorded point
                Uri uri = Uri.withAppendedPath(MapfinderContract.Trails.CONTENT_URI, String.valueOf(trailId));
                List<Uri> sessions = getSessions(uri);
                Uri pointUri = mPointHelper.getSessionStartPointUri(sessions);
                if (pointUri != null) {
                    timeInMs = getGpsPointTime(pointUri);
                }
            }

            return timeInMs;
        }

        /**
         * Tries three sources in turn: the last session's end_time, then the time of that
         * session's last point, then the time of the highest-_id point across all of the trail's
         * sessions. Returns 0 when none gives a value.
         */
        private long getRecordedEndTime(long trailId) {
            long timeInMs = 0;
            Cursor trailSessions = getTrailSessionCursor(trailId);
            if (trailSessions != null && trailSessions.moveToLast()) {
                timeInMs = getLong(trailSessions, "end_time");
                if (timeInMs == 0) {
                    // No end time on the session, so fall back to the time of its last point
                    long sessionId = getLong(trailSessions, "_id");
                    timeInMs = mPointHelper.getTimeOfLastPoint(sessionId);
                }
            }
            if (trailSessions != null) {
                trailSessions.close();
            }

            if (timeInMs == 0) {
                // Still no end time, so fall back to the time of the last point of the trail
                Uri uri = Uri.withAppendedPath(MapfinderContract.Trails.CONTENT_URI, String.valueOf(trailId));
                List<Uri> sessions = getSessions(uri);
                Uri pointUri = mPointHelper.getSessionEndPointUri(sessions);
                if (pointUri != null) {
                    timeInMs = getGpsPointTime(pointUri);
                }
            }

            return timeInMs;
        }

        /**
         * Reads the "time" column of a single point Uri, giving 0 when the point row is missing.
         */
        private long getGpsPointTime(Uri gpsPoint) {
            Cursor gpsCursor = mContentResolver.query(gpsPoint, null, null, null, null);
            long timestamp = 0;
            if (gpsCursor.moveToFirst()) {
                timestamp = gpsCursor.getLong(gpsCursor.getColumnIndex("time"));
            }
            gpsCursor.close();
            return timestamp;
        }

        /**
         * Sums end minus start over sessions in milliseconds. A zero start or end is replaced by
         * the time of the session's first or last point. Unlike getRecordingTimeInSeconds, it
         * neither uses the clock for a live session nor clamps negative differences to zero.
         */
        private long getElapsed(long trailId) {
            long elapsed = 0;
            Cursor trailSessions = getTrailSessionCursor(trailId);
            if (trailSessions != null) {
                while (trailSessions.moveToNext()) {
                    long startTime = getLong(trailSessions, "start_time");
                    long endTime = getLong(trailSessions, "end_time");
                    if (startTime == 0 || endTime == 0) {
                        // The session Uri is built only when a time is missing, because it is
                        // needed only for the point lookups below.
                        Long sessionId = trailSessions
                                .getLong(trailSessions.getColumnIndex("_id"));
                        Uri sessionUri = Uri.withAppendedPath(MapfinderContract.Sessions.CONTENT_URI, String
                                .valueOf(sessionId));
                        if (startTime == 0) {
                            Uri pointUri =
                                    mPointHelper.getSessionStartPointUri(Arrays.asList(sessionUri));
                            if (pointUri != null) {
                                startTime = mPersonHelper.getGpsPointTime(pointUri);
                            }
                        }
                        if (endTime == 0) {
                            Uri pointUri =
                                    mPointHelper.getSessionEndPointUri(Arrays.asList(sessionUri));
                            if (pointUri != null) {
                                endTime = mPersonHelper.getGpsPointTime(pointUri);
                            }
                        }
                    }
                    // When a zero time has no point to fall back on, it stays zero and is
                    // subtracted as is.
                    elapsed += (endTime - startTime);
                }
                trailSessions.close();
            }
            return elapsed;
        }

        private long getLong(Cursor cursor, String columnName) {
            return cursor.getLong(cursor.getColumnIndex(columnName));
        }
    }

    /**
     * Returns a content Uri for each session of the trail, in ascending _id order, matched on the
     * trail Uri's last segment.
     */
    private List<Uri> getSessions(Uri trail) {
        List<Uri> sessions = new ArrayList<Uri>();
        String[] projection = new String[] { "_id" };
        String selection = "trail_id" + RESTRICTION_ARGS;
        String[] selectionArgs = new String[] { trail.getLastPathSegment() };
        Cursor c = mContentResolver.query(MapfinderContract.Sessions.CONTENT_URI, projection, selection, selectionArgs, "_id" + SORT_ASC);
        while (c.moveToNext()) {
            Long sessionId = c.getLong(c.getColumnIndex("_id"));
            sessions.add(Uri.withAppendedPath(MapfinderContract.Sessions.CONTENT_URI, String.valueOf(sessionId)));
        }
        c.close();
        return sessions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Point getFirstPoint(Uri trail) {
        // Null when the trail has no sessions with points.
        List<Uri> sessions = getSessions(trail);
        return mPointHelper.getSessionStartPoint(sessions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Point getLastPoint(Uri trail) {
        List<Uri> sessions = getSessions(trail);
        return mPointHelper.getSessionEndPoint(sessions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTotalPoints(Uri trail) {
        // Session ids are collected and the cursor closed first, then one count query is run per
        // session.
        long trailId = Long.parseLong(trail.getLastPathSegment());
        int points = 0;
        TrailHelper helper = new TrailHelper();
        List<Long> sessionIds = new ArrayList<>();
        Cursor trailSessions = helper.getTrailSessionCursor(trailId);
        while (trailSessions.moveToNext()) {
            sessionIds.add(trailSessions
                    .getLong(trailSessions.getColumnIndex("_id")));
        }
        trailSessions.close();

        for (long sessionId : sessionIds) {
            points += mPointHelper.getTotalPointsInSession(sessionId);
        }

        return points;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStartTime(Uri trail) {
        // Non-recorded trails get null. A recorded trail with no start time at all gets a fixed
        // placeholder string instead of a date.
        if (!isRecordedTrail(trail)) {
            return null;
        }

        long trailId = Long.parseLong(trail.getLastPathSegment());

        long timeInMs = mPersonHelper.getRecordedStartTime(trailId);
        if (timeInMs == 0) {
            return "No recorded start time";
        }

        // Formats the millisecond timestamp as date and time using the device's locale settings.
        return DateUtils.formatDateTime(mContext, timeInMs, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStartDate(Uri trail) {
        if (!isRecordedTrail(trail)) {
            return null;
        }

        long trailId = Long.parseLong(trail.getLastPathSegment());

        long timeInMs = mPersonHelper.getRecordedStartTime(trailId);
        if (timeInMs == 0) {
            return "No recorded date";
        }
        // Same start time as getStartTime, but shown as a date only.
        return DateUtils.formatDateTime(mContext, timeInMs, DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEndTime(Uri trail) {
        if (!isRecordedTrail(trail)) {
            return null;
        }

        long trailId = Long.parseLong(trail.getLastPathSegment());

        // An end time of zero after all of PersonHelper's fallbacks means no end could be found.
        long endTime = mPersonHelper.getRecordedEndTime(trailId);
        if (endTime == 0) {
            return "No recorded end time";
        }
        return DateUtils.formatDateTime(mContext, endTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getActualWalkingTime(Uri trail) {
        if (!isRecordedTrail(trail)) {
            return null;
        }

        // Uses the same clamped, live-aware session total that getAverageSpeed divides by.
        long timeInSeconds = getRecordingTimeInSeconds(trail);

        return TrailServiceUtil.formatTimeTaken(timeInSeconds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getActualWalkingTimeInMillis(Uri trail) {
        if (!isRecordedTrail(trail)) {
            // -1 signals a trail that is not recorded, since 0 is a valid duration.
            return -1;
        }

        // The value comes from whole seconds, so any sub-second part is lost; 125,900 ms recorded
        // returns 125,000.
        return getRecordingTimeInSeconds(trail) * MILLISECONDS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEstimatedWalkingTime(Uri trail) {
        // Based only on distance and a fixed walking pace, so it works for any trail type.
        long trailId = Long.parseLong(trail.getLastPathSegment());
        double distance = mDistanceHelper.getDistanceInMeters(trailId);

        return TrailServiceUtil.getWalkingTimeFormattedAsString(distance);
    }

    @Override
    public String getActualTimeTaken(Uri trail) {
        long trailId = Long.parseLong(trail.getLastPathSegment());
        // Does not check the trail type, and uses the unclamped elapsed total from getElapsed
        // converted to whole seconds.
        return TrailServiceUtil.formatTimeTaken( mPersonHelper.getElapsed(trailId) / MILLISECONDS);
    }

}
