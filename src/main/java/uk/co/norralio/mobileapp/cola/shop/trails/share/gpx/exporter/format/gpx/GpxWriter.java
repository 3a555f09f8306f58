package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter.format.gpx;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;

/**
 * Base class for format writers. A subclass writes through mBufferedWriter, which exists only
 * after openWriter has run.
 */
public abstract class GpxWriter {

    private static final String CLASS_TAG = GpxWriter.class.getSimpleName();

    private final File mFileOut;

    protected BufferedWriter mBufferedWriter;

    protected GpxWriter(File fileOut) {
        mFileOut = fileOut;
    }

    /**
     * Open the writer. This will clear the File or create the file if it is not yet created.
     *
     * @param trailName the name of the trail being written
     * @throws IOException if the file does not exist and could not be created
     */
    abstract void open(String trailName)
            throws IOException;

    abstract void openSegment()
            throws IOException;

    abstract void closeSegment()
            throws IOException;

    abstract void writePoint(double latitude, double longitude, double altitude, long time, String name, String description)
            throws IOException;

    /**
     * Writes the closing tags of the file.
     *
     * @throws IOException if writing fails
     */
    abstract void close()
            throws IOException;

    /**
     * This is safe to call before open, and calling it is the only thing that flushes buffered
     * output to the file.
     */
    public void release() {
        if (mBufferedWriter != null) {
            try {
                mBufferedWriter.close();
            } catch (IOException exp) {
                DebugLogger.error(CLASS_TAG, "Exception thrown closing GPX file mFileWriter", exp);
            }
        }
    }

    /**
     * The file is truncated rather than appended to, so every open starts a new document.
     */
    protected void openWriter() throws IOException {
        if (!mFileOut.exists()) {
            mFileOut.createNewFile();
        }

        mBufferedWriter = new BufferedWriter(new FileWriter(mFileOut, false));
    }

    /**
     * Opens the file and writes the GPX 1.1 header, then opens the trail element (trk or rte)
     * with its name.
     */
    protected void openGpx(String trailElement, String trailName) throws IOException {
        openWriter();
        mBufferedWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
        // The default namespace has to be the GPX 1.1 one, because the importer matches elements
        // by local name with a namespace-aware parser.
        mBufferedWriter.write("<gpx  "
                + "version=\"1.1\" "
                + "creator=\"OS MapFinder\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xmlns=\"http://www.topografix.com/GPX/1/1\" "
                + "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 "
                + "http://www.topografix.com/GPX/1/1/gpx.xsd\">");
        mBufferedWriter.write("<" + trailElement + ">");
        // A null name leaves out the name element, so on import the trail name stays null.
        if (trailName != null) {
            mBufferedWriter.write("<name>");
            mBufferedWriter.write(escapeXml(trailName));
            mBufferedWriter.write("</name>");
        }
    }

    /**
     * Escapes the XML special characters of a text value; null stays null.
     */
    protected static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand has to be replaced first. Otherwise the ampersands added by the later
        // replacements would be escaped twice, so that "<" would end up as "&amp;lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
