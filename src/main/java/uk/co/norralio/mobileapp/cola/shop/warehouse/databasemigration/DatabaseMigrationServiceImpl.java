/*
 * Moves routes from an older SQLite database file into the current content provider in three
 * steps. First it copies the file into a backup folder under external app storage. Then it
 * recreates each route and its points as a trail through DatabaseEditor, and copies its image
 * through MigrationImageService. Finally it deletes the old file. Each step's result is saved as a
 * boolean in the default SharedPreferences, so a later call to migrateDatabase skips steps already
 * recorded as done and retries one that failed. A step runs only after every earlier step has
 * succeeded.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.GpsPoint;

public class DatabaseMigrationServiceImpl implements DatabaseMigrationService {

    public static final String CLASS_TAG = DatabaseMigrationServiceImpl.class.getSimpleName();
    /**
     * This name is resolved through Context.getDatabasePath, so it names a file in the app's
     * databases folder.
     */
    public static final String OLD_ANDROID_DATABASE_FILE_NAME = "osmapfinder";
    /**
     * These preference keys record step progress. Changing one makes its step look undone, so the
     * step runs again on the next migration.
     */
    public static final String BACKUP_COPY_STEP = "migrationV1_backup_copy";
    public static final String MIGRATE_ROUTES_STEP = "migrationV1_migrated_routes";
    public static final String DELETE_OLD_DB_STEP = "migrationV1_deleted_old_database";
    public static final String BACKUP_DIRECTORY = "backup";

    /**
     * Column names in the old points table.
     */
    private static final String POINT_LATITUDE = "lat";
    private static final String POINT_LONGITUDE = "lon";
    private static final String POINT_ALTITUDE = "alt";
    private static final String POINT_TIME = "timestamp";

    /**
     * Column names in the old routes table. The recorded column holds the int that is passed on as
     * recordTrail.
     */
    private static final String ROUTE_NAME = "name";
    private static final String ROUTE_DESC = "desc";
    private static final String ROUTE_ID = "_id";
    private static final String ROUTE_TYPE = "recorded";
    private static final String ROUTE_IMAGE = "image";
    private final Context mContext;
    private OldAndroidDatabase mOldAndroidDatabase;
    private final DatabaseEditor mDatabaseEditor;
    private final MigrationImageService mMigrationImageService;

    @Inject
    public DatabaseMigrationServiceImpl(Context context,
                                        DatabaseEditor databaseEditor,
                                        MigrationImageService migrationImageService) {
        mContext = context;
        // The old file's path is resolved once, here at construction.
        mOldAndroidDatabase = new OldAndroidDatabase(context);
        mDatabaseEditor = databaseEditor;
        mMigrationImageService = migrationImageService;
    }

    @Override
    public boolean hasOldAndroidDatabase() {
        return mOldAndroidDatabase.hasDatabase();
    }

    @Override
    public void migrateDatabase() {
        // Callers must check hasOldAndroidDatabase first. Calling this when the file is absent
        // throws IllegalStateException.
        if (!hasOldAndroidDatabase()) {
            throw new IllegalStateException("Why did you run me?!");
        }

        SharedPreferences.Editor editor;
        boolean hasTakenBackupCopy = false;
        boolean hasMigratedRoutes = false;


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A key that has never been written reads as false, so a first run performs every step.
        hasTakenBackupCopy = sharedPreferences.getBoolean(BACKUP_COPY_STEP, false);
        hasMigratedRoutes = sharedPreferences.getBoolean(MIGRATE_ROUTES_STEP, false);
        boolean hasDeleted = sharedPreferences.getBoolean(DELETE_OLD_DB_STEP, false);

        if (!hasTakenBackupCopy) {
            // The result is stored even when it is false, so a failed backup is attempted again on
            // the next call.
            hasTakenBackupCopy = mOldAndroidDatabase.createBackupCopy();
            editor = sharedPreferences.edit();
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.putBoolean(BACKUP_COPY_STEP, hasTakenBackupCopy).apply();
        }

        // Routes move only once a backup exists. A false result is stored, and the next call runs
        // the whole route copy again.
        if (hasTakenBackupCopy && !hasMigratedRoutes) {
            hasMigratedRoutes = mOldAndroidDatabase.migrateRoutes();
            editor = sharedPreferences.edit();
            editor.putBoolean(MIGRATE_ROUTES_STEP, hasMigratedRoutes).apply();
        }

        // The old file is removed only after both the backup and the route copy have succeeded.
        if (hasTakenBackupCopy && hasMigratedRoutes && !hasDeleted) {
            boolean deleted = mOldAndroidDatabase.delete();
            editor = sharedPreferences.edit();
            editor.putBoolean(DELETE_OLD_DB_STEP, deleted).apply();
        }
    }

    /**
     * Wraps the old database file. The file path is fixed at construction, while mDatabase is set
     * by open and set back to null by delete or by the corruption handler.
     */
    private class OldAndroidDatabase {
        private Context mContext;
        private SQLiteDatabase mDatabase;
        private final File mDatabaseFile;
        private static final String ERROR_MESSAGE = "error thrown while taking backup copy of old android database - msg = ";
        private  static final int BUFFER_SIZE = 1024;

        public OldAndroidDatabase(Context context) {
            mContext = context;
            mDatabaseFile = context.getDatabasePath(OLD_ANDROID_DATABASE_FILE_NAME);
        }

        private boolean hasDatabase() {
            // getDatabasePath could give null, so the file is checked before exists is called.
            return (mDatabaseFile != null) && mDatabaseFile.exists();
        }

        private boolean createBackupCopy() {
            boolean successful = false;

            try {
                // The copy goes to external app files/backup/osmapfinder. The outer catch turns
                // any unexpected exception into a false result.
                File directory = new File(mContext.getExternalFilesDir(null) + File.separator + BACKUP_DIRECTORY);

                // If mkdirs fails, opening the destination throws FileNotFoundException below, and
                // the method returns false.
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                File destinationFile = new File(directory + File.separator + OLD_ANDROID_DATABASE_FILE_NAME);
                InputStream is = null;
                OutputStream os = null;

                try {
                    is = new FileInputStream(mDatabaseFile);
                    os = new FileOutputStream(destinationFile);

                    byte[] buffer = new byte[BUFFER_SIZE];
                    int length;

                    // Copies in 1024-byte chunks until read reports no more data.
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }

                    // The flag is set only after the whole file has been written. A later failure
                    // while closing is logged but leaves it true.
                    successful = true;
                } catch (FileNotFoundException e) {
                    DebugLogger.error(CLASS_TAG, ERROR_MESSAGE + e.getMessage());
                } catch (IOException e1) {
                    DebugLogger.error(CLASS_TAG, ERROR_MESSAGE + e1.getMessage());
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException e) {
                        DebugLogger.error(CLASS_TAG, ERROR_MESSAGE + e.getMessage());
                    }
                }
            } catch (Exception e) {
                DebugLogger.error(CLASS_TAG, ERROR_MESSAGE + e.getMessage());
            }

            return successful;
        }

        private boolean migrateRoutes() {
            boolean successful = false;
            Cursor cursor = null;

            try {
                open();
                // Reads every row of the routes table through the read-only connection opened just
                // above.
                cursor = mDatabase.rawQuery("SELECT * FROM routes;", null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String name = cursor.getString(cursor.getColumnIndex(ROUTE_NAME));
                        String description = cursor.getString(cursor.getColumnIndex(ROUTE_DESC));
                        int recording = cursor.getInt(cursor.getColumnIndex(ROUTE_TYPE));
                        // A non-blank description is appended in brackets. For example, name
                        // "Ridge" with description "loop" becomes "Ridge (loop)".
                        if (description != null && description.trim().length() > 0) {
                            name = name + " (" + description + ")";
                        }
                        // The recorded column passes straight through: 0 gives a planned trail,
                        // and any other value gives a recorded one.
                        Uri trailUri = mDatabaseEditor.createTrail(name, recording);
                        // A route without points gets an empty list, so it moves as a trail with
                        // an empty session.
                        List<GpsPoint> gpsPoints = getPoints(cursor.getInt(cursor.getColumnIndex(ROUTE_ID)));
                        mDatabaseEditor.addPoints(trailUri, gpsPoints);
                        // The stored image path is parsed as a URI and handed to the image service
                        // together with the new trail's URI.
                        String imagePath = cursor.getString(cursor.getColumnIndex(ROUTE_IMAGE));

                        if (imagePath != null && imagePath.trim().length() > 0) {
                            mMigrationImageService.addImage(trailUri, Uri.parse(imagePath));
                        }

                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                // An empty routes table still counts as success. On an exception, the cursor and
                // the database are closed in the catch.
                successful = true;
                // The connection is closed on success too, before the delete step later removes
                // the file.
                close();
            } catch (Exception e) {
                DebugLogger.error(CLASS_TAG, ERROR_MESSAGE + e.getMessage());
                if (cursor != null) {
                    cursor.close();
                }
                close();
            }

            return successful;
        }

        private void close() {
            if (mDatabase != null) {
                mDatabase.close();
            }
        }

        private void open() {
            // Opens the file read-only without localized collators. If SQLite reports corruption,
            // the handler deletes the file and clears mDatabase.
            mDatabase = SQLiteDatabase.openDatabase(mDatabaseFile.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase sqLiteDatabase) {
                    mDatabaseFile.delete();
                    mDatabase = null;
                }
            });
        }

        private boolean delete() {
            // The result turns false only when an exception is thrown.
            boolean deleteSuccess = true;

            try {
                if (mDatabase != null) {
                    mDatabase.close();
                }
                mDatabaseFile.delete();
                mDatabase = null;
            } catch (Exception e) {
                DebugLogger.error(CLASS_TAG, ERROR_MESSAGE + e.getMessage());
                deleteSuccess = false;
            }

            return deleteSuccess;
        }

        private List<GpsPoint> getPoints(int routeId) {
            // Matches points to the route through the rid column. This query uses the connection
            // from migrateRoutes, so it must run between open and close.
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM points where rid = ?", new String[]{String.valueOf(routeId)});
            List<GpsPoint> gpsPoints = new ArrayList<GpsPoint>();
            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    double lat = cursor.getDouble(cursor.getColumnIndex(POINT_LATITUDE));
                    double lon = cursor.getDouble(cursor.getColumnIndex(POINT_LONGITUDE));
                    // Altitude and time are read from every row and placed in each GpsPoint along
                    // with latitude and longitude.
                    double alt = cursor.getDouble(cursor.getColumnIndex(POINT_ALTITUDE));
                    long time = cursor.getLong(cursor.getColumnIndex(POINT_TIME));
                    GpsPoint point = new GpsPoint(lat, lon, alt, time);
                    gpsPoints.add(point);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return gpsPoints;
        }

    }
}
