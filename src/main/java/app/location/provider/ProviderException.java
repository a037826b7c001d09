/*
 * Carries the PendingIntent that can resolve a failed location-settings check back to callers of
 * getLastLocation.
 */
package app.location.provider;

import android.app.PendingIntent;

public class ProviderException extends Exception {

    public final PendingIntent pendingIntent;

    ProviderException(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }
}
