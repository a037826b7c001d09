/*
 * Declares the location-monitor.update-location request. Its response is a LocationSnapshot built
 * from an Android Location, serialized with the same fields as location events.
 */
package app.location.monitor;

import android.location.Location;

import com.appspector.sdk.core.message.AnsRequest;
import com.appspector.sdk.core.message.Request;

import app.location.model.LocationSnapshot;

@Request("location-monitor.update-location")
public class UpdateLocationRequest implements AnsRequest<UpdateLocationRequest.LocationUpdate> {

    public static class LocationUpdate extends LocationSnapshot {

        public LocationUpdate(Location location) {
            super(location);
        }
    }
}
