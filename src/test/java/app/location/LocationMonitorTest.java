/*
 * Drives LocationMonitor only through router request lines and reads what it emits from the events
 * buffer. Robolectric's LocationManager is shadowed by TestProviderLocationManager, so simulated
 * fixes and provider toggles reach the LocationManager-based provider the factory returns here.
 * Helpers idle the main looper after each request and before reading events, because fixes and
 * status changes arrive through posted callbacks. Every test builds a fresh router, buffer and
 * monitor.
 */
package app.location;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import com.appspector.sdk.core.message.MessageRouter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.location.device.TestProviderLocationManager;
import app.location.provider.LocationManagerProvider;
import app.location.provider.LocationProviderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviderLocationManager.class)
public class LocationMonitorTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Application app;
    private LocationManager locationManager;
    /**
     * The router writes one JSON event per line into this buffer, and events(name) parses it back.
     */
    private StringBuilder events;
    private MessageRouter router;
    private LocationMonitor monitor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        events = new StringBuilder();
        router = new MessageRouter(events);
        monitor = new LocationMonitor(app, router);
    }

    private void startWithPermission() {
        // Granted before start, because start subscribes to updates only when permission is
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        monitor.start();
    }

    private JsonNode request(String name, String body) throws Exception {
        // The body is spliced in raw, so it must already be valid JSON; "{}" gives {"request":
        // NAME, "body": {}}.
        JsonNode answer = MAPPER.readTree(router.handle("{\"request\": \"" + name + "\", \"body\": " + body + "}"));
        // Idling lets events caused by the request, such as a mock fix, be written before the
        // caller looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private List<JsonNode> events(String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JsonNode> bodies = new ArrayList<>();
        // An empty buffer splits into one empty string, which is skipped along with any other
        // blank line.
        for (String line : events.toString().split("\n")) {
            JsonNode event = line.isEmpty() ? null : MAPPER.readTree(line);
            if (event != null && event.get("event").asText().equals(name)) {
                bodies.add(event.get("body"));
            }
        }
        return bodies;
    }

    private void simulateFix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.25);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes both to listeners and to the last known location, which the later event and
        // update-location assertions rely on.
        shadowOf(locationManager).simulateLocation(location);
    }

    /**
     * Only latitude, longitude and mockID are set. The other mock fields keep their defaults.
     */
    private static final String MOCK = "{\"latitude\": 48.5, \"longitude\": 2.25, \"mockID\": \"route-1\"}";

    @Test
    public void getAuthStatusFollowsThePermission() throws Exception {
        monitor.start();
        // With no grant the answer is false. Coarse permission alone is enough to turn it true.
        assertFalse(request("location-monitor.get-auth-status", "{}").at("/answer/location").asBoolean());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(request("location-monitor.get-auth-status", "{}").at("/answer/location").asBoolean());
    }

    @Test
    public void forcePermissionsOpensTheAppSettingsOnlyWhenMissing() throws Exception {
        monitor.start();
        // Without permission, success is true because the settings screen was started. The started
        // intent is then checked for its action, package URI and new-task flag.
        assertTrue(request("location-monitor.force-permissions", "{}").at("/answer/success").asBoolean());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(request("location-monitor.force-permissions", "{}").at("/answer/success").asBoolean());
        // Once permission is held nothing is started, yet the answer is still success.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updateLocationAnswersTheLastFix() throws Exception {
        startWithPermission();
        // Before any fix the provider has no last location, so the request answers with an error.
        assertTrue(request("location-monitor.update-location", "{}").has("error"));
        simulateFix(52.5);
        JsonNode answer = request("location-monitor.update-location", "{}").get("answer");
        assertEquals(52.5, answer.at("/location/coordinate/latitude").asDouble(), 0);
        assertFalse(answer.get("mock").asBoolean());

        // Location services off: no provider is enabled.
        for (String provider : locationManager.getAllProviders()) {
            // With every provider disabled, the LocationManager provider finds no last location
            // and returns null, the case the monitor turns into an error.
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        assertNull(new LocationManagerProvider(app).getLastLocation());
    }

    @Test
    public void enableMockSendsTheMockAsLocationUpdate() throws Exception {
        startWithPermission();
        assertTrue(request("location-monitor.enable-mock", MOCK).at("/answer/success").asBoolean());
        // Read before stop-mocking, so the last update is the one produced by enable-mock.
        List<JsonNode> updates = events("location-updated");
        request("location-monitor.stop-mocking", "{}");

        JsonNode update = updates.get(updates.size() - 1);
        assertEquals(48.5, update.at("/location/coordinate/latitude").asDouble(), 0);
        assertTrue(update.get("mock").asBoolean());
        assertEquals("route-1", update.get("mockID").asText());
    }

    /**
     * A device where adding a test provider that is already there fails.
     */
    @Implements(LocationManager.class)
    public static class RefusingLocationManager extends TestProviderLocationManager {

        /**
         * Holds the provider names added through this shadow. Set.add returns false for a name
         * seen before, so a second add of the same name throws.
         */
        private final Set<String> added = new HashSet<>();

        @Override
        @Implementation
        protected void addTestProvider(String provider, android.location.provider.ProviderProperties properties) {
            if (!added.add(provider)) {
                throw new IllegalArgumentException("Provider \"" + provider + "\" already exists");
            }
            super.addTestProvider(provider, properties);
        }
    }

    @Test
    @Config(shadows = RefusingLocationManager.class)
    public void enableMockRollsBackWhenATestProviderCannotBeAdded() throws Exception {
        startWithPermission();
        request("location-monitor.enable-mock", MOCK);
        // The second enable-mock tries to add a test provider that already exists and must answer
        // with an error. The checks after it expect the partial mock setup to be undone: no fused
        // test provider is left and the network provider is not enabled.
        assertTrue(request("location-monitor.enable-mock", MOCK).has("error"));
        assertFalse(locationManager.getAllProviders().contains("fused"));
        assertFalse(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    @Test
    public void enableMockFailsWhenTheAppIsNotTheMockLocationApp() throws Exception {
        // Setting the mock-location app-op to errored for this uid and package means the app is
        // not the mock location app.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        startWithPermission();
        // The handler maps that refusal to success false, and no mock fix is sent.
        assertFalse(request("location-monitor.enable-mock", MOCK).at("/answer/success").asBoolean());
        assertTrue(events("location-updated").isEmpty());
    }

    @Test
    public void stopMockingPutsTheRealProvidersBack() throws Exception {
        startWithPermission();
        // This real fix comes before mocking, so after stop-mocking the last location is this 52.5
        // fix and not the mock's 48.5.
        simulateFix(52.5);
        request("location-monitor.enable-mock", MOCK);
        assertTrue(request("location-monitor.stop-mocking", "{}").at("/answer/success").asBoolean());

        assertFalse(locationManager.getAllProviders().contains("fused"));
        assertFalse(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        JsonNode answer = request("location-monitor.update-location", "{}").get("answer");
        assertEquals(52.5, answer.at("/location/coordinate/latitude").asDouble(), 0);
        assertFalse(answer.get("mock").asBoolean());

        simulateFix(53);
        // The clock moves one second between the two fixes, so they carry different
        // elapsed-realtime stamps. The newest event must be the 54 fix, which shows that real
        // updates flow again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        simulateFix(54);
        List<JsonNode> updates = events("location-updated");
        assertEquals(54, updates.get(updates.size() - 1).at("/location/coordinate/latitude").asDouble(), 0);
    }

    @Test
    public void realFixesAreSentUntilStop() throws Exception {
        startWithPermission();
        simulateFix(52.5);
        List<JsonNode> updates = events("location-updated");
        assertEquals(1, updates.size());
        assertEquals(52.5, updates.get(0).at("/location/coordinate/latitude").asDouble(), 0);
        assertFalse(updates.get(0).get("mock").asBoolean());

        monitor.stop();
        simulateFix(53);
        assertEquals(1, events("location-updated").size());
    }

    @Test
    public void trackingStatusFollowsTheProvider() throws Exception {
        startWithPermission();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<JsonNode> statuses = events("tracking-status-updated");
        // Disabling and then enabling GPS gives two status events, false then true, in that order.
        assertEquals(2, statuses.size());
        assertFalse(statuses.get(0).get("location").asBoolean());
        assertTrue(statuses.get(1).get("location").asBoolean());
    }

    @Test
    public void noUpdatesWithoutPermission() throws Exception {
        monitor.start();
        simulateFix(52.5);
        // Starting without permission never subscribed, so the fix produces no event.
        assertTrue(events("location-updated").isEmpty());
    }

    @Test
    public void factoryFallsBackToLocationManagerWithoutPlayServices() {
        // Here the factory picks the LocationManager provider. FusedLocationProviderTest expects
        // the fused one when LocationServices is faked.
        assertTrue(new LocationProviderFactory().createProvider(app) instanceof LocationManagerProvider);
    }
}
