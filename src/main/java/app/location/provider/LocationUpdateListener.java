/*
 * Receives fixes and provider availability changes from a LocationProvider.
 */
package app.location.provider;

import android.location.Location;

public interface LocationUpdateListener {

    void onProviderStatusChanged(boolean enabled);

    void onLocationChanged(Location location);
}
