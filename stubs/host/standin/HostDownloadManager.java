// Stands in for Android's download provider behind DownloadManager (Robolectric's own shadow only
// records requests and never completes them): each enqueued request's URL is really fetched into
// its destination on a thread of its own, and query() reports status, bytes and reason as the
// provider does. Registered in robolectric.properties (shadows=standin.HostDownloadManager).
package standin;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class HostDownloadManager {
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
            DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI,
            DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP};

    private static final Map<Long, Download> sDownloads = new LinkedHashMap<>();
    private static final AtomicLong sNextId = new AtomicLong(1);

    /** One download as the provider keeps it. */
    public static class Download implements Runnable {
        public final long id;
        public final Uri uri;
        public final File destination;
        final DownloadManager.Request request;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        volatile long total = -1;
        volatile long bytes;
        volatile long modified = System.currentTimeMillis();
        volatile boolean removed;

        Download(long id, DownloadManager.Request request) {
            ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
            this.id = id;
            this.request = request;
            this.uri = shadow.getUri();
            this.destination = new File(shadow.getDestination().getPath());
        }

        public int getStatus() {
            return status;
        }

        @Override
        public void run() {
            try {
                while (!removed && !networkAllowed()) {
                    Thread.sleep(250);
                }
                if (removed) {
                    return;
                }
                set(DownloadManager.STATUS_RUNNING, 0);
                HttpURLConnection connection;
                int code;
                // A connection error fails the download at once with no retry, unlike the download
                // provider, which pauses with PAUSED_WAITING_TO_RETRY and tries again.
                try {
                    // Headers added to the request with addRequestHeader are not sent here, unlike
                    // the download provider, which sends them with the fetch.
                    connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(20000);
                    code = connection.getResponseCode();
                } catch (IOException e) {
                    set(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
                    return;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    // An HTTP error status is the reason, as the provider reports it; other codes are unhandled.
                    set(DownloadManager.STATUS_FAILED, code >= 400 ? code : DownloadManager.ERROR_UNHANDLED_HTTP_CODE);
                    return;
                }
                total = connection.getContentLengthLong();
                // No free-space check is made, so the free space set through Device.setFreeSpace
                // never fails a download here, unlike the provider, which fails with
                // ERROR_INSUFFICIENT_SPACE.
                destination.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!removed && (n = read(in, buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        modified = System.currentTimeMillis();
                    }
                }
                if (removed) {
                    destination.delete();
                } else if (total >= 0 && bytes != total) {
                    set(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
                } else {
                    // Finishing only updates the status; no ACTION_DOWNLOAD_COMPLETE broadcast is
                    // sent, unlike DownloadManager, so the app sees completion only by polling
                    // query().
                    total = bytes;
                    set(DownloadManager.STATUS_SUCCESSFUL, 0);
                }
            } catch (NetworkException e) {
                set(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
            } catch (IOException e) {
                set(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_FILE_ERROR);
            } catch (InterruptedException e) {
                set(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_UNKNOWN);
            }
        }

        /** Waits (paused, as the provider does) while the allowed network types are not connected. */
        private boolean networkAllowed() {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            int allowed = ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getAllowedNetworkTypes();
            if (network == null || !network.isConnected()) {
                set(DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_WAITING_FOR_NETWORK);
                return false;
            }
            int type = network.getType() == ConnectivityManager.TYPE_WIFI
                    ? DownloadManager.Request.NETWORK_WIFI : DownloadManager.Request.NETWORK_MOBILE;
            if ((allowed & type) == 0) {
                set(DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_QUEUED_FOR_WIFI);
                return false;
            }
            return true;
        }

        private static int read(InputStream in, byte[] buffer) throws NetworkException {
            try {
                return in.read(buffer);
            } catch (IOException e) {
                throw new NetworkException(e);
            }
        }

        private void set(int status, int reason) {
            this.reason = reason;
            this.status = status;
            modified = System.currentTimeMillis();
        }
    }

    /** A failure of the connection, told apart from a failure to write the destination file. */
    private static class NetworkException extends Exception {
        NetworkException(IOException cause) {
            super(cause);
        }
    }

    /** Forgets every download (a fresh phone); Host.setUp calls it, Robolectric runs no resetter of a config shadow. */
    public static void reset() {
        synchronized (sDownloads) {
            for (Download download : sDownloads.values()) {
                download.removed = true;
            }
            sDownloads.clear();
        }
    }

    /** The downloads enqueued so far (for tests and the start command). */
    public static Download[] getDownloads() {
        synchronized (sDownloads) {
            return sDownloads.values().toArray(new Download[0]);
        }
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        Download download = new Download(sNextId.getAndIncrement(), request);
        synchronized (sDownloads) {
            sDownloads.put(download.id, download);
        }
        Thread thread = new Thread(download, "download-" + download.id);
        thread.setDaemon(true);
        thread.start();
        return download.id;
    }

    @Implementation
    protected int remove(long... ids) {
        int count = 0;
        synchronized (sDownloads) {
            for (long id : ids) {
                Download download = sDownloads.remove(id);
                if (download != null) {
                    download.removed = true;
                    download.destination.delete();
                    count++;
                }
            }
        }
        return count;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // Only the id filter is applied; a status filter set with setFilterByStatus is ignored
        // here, unlike DownloadManager, which also filters by status.
        long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (sDownloads) {
            for (Download d : sDownloads.values()) {
                if (ids == null || contains(ids, d.id)) {
                    ShadowDownloadManager.ShadowRequest r = Shadow.extract(d.request);
                    cursor.addRow(new Object[]{d.id, r.getTitle(), r.getDescription(), d.uri.toString(),
                            Uri.fromFile(d.destination).toString(), d.status, d.reason, d.total, d.bytes, d.modified});
                }
            }
        }
        return cursor;
    }

    private static boolean contains(long[] ids, long id) {
        for (long each : ids) {
            if (each == id) {
                return true;
            }
        }
        return false;
    }
}
