/*
 * Reads a GPX file with a SAX parser and builds GpxTrail objects. Each trk becomes a recorded
 * trail whose trkseg elements become sessions; each rte becomes a planned trail with one session
 * holding all its route points. The inner handler keeps the current trail, session and point as it
 * walks the elements, and collects element text in a buffer that each start tag clears. It copies
 * a finished point into the current session when the point's closing tag is seen. Points with
 * unparsable coordinates or times, and segments with unparsable start or end times, are dropped
 * without failing the parse; any exception makes parse return null.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.norralio.mobileapp.cola.shop.trails.ActiveTrailProvider;
import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.GpsPoint;

public class GpxParser {

    private static final String CLASS_TAG = GpxParser.class.getSimpleName();

    private static final String NODE_TRACK = "trk";

    private static final String NODE_TRACK_SEGMENT = "trkseg";

    private static final String NODE_TRACK_POINT = "trkpt";

    private static final String NODE_ROUTE = "rte";

    private static final String NODE_ROUTE_POINT = "rtept";

    private static final String NODE_NAME = "name";

    private static final String NODE_TIME = "time";

    private static final String NODE_ELEVATION = "ele";

    private static final String NODE_DESCRIPTION = "desc";

    private static final String ATTR_LATITUDE = "lat";

    private static final String ATTR_LONGITUDE = "lon";

    private static final String NODE_SESSION_STARTTIME = "starttime";

    private static final String NODE_SESSION_ENDTIME = "endtime";

    private static final Pattern ISO8601_TIME1 =
            Pattern.compile("(\\d{4})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d)(Z)?");

    private static final SimpleDateFormat TIMESTAMP_FORMAT_ISO8601 =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        TIMESTAMP_FORMAT_ISO8601.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static SAXParserFactory sParserFactory;

    static {
        sParserFactory = SAXParserFactory.newInstance();
        // Namespace awareness makes SAX fill in localName, which the handler matches against, so
        // elements match whatever namespace or prefix the file uses.
        sParserFactory.setNamespaceAware(true);
    }

    /**
     * The inner handler adds each trail here as its start tag is seen. parse clears this list and
     * returns it as is, so a caller must finish with the result before parsing again.
     */
    private List<GpxTrail> mTrails = new ArrayList<GpxTrail>();

    /**
     * Returns null on any failure, including a missing file or malformed XML. The reader is closed
     * either way.
     */
    public List<GpxTrail> parse(File fileToParse) {
        mTrails.clear();
        FileReader reader = null;
        try {
            SAXParser parser = sParserFactory.newSAXParser();
            // A new handler per call starts with no current trail, session or point, so state from
            // the previous file never carries over.
            GpxHandler handler = new GpxHandler();
            reader = new FileReader(fileToParse);
            parser.parse(new InputSource(reader), handler);
            return mTrails;
        } catch (Exception e) {
            DebugLogger.error(CLASS_TAG, "error parsing gpx", e);
            DebugLogger.error(CLASS_TAG, "msg" + e.getMessage() + " and cause = " + e.getCause());
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return null;
    }

    private class GpxHandler extends DefaultHandler {

        /**
         * Holds the text seen since the last start tag; endElement reads it as the value of the
         * element that just ended, so "<ele>12.5</ele>" gives "12.5".
         */
        private final StringBuilder mStringAccumulator = new StringBuilder();

        private GpxTrail mCurrentTrail;

        private Session mCurrentSession;

        private GpxParserPoint mCurrentPoint;

        /**
         * Set when a point's time can't be parsed and cleared when the point ends, so only that
         * one point is dropped.
         */
        private boolean mInvalidPoint;

        /**
         * Each external entity is replaced by empty text, so the parse goes on without it instead
         * of failing.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // External entities are never loaded
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes)
                throws SAXException {
            try {
                if (NODE_TRACK.equals(localName)) {
                    createNewRecordedTrail();
                } else if (NODE_TRACK_SEGMENT.equals(localName)) {
                    // This does nothing inside a route or outside any trail, because only a
                    // recorded trail gets a session per segment; a planned trail already has its
                    // single session.
                    addCurrentSessionToCurrentTrail();
                } else if (NODE_TRACK_POINT.equals(localName)) {
                    // A null result for bad coordinates leaves mCurrentPoint null, so the point's
                    // child elements are ignored and nothing is added when it ends.
                    mCurrentPoint = processPointsAttributes(attributes);
                } else if (NODE_ROUTE.equals(localName)) {
                    createNewPlannedTrail();
                } else if (NODE_ROUTE_POINT.equals(localName)) {
                    mCurrentPoint = processPointsAttributes(attributes);
                }
            } finally {
                // The buffer is emptied for every start tag, including ones not matched above, so
                // an element's text never includes text from before its start.
                mStringAccumulator.setLength(0);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may deliver an element's text in several calls, so the pieces are appended.
            mStringAccumulator.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            // mCurrentTrail is kept after a track ends and is replaced by the next trk or rte.
            if (NODE_TRACK.equals(localName)) {
                // Nothing to do when a track ends
            } else if (NODE_TRACK_SEGMENT.equals(localName)) {
                // Clearing the session drops any point that appears between segments, since
                // addPointToCurrentSession needs a session.
                mCurrentSession = null;
            } else if (NODE_TRACK_POINT.equals(localName)) {
                addPointToCurrentSession();
                mCurrentPoint = null;
                mInvalidPoint = false;
            } else if (NODE_ROUTE.equals(localName)) {
                mCurrentTrail = null;
                // The route's session is cleared with it, so later points outside any trail
                // element are dropped.
                mCurrentSession = null;
            } else if (NODE_ROUTE_POINT.equals(localName)) {
                addPointToCurrentSession();
                mCurrentPoint = null;
                mInvalidPoint = false;
            } else if (NODE_NAME.equals(localName)) {
                if (mCurrentPoint != null) {
                    setPointName();
                } else if (mCurrentTrail != null) {
                    if (mCurrentTrail.getType() == ActiveTrailProvider.TrailType.RECORDED) {
                        // only a name outside any segment names a recorded trail
                        if (mCurrentSession == null) {
                            setTrailName();
                        }
                    } else {
                        // A planned trail takes any name that is not inside a point, since its
                        // session is always set.
                        setTrailName();
                    }
                }
            } else if (NODE_TIME.equals(localName)) {
                if (mCurrentPoint != null) {
                    // a time that cannot be parsed invalidates the point
                    setPointTime();
                }
            } else if (NODE_ELEVATION.equals(localName)) {
                if (mCurrentPoint != null) {
                    // only points carry an elevation
                    setPointAltitude();
                }
            } else if (NODE_DESCRIPTION.equals(localName)) {
                if (mCurrentPoint != null) {
                    // no point storing the description if we cannot append it to a point
                    setPointDescription();
                }
            } else if (NODE_SESSION_STARTTIME.equals(localName)) {
                if (mCurrentSession != null) {
                    // A starttime or endtime outside a session, or after the session was dropped,
                    // is ignored.
                    setSessionStartTime();
                }
            } else if (NODE_SESSION_ENDTIME.equals(localName)) {
                if (mCurrentSession != null) {
                    setSessionEndTime();
                }
            }
        }

        /**
         * Gives a recorded trail a fresh session for each trkseg, in document order.
         */
        private void addCurrentSessionToCurrentTrail() {
            if (mCurrentTrail != null) {
                if (mCurrentTrail.getType() == ActiveTrailProvider.TrailType.RECORDED) {
                    mCurrentSession = new Session();
                    mCurrentTrail.addSession(mCurrentSession);
                }
            }
        }

        private void addPointToCurrentSession() {
            // A trkpt whose time failed to parse is skipped here, as is one outside any trkseg. A
            // point with no ele or time element keeps the holder's default of 0 for that field.
            if (mCurrentSession != null && mCurrentPoint != null && !mInvalidPoint) {
                GpsPoint point = new GpsPoint(mCurrentPoint.mLatitude,
                                              mCurrentPoint.mLongitude,
                                              mCurrentPoint.mAltitude,
                                              mCurrentPoint.mTime,
                                              mCurrentPoint.mName,
                                              mCurrentPoint.mDescription);
                mCurrentSession.addPoint(point);
            }
        }

        /**
         * Tries TimeFormatter first and falls back to Iso8601. Only when both fail does the
         * ParseException reach the caller, which then drops the point or session.
         */
        private long computeTime(String time) throws ParseException {
            try {
                return TimeFormatter.toCalendar(time).getTime().getTime();
            } catch (ParseException exp) {
                return Iso8601.toCalendar(time).getTime().getTime();
            }
        }

        private void createNewPlannedTrail() {
            // Just add the new trail to the list, we will deal with it once we have processed the whole document
            mCurrentTrail = new GpxTrail(ActiveTrailProvider.TrailType.PLANNED);
            // Trails are added to the result as soon as they start, so a trail with no points
            // still appears; GpxImport's checks decide whether it is imported.
            mTrails.add(mCurrentTrail);
            // A route has no segments, so its single session is made here and collects every
            // rtept.
            mCurrentSession = new Session();
            mCurrentTrail.addSession(mCurrentSession);
        }

        private void createNewRecordedTrail() {
            // Just add the new trail to the list, we will deal with it once we have processed the whole document
            mCurrentTrail = new GpxTrail(ActiveTrailProvider.TrailType.RECORDED);
            mTrails.add(mCurrentTrail);
        }

        private GpxParserPoint processPointsAttributes(Attributes attributes) {
            double latitude;
            double longitude;
            try {
                // A missing attribute gives null, which Double.parseDouble rejects with
                // NullPointerException; both that and text that is not a number are caught.
                longitude = Double.parseDouble(attributes.getValue(ATTR_LONGITUDE));
                latitude = Double.parseDouble(attributes.getValue(ATTR_LATITUDE));
            } catch (NumberFormatException | NullPointerException exp) {
                return null;
            }
            GpxParserPoint point = new GpxParserPoint();
            point.mLatitude = latitude;
            point.mLongitude = longitude;
            return point;
        }

        private void setPointAltitude() {
            mCurrentPoint.mAltitude = Double.parseDouble(mStringAccumulator.toString());
        }

        private void setPointTime() {
            try {
                mCurrentPoint.mTime = computeTime(mStringAccumulator.toString());
            } catch (ParseException exp) {
                // Invalidate the point, we have found a time that cannot be interpreted
                mInvalidPoint = true;
            }
        }

        private void setPointName() {
            mCurrentPoint.setName(mStringAccumulator.toString());
        }

        private void setPointDescription() {
            mCurrentPoint.setDescription(mStringAccumulator.toString());
        }

        private void setTrailName() {
            mCurrentTrail.setName(mStringAccumulator.toString());
        }

        private void setSessionStartTime() {
            try {
                mCurrentSession.setStartTime(computeTime(mStringAccumulator.toString()));
            } catch (ParseException exp) {
                // We cannot parse the time and we expect it to have some
                // delete the current session as this is not valid and there is
                // no point getting points to add to this session when we know
                // that it is not valid.
                mCurrentTrail.removeSession(mCurrentSession);
                mCurrentSession = null;
            }
        }

        private void setSessionEndTime() {
            try {
                mCurrentSession.setEndTime(computeTime(mStringAccumulator.toString()));
            } catch (ParseException exp) {
                // The end time cannot be parsed, so the current session is dropped
                mCurrentTrail.removeSession(mCurrentSession);
                mCurrentSession = null;
            }
        }
    }

    /**
     * Mutable holder filled while a point's elements are read, then copied into a GpsPoint when
     * the point ends.
     */
    private class GpxParserPoint {

        double mLatitude;

        double mLongitude;

        double mAltitude;

        long mTime;

        String mName;

        String mDescription;

        public void setName(String name) {
            mName = name;
        }

        public void setDescription(String description) {
            mDescription = description;
        }
    }
}
