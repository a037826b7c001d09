/*
 * Serializes UpdateLocationRequest.LocationUpdate with Jackson and checks the resulting JSON. One
 * test covers how the mock flag and mockID follow from the Location's extras. The other covers how
 * each Location field and the time are written, with the default time zone pinned to UTC and
 * restored in finally, because the written offset follows that zone.
 */
package app.location.model;

import android.location.Location;
import android.os.Bundle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.TimeZone;

import app.location.monitor.UpdateLocationRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationSnapshotTest {

    private static JsonNode snapshot(Location location) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Written to a string and read back as a tree, so the assertions use the same JSON paths
        // the host sees.
        return mapper.readTree(mapper.writeValueAsString(new UpdateLocationRequest.LocationUpdate(location)));
    }

    @Test
    public void mockComesFromTheExtras() throws Exception {
        Location location = new Location("gps");
        assertFalse(snapshot(location).get("mock").asBoolean());
        // With no extras at all, mock is false and mockID is a JSON null.
        assertTrue(snapshot(location).get("mockID").isNull());

        Bundle extras = new Bundle();
        extras.putString("other", "value");
        location.setExtras(extras);
        assertFalse(snapshot(location).get("mock").asBoolean());

        // The key's presence decides mock: a mockID entry holding null still makes mock true,
        // while mockID stays null.
        extras.putString("mockID", null);
        location.setExtras(extras);
        assertTrue(snapshot(location).get("mock").asBoolean());
        assertTrue(snapshot(location).get("mockID").isNull());

        extras = new Bundle();
        // A true mockLocation boolean is a second way to mark a fix as mock.
        extras.putBoolean("mockLocation", true);
        location.setExtras(extras);
        assertTrue(snapshot(location).get("mock").asBoolean());
    }

    @Test
    public void fieldsAndTimestampAreWritten() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Location location = new Location("gps");
            location.setLatitude(52.5);
            location.setLongitude(13.25);
            location.setAltitude(34);
            location.setAccuracy(5);
            location.setVerticalAccuracyMeters(3);
            location.setSpeed(1.5f);
            location.setBearing(90);
            location.setTime(Instant.parse("2026-12-16T12:30:00Z").toEpochMilli());

            JsonNode json = snapshot(location);
            assertEquals(52.5, json.at("/location/coordinate/latitude").asDouble(), 0);
            assertEquals(13.25, json.at("/location/coordinate/longitude").asDouble(), 0);
            assertEquals(34, json.at("/location/altitude").asDouble(), 0);
            // Accuracy is written as horizontalAccuracy, and bearing is written as course.
            assertEquals(5, json.at("/location/horizontalAccuracy").asDouble(), 0);
            assertEquals(3, json.at("/location/verticalAccuracy").asDouble(), 0);
            assertEquals(1.5, json.at("/location/speed").asDouble(), 0);
            assertEquals(90, json.at("/location/course").asDouble(), 0);
            // With the zone set to UTC, the offset prints as +0000.
            assertEquals("2026-12-16 12:30:00 +0000", json.get("timestamp").asText());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
