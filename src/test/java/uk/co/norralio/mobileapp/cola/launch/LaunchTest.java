/*
 * Runs the app's start-up from LaunchActivity on a Robolectric Phone, with Host and HostServer
 * serving what the launch downloads, and checks what the launch installs, migrates and shows. Each
 * test sets up the host, either directly or through launch(), and then drives the phone with
 * runUntil. While it waits, runUntil clicks the Wi-Fi choice and notes whether a progress
 * percentage above zero ever appeared. Failures are caused by withdrawing a server path, lowering
 * the device's free space or planting a broken archive. The test then checks the error or storage
 * screen and that Retry leads on. tearDown puts the server paths back and waits until TasksManager
 * is no longer busy.
 */
package uk.co.norralio.mobileapp.cola.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import roboguice.RoboGuice;
import standin.Device;
import standin.Host;
import standin.HostServer;
import standin.Phone;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.launch.app.InsufficientStorageFragment;
import uk.co.norralio.mobileapp.cola.launch.app.LaunchActivity;
import uk.co.norralio.mobileapp.cola.launch.app.LaunchErrorFragment;
import uk.co.norralio.mobileapp.cola.launch.tasks.Error;
import uk.co.norralio.mobileapp.cola.launch.tasks.Status;
import uk.co.norralio.mobileapp.cola.launch.tasks.Task;
import uk.co.norralio.mobileapp.cola.launch.tasks.TasksManager;
import uk.co.norralio.mobileapp.cola.shop.app.MainActivity;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.newsletter.NewsletterActivity;
import uk.co.norralio.mobileapp.cola.shop.newsletter.service.NewsletterManager;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;

