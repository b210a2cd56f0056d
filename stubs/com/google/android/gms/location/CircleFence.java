// Stand-in for Google Play services (location): the fence the Geofence.Builder makes.
package com.google.android.gms.location;

import android.location.Location;

final class CircleFence implements Geofence {
    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;

    CircleFence(String requestId, int transitionTypes, double latitude, double longitude, float radius) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean contains(Location location) {
        float[] d = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), d);
        return d[0] <= radius;
    }
}
