/*
 * Event sent as location-updated, which serializes a location with the snapshot fields that
 * LocationSnapshot defines.
 */
package app.location.status;

import android.location.Location;

import com.appspector.sdk.core.message.Event;

import app.location.model.LocationSnapshot;

@Event("location-updated")
public class LocationUpdateMessage extends LocationSnapshot {

    public LocationUpdateMessage(Location location) {
        super(location);
    }
}
