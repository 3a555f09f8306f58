package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter.format.gpx;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Writes one GPX 1.1 file holding a single route, for trails that were planned rather than
 * recorded. A route has no segments, so callers call open, writePoint for each point, close and
 * then release.
 */
public class GpxRouteWriter extends GpxWriter {

    public GpxRouteWriter(File fileOut) {
        super(fileOut);
    }

    @Override
    public void open(String trailName) throws IOException {
        // close() writes the end tags of the rte and gpx elements opened here.
        openGpx("rte", trailName);
    }

    /**
     * Routes have no segments: the points of every session go into the one route.
     */
    @Override
    public void openSegment() throws IOException {
    }

    @Override
    public void closeSegment() throws IOException {
    }

    /**
     * Route points carry no time; a null name or description are left out.
     */
    @Override
    public void writePoint(double latitude, double longitude, double altitude, long time, String name, String description)
            throws IOException {
        // Locale.US keeps a dot as the decimal separator on every device, with six decimals, e.g.
        // lat="51.500000". Elevation is always written, and time is never written.
        mBufferedWriter.write(String.format(Locale.US, "<rtept lat=\"%.6f\" lon=\"%.6f\"><ele>%.6f</ele>",
                                            latitude, longitude, altitude));
        if (name != null) {
            mBufferedWriter.write("<name>" + escapeXml(name) + "</name>");
        }
        if (description != null) {
            mBufferedWriter.write("<desc>" + escapeXml(description) + "</desc>");
        }
        mBufferedWriter.write("</rtept>");
    }

    @Override
    public void close() throws IOException {
        // This writes only the end tags and does not close the stream.
        mBufferedWriter.write("</rte></gpx>");
    }
}
