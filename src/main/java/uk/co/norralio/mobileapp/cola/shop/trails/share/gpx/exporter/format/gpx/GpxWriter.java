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

        FileWriter mFileWriter = new FileWriter(mFileOut, false);

        mBufferedWriter = new BufferedWriter(mFileWriter);
    }
}
