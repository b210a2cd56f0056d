/*
 * Base fragment that keeps the latest location from the fused location provider, sharing each fix
 * with LocationStore and serving it through getLocation. The API client is built in onCreate,
 * connected in onStart and disconnected in onStop. Periodic updates start in onResume or
 * onConnected, whichever finds the client connected while isLocationEnabled is true, and stop in
 * onPause. The last fix and its time are saved and restored across recreation.
 */
package com.quatefen.open.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.quatefen.open.google.location.LocationHolder;
import com.quatefen.open.util.LocationStore;

public abstract class LocationFragment extends BaseFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationHolder.LocationSource {
    private static final String TAG = "e";

    private GoogleApiClient apiClient = null;
    /**
     * Guards against registering updates twice when both onResume and onConnected try to start
     * them.
     */
    private boolean locationRequested = false;
    private Location lastLocation = null;
    /**
     * Boxed so null can mean no fix yet; it is written to the bundle only when set.
     */
    private Long lastUpdateTime = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            lastLocation = !savedInstanceState.containsKey("extras_last_location") ? null : (Location)savedInstanceState.getParcelable("extras_last_location");
            lastUpdateTime = !savedInstanceState.containsKey("extras_last_update_time") ? null : savedInstanceState.getLong("extras_last_update_time");
        }
        buildApiClient();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(apiClient != null) {
            apiClient.connect();
        }
    }

    @Override
    public void onStop() {
        // Updates were already removed in onPause, which runs before onStop, so disconnecting
        // leaves no live request.
        if(apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the client has not connected yet, this does nothing and onConnected starts updates
        // later.
        if(isLocationEnabled()) {
            startLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        // Stopped before super.onPause so no fixes arrive while paused.
        stopLocationUpdates();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(lastLocation != null) {
            outState.putParcelable("extras_last_location", lastLocation);
        }
        if(lastUpdateTime != null) {
            outState.putLong("extras_last_update_time", lastUpdateTime);
        }
    }

    abstract protected boolean isLocationEnabled();

    @Override
    public void onConnected(Bundle bundle) {
        if(apiClient != null) {
            // Proceeds when either fine or coarse location is granted; with neither, it returns
            // before starting updates too.
            if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The last known fix goes through onLocationChanged so the store, field and timestamp
            // are seeded at once; the fused provider may return null here.
            onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(apiClient));
        }
        if(isLocationEnabled()) {
            startLocationUpdates();
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        LocationStore.getInstance().setLocation(location);
        lastLocation = location;
        // Wall-clock milliseconds when the fix was received, not the fix's own timestamp.
        lastUpdateTime = System.currentTimeMillis();
    }


    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    private synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Returns true if updates were already requested or are now registered, false when the client
     * is not connected or no location permission is granted; callers here ignore the result.
     */
    private synchronized boolean startLocationUpdates() {
        if(locationRequested) {
            return true;
        }
        if(apiClient != null && apiClient.isConnected()) {
            if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationRequested = false;
                return false;
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, createLocationRequest(), this);
            locationRequested = true;
            return true;
        }
        return false;
    }

    private synchronized void stopLocationUpdates() {
        if(!locationRequested) {
            return;
        }
        // The flag is reset even if the client already disconnected, so the next start registers
        // afresh.
        if(apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        locationRequested = false;
    }

    /**
     * Protected so subclasses can change rate or priority; balanced power accuracy trades
     * precision for battery.
     */
    protected LocationRequest createLocationRequest() {
        // Create the location request to start receiving updates
        LocationRequest request = new LocationRequest();
        request.setInterval(1000 * 10L);  // 10 seconds, in milliseconds
        request.setFastestInterval(1000 * 5L);   // 5 seconds, in milliseconds
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return request;
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }
}
