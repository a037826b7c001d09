/*
 * Event sent as tracking-status-updated, serialized as a single boolean under the key location
 * that says whether location is enabled.
 */
package app.location.status;

import com.appspector.sdk.core.message.Event;
import com.fasterxml.jackson.annotation.JsonProperty;

@Event("tracking-status-updated")
public class TrackingStatusMessage {

    @JsonProperty("location")
    private boolean locationEnabled;

    public TrackingStatusMessage(boolean enabled) {
        locationEnabled = enabled;
    }
}
