/*
 * Creates the location provider the monitor uses for a Context.
 */
package app.location.provider;

import android.content.Context;

public interface ProviderFactory {

    LocationProvider createProvider(Context context);
}
