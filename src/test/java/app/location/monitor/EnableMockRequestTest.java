/*
 * Checks EnableMockRequest.toLocation. Each request field must land on a Location built for the
 * given provider name: horizontalAccuracy as accuracy, course as bearing, the text timestamp
 * parsed to epoch milliseconds and mockId stored as the mockID extra. A timestamp that cannot be
 * parsed, or a missing one, falls back to the current time.
 */
package app.location.monitor;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EnableMockRequestTest {

    @Test
    public void toLocationCarriesTheRequest() {
        EnableMockRequest request = new EnableMockRequest();
        request.latitude = 52.5f;
        request.longitude = 13.25f;
        request.altitude = 34;
        request.horizontalAccuracy = 5;
        request.verticalAccuracy = 3;
        request.speed = 1.5f;
        request.course = 90;
        request.timestamp = "2026-12-16 12:30:00 +0000";
        request.mockId = "route-1";

        Location location = request.toLocation("gps");
        assertEquals("gps", location.getProvider());
        assertEquals(52.5, location.getLatitude(), 0);
        assertEquals(13.25, location.getLongitude(), 0);
        assertEquals(34, location.getAltitude(), 0);
        assertEquals(5, location.getAccuracy(), 0);
        assertEquals(3, location.getVerticalAccuracyMeters(), 0);
        assertEquals(1.5, location.getSpeed(), 0);
        assertEquals(90, location.getBearing(), 0);
        // The text timestamp, in the form the snapshot writes, becomes the same instant in epoch
        // milliseconds.
        assertEquals(Instant.parse("2026-12-16T12:30:00Z").toEpochMilli(), location.getTime());
        assertEquals("route-1", location.getExtras().getString("mockID"));
    }

    @Test
    public void unreadableTimestampFallsBackToNow() {
        EnableMockRequest request = new EnableMockRequest();
        long before = System.currentTimeMillis();
        request.timestamp = "16.12.2026 12:30";
        // Only a lower bound is checked: the time must be no earlier than just before the call.
        assertTrue(request.toLocation("gps").getTime() >= before);
        request.timestamp = null;
        assertTrue(request.toLocation("gps").getTime() >= before);
    }
}
