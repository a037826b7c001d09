/*
 * Implements LocationProvider on the platform LocationManager and mocks by installing test
 * providers named gps, network and fused. setMockLocation registers and enables each test
 * provider, posts the request's location to it, and starts a MockLocationTask that reposts the
 * locations on a Timer at the configured interval. requestSingleUpdate stops that task, removes
 * the test providers and asks for one real fix. Both methods are synchronized on this object,
 * because the Timer thread can also call requestSingleUpdate. Continuous fixes arrive through
 * locationListener and single fixes through singleUpdateListener, and both feed the same listener.
 */
package app.location.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.location.monitor.EnableMockRequest;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("MissingPermission")
public class LocationManagerProvider implements LocationProvider {

    private final Criteria criteria;
    private final Looper looper;
    private final LocationManager locationManager;
    /**
     * The provider names that get mocked and later removed. This is a HashSet, so iteration order
     * is unspecified.
     */
    private final Set<String> providers;
    private final Context context;
    private final ProviderConfig config;

    private LocationUpdateListener listener;
    /**
     * True from the first posted mock until requestSingleUpdate. It keeps setMockLocation from
     * starting a second task.
     */
    private boolean mocking;
    /**
     * The repost task, or null. It is replaced once its Timer has been cancelled.
     */
    private MockLocationTask mockTask;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            notifyListener(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            if (listener != null) {
                listener.onProviderStatusChanged(true);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (listener != null) {
                listener.onProviderStatusChanged(false);
            }
        }
    };

