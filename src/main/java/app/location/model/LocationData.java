/*
 * Groups one fix's coordinate with its altitude, accuracies, speed and course as immutable fields
 * that Jackson serializes under the given property names. The constructor is package-private, so
 * instances are built inside this package, as LocationSnapshot does.
 */
package app.location.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LocationData {

    @JsonProperty("coordinate")
    protected final Coordinate coordinate;

    @JsonProperty("altitude")
    protected final double altitude;

    @JsonProperty("horizontalAccuracy")
    protected final double horizontalAccuracy;

    /**
     * LocationSnapshot sets this to 0 on platforms that cannot report vertical accuracy.
     */
    @JsonProperty("verticalAccuracy")
    protected final double verticalAccuracy;

    @JsonProperty("speed")
    protected final double speed;

    @JsonProperty("course")
    protected final double course;

    LocationData(Coordinate coordinate,
                        double altitude,
                        double horizontalAccuracy,
                        double verticalAccuracy,
                        double speed,
                        double course
    ) {
        this.coordinate = coordinate;
        this.altitude = altitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.speed = speed;
        this.course = course;
    }
}
