/*
 * Creates a location provider from the factory when started and registers a handler on the router
 * for each of the GetAuthStatus, ForcePermissions, UpdateLocation, EnableMock and StopMocking
 * requests. It subscribes itself to the provider only if fine or coarse permission is held at that
 * moment. Fixes and availability changes come back through the listener callbacks and leave as
 * router events. The provider is assigned only in start, so start must run before any routed
 * request or stop.
 */
package app.location;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import com.appspector.sdk.core.message.MessageRouter;
import com.appspector.sdk.core.message.RequestHandler;

import app.location.monitor.EnableMockRequest;
import app.location.monitor.ForcePermissionsRequest;
import app.location.monitor.GetAuthStatusRequest;
import app.location.monitor.StopMockingRequest;
import app.location.monitor.UpdateLocationRequest;
import app.location.provider.LocationProvider;
import app.location.provider.LocationProviderFactory;
import app.location.provider.LocationUpdateListener;
import app.location.provider.MockPermissionException;
import app.location.provider.ProviderException;
import app.location.status.LocationUpdateMessage;
import app.location.status.TrackingStatusMessage;
import app.logging.Logger;

/**
 * Answers the location-monitor requests that the host routes to it and sends the provider's fixes
 * and status through the host. The host creates it with the app's Context and starts it.
 */
public class LocationMonitor implements LocationUpdateListener {

    private final Context context;
    private final MessageRouter router;
    /**
     * Null until start. The handlers, stop and the listener registration all use this one
     * instance.
     */
    private LocationProvider provider;

    public LocationMonitor(Context context, MessageRouter router) {
        this.context = context;
        this.router = router;
    }

    public void start() {
        // Which implementation comes back depends on the factory: the tests expect the fused
        // provider under faked Play services and the LocationManager provider otherwise.
        provider = new LocationProviderFactory().createProvider(context);
        router.register(GetAuthStatusRequest.class, new RequestHandler<GetAuthStatusRequest, GetAuthStatusRequest.Response>() {
            @Override
            public GetAuthStatusRequest.Response handle(GetAuthStatusRequest request) {
                return new GetAuthStatusRequest.Response(hasLocationPermission());
            }
        });
        router.register(ForcePermissionsRequest.class, new RequestHandler<ForcePermissionsRequest, ForcePermissionsRequest.Result>() {
            @Override
            public ForcePermissionsRequest.Result handle(ForcePermissionsRequest request) {
                // With permission already held, the answer is success and no screen opens. Without
                // it, success only means the settings activity could be started, not that the user
                // granted anything.
                return new ForcePermissionsRequest.Result(hasLocationPermission() || openAppSettings());
            }
        });
        router.register(UpdateLocationRequest.class, new RequestHandler<UpdateLocationRequest, UpdateLocationRequest.LocationUpdate>() {
            @Override
            public UpdateLocationRequest.LocationUpdate handle(UpdateLocationRequest request) throws Exception {
                Location location;
                try {
                    // With the fused provider this waits on tasks whose listeners run on the main
                    // looper, which is why the tests call this handler from another thread.
                    location = provider.getLastLocation();
                } catch (Exception e) {
                    // The fused provider throws ProviderException undeclared. Its resolution is shown
                    // to the user and the request fails.
                    if (e instanceof ProviderException) {
                        ((ProviderException) e).pendingIntent.send();
                    }
                    // The original exception is rethrown after the resolution is sent, so the
                    // router still answers with an error.
                    throw e;
                }
                // No known fix, for example before the first one or with every provider disabled,
                // becomes an error answer instead of an empty location.
                if (location == null) {
                    throw new IllegalStateException("No last known location");
                }
                return new UpdateLocationRequest.LocationUpdate(location);
            }
        });
        router.register(EnableMockRequest.class, new RequestHandler<EnableMockRequest, EnableMockRequest.Response>() {
            @Override
            public EnableMockRequest.Response handle(EnableMockRequest request) {
                try {
                    // Only MockPermissionException, raised when this app may not supply mock
                    // locations, becomes success false. Any other failure, such as a test provider
                    // that cannot be added, propagates as an error answer.
                    provider.setMockLocation(request);
                    return new EnableMockRequest.Response(true);
                } catch (MockPermissionException e) {
                    return new EnableMockRequest.Response(false);
                }
            }
        });
        router.register(StopMockingRequest.class, new RequestHandler<StopMockingRequest, StopMockingRequest.Response>() {
            @Override
            public StopMockingRequest.Response handle(StopMockingRequest request) {
                // Ending the mock is left to requestSingleUpdate. The real fix it obtains reaches
                // the host later as a location event, not in this answer.
                provider.requestSingleUpdate();
                return new StopMockingRequest.Response(true);
            }
        });
        // Without permission here the monitor never subscribes, even if permission is granted
        // afterwards.
        if (hasLocationPermission()) {
            provider.startUpdates(this);
        }
    }

    public void stop() {
        provider.stopUpdates();
    }

    @Override
    public void onProviderStatusChanged(boolean enabled) {
        router.sendEvent(new TrackingStatusMessage(enabled));
    }

    @Override
    public void onLocationChanged(Location location) {
        router.sendEvent(new LocationUpdateMessage(location));
    }

    private boolean hasLocationPermission() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean isGranted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens this app's settings screen, where the user can grant the permission.
     */
    private boolean openAppSettings() {
        // The data URI is package: followed by this app's package name, which points the details
        // screen at this app.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        // Needed because this Context may not be an Activity, and starting an activity from a
        // non-Activity Context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
            return false;
        }
    }
}
