/*
 * Converts an Android Location into a serializable snapshot made of nested coordinate and motion
 * data, a formatted local-time timestamp and mock markers read from the location's extras.
 * Subclasses reuse this constructor as the payload of outgoing events and request responses.
 */
package app.location.model;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class LocationSnapshot {

    @JsonProperty("location")
    protected final LocationData location;

    @JsonProperty("timestamp")
    protected final String timestamp;

    @JsonProperty("mockID")
    protected final String mockId;

    @JsonProperty("mock")
    protected final boolean mock;

    public LocationSnapshot(Location location) {
        // Vertical accuracy exists only from Android O, so older versions report 0. Accuracy,
        // speed and bearing are floats widened to double.
        this.location = new LocationData(
                new Coordinate(location.getLatitude(), location.getLongitude()),
                location.getAltitude(),
                location.getAccuracy(),
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? location.getVerticalAccuracyMeters() : 0,
                location.getSpeed(),
                location.getBearing());
        this.timestamp = formatTimestamp(location.getTime());
        boolean isMock = false;
        Bundle extras = location.getExtras();
        if (extras != null) {
            this.mockId = extras.getString("mockID");
            // A location counts as mock if its extras hold a mockID key, even with a null value,
            // or a true mockLocation flag. mockId stays null when that key is absent or when there
            // are no extras.
            if (extras.containsKey("mockID") || extras.getBoolean("mockLocation", false)) {
                isMock = true;
            }
        } else {
            this.mockId = null;
        }
        this.mock = isMock;
    }

    private String formatTimestamp(long timestamp) {
        // Uses the default locale and time zone with a numeric offset, so a fix one hour east of
        // UTC ends in "+0100". EnableMockRequest parses this same pattern.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
        return simpleDateFormat.format(new Date(timestamp));
    }
}
