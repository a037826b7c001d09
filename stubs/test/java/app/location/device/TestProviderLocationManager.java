// Stand-in for the device's test location providers. Robolectric's LocationManager has none: there
// addTestProvider and the calls after it are silent no-ops, so no mock would reach a listener.
package app.location.device;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds test providers on top of the shadow's own providers. Register it with
 * {@code @Config(shadows = TestProviderLocationManager.class)}.
 */
@Implements(LocationManager.class)
public class TestProviderLocationManager extends ShadowLocationManager {

    // What each test provider stands over: the enabled state, null when there was no provider,
    // and the last location.
    private final Map<String, Boolean> replacedEnabled = new HashMap<>();
    private final Map<String, Location> replacedLocations = new HashMap<>();

    @Implementation
    protected void addTestProvider(String provider, android.location.provider.ProviderProperties properties) {
        if (!replacedEnabled.containsKey(provider)) {
            replacedEnabled.put(provider, hasProvider(provider) ? isProviderEnabled(provider) : null);
            replacedLocations.put(provider, getLastKnownLocation(provider));
            // Makes the provider exist, in its current state.
            setProviderEnabled(provider, isProviderEnabled(provider));
        }
    }

    // Like the framework, and unlike the shadow, a null provider is refused.
    @Implementation
    protected Location getLastKnownLocation(String provider) {
        if (provider == null) {
            throw new IllegalArgumentException("invalid null provider");
        }
        return super.getLastKnownLocation(provider);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        simulateLocation(location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        if (!replacedEnabled.containsKey(provider)) {
            return;
        }
        Boolean enabled = replacedEnabled.remove(provider);
        Location location = replacedLocations.remove(provider);
        if (enabled == null) {
            removeProvider(provider);
        } else {
            setProviderEnabled(provider, enabled);
            setLastKnownLocation(provider, location);
        }
    }
}
