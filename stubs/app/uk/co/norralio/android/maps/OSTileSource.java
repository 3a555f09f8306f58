// Stand-in for the map SDK's OSTileSource (uk.co.norralio.android.maps), which is not available:
// an offline tile file; no tiles are read from it.
package uk.co.norralio.android.maps;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * An offline tile source backed by a .ostiles file.
 */
public class OSTileSource implements Closeable {
    private boolean mClosed;

    OSTileSource(File file) {
    }

    @Override
    public void close() throws IOException {
        // Nothing is held open; the source only notes that it was closed.
        mClosed = true;
    }

    // For looking at it from outside.
    public boolean isClosed() {
        return mClosed;
    }
}
