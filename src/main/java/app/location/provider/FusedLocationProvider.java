/*
 * Implements LocationProvider on the Play Services fused client. startUpdates registers one
 * callback for high-accuracy updates every 1.5 s on the main looper, and each fix passes through
 * dispatchLocation to the current listener. setMockLocation switches the client into mock mode and
 * pushes a location built from the request. It remembers that location so later fixes at the same
 * coordinates get its mockID. requestSingleUpdate leaves mock mode and forgets the location.
 * getLastLocation blocks the caller until a settings check and a last-location lookup finish. The
 * listener and the last mock location are plain fields shared between caller threads and the
 * callbacks.
 */
package app.location.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.location.monitor.EnableMockRequest;
import app.logging.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

@SuppressLint("MissingPermission")
public class FusedLocationProvider implements LocationProvider {

    private final LocationRequest locationRequest;
    private final FusedLocationProviderClient fusedClient;
    private final SettingsClient settingsClient;
    private final Context context;
    /**
     * Null until startUpdates runs and again after stopUpdates. Callbacks drop locations while it
     * is null.
     */
    private LocationUpdateListener listener;

    /**
     * The last location sent in mock mode, used to match incoming fixes by exact coordinates. It
     * is null when not mocking.
     */
    private Location lastMockLocation;

    public FusedLocationProvider(Context context) {
        this.fusedClient = LocationServices.getFusedLocationProviderClient(context);
        this.settingsClient = LocationServices.getSettingsClient(context);
        // A max wait of 0 delivers each fix at once instead of batching. The same request is
        // reused for the settings check in getLastLocation.
        this.locationRequest = new LocationRequest()
                .setInterval(1500)
                .setMaxWaitTime(0)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        this.context = context;
    }

    private final LocationCallback locationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the newest location of a batch is forwarded.
            dispatchLocation(locationResult.getLastLocation());
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            if (listener != null) {
                listener.onProviderStatusChanged(locationAvailability.isLocationAvailable());
            }
        }
    };

    private void dispatchLocation(Location location) {
        if (listener != null) {
            // A fix with exactly the mock's latitude and longitude is treated as that mock and
            // gets its mockID written into its extras. LocationSnapshot then reports the fix as
            // mock.
            if (lastMockLocation != null && location.getLongitude() == lastMockLocation.getLongitude() && location.getLatitude() == lastMockLocation.getLatitude()) {
                String mockId = lastMockLocation.getExtras().getString("mockID");
                location.getExtras().putString("mockID", mockId);
            }
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void stopUpdates() {
        // The listener is cleared after removal, so callbacks already queued are dropped by the
        // null checks.
        fusedClient.removeLocationUpdates(locationCallback);
        listener = null;
    }

    @Override
    public void requestSingleUpdate() {
        // Cleared first, so fixes arriving after mock mode ends are not tagged with the old
        // mockID.
        lastMockLocation = null;
        // Turns mock mode off, flushes queued locations, then forwards the last known location if
        // there is one. The continuations never read the previous step's outcome, so each step
        // runs even if the one before it failed.
        fusedClient
                .setMockMode(false)
                .continueWithTask(new Continuation<Void, Task<Void>>() {

                    @Override
                    public Task<Void> then(Task<Void> task) {
                        return fusedClient.flushLocations();
                    }
                })
                .continueWithTask(new Continuation<Void, Task<Location>>() {

                    @Override
                    public Task<Location> then(Task<Void> task) {
                        return fusedClient.getLastLocation();
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            dispatchLocation(location);
                        }
                    }
                });

    }

    @Override
    public Location getLastLocation() {
        // The task callbacks fill these references and release the latch while the calling thread
        // waits on it. Call this off the main thread, where Tasks listeners run by default.
        final AtomicReference<Location> locationReference = new AtomicReference<>();
        final AtomicReference<ProviderException> exceptionReference = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        LocationSettingsRequest locationSettingsRequest =
                new LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest)
                        .build();

        // Checks that the device settings allow the high-accuracy request before reading the last
        // location.
        settingsClient
                .checkLocationSettings(locationSettingsRequest)
                .continueWithTask(new Continuation<LocationSettingsResponse, Task<Location>>() {
                    @Override
                    public Task<Location> then(Task<LocationSettingsResponse> task) throws Exception {
                        try {
                            // getResult rethrows a resolvable settings failure. It becomes a
                            // ProviderException carrying the PendingIntent that lets the user fix
                            // the settings, and that exception fails the chained task.
                            task.getResult(ResolvableApiException.class);
                            return fusedClient.getLastLocation();
                        } catch (ResolvableApiException error) {
                            throw new ProviderException(error.getResolution());

                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logger.error(e);
                        // Other failures are only logged, so the method then returns null as if
                        // there were no location.
                        if (e instanceof ProviderException) {
                            exceptionReference.set((ProviderException) e);
                        }
                        latch.countDown();
                    }
                }).addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        locationReference.set(location);
                        latch.countDown();
                    }
                });
        try {
            // If interrupted, the method goes on with whatever has been set so far, possibly
            // nothing.
            latch.await();
        } catch (InterruptedException ignored) {

        }
        if (exceptionReference.get() != null) {
            // Rethrows the checked ProviderException even though the interface method declares
            // none, so callers can reach its pendingIntent.
            throw FusedLocationProvider.<RuntimeException>sneakyThrow(exceptionReference.get());
        }
        // Null when the lookup found no location or failed with anything other than a
        // ProviderException.
        return locationReference.get();
    }

    @Override
    public void startUpdates(LocationUpdateListener listener) {
        // Registering the same callback again replaces its earlier request instead of adding a
        // second one.
        fusedClient
                .requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                .addOnFailureListener(new OnFailureListener() {

                    @Override
                    public void onFailure(Exception exception) {
                        Logger.info("Request location updates is failed");
                        Logger.error(exception);
                    }
                })
                .addOnSuccessListener( new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Logger.info("Request location updates is success");
                    }
                });
        // The listener is set whether or not the request later fails, since failure is only
        // logged.
        this.listener = listener;
    }

    @Override
    public void setMockLocation(EnableMockRequest request) {
        // Throws MockPermissionException unchecked when this app may not mock locations, before
        // mock mode is touched.
        MockPermissions.check(context);
        // Built under the GPS provider name whatever provider the fused client itself reports.
        final Location mockLocation = request.toLocation(LocationManager.GPS_PROVIDER);
        fusedClient
                .setMockMode(true)
                .continueWithTask(new Continuation<Void, Task<Void>>() {

                    @Override
                    public Task<Void> then(Task<Void> task) {
                        // A failed step fails the chain, so the failure listener below reports it.
                        task.getResult();
                        // Remembered only once mock mode is on, so dispatchLocation starts tagging
                        // matching fixes from here.
                        lastMockLocation = mockLocation;
                        return fusedClient.setMockLocation(mockLocation);
                    }
                })
                .continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) {
                        task.getResult();
                        // Flushes batched locations so they reach the callback now instead of at
                        // the next interval.
                        return fusedClient.flushLocations();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {

                    @Override
                    public void onFailure(Exception exception) {
                        // A failed step anywhere in the chain ends here. It is only logged, and
                        // the caller is never told.
                        Logger.info("Mock location request is failed");
                        Logger.error(exception);
                    }
                });

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
