/*
 * Base activity that tracks the device location through the fused location provider. The client
 * built in onCreate is connected in onStart and disconnected in onStop; once connected, the last
 * known location goes through onLocationChanged and updates start if isShowBadge allows. Each
 * location is written to LocationStore, kept for getLocation and state saving, and forwarded to
 * the isShowMenu fragment. The requestingLocationUpdates flag pairs isShowHint with onFetched so
 * updates are never requested twice without a removal between.
 */
package com.quatefen.open;

import android.Manifest;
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

public abstract class MainLocationActivity extends MainBillActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationHolder.LocationSource {

  private GoogleApiClient googleApiClient = null;
  private boolean requestingLocationUpdates = false;
  private Location lastLocation = null;
  private Long lastUpdateTime = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {

      // Restores the last fix and its time after recreation; each stays null when it was not
      // saved.
      lastLocation = !savedInstanceState.containsKey("extras_last_location") ? null : (Location) savedInstanceState.getParcelable("extras_last_location");
      lastUpdateTime = savedInstanceState.containsKey("extras_last_update_time") ? savedInstanceState.getLong("extras_last_update_time") : null;

    }

    buildLocationApiClient();
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (googleApiClient != null) {
      googleApiClient.connect();
    }
  }

  @Override
  protected void onStop() {
    if (googleApiClient != null) {
      googleApiClient.disconnect();
    }
    super.onStop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Covers a return from pause, when the client is still connected; on a fresh start connect is
    // usually still pending, so isShowHint returns false and onConnected starts the updates
    // instead.
    if (isShowBadge()) {
      isShowHint();
    }
  }

  @Override
  protected void onPause() {
    // Updates are removed on every pause, so they run only while the activity is in the
    // foreground.
    onFetched();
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
  public void onConnected(Bundle bundle) {
    if (googleApiClient != null) {
      // Either fine or coarse permission is enough; with neither, this returns early, so no
      // location is read and the update request below is skipped too.
      if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
          (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
        return;
      }

      Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
      // The last known location may be null. It is then neither stored nor forwarded.
      if (location != null) {
        onLocationChanged(location);
      }
    }

    if (isShowBadge()) {
      isShowHint();
    }

  }

  @Override
  public void onConnectionSuspended(int i) {
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
  }

  @Override
  public synchronized void onLocationChanged(Location location) {
    LocationStore.getInstance().setLocation(location);
    lastLocation = location;
    // Wall-clock milliseconds at delivery, not the fix's own time.
    lastUpdateTime = System.currentTimeMillis();

    // Forwarded only when the fragment implements LocationListener; a null fragment fails the
    // instanceof check.
    Fragment fragment = isShowMenu();
    if (fragment instanceof LocationListener) {
      ((LocationListener) fragment).onLocationChanged(location);
    }
  }

  @Override
  public Location getLocation() {
    return lastLocation;
  }

  private synchronized void buildLocationApiClient() {
    googleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
        .addApi(LocationServices.API)
        .build();
  }

  private synchronized boolean isShowHint() {
    // Already requesting: returns true without a second request.
    if (requestingLocationUpdates) {
      return true;
    }
    // Returns false before connection; onConnected calls this again once the client is ready.
    if (googleApiClient == null || !googleApiClient.isConnected()) {
      return false;
    }

    if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
        (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
      requestingLocationUpdates = false;
      return false;
    }
    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, createLocationRequest(), this);
    requestingLocationUpdates = true;
    return true;
  }

  private synchronized void onFetched() {
    if (!requestingLocationUpdates) {
      return;
    }
    // When the client is already disconnected the removal call is skipped, yet the flag is still
    // cleared so the next isShowHint requests afresh.
    if (googleApiClient != null && googleApiClient.isConnected()) {
      LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }
    requestingLocationUpdates = false;
  }

  protected LocationRequest createLocationRequest() {
    LocationRequest locationRequest = new LocationRequest();
    // Asks for a fix about every 10000 ms and accepts others as often as every 5000 ms, at
    // balanced power; subclasses may override.
    locationRequest.setInterval(10000L);
    locationRequest.setFastestInterval(5000L);
    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    return locationRequest;
  }

  protected abstract boolean isShowBadge();

  @Override
  protected abstract Fragment isShowMenu();

}
