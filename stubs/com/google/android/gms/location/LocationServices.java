// Stand-in for Google Play services (location): fused locations and geofences handed on from Android's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class LocationServices {
    public static final Api<Void> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return LocationFeed.get(client).lastLocation();
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            LocationFeed.get(client).addListener(client, request, listener);
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            LocationFeed.get(client).removeListener(listener);
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    };

    public static final GeofencingApi GeofencingApi = new GeofencingApi() {
        @Override
        public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
            LocationFeed.get(client).addFences(request.getGeofences(), pendingIntent, request.getInitialTrigger());
            // The status is always success; Play services can instead report a failure status,
            // such as geofences not being available while the location setting is off.
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
            LocationFeed.get(client).addFences(geofences, pendingIntent,
                    GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            LocationFeed.get(client).removeFences(pendingIntent, null);
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
            LocationFeed.get(client).removeFences(null, requestIds);
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    };

    private LocationServices() {
    }

    /** Called by GoogleApiClient.disconnect: the client's location listeners stop. */
    public static void clientDisconnected(GoogleApiClient client) {
        LocationFeed feed = LocationFeed.peek();
        if (feed != null) {
            feed.removeClient(client);
        }
    }
}
