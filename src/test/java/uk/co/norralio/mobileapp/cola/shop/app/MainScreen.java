package uk.co.norralio.mobileapp.cola.shop.app;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipInputStream;

import standin.Host;
import standin.Phone;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.MapFragment;


/**
 * Test helper: the phone with the host's stand-ins, MainActivity started on it as after a launch.
 */
public final class MainScreen {
    /** Where the launch's GazetteerTask fetches the gazetteer from. */
    private static final String GAZETTEER_URL = "http://storage.example/assets-secured/resources/os_gazetteer.zip";

    private MainScreen() {
    }

    /** Starts MainActivity, with the launch's gazetteer in place or not, and lets the permission request be answered. */
    public static Phone open(boolean gazetteer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        // installGazetteer fetches from the host, so Host.setUp must come first.
        if (gazetteer) {
            installGazetteer(app);
        }
        Phone phone = new Phone(false);
        phone.start(MainActivity.class);
        for (int i = 0; i < 3; i++) {
            phone.step();
        }
        return phone;
    }

    /** Does the gazetteer's part of the launch: fetches the zip and unzips its database where the app keeps it. */
    public static void installGazetteer(Context context) throws Exception {
        // The same place the launch installs the gazetteer, under gazetteer/ in the external files
        // dir.
        File db = new File(context.getExternalFilesDir(null), "gazetteer/os_gazetteer.sqlite");
        db.getParentFile().mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new URL(GAZETTEER_URL).openStream());
             OutputStream out = new FileOutputStream(db)) {
            // Only the first entry is read, so the database must be the archive's first entry.
            zip.getNextEntry();
            copy(zip, out);
        }
    }

    public static MapFragment map(Phone phone) {
        return (MapFragment) phone.current().getFragmentManager().findFragmentById(R.id.map_activity_content);
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 only at the end. Each chunk writes just the n bytes read.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
