/*
 * Defines the common contract for both location backends: start and stop continuous updates, read
 * the last location, request a single fix and post a mock location.
 */
package app.location.provider;

import android.location.Location;

import app.location.monitor.EnableMockRequest;

public interface LocationProvider {

    void stopUpdates();

    void requestSingleUpdate();

    Location getLastLocation();

    void startUpdates(LocationUpdateListener listener);

    void setMockLocation(EnableMockRequest request) throws MockPermissionException;

}
