/*
 * Base activity that connects a Google Play services client for fused location while the activity
 * is started. While it is resumed, and only if isLocationRequired returns true, it requests
 * periodic updates. Calls run in this order: onCreate builds the client, onStart connects, and
 * onConnected reads the last known fix and may start updates. onResume starts updates if already
 * connected, onPause stops them, and onStop disconnects. Each fix is stored in LocationStore and
 * in fields kept across recreation, then forwarded to the current fragment if that fragment is a
 * LocationListener.
 */
package com.quatefen.open.base;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.quatefen.open.google.location.LocationHolder;
import com.quatefen.open.util.LocationStore;

/**
 * 位置情報取得を行うActivityの基底クラス。
 */
public abstract class BaseLocationActivity extends BaseActivity implements
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
	LocationHolder.LocationSource {

	private static final String logTag = "BaseLocationActivity";
	private GoogleApiClient apiClient = null;
	/**
	 * True only between a successful requestLocationUpdates and stopLocationUpdates. It keeps
	 * onResume and onConnected from registering twice.
	 */
	private boolean locationRequested = false;

	private Location lastLocation = null;
	/**
	 * A Long, so null can mean no fix yet; onSaveInstanceState then leaves the key out.
	 */
	private Long lastUpdateTime = null;

	/**
	 * 位置情報取得を行うかの判定を行う。
     */
	protected abstract boolean isLocationRequired();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
	        // The containsKey check keeps null rather than taking getLong's default of 0.
	        lastLocation = !savedInstanceState.containsKey("extras_last_location") ? null :
			        (Location)savedInstanceState.getParcelable("extras_last_location");
	        lastUpdateTime = !savedInstanceState.containsKey("extras_last_update_time") ? null :
			        savedInstanceState.getLong("extras_last_update_time");
        }
        // The client is built after saved state is restored; it is connected later in onStart.
        buildApiClient();
    }

    @Override protected void onStart(){
        super.onStart();
      if(apiClient != null) {
          apiClient.connect();
      }
    }
    @Override protected void onStop() {
	    // Skips the disconnect when the client is neither connected nor connecting.
	    if(apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
        	apiClient.disconnect();
        }
        super.onStop();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// If the client is not yet connected, startLocationUpdates does nothing, and onConnected
		// makes the request once the connection is up.
		if (isLocationRequired()) {
			startLocationUpdates();
		}
	}

	@Override
	protected void onPause() {
		// Updates stop before super.onPause, while the client is still connected.
		stopLocationUpdates();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (lastLocation != null) {
			outState.putParcelable("extras_last_location", lastLocation);
		}
		if (lastUpdateTime != null) {
			outState.putLong("extras_last_update_time", lastUpdateTime);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
        if(apiClient != null) {
            // Returns only when both fine and coarse permission are denied, so either one is
            // enough. The update request below is then skipped too.
            if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
 && ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            final Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            // The last known location can be null, and then the stored location is kept.
            if (location != null) {
                onLocationChanged(location);
            }
        }
        if (isLocationRequired()) {
            startLocationUpdates();
		}
    }

	@Override
	public void onConnectionSuspended(int cause) {
		// Nothing
	}
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Nothing
	}

	@Override
    public synchronized void onLocationChanged(Location location) {
	    LocationStore.getInstance().setLocation(location);
        lastLocation = location;
        lastUpdateTime = System.currentTimeMillis();
		Fragment f = getCurrentFragment();
        if (f instanceof LocationListener) {
        	((LocationListener) f).onLocationChanged(location);
        }
    }

	protected abstract Fragment getCurrentFragment();

	private synchronized void buildApiClient() {
	    apiClient = new GoogleApiClient.Builder(this)
		        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
		        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
		        .addApi(LocationServices.API)
		        .build();
	}
    private synchronized boolean startLocationUpdates() {
        boolean result;
    	// If updates are already requested, returns true without registering again.
    	if (locationRequested) {
    		return true;
	    }
	    if (apiClient != null && apiClient.isConnected()) {
		    if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
				        != PackageManager.PERMISSION_GRANTED
			        && ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION")
				        != PackageManager.PERMISSION_GRANTED) {
			    // The flag stays false, so a later onResume or onConnected tries again.
			    locationRequested = false;
			    result = false;
		    } else {
			    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, createLocationRequest(), this);
			    locationRequested = true;
			    result = true;
		    }
        } else {
            result = false;
        }
        return result;
    }

    private synchronized void stopLocationUpdates() {
    	if (!locationRequested) {
    		return;
    	}
	    if (apiClient != null && apiClient.isConnected()) {
		    // If the client is no longer connected, removal is skipped but the flag is still
		    // cleared.
		    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
	    }
	    locationRequested = false;
    }

    protected LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Asks for a fix every 10000 ms (10 s) and accepts fixes no more often than every 5000 ms.
        // Subclasses may override this method.
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(102);
    	return locationRequest;
    }

	@Override
	public Location getLocation() {
		// Returns the cached fix, which may come from saved state; it is null before any fix
		// arrives.
		return lastLocation;
	}

}
