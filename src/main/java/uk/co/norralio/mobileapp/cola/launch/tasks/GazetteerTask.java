/*
 * Downloads the gazetteer zip, extracts its single database file, opens it with SQLite, indexes
 * its base and postcode tables and hands the file to the gazetteer manager. The task stays
 * mandatory until the manager reports data. Progress runs from 0 to 0.5 during the download, steps
 * up to 0.85 while indexing, and reaches 1 after loading. The inner Disk class keeps the
 * downloaded file's path in shared preferences so a later run can reuse a finished download; the
 * task is its own download listener.
 */
package uk.co.norralio.mobileapp.cola.launch.tasks;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadServiceListener;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer.GazetteerManager;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer.GazetteerManagerImpl;

/**
 * Represents and manages the installation of the gazetteer.
 *
 * This is mandatory to support the functionality of the application.
 */
class GazetteerTask extends AbstractTask implements DownloadServiceListener, StorageTask {

    private static final String GAZETTEER_URL = "http://storage.example/assets-secured/" +
            "resources/os_gazetteer.zip?sr=c&sv=2012-02-12&sig=SIGNATURE_PLACEHOLDER&si=r";

    /**
     * Share of overall progress given to the download phase; for example, download progress 0.6 is
     * reported as 0.3.
     */
    private static final float DOWNLOAD_WEIGHT = 0.5f;
    private static final String CLASS_TAG = GazetteerTask.class.getCanonicalName();
    /**
     * Copy buffer size in bytes used by unzip.
     */
    private static final int KIBIBYTE = 1024;
    private final Context mContext;
    private final GazetteerManagerImpl mGazetteerManager;
    private final DownloadService mDownloadService;
    private final Disk mDisk;

    @Inject
    public GazetteerTask(Context context, TasksManagerInternal taskManager,
            DownloadService downloadService, GazetteerManager gazetteerManager) {
        super(taskManager);

        mContext = context;
        mDownloadService = downloadService;
        // Cast to the implementation class; any other GazetteerManager implementation would throw
        // ClassCastException here.
        mGazetteerManager = (GazetteerManagerImpl) gazetteerManager;
        mDisk = new Disk(context);
    }

    @Override
    public Milestone calculateMilestone() {
        return mGazetteerManager.hasData()
                ? Milestone.NEVER : Milestone.MANDATORY;
    }

    @Override
    public void run() {
        try {
            // download the gazetteer file (it may already have been downloaded)
            boolean downloading = mDownloadService.isFileDownloading(GAZETTEER_URL, this);
            File downloadedFile;

            // Three cases. A stored file with no download in flight is reused and its stored path
            // cleared. A download in flight is attached to. Otherwise a fresh download starts, and
            // its path is stored when a file comes back.
            if (mDisk.getDownloadedFile() != null && !downloading) {
                downloadedFile = mDisk.getDownloadedFile();
                mDisk.reset();
            } else if (downloading) {
                downloadedFile = mDownloadService.attach(GAZETTEER_URL, this);
            } else {
                downloadedFile = mDownloadService.download(GAZETTEER_URL, this);
                if (downloadedFile != null) {
                    mDisk.setDownloadedFile(downloadedFile);
                }
            }

            // A null file reports GAZETTEER_TASK_NO_DOWNLOADED_FILE and stops; otherwise the
            // download phase counts as done at 0.5.
            if (downloadedFile == null) {
                notifyError(Error.GAZETTEER_TASK_NO_DOWNLOADED_FILE);
                Log.e(GazetteerTask.class.getSimpleName(), "Null gazetteer file - aborting");
                return;
            } else {
                notifyProgress(DOWNLOAD_WEIGHT);
            }

            // unzip the downloaded file into the gazetteer database
            final File gazetteerDatabase = unzip(downloadedFile);

            // A mutable holder lets the anonymous error handler, which can only capture
            // effectively final locals, flag corruption back to this method.
            final AtomicBoolean success = new AtomicBoolean(true);
            final SQLiteDatabase db = SQLiteDatabase.openDatabase(gazetteerDatabase.getPath(), null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS,
                    new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase database) {
                    // Clean up
                    gazetteerDatabase.delete();
                    success.set(false);
                }
            });

            // On corruption the handler has already deleted the database file, so the task reports
            // the error and stops before indexing.
            if (!success.get()) {
                notifyError(Error.GAZETTEER_TASK_CORRUPT_DB_FILE);
                return;
            }

            // Index creation moves progress from 0.55 to 0.85.
            index(db);

            // The database is closed before its journal is removed and before the manager loads
            // the file.
            db.close();
            deleteJournal(gazetteerDatabase);

            mGazetteerManager.load(gazetteerDatabase);

