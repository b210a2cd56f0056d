/*
 * Base activity for geofence registration through Google Play services. onCreate resets the
 * geofence list, calls the isShowAction hook and builds a GoogleApiClient with the location API;
 * subclasses fill the protected geofences list. The two public handlers, shaped as View click
 * handlers, check the connection, then add the listed geofences or remove those tied to the
 * service PendingIntent, with the Status result delivered back to this object.
 */
package com.quatefen.open;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.quatefen.open.service.QuatefenGeofenceService;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;

/**
 * ジオフェンスにかかわるメソッド群
 */
@Deprecated
public abstract class MainGeofenceActivity extends MainBillActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

  protected GoogleApiClient googleApiClient;
  protected ArrayList<Geofence> geofences;
  private PendingIntent geofencePendingIntent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    geofences = new ArrayList<>();
    geofencePendingIntent = null;

    // isShowAction is called before the client is built, so an override must not use
    // googleApiClient.
    isShowAction();
    buildGeofenceApiClient();
  }

  /**
   * ジオフェンス用のGoogleApiClientを生成する
   */
  protected synchronized void buildGeofenceApiClient() {
    googleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
            .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
            .addApi(LocationServices.API)
            .build();
  }

  /**
   * 登録済みジオフェンスから登録リクエストを生成する
   */
  private GeofencingRequest getGeofencingRequest() {
    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
    // With INITIAL_TRIGGER_ENTER, a geofence the device is already inside fires an enter
    // transition as soon as it is added.
    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
    builder.addGeofences(geofences);
    return builder.build();
  }

  /**
   * ジオフェンス追加
   */
  public void addGeofencesButtonHandler(View view) {
    // Without a connected client nothing is requested and a short toast tells the user instead.
    if (!googleApiClient.isConnected()) {
      Toast.makeText(this, getString(R.string.geofences__not_connected_google_api), Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      // Missing location permission surfaces as a SecurityException, which is logged rather than
      // thrown.
      LocationServices.GeofencingApi.addGeofences(googleApiClient, getGeofencingRequest(), getGeofencePendingIntent()).setResultCallback(this);
    } catch (SecurityException securityException) {
      // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
      logSecurityException(securityException);
    }
  }

  /**
   * ジオフェンス削除
   */
  public void removeGeofencesButtonHandler(View view) {
    if (!googleApiClient.isConnected()) {
      Toast.makeText(this, getString(R.string.geofences__not_connected_google_api), Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      // Removal is keyed by the PendingIntent, so it drops every geofence registered with an equal
      // intent, not only those in the current list.
      LocationServices.GeofencingApi.removeGeofences(googleApiClient, getGeofencePendingIntent()).setResultCallback(this);
    } catch (SecurityException securityException) {
      // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
      logSecurityException(securityException);
    }
  }

  /**
   * エラーログ
   */
  private void logSecurityException(SecurityException securityException) {
    Log.e(tag, "Invalid location permission. " +
            "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
  }

  /**
   * ジオフェンス通知用のPendingIntent
   */
  private PendingIntent getGeofencePendingIntent() {
    // Returns the stored intent if set; otherwise builds a service PendingIntent for
    // QuatefenGeofenceService with request code 0, and FLAG_UPDATE_CURRENT makes repeated calls
    // resolve to the same pending intent.
    if (geofencePendingIntent != null) {
      return geofencePendingIntent;
    }
    Intent intent = new Intent(this, QuatefenGeofenceService.class);
    return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public void isShowAction() {

  }
}
