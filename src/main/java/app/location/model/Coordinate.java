/*
 * Holds a latitude and longitude pair that Jackson writes under those names; only code in this
 * package constructs it.
 */
package app.location.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Coordinate {

    @JsonProperty("latitude")
    protected final double latitude;

    @JsonProperty("longitude")
    protected final double longitude;

    Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
