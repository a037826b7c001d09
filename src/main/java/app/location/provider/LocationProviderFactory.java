/*
 * Chooses the location backend at run time. It uses the fused provider when the Play Services
 * location classes can be loaded and the LocationManager provider otherwise.
 */
package app.location.provider;

import android.content.Context;

public class LocationProviderFactory implements ProviderFactory {

    @Override
    public LocationProvider createProvider(Context context) {
        // Falls back to LocationManager when Play Services location is not available.
        try {
            // Passing false skips initializing the class, so only its presence is checked.
            Class.forName("com.google.android.gms.location.LocationServices", false, getClass().getClassLoader());
            return new FusedLocationProvider(context);
        } catch (NoClassDefFoundError | ClassNotFoundException ignored) {
        }
        return new LocationManagerProvider(context);
    }
}
