/*
 * Tests DatabaseMigrationServiceImpl against an old-format database, which oldDatabase writes into
 * the app's database folder as a routes table and a points table joined by rid. Each test fills
 * the old tables, runs migrateDatabase on a new service, and reads the new trails, sessions and
 * points back through MapfinderContract. After each run the step flags are read from the default
 * shared preferences. The photo test also registers MediaStore under the "media" authority and
 * initialises ImageLoader before migrating, so the route's content Uri resolves to a file written
 * in the cache folder.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.MapProjection;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;

/**
 * The launch's migration of the old app's trails (its run in the launch is in LaunchTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseMigrationServiceImplTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private File oldDatabase(String... statements) {
        // Creates the file under the name the service looks for, making its folder if missing. It
        // adds both old tables and runs each extra statement, then closes the database before the
        // service opens it.
        File file = mApp.getDatabasePath(DatabaseMigrationServiceImpl.OLD_ANDROID_DATABASE_FILE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // In the rows below, recorded is 0 or 1, and desc and image may be NULL.
        old.execSQL("CREATE TABLE routes (_id INTEGER PRIMARY KEY, name TEXT, desc TEXT, recorded INTEGER, image TEXT)");
        // Points link to their route through rid; lat and lon are in degrees.
        old.execSQL("CREATE TABLE points (rid INTEGER, lat REAL, lon REAL, alt REAL, timestamp INTEGER)");
        for (String statement : statements) {
            old.execSQL(statement);
        }
        old.close();
        return file;
    }

    private DatabaseMigrationServiceImpl service() {
        // Each call builds a new service, with its database editor over the app's resolver and its
        // image service over the app's context.
        return new DatabaseMigrationServiceImpl(mApp, new DatabaseEditorImpl(mApp.getContentResolver()),
                new MigrationImageServiceImpl(mApp));
    }

    /**
     * A planned route keeps its description in its name, gets one session spanning its points'
     * times and grid points for its positions; the old file's deletion step is done once all is
     * moved (the file gone and its backup are LaunchTest's).
     */
    @Test
    public void movesAPlannedRouteWithItsDescriptionTimesAndGridPoints() {
        // Route 7 has recorded set to 0 and migrates as PLANNED. Its points are inserted out of
        // time order, with times 3000, 1000 and 2000.
        oldDatabase("INSERT INTO routes VALUES (7, 'Haldon', 'forest loop', 0, NULL)",
                "INSERT INTO points VALUES (7, 50.66, -3.55, 0, 3000), (7, 50.67, -3.56, 0, 1000), (7, 50.68, -3.55, 0, 2000)");
        service().migrateDatabase();

        Cursor trail = mApp.getContentResolver().query(MapfinderContract.Trails.CONTENT_URI, null, null, null, null);
        assertTrue(trail.moveToFirst());
        // The name and the description are joined as "name (desc)".
        assertEquals("Haldon (forest loop)", trail.getString(trail.getColumnIndex("name")));
        assertEquals("PLANNED", trail.getString(trail.getColumnIndex("type")));
        Cursor session = mApp.getContentResolver().query(MapfinderContract.Sessions.CONTENT_URI, null, "trail_id = ?",
                new String[]{trail.getString(trail.getColumnIndex("_id"))}, null);
        assertTrue(session.moveToFirst());
        // The session spans the smallest and largest point times, 1000 to 3000, rather than the
        // times of the first and last rows.
        assertEquals(1000, session.getLong(session.getColumnIndex("start_time")));
        assertEquals(3000, session.getLong(session.getColumnIndex("end_time")));
        Cursor points = mApp.getContentResolver().query(MapfinderContract.Points.CONTENT_URI, null, "session_id = ?",
                new String[]{session.getString(session.getColumnIndex("_id"))}, "_id");
        assertEquals(3, points.getCount());
        points.moveToFirst();
        // Easting and northing must match the default projection of the first stored point's
        // latitude and longitude to within 0.01.
        GridPoint first = MapProjection.getDefault().toGridPoint(50.66, -3.55);
        assertEquals(first.x, points.getDouble(points.getColumnIndex("easting")), 0.01);
        assertEquals(first.y, points.getDouble(points.getColumnIndex("northing")), 0.01);
        trail.close();
        session.close();
        points.close();

        SharedPreferences steps = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Both flags default to false, so true shows that the step was marked as done.
        assertTrue(steps.getBoolean(DatabaseMigrationServiceImpl.MIGRATE_ROUTES_STEP, false));
        assertTrue(steps.getBoolean(DatabaseMigrationServiceImpl.DELETE_OLD_DB_STEP, false));
    }

    /**
     * A route without points moves as a trail of its own, and the migration completes: a later
     * launch has no old file to move again.
     */
    @Test
    public void aRouteWithoutPointsMovesAndTheMigrationCompletes() {
        // recorded is 1 and desc is NULL, so the name stays "Empty" with no bracketed part.
        File old = oldDatabase("INSERT INTO routes VALUES (1, 'Empty', NULL, 1, NULL)");
        service().migrateDatabase();

        Cursor trail = mApp.getContentResolver().query(MapfinderContract.Trails.CONTENT_URI, null, null, null, null);
        assertEquals(1, trail.getCount());
        trail.moveToFirst();
        assertEquals("Empty", trail.getString(trail.getColumnIndex("name")));
        trail.close();
        SharedPreferences steps = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertTrue(steps.getBoolean(DatabaseMigrationServiceImpl.BACKUP_COPY_STEP, false));
        assertTrue(steps.getBoolean(DatabaseMigrationServiceImpl.MIGRATE_ROUTES_STEP, false));
        // The old file is gone, so hasOldAndroidDatabase reports false and a later launch has
        // nothing left to move.
        assertFalse(old.exists());
        assertFalse(service().hasOldAndroidDatabase());
    }

    /** A route's photo, which the old app kept as a media store Uri, becomes its trail's image. */
    @Test
    public void aRoutePhotoIsCopiedAsItsTrailImage() throws Exception {
        File photo = new File(mApp.getCacheDir(), "photo.jpg");
        // Three bytes are written so the copied image can be compared byte for byte.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The provider is registered under the authority "media", which the route's content Uri
        // names, and is given the photo to report.
        Robolectric.setupContentProvider(MediaStore.class, "media").mFile = photo;
        // ImageLoader is a process-wide singleton that must be configured with init before use.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mApp));
        oldDatabase("INSERT INTO routes VALUES (3, 'Dart', NULL, 1, 'content://media/external/images/media/42')",
                "INSERT INTO points VALUES (3, 50.5, -3.8, 0, 1000)");
        service().migrateDatabase();

        Cursor trail = mApp.getContentResolver().query(MapfinderContract.Trails.CONTENT_URI, null, null, null, null);
        assertTrue(trail.moveToFirst());
        // The copy is expected under images/ in the app's external files folder, named after the
        // new trail's _id.
        File image = new File(mApp.getExternalFilesDir(null), "images/" + trail.getString(trail.getColumnIndex("_id")));
        trail.close();
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(image.toPath()));
    }

    /** The phone's media store, holding one photo: the file it gives for any image. */
    public static class MediaStore extends ContentProvider {
        /**
         * Set by the test after setupContentProvider returns; query reads it on every call.
         */
        File mFile;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Whatever Uri, projection or selection is asked for, the query returns one row with
            // the file's path in the DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[]{android.provider.MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{mFile.getPath()});
            return cursor;
        }

        /**
         * The type lookup and the write calls report nothing: null, or 0 rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
