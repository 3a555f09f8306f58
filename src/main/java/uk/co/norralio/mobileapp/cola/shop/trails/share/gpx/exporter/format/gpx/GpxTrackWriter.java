/*
 * Writes one recorded trail as a GPX 1.1 track, all on a single line of XML. A caller opens the
 * file with open, which writes the header and the trk element with its escaped name. For each
 * segment the caller then calls openSegment, optionally writeSegmentExtensions, writePoint for
 * each point, and closeSegment. It finishes with close and then release from the base class. No
 * method checks this order, so unbalanced calls leave unbalanced tags in the file.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter.format.gpx;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.TimeFormatter;

public class GpxTrackWriter extends GpxWriter {

    private final SimpleDateFormat mSimpleDateFormat;

    public GpxTrackWriter(File fileOut) {
        super(fileOut);
        mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    @Override
    public void open(String trailName) throws IOException {
        openGpx("trk", trailName);
    }

    @Override
    public void openSegment() throws IOException {
        mBufferedWriter.write("<trkseg>");
    }

    public void writeSegmentExtensions(long startTime, long endTime) throws IOException {
        // Both calendars use UTC, so the text written for a millisecond count does not depend on
        // the device's time zone.
        Calendar startCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        startCalendar.setTimeInMillis(startTime);

        Calendar endCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        endCalendar.setTimeInMillis(endTime);

        // GpxParser reads the starttime and endtime elements back into a session's start and end
        // times on import.
        mBufferedWriter.write(String.format("<extensions><starttime>%s</starttime><endtime>%s</endtime></extensions>",
                                            TimeFormatter.fromCalendar(startCalendar),
                                            TimeFormatter.fromCalendar(endCalendar)));
    }

    @Override
    public void closeSegment() throws IOException {
        mBufferedWriter.write("</trkseg>");
    }

    @Override
    public void writePoint(double latitude, double longitude, double altitude, long time, String name, String description)
            throws IOException {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time);
        // Locale.US keeps the decimal separator a dot, which XML numbers need. For example, 51.5
        // becomes "51.500000" and not "51,500000". A null name or description is left out.
        mBufferedWriter.write(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%.6f</ele><time>%s</time>%s%s"
                                            + "</trkpt>", latitude, longitude, altitude,
                                            TimeFormatter.fromCalendar(calendar), element("name", name), element("desc", description)));
    }

    /**
     * The element holding the escaped text, or nothing for a null text.
     */
    private static String element(String tag, String text) {
        // For example, element("desc", "A & B") gives "<desc>A &amp; B</desc>", while
        // element("name", null) gives an empty string, so the point has no name element.
        return text == null ? "" : "<" + tag + ">" + escapeXml(text) + "</" + tag + ">";
    }

    @Override
    public void close() throws IOException {
        // Only the closing tags are written here; the stream stays open until release closes it,
        // so output may still sit in the buffer until then.
        mBufferedWriter.write("</trk></gpx>");
    }
}