/** J1: the launch from LaunchActivity, against the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Upper bound for every wait, 120 seconds, passed to Phone.runUntil in milliseconds.
     */
    private static final long TIMEOUT_MS = 120_000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Phone mPhone = new Phone(false);
    /**
     * Set inside runUntil and never cleared within a test; only the full-launch test reads it.
     */
    private boolean mSawProgress;

    @After
    public void tearDown() {
        // Puts back any paths the test withdrew before the remaining tasks are waited on.
        HostServer.restoreAll();
        // Lets the launch's last tasks end inside this test's app.
        TasksManager tasks = RoboGuice.getInjector(mApp).getInstance(TasksManager.class);
        runUntil(() -> tasks.getStatus() != Status.BUSY);
    }

    /** Steps the phone, answering the network choice with Wi-Fi, until the condition holds. */
    private void runUntil(BooleanSupplier condition) {
        mPhone.runUntil(() -> {
            // The |= keeps the flag once it is set. (?s) lets . cross line breaks, so the
            // percentage may sit anywhere in the screen text. [1-9]\d* rejects 0%, so real
            // progress has to be seen.
            mSawProgress |= mPhone.screen().matches("(?s).*Preparing maps: [1-9]\\d*%.*");
            if (condition.getAsBoolean()) {
                return true;
            }
            // click returns whether it clicked, and that result is ignored here, so steps where
            // the Wi-Fi button is not on screen simply go on.
            mPhone.click(R.id.launch_use_wifi);
            return false;
        }, TIMEOUT_MS);
    }

    private Fragment launchScreen() {
        Activity activity = mPhone.current();
        // Null whenever the current activity is not LaunchActivity, so instanceof checks on the
        // result are then false.
        return activity instanceof LaunchActivity
                ? activity.getFragmentManager().findFragmentById(R.id.launch_activity_content) : null;
    }

    /** The app starts (its injector made, services created) on a phone in this state, and opens LaunchActivity. */
    private void launch() throws Exception {
        Host.setUp(mApp);
        mPhone.start(LaunchActivity.class);
    }

    private void launchTo(Class<?> screen) {
        // Waits until the fragment is resumed and not merely present, so its view is live before
        // the test reads the screen or clicks.
        runUntil(() -> screen.isInstance(launchScreen()) && launchScreen().isResumed());
    }

    private File installed(String path) {
        // Resolves paths under the app's external files directory, where the launch puts maps, the
        // gazetteer and the backup.
        return new File(mApp.getExternalFilesDir(null), path);
    }

    @Test
    public void launchInstallsCatalogGazetteerAndFreeMapsMigratesTrailsThenOpensTheMap() throws Exception {
        // Builds an old database under the name the launch migrates: one route with two points,
        // which the checks below expect to find as one trail with two points, with the file moved
        // to backup.
        File oldDatabase = mApp.getDatabasePath("osmapfinder");
        oldDatabase.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(oldDatabase, null);
        old.execSQL("CREATE TABLE routes (_id INTEGER PRIMARY KEY, name TEXT, desc TEXT, recorded INTEGER, image TEXT)");
        old.execSQL("CREATE TABLE points (rid INTEGER, lat REAL, lon REAL, alt REAL, timestamp INTEGER)");
        old.execSQL("INSERT INTO routes VALUES (1, 'Exe walk', '', 1, NULL)");
        old.execSQL("INSERT INTO points VALUES (1, 50.72, -3.53, 10, 1000), (1, 50.73, -3.52, 12, 2000)");
        old.close();

        launch();
        runUntil(() -> mPhone.current() instanceof MainActivity);
        TasksManager tasks = RoboGuice.getInjector(mApp).getInstance(TasksManager.class);
        // Reaching MainActivity does not mean every task has ended, so the test also waits for
        // TasksManager to stop being busy before checking results.
        runUntil(() -> tasks.getStatus() != Status.BUSY);

        assertEquals(Status.COMPLETED, tasks.getStatus());
        assertTrue("progress shown", mSawProgress);
        // Counts the data rows of catalog.tsv, skipping blank lines and lines starting with #; the
        // products table must hold exactly that many rows.
        long catalogRows = Files.readAllLines(new File(HostServer.dataDir(), "catalog.tsv").toPath()).stream()
                .filter(line -> !line.isEmpty() && !line.startsWith("#")).count();
        try (Cursor products = mApp.getContentResolver().query(MapfinderContract.Products.CONTENT_URI,
                new String[]{"productId"}, "productId LIKE ?", new String[]{"%_10SX99"}, null)) {
            assertEquals(2, products.getCount());
        }
        try (Cursor all = mApp.getContentResolver().query(MapfinderContract.Products.CONTENT_URI,
                null, null, null, null)) {
            assertEquals(catalogRows, all.getCount());
        }
        SQLiteDatabase gazetteer = SQLiteDatabase.openDatabase(installed("gazetteer/os_gazetteer.sqlite").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertTrue(DatabaseUtils.queryNumEntries(gazetteer, "os_gazetteer_base") > 0);
            // sqlite_master has one row per index, so the installed gazetteer must carry exactly
            // seven indexes.
            assertEquals(7, DatabaseUtils.queryNumEntries(gazetteer, "sqlite_master", "type = 'index'"));
        } finally {
            gazetteer.close();
        }
        for (String map : new String[]{"cs-ov-310113", "MOB25K_10SX99", "MOB50K_10SX99"}) {
            assertTrue(map, installed("maps/" + map + ".ostiles").length() > 0);
        }
        try (Cursor trails = mApp.getContentResolver().query(MapfinderContract.Trails.CONTENT_URI,
                new String[]{"name", "type"}, null, null, null)) {
            assertTrue(trails.moveToFirst());
            // The old route, whose recorded column was 1, must come across with type RECORDED.
            assertEquals("Exe walk RECORDED", trails.getString(0) + " " + trails.getString(1));
        }
        try (Cursor points = mApp.getContentResolver().query(MapfinderContract.Points.CONTENT_URI,
                null, null, null, null)) {
            assertEquals(2, points.getCount());
        }
        // The old file must be gone from the databases folder, with a copy kept under backup/.
        assertTrue(!oldDatabase.exists() && installed("backup/osmapfinder").exists());
    }

    /** The first launch only notes that it ran; the next one offers the signup, once. */
    @Test
    public void nextLaunchOffersTheNewsletterOnce() throws Exception {
        // Marks an earlier launch as done, so this launch counts as the next one.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(mApp.getString(R.string.newsletter_has_launched), true).commit();
        launch();
        runUntil(() -> mPhone.current() instanceof NewsletterActivity);

        assertTrue(mPhone.click(R.id.newsletter_next_button));
        runUntil(() -> mPhone.current() instanceof MainActivity);
        // Once the signup screen has been passed, the manager must report that no signup is
        // needed.
        assertFalse(RoboGuice.getInjector(mApp).getInstance(NewsletterManager.class).isNewsletterSignupNecessary());
    }

    @Test
    public void tooLittleStorageShowsTheStorageScreenAndRetryLaunches() throws Exception {
        Host.setUp(mApp);
        // 100L << 20 is 104,857,600 bytes, too little for the launch, so the storage screen must
        // appear and show 500 as the space needed.
        Device.setFreeSpace(100L << 20);
        mPhone.start(LaunchActivity.class);
        launchTo(InsufficientStorageFragment.class);
        runUntil(() -> mPhone.screen().contains("Space needed: 500"));

        // Back to Device.FREE_SPACE, after which Retry must reach MainActivity.
        Device.setFreeSpace(Device.FREE_SPACE);
        assertTrue(mPhone.click(R.id.launch_storage_retry));
        runUntil(() -> mPhone.current() instanceof MainActivity);
    }

    @Test
    public void failedDownloadShowsTheErrorScreenAndRetryLaunches() throws Exception {
        // Withdrawing the catalog's path makes its download fail, and the launch must then show
        // the network error text.
        HostServer.withdraw("/assets-secured/resources/product_catalog_live.json");
        launch();
        launchTo(LaunchErrorFragment.class);
        runUntil(() -> mPhone.screen().contains(mApp.getString(R.string.launch_error_network)));

        HostServer.restoreAll();
        assertTrue(mPhone.click(R.id.launch_error_retry));
        runUntil(() -> mPhone.current() instanceof MainActivity);
        try (Cursor all = mApp.getContentResolver().query(MapfinderContract.Products.CONTENT_URI,
                null, null, null, null)) {
            // At least five products must exist after Retry, so the catalog was fetched on the
            // second run.
            assertTrue(all.getCount() >= 5);
        }
    }

    /** A failed map download must not be reattached on Retry: one Retry is enough. */
    @Test
    public void oneRetryAfterAFailedMapDownloadLaunches() throws Exception {
        HostServer.withdraw("/data/cs-ov-310113.ostiles");
        launch();
        launchTo(LaunchErrorFragment.class);

        HostServer.restoreAll();
        assertTrue(mPhone.click(R.id.launch_error_retry));
        TasksManager tasks = RoboGuice.getInjector(mApp).getInstance(TasksManager.class);
        // Either outcome ends the wait, so a second failure does not run to the timeout; the
        // assert then requires the map screen.
        runUntil(() -> mPhone.current() instanceof MainActivity || tasks.getStatus() == Status.COMPLETED_WITH_ERRORS);
        assertTrue(mPhone.current() instanceof MainActivity);
    }

    /** An archive that fails to extract, then a failed download, each end the launch on the error screen with its error. */
    @Test
    public void gazetteerFailuresShowTheErrorScreenWithTheirErrors() throws Exception {
        Host.setUp(mApp);
        // Writes a zip with one 8192-byte entry of random bytes from seed 1, then keeps only the
        // first half of it, so the archive is cut off and cannot be extracted.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("os_gazetteer.sqlite"));
            byte[] data = new byte[8192];
            new Random(1).nextBytes(data);
            out.write(data);
        }
        File cut = installed("os_gazetteer.zip");
        Files.write(cut.toPath(), Arrays.copyOf(zip.toByteArray(), zip.size() / 2));
        // Stores the cut file's path under the gazetteer task's preference key before the launch
        // starts.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.gazetteer_task_key), cut.getPath()).commit();
        // With the server copy withdrawn as well, the retry has nothing to download, so its error
        // must be GAZETTEER_TASK_NO_DOWNLOADED_FILE.
        HostServer.withdraw("/assets-secured/resources/os_gazetteer.zip");
        mPhone.start(LaunchActivity.class);
        TasksManager tasks = RoboGuice.getInjector(mApp).getInstance(TasksManager.class);
        runUntil(() -> launchScreen() instanceof LaunchErrorFragment || mPhone.current() instanceof MainActivity);
        List<Error> errors = tasks.getErrorsForMilestone(Task.Milestone.MANDATORY);
        // String.valueOf makes the list, or "null", the failure message.
        assertTrue(String.valueOf(errors), errors != null && errors.contains(Error.GAZETTEER_TASK_IO_EXCEPTION));

        assertTrue(mPhone.click(R.id.launch_error_retry));
        runUntil(() -> tasks.getStatus() == Status.COMPLETED_WITH_ERRORS);
        errors = tasks.getErrorsForMilestone(Task.Milestone.MANDATORY);
        assertTrue(String.valueOf(errors), errors.contains(Error.GAZETTEER_TASK_NO_DOWNLOADED_FILE));
    }

    @Test
    public void backOnTheMapAfterTheLaunchLeavesTheApp() throws Exception {
        launch();
        TasksManager tasks = RoboGuice.getInjector(mApp).getInstance(TasksManager.class);
        runUntil(() -> mPhone.current() instanceof MainActivity && tasks.getStatus() != Status.BUSY);

        mPhone.current().onBackPressed();
        // At most 20 steps give back and finish time to complete; the loop stops early once no
        // activity is current.
        for (int i = 0; i < 20 && mPhone.current() != null; i++) {
            mPhone.step();
        }
        // The screen text is the failure message, shown only if an activity is still current.
        assertNull(mPhone.screen(), mPhone.current());
    }

    /** A reset while the launch runs, as Retry makes, ends that run before clearing it: no later milestone runs. */
    @Test
    public void resetDuringTheLaunchEndsItAndLeavesItReady() throws Exception {
        Host.setUp(mApp);
        RoboGuice.getInjector(mApp).getInstance(NetworkService.class).setCellularDownloadAllowed(false);
        TasksManager tasks = RoboGuice.getInjector(mApp).getInstance(TasksManager.class);
        // run() is called on its own thread with no LaunchActivity, so the test can reset while
        // that run is still inside a milestone.
        Thread run = new Thread(tasks::run);
        run.start();
        // Waits only until the MANDATORY milestone is reached, so the reset comes while the run is
        // still going.
        mPhone.runUntil(() -> tasks.getMilestone() == Task.Milestone.MANDATORY, TIMEOUT_MS);

        // Cancel comes before reset, as with Retry. The test then waits for the thread to end and
        // requires READY both overall and for OPTIONAL.
        tasks.cancelTasks();
        tasks.reset();
        mPhone.runUntil(() -> !run.isAlive(), TIMEOUT_MS);
        assertEquals(Status.READY, tasks.getStatus());
        assertEquals(Status.READY, tasks.getStatusForMilestone(Task.Milestone.OPTIONAL));
    }

    /** The storage screen recreated (turned) before the service reported the space needed asks again and shows it. */
    @Test
    public void storageScreenRecreatedBeforeTheSizeArrivesShowsIt() throws Exception {
        Host.setUp(mApp);
        Device.setFreeSpace(100L << 20);
        Activity launch = mPhone.start(LaunchActivity.class);
        // Recreates the launch activity the moment the storage screen resumes. The false argument
        // limits the callback to fragments of this manager, not nested child fragments.
        launch.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                if (f instanceof InsufficientStorageFragment) {
                    launch.recreate();
                }
            }
        }, false);
        // The current activity must be a different one from the first, and its storage screen must
        // show the size.
        runUntil(() -> mPhone.current() != launch && mPhone.screen().contains("Space needed:"));
        assertTrue(mPhone.screen(), mPhone.screen().contains("Space needed: 500"));
    }
}