    // Single fixes come through their own listener: requesting one with locationListener would
    // replace its continuous updates, which would then end after that fix.
    private final LocationListener singleUpdateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            notifyListener(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public LocationManagerProvider(Context context) {
        // The default config gives a 1000 ms interval and an accuracy of 0, which startUpdates
        // passes as the minimum distance.
        this(context, ProviderConfig.builder().build());
    }

    public LocationManagerProvider(Context context, ProviderConfig config) {
        this.looper = Looper.getMainLooper();
        this.providers = new HashSet<>();
        this.config = config;
        this.providers.add(LocationManager.GPS_PROVIDER);
        this.providers.add(LocationManager.NETWORK_PROVIDER);
        this.providers.add("fused");
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Coarse accuracy lets getBestProvider pick network as well as gps. The mock test
        // providers also report this accuracy.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        this.criteria = criteria;
        this.context = context;
    }

    private void notifyListener(Location location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    /**
     * Only enabled providers are touched. Either call throws IllegalArgumentException for a name
     * that is not a test provider and SecurityException without mock permission. Both are logged,
     * so the loop still visits the remaining names.
     */
    private void removeTestProviders() {
        for (String providerName : this.providers) {
            if (this.locationManager.isProviderEnabled(providerName)) {
                try {
                    this.locationManager.clearTestProviderLocation(providerName);
                    this.locationManager.removeTestProvider(providerName);
                } catch (IllegalArgumentException | SecurityException exception) {
                    Logger.error(exception);
                }
            }
        }
    }

    @Override
    public void stopUpdates() {
        // Only continuous updates are removed. A pending single fix still reaches notifyListener
        // but is dropped there once the listener is null.
        locationManager.removeUpdates(locationListener);
        listener = null;
    }

    @Override
    public synchronized void requestSingleUpdate() {
        // The task is stopped before the providers are removed, so the timer stops posting to
        // them.
        if (mockTask != null) {
            mockTask.stopMocking();
            mockTask = null;
        }
        removeTestProviders();
        mocking = false;
        // Asks a real provider for one fix, so the listener gets a non-mock location once mocking
        // ends.
        locationManager.requestSingleUpdate(criteria, singleUpdateListener, looper);
    }

    @Override
    public Location getLastLocation() {
        // Only providers enabled right now are considered, matched against the coarse criteria.
        String provider = locationManager.getBestProvider(criteria, true);
        // With location services off no provider is enabled, so there is no last location.
        return provider == null ? null : locationManager.getLastKnownLocation(provider);
    }

    @Override
    public void startUpdates(LocationUpdateListener listener) {
        // Argument order is minimum time in ms, then minimum distance in meters taken from
        // config.getAccuracy.
        locationManager.requestLocationUpdates(
                config.getIntervalMillis(),
                config.getAccuracy(),
                criteria,
                locationListener,
                looper);
        this.listener = listener;
    }

    @Override
    public synchronized void setMockLocation(EnableMockRequest request) throws MockPermissionException {
        MockPermissions.check(context);
        // Builds one location per provider name. Each is a copy of the request's data with its own
        // provider name and the mockID extra.
        List<Location> testLocations = new ArrayList<>(providers.size());
        for (String provider : providers) {
            testLocations.add(request.toLocation(provider));
        }
        try {
            for (Location location : testLocations) {
                try {
                    // Registers a test provider that needs no network, satellite or cell, has no
                    // monetary cost, supports speed and bearing but not altitude, and uses low
                    // power with the criteria's coarse accuracy.
                    locationManager.addTestProvider(
                            location.getProvider(),
                            false,
                            false,
                            false,
                            false,
                            false,
                            true, true,
                            Criteria.POWER_LOW, criteria.getAccuracy());
                    locationManager.setTestProviderEnabled(location.getProvider(), true);
                    locationManager.setTestProviderLocation(location.getProvider(), location);
                } catch (IllegalArgumentException e) {
                    requestSingleUpdate();
                    Logger.error(e);
                    throw e;
                }
            }
        } catch (SecurityException e) {
            requestSingleUpdate();
            throw new MockPermissionException();
        }
        // A new task is needed on the first call and after a cancel, because a TimerTask cannot be
        // scheduled twice and a cancelled Timer accepts no new tasks.
        if (!mocking) {
            if (mockTask == null || !mockTask.running.get()) {
                mockTask = new MockLocationTask();
                mockTask.startMocking(config.getIntervalMillis());
            }
        }
        // Replacing the set makes the next timer run post the new locations, so a repeated call
        // swaps the mock in place.
        mockTask.setLocations(testLocations);
        // Pulls one fix through the chosen provider, so the listener sees the mock without waiting
        // for continuous updates.
        locationManager.requestSingleUpdate(criteria, singleUpdateListener, looper);
        mocking = true;
    }

    // Periodically re-posts the mock locations to their test providers.
    private class MockLocationTask extends TimerTask {

        private Timer timer;
        /**
         * Set by the first run and cleared by cancel. It tells setMockLocation whether this task
         * can still be used.
         */
        private final AtomicBoolean running;
        /**
         * Copy-on-write, so setLocations on a caller thread can replace entries while run iterates
         * on the timer thread.
         */
        private final Set<Location> locations;

        MockLocationTask() {
            this.timer = new Timer();
            this.running = new AtomicBoolean(false);
            this.locations = new CopyOnWriteArraySet<>();
        }

        /**
         * Cancelling the Timer discards this task without calling this class's cancel, so the
         * running flag keeps its value.
         */
        public void stopMocking() {
            locations.clear();
            timer.cancel();
        }

        public void startMocking(long interval) {
            // Runs once at once, then with a fixed delay of interval ms between runs. It throws
            // IllegalStateException if this task or its timer was already used.
            timer.schedule(this, 0, interval);
        }

        @Override
        public boolean cancel() {
            locations.clear();
            running.set(false);
            return super.cancel();
        }

        void setLocations(List<Location> locations) {
            this.locations.clear();
            this.locations.addAll(locations);
        }

        @Override
        public void run() {
            running.set(true);
            try {
                for (Location location : locations) {
                    // Each post carries the current time, so with the default 1000 ms interval
                    // successive fixes differ by about one second.
                    location.setTime(System.currentTimeMillis());
                    // Skips providers that are disabled, such as a test provider that has already
                    // been removed.
                    if (locationManager.isProviderEnabled(location.getProvider())) {
                        locationManager.setTestProviderLocation(location.getProvider(), location);
                    }
                }
            } catch (SecurityException e) {
                // Losing mock permission mid-run ends all mocking from the timer thread. This
                // cancels the timer from inside its own task.
                requestSingleUpdate();
            }
        }
    }
}
