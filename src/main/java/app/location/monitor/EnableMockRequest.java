/*
 * Carries a mock location sent with the location-monitor.enable-mock request and turns it into an
 * Android Location for a given provider name. The fields arrive as floats plus a timestamp string.
 * toLocation copies them, parses the timestamp and tags the result with the mockID in its extras,
 * so the providers and LocationSnapshot can recognize it. Response reports whether the request
 * succeeded.
 */
package app.location.monitor;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.appspector.sdk.core.message.AnsRequest;
import com.appspector.sdk.core.message.Request;
import com.fasterxml.jackson.annotation.JsonProperty;

import app.logging.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

@Request("location-monitor.enable-mock")
public class EnableMockRequest implements AnsRequest<EnableMockRequest.Response> {

    public static class Response {

        @JsonProperty("success")
        boolean success;

        public Response(boolean success) {
            this.success = success;
        }
    }

    @JsonProperty("latitude")
    public float latitude;

    @JsonProperty("longitude")
    public float longitude;

    @JsonProperty("altitude")
    public float altitude;

    @JsonProperty("verticalAccuracy")
    public float verticalAccuracy;

    @JsonProperty("horizontalAccuracy")
    public float horizontalAccuracy;

    @JsonProperty("timestamp")
    public String timestamp;

    @JsonProperty("speed")
    public float speed;

    @JsonProperty("course")
    public float course;

    @JsonProperty("mockID")
    public String mockId;

    public Location toLocation(String provider) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(horizontalAccuracy);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setBearing(course);
        location.setTime(parseTimestamp(timestamp));
        Bundle bundle = new Bundle();
        // The mockID extra lets FusedLocationProvider match later fixes to this mock and lets
        // LocationSnapshot flag them as mock.
        bundle.putString("mockID", mockId);
        location.setExtras(bundle);
        // The vertical, bearing and speed accuracy setters exist only from Android O. Bearing and
        // speed accuracy are fixed small values, not taken from the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            location.setVerticalAccuracyMeters(verticalAccuracy);
            location.setBearingAccuracyDegrees(0.1f);
            location.setSpeedAccuracyMetersPerSecond(0.01f);
        }
        // Test providers reject incomplete locations, and a complete location needs elapsed
        // realtime in addition to time and accuracy.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Expects the pattern LocationSnapshot writes. A null or malformed string, or any other
     * failure, is logged and replaced by the current time, so toLocation never fails because of
     * the timestamp.
     */
    private long parseTimestamp(String timestamp) {
        try {
            SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
            return timestampFormat.parse(timestamp).getTime();
        } catch (Exception e) {
            Logger.info("Cannot parse request timestamp.");
            Logger.error(e);
            return System.currentTimeMillis();
        }
    }
}
