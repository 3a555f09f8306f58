// The start command (README: mvn -q test -Dtest=StartApp): runs the app under Robolectric as a
// phone with the stand-in host would, from its launcher LaunchActivity: answers the network
// choice (Wi-Fi), follows the launch into MainActivity and prints each screen's activity and
// visible texts on the way, then the files the launch installed.
package standin;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.launch.app.LaunchActivity;
import uk.co.norralio.mobileapp.cola.shop.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final long LAUNCH_TIMEOUT_MS = 180_000;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.setUp(app);

        Phone phone = new Phone(true);
        phone.start(LaunchActivity.class);
        long end = System.currentTimeMillis() + LAUNCH_TIMEOUT_MS;
        while (!(phone.current() instanceof MainActivity)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the launch did not reach MainActivity; screen:\n" + phone.screen());
            }
            phone.click(R.id.launch_use_wifi);
            phone.step();
        }
        for (int i = 0; i < 20; i++) {
            phone.step();
        }

        System.out.println("-- downloads:");
        for (HostDownloadManager.Download download : HostDownloadManager.getDownloads()) {
            System.out.println("   " + download.uri + " status " + download.getStatus());
        }
        System.out.println("-- installed in " + app.getExternalFilesDir(null) + ":");
        list(app.getExternalFilesDir(null), "   ");
    }

    private static void list(File dir, String indent) {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : "  " + file.length() + " bytes"));
            if (file.isDirectory()) {
                list(file, indent + "   ");
            }
        }
    }
}
