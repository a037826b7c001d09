package app.location;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.appspector.sdk.core.message.MessageRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.location.device.TestProviderLocationManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, run as the README says; not a test. Plays the device as its user set it up
 * (location permission granted, this app the mock location app), starts the monitor with the
 * host's router, sends it each request line {"request": NAME, "body": {...}} of the file named by
 * -Drequests, and prints each answer and each event as JSON.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviderLocationManager.class)
public class LocationMonitorExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MessageRouter router = new MessageRouter(System.out);
        LocationMonitor monitor = new LocationMonitor(app, router);
        monitor.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                System.out.println(router.handle(line));
                // Delivers the fixes and status changes that the request brought about.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        monitor.stop();
    }
}
