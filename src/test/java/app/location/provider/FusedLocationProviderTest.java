/*
 * Runs the monitor against the fused provider with Play services faked. Static LocationServices
 * calls hand out Mockito clients whose tasks are already complete, and the last location is a fix
 * at 52.5, 13.25. setUp starts a monitor with fine permission and captures the LocationCallback it
 * registered, so tests push results and availability straight into it and read the event lines
 * that follow. The tests check the order of fused-client calls made by each request, and how the
 * settings check steers update-location.
 */
package app.location.provider;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.appspector.sdk.core.message.MessageRouter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;

import app.location.LocationMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs with the Play services classes on the class path. Google Play services itself cannot run
 * here: the fused and settings clients are fakes whose tasks are already settled.
 */
@RunWith(RobolectricTestRunner.class)
public class FusedLocationProviderTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String MOCK = "{\"latitude\": 48.5, \"longitude\": 2.25, \"mockID\": \"route-1\"}";

    /**
     * Every fused-client method the monitor touches is stubbed in setUp to return a completed
     * task.
     */
    private final FusedLocationProviderClient fusedClient = mock(FusedLocationProviderClient.class);
    private final SettingsClient settingsClient = mock(SettingsClient.class);
    /**
     * A static mock stays active on this thread until it is closed, so tearDown must close it.
     */
    private MockedStatic<LocationServices> locationServices;
    private Application app;
    private StringBuilder events;
    private MessageRouter router;
    private LocationCallback callback;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before start, since start subscribes only with permission and the verify below
        // needs that subscription.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // LocationServices hands out the fakes.
        locationServices = mockStatic(LocationServices.class, new Answer<Object>() {
            @Override
            public Object answer(InvocationOnMock invocation) {
                // Methods returning SettingsClient get the settings fake, and every other
                // LocationServices static call returns the fused fake.
                return invocation.getMethod().getReturnType() == SettingsClient.class ? settingsClient : fusedClient;
            }
        });
        // One task already complete with a null result is shared by all the void-style stubs, so
        // nothing waits on it.
        Task<Void> done = Tasks.forResult(null);
        when(fusedClient.requestLocationUpdates(any(LocationRequest.class), any(LocationCallback.class), any(Looper.class))).thenReturn(done);
        when(fusedClient.setMockMode(anyBoolean())).thenReturn(done);
        when(fusedClient.setMockLocation(any(Location.class))).thenReturn(done);
        when(fusedClient.flushLocations()).thenReturn(done);
        // This is the real fix that stop-mocking and update-location fall back to.
        when(fusedClient.getLastLocation()).thenReturn(Tasks.forResult(fix(52.5, 13.25)));

        events = new StringBuilder();
        router = new MessageRouter(events);
        new LocationMonitor(app, router).start();
        ArgumentCaptor<LocationCallback> captor = ArgumentCaptor.forClass(LocationCallback.class);
        // Fails unless start registered exactly one location callback. That callback is kept for
        // the tests.
        verify(fusedClient).requestLocationUpdates(any(LocationRequest.class), captor.capture(), any(Looper.class));
        callback = captor.getValue();
    }

    @After
    public void tearDown() {
        locationServices.close();
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // An empty extras Bundle, so the fix carries no mock keys of its own.
        location.setExtras(new Bundle());
        return location;
    }

    private JsonNode request(String name, String body) throws Exception {
        JsonNode answer = MAPPER.readTree(router.handle("{\"request\": \"" + name + "\", \"body\": " + body + "}"));
        // Idling runs the task listeners and posted callbacks that the request started.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private JsonNode lastEvent() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String[] lines = events.toString().split("\n");
        // Takes the newest line. Callers use this only after something has been emitted.
        return MAPPER.readTree(lines[lines.length - 1]);
    }

    /**
     * getLastLocation waits for task listeners that run on the main looper, so the request runs on
     * another thread while this one idles the looper.
     */
    private JsonNode updateLocation() throws Exception {
        // A one-element array lets the Runnable hand its result back, since captured locals must
        // be effectively final.
        final String[] answer = new String[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sent without a body key.
                    answer[0] = router.handle("{\"request\": \"location-monitor.update-location\"}");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        thread.start();
        // Allows up to 500 rounds of idling the looper and joining for 10 ms each, about five
        // seconds, before the request counts as stuck.
        for (int i = 0; i < 500 && thread.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
        // A thread still alive here means the looper listeners the request waits on never let it
        // finish.
        assertFalse("update-location still waits", thread.isAlive());
        return MAPPER.readTree(answer[0]);
    }

    @Test
    public void factoryGivesTheFusedProviderWithPlayServices() {
        assertTrue(new LocationProviderFactory().createProvider(app) instanceof FusedLocationProvider);
    }

    @Test
    public void callbackResultsBecomeEvents() throws Exception {
        request("location-monitor.enable-mock", MOCK);
        // Right after enable-mock, a callback result with empty extras is still reported as mock
        // with mockID route-1.
        callback.onLocationResult(LocationResult.create(Arrays.asList(fix(48.5, 2.25))));
        JsonNode update = lastEvent();
        assertEquals("location-updated", update.get("event").asText());
        assertEquals("route-1", update.at("/body/mockID").asText());
        assertTrue(update.at("/body/mock").asBoolean());

        callback.onLocationResult(LocationResult.create(Arrays.asList(fix(48.6, 2.25))));
        // The next result is reported as a real fix, so the mock tag covers only that first
        // result.
        assertFalse(lastEvent().at("/body/mock").asBoolean());

        LocationAvailability availability = mock(LocationAvailability.class);
        when(availability.isLocationAvailable()).thenReturn(false);
        // Unavailable location becomes a tracking-status-updated event with location false.
        callback.onLocationAvailability(availability);
        assertEquals("tracking-status-updated", lastEvent().get("event").asText());
        assertFalse(lastEvent().at("/body/location").asBoolean());
    }

    @Test
    public void mockingGoesThroughTheFusedClient() throws Exception {
        assertTrue(request("location-monitor.enable-mock", MOCK).at("/answer/success").asBoolean());
        ArgumentCaptor<Location> mock = ArgumentCaptor.forClass(Location.class);
        InOrder order = inOrder(fusedClient);
        // Enable-mock must turn mock mode on, set the mock location and then flush, in this order.
        order.verify(fusedClient).setMockMode(true);
        order.verify(fusedClient).setMockLocation(mock.capture());
        order.verify(fusedClient).flushLocations();
        assertEquals(48.5, mock.getValue().getLatitude(), 0);

        assertTrue(request("location-monitor.stop-mocking", "{}").at("/answer/success").asBoolean());
        // Stop-mocking must turn mock mode off, flush and read the last location. Its 52.5 fix
        // then arrives as a non-mock location event.
        order.verify(fusedClient).setMockMode(false);
        order.verify(fusedClient).flushLocations();
        order.verify(fusedClient).getLastLocation();
        JsonNode update = lastEvent();
        assertEquals(52.5, update.at("/body/location/coordinate/latitude").asDouble(), 0);
        assertFalse(update.at("/body/mock").asBoolean());
    }

    @Test
    public void updateLocationChecksTheSettingsFirst() throws Exception {
        when(settingsClient.checkLocationSettings(any(LocationSettingsRequest.class)))
                .thenReturn(Tasks.forResult(mock(LocationSettingsResponse.class)));
        // A passing settings check lets update-location answer with the last fix.
        assertEquals(52.5, updateLocation().at("/answer/location/coordinate/latitude").asDouble(), 0);

        Intent resolution = new Intent("app.location.RESOLVE_SETTINGS");
        PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, resolution, PendingIntent.FLAG_IMMUTABLE);
        // A resolvable failure makes the monitor send the PendingIntent before failing, so the
        // request errors and the resolution activity is started.
        when(settingsClient.checkLocationSettings(any(LocationSettingsRequest.class))).thenReturn(Tasks.<LocationSettingsResponse>forException(
                new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, pendingIntent))));
        assertTrue(updateLocation().has("error"));
        assertEquals(resolution.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        when(settingsClient.checkLocationSettings(any(LocationSettingsRequest.class))).thenReturn(Tasks.<LocationSettingsResponse>forException(
                new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR))));
        // A failure without a resolution only makes the request fail.
        assertTrue(updateLocation().has("error"));
    }
}
