// Stand-in for Google Play services (location): a circular region watched for enter and exit.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private boolean hasRegion;
        private long expiration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.hasRegion = true;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            this.expiration = millis;
            return this;
        }

        /** Rejects a fence without id, region, transitions or a positive radius. */
        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            if (!hasRegion || !(radius > 0)) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (expiration == 0) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            // The expiration is checked but not kept, so fences built here never expire, unlike in
            // Play services; nor is a loitering delay required when DWELL is set, as Play services
            // requires.
            return new CircleFence(requestId, transitionTypes, latitude, longitude, radius);
        }
    }
}