            // The zip is removed only after a successful load; the early returns and the
            // IOException path leave it on disk.
            downloadedFile.delete();
            notifyProgress(1);
        } catch (IOException e) {
            Log.e(GazetteerTask.class.getSimpleName(), "error downloading / processing gazetteer:", e);
            notifyError(Error.GAZETTEER_TASK_IO_EXCEPTION);
        }
    }

    private void deleteJournal(File gazetteerDatabase) {
        // SQLite keeps its rollback journal beside the database under the same name with a
        // "-journal" suffix.
        final File file = new File(gazetteerDatabase + "-journal");
        if (file.exists())
            file.delete();
    }

    private File getGazetteerJournal() {
        return new File(mContext.getExternalFilesDir(null), "os_gazetteer.sqlite-journal");
    }

    private void index(SQLiteDatabase database) {
        // Builds seven indexes in order and reports progress after each in steps of 0.05, ending
        // at 0.85. The statements have no IF NOT EXISTS, so none of these index names may already
        // exist in the file.
        database.execSQL("CREATE INDEX 'index_base_name' on 'os_gazetteer_base' ('name' ASC);");
        notifyProgress(DOWNLOAD_WEIGHT + 0.05f);
        database.execSQL("CREATE INDEX 'index_base_easting' on 'os_gazetteer_base' ('easting' ASC);");
        notifyProgress(DOWNLOAD_WEIGHT + 0.1f);
        database.execSQL("CREATE INDEX 'index_base_northing' on 'os_gazetteer_base' ('northing' ASC);");
        notifyProgress(DOWNLOAD_WEIGHT + 0.15f);
        database.execSQL("CREATE INDEX 'index_base_weight' on 'os_gazetteer_base' ('weight' DESC);");
        notifyProgress(DOWNLOAD_WEIGHT + 0.2f);

        database.execSQL("CREATE INDEX 'index_postcode_name' on 'os_gazetteer_postcode' ('name' ASC);");
        notifyProgress(DOWNLOAD_WEIGHT + 0.25f);
        database.execSQL("CREATE INDEX 'index_postcode_easting' on 'os_gazetteer_postcode' ('easting' ASC);");
        notifyProgress(DOWNLOAD_WEIGHT + 0.3f);
        database.execSQL("CREATE INDEX 'index_postcode_northing' on 'os_gazetteer_postcode' ('northing' ASC);");
        notifyProgress(DOWNLOAD_WEIGHT + 0.35f);
    }

    // extracts the single entry of the zip file next to it
    private File unzip(File f) throws IOException {
        File result = null;
        final String location = f.getParent();
        try  {
            final ZipInputStream zis = new ZipInputStream(new FileInputStream(f));
            final BufferedInputStream bis = new BufferedInputStream(zis);
            final ZipEntry ze = zis.getNextEntry();
            // Output path is the entry name joined to the zip's own directory.
            final String file = location + File.separator + ze.getName();
            final String baseDir = f.getAbsoluteFile().getParentFile().getCanonicalPath();
            // Comparing canonical paths rejects entry names such as "../x" that would resolve
            // outside the zip's directory. The trailing separator keeps a sibling directory such
            // as "dir2" from matching the prefix "dir".
            if (!new File(file).getCanonicalPath().startsWith(baseDir + File.separator)) {
                bis.close();
                throw new IOException("zip entry outside target directory: " + ze.getName());
            }

            final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[KIBIBYTE];
            int size;
            // Copies up to 1024 bytes per pass until read signals the end of the entry with -1.
            while ((size = bis.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, size);
            }
            result = new File(file);
            // Only one entry is accepted; a second throws IllegalStateException, which is not an
            // IOException, so neither this catch nor run handles it.
            if (zis.getNextEntry() != null) {
                throw new IllegalStateException("unsupported: zip files containing multiple files");
            }
            bos.close();
            bis.close();
        } catch(IOException e) {
            Log.e("Decompress", "unzip", e);
            // Rethrown after logging, so run reports GAZETTEER_TASK_IO_EXCEPTION.
            throw e;
        }
        return result;
    }

    @Override
    public void downloadError(int reason) {
        // Same grouping as the map task, except that file-already-exists is merged with the file
        // error; each code maps to a gazetteer-specific error.
        switch (reason) {
            case DownloadManager.ERROR_FILE_ERROR:
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                notifyError(Error.GAZETTEER_TASK_DOWNLOAD_MANAGER_ERROR_FILE_ERROR);
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                notifyError(Error.NO_NETWORK);
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                notifyError(Error.NO_STORAGE_AVAILABLE);
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
            case DownloadManager.ERROR_CANNOT_RESUME:
                notifyError(Error.GAZETTEER_TASK_DOWNLOAD_MANAGER_ERROR_DEVICE_NOT_FOUND);
                break;
            case DownloadManager.ERROR_UNKNOWN:
            default:
                notifyError(Error.GAZETTEER_TASK_DOWNLOAD_MANAGER_UNKNOWN_ERROR);
        }
    }

    @Override
    public void downloadPaused() {
        notifyPause();
    }

    @Override
    public void downloadProgress(float progressProportion) {
        notifyProgress(progressProportion * DOWNLOAD_WEIGHT);
    }

    @Override
    public long installationSize() {
        // Fixed estimate of 500 MiB, 524,288,000 bytes, which fits in int arithmetic before
        // widening to long.
        return 500 * 1024 * 1024; //500MB
    }

    /**
     * Keeps the downloaded zip's path under a preference key so that run can reuse it later.
     */
    private class Disk {
        private static final long NO_DOWNLOAD_ID = -1;
        private static final String NO_FILE = "";

        SharedPreferences mSharedPreferences;
        String mPreference;

        public Disk(Context context) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            mPreference = context.getString(R.string.gazetteer_task_key);
        }

        public void reset() {
            // Clears the stored path; run does this once it takes a stored file for reuse.
            mSharedPreferences.edit().remove(mPreference).commit();
        }

        public void setDownloadedFile(File file) {
            // Stores only the path part of a file URI built from the file.
            final Uri uri = Uri.fromFile(file);
            final String path = uri.getPath();
            mSharedPreferences.edit().putString(mPreference, path).commit();
        }

        public File getDownloadedFile() {
            final String path = mSharedPreferences.getString(mPreference, NO_FILE);
            final File file = new File(path);
            // A stored path whose file no longer exists is removed from preferences, and null
            // tells run there is no download to reuse.
            if (file.exists()) {
                return file;
            } else {
                mSharedPreferences.edit().remove(mPreference).commit();
                return null;
            }
        }
    }
}
