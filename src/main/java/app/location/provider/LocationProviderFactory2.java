package app.location.provider;

import android.content.Context;

public interface LocationProviderFactory2 {

    LocationProvider createProvider(Context context);
}
