package uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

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
        File file = mApp.getDatabasePath(DatabaseMigrationServiceImpl.OLD_ANDROID_DATABASE_FILE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE routes (_id INTEGER PRIMARY KEY, name TEXT, desc TEXT, recorded INTEGER, image TEXT)");
        old.execSQL("CREATE TABLE points (rid INTEGER, lat REAL, lon REAL, alt REAL, timestamp INTEGER)");
        for (String statement : statements) {
            old.execSQL(statement);
        }
        old.close();
        return file;
    }

    private DatabaseMigrationServiceImpl service() {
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
        oldDatabase("INSERT INTO routes VALUES (7, 'Haldon', 'forest loop', 0, NULL)",
                "INSERT INTO points VALUES (7, 50.66, -3.55, 0, 3000), (7, 50.67, -3.56, 0, 1000), (7, 50.68, -3.55, 0, 2000)");
        service().migrateDatabase();

        Cursor trail = mApp.getContentResolver().query(MapfinderContract.Trails.CONTENT_URI, null, null, null, null);
        assertTrue(trail.moveToFirst());
        assertEquals("Haldon (forest loop)", trail.getString(trail.getColumnIndex("name")));
        assertEquals("PLANNED", trail.getString(trail.getColumnIndex("type")));
        Cursor session = mApp.getContentResolver().query(MapfinderContract.Sessions.CONTENT_URI, null, "trail_id = ?",
                new String[]{trail.getString(trail.getColumnIndex("_id"))}, null);
        assertTrue(session.moveToFirst());
        assertEquals(1000, session.getLong(session.getColumnIndex("start_time")));
        assertEquals(3000, session.getLong(session.getColumnIndex("end_time")));
        Cursor points = mApp.getContentResolver().query(MapfinderContract.Points.CONTENT_URI, null, "session_id = ?",
                new String[]{session.getString(session.getColumnIndex("_id"))}, "_id");
        assertEquals(3, points.getCount());
        points.moveToFirst();
        GridPoint first = MapProjection.getDefault().toGridPoint(50.66, -3.55);
        assertEquals(first.x, points.getDouble(points.getColumnIndex("easting")), 0.01);
        assertEquals(first.y, points.getDouble(points.getColumnIndex("northing")), 0.01);
        trail.close();
        session.close();
        points.close();

        SharedPreferences steps = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertTrue(steps.getBoolean(DatabaseMigrationServiceImpl.MIGRATE_ROUTES_STEP, false));
        assertTrue(steps.getBoolean(DatabaseMigrationServiceImpl.DELETE_OLD_DB_STEP, false));
    }

    /**
     * A route that can't be moved (no points) fails the step: the old file stays for a later
     * launch, backed up.
     */
    @Test
    public void aRouteThatCannotBeMovedKeepsTheOldDatabase() {
        File old = oldDatabase("INSERT INTO routes VALUES (1, 'Empty', NULL, 1, NULL)");
        service().migrateDatabase();

        assertTrue(old.exists());
        SharedPreferences steps = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertTrue(steps.getBoolean(DatabaseMigrationServiceImpl.BACKUP_COPY_STEP, false));
        assertFalse(steps.getBoolean(DatabaseMigrationServiceImpl.MIGRATE_ROUTES_STEP, true));
        assertTrue(service().hasOldAndroidDatabase());
    }
}
