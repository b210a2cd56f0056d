// Stand-in for Google Play services (location): one feed per process. It listens to Android's
// LocationManager, hands each fix to the fused listeners and sends the geofence transitions.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocationFeed {
    private static LocationFeed instance;

    private final Context context;
    private final Map<LocationListener, GoogleApiClient> listeners = new LinkedHashMap<>();
    private final Map<String, Watched> fences = new LinkedHashMap<>();
    private Location last;
    private boolean registered;

    private static final class Watched {
        final CircleFence fence;
        final PendingIntent pendingIntent;
        boolean inside;

        Watched(CircleFence fence, PendingIntent pendingIntent) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
        }
    }

    private final android.location.LocationListener systemListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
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

    private LocationFeed(Context context) {
        this.context = context.getApplicationContext();
    }

    static synchronized LocationFeed get(GoogleApiClient client) {
        if (client == null || client.getContext() == null) {
            throw new IllegalStateException("GoogleApiClient is not set up.");
        }
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        if (instance == null) {
            instance = new LocationFeed(client.getContext());
        }
        return instance;
    }

    static synchronized LocationFeed peek() {
        return instance;
    }

    private void checkPermission() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission.");
        }
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    synchronized Location lastLocation() {
        if (last != null) {
            return new Location(last);
        }
        try {
            checkPermission();
        } catch (SecurityException e) {
            return null;
        }
        Location best = null;
        LocationManager lm = manager();
        if (lm == null) {
            return null;
        }
        for (String provider : lm.getAllProviders()) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    /**
     * The request is not used: fixes come as fast as any provider gives them, whatever interval,
     * fastest interval or priority was asked for, unlike Play services, which paces fixes by the
     * request.
     */
    synchronized void addListener(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        checkPermission();
        listeners.put(listener, client);
        updateRegistration();
    }

    synchronized void removeListener(LocationListener listener) {
        listeners.remove(listener);
        updateRegistration();
    }

    synchronized void removeClient(GoogleApiClient client) {
        Iterator<Map.Entry<LocationListener, GoogleApiClient>> it = listeners.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == client) {
                it.remove();
            }
        }
        updateRegistration();
    }

    /** A fence that holds the last known fix is entered at once when the trigger asks for it. */
    void addFences(List<Geofence> list, PendingIntent pendingIntent, int initialTrigger) {
        ArrayList<String> entered = new ArrayList<>();
        Location at;
        synchronized (this) {
            // Coarse permission is enough here, whereas Play services requires
            // ACCESS_FINE_LOCATION to add geofences; nor is there any cap on how many fences are
            // held, while Play services refuses more than 100 per app.
            checkPermission();
            if (list == null || list.isEmpty() || pendingIntent == null) {
                throw new IllegalArgumentException("No geofence or PendingIntent given.");
            }
            at = lastLocation();
            for (Geofence g : list) {
                if (!(g instanceof CircleFence)) {
                    throw new IllegalArgumentException("Geofence not made by Geofence.Builder.");
                }
                Watched w = new Watched((CircleFence) g, pendingIntent);
                w.inside = at != null && w.fence.contains(at);
                fences.put(g.getRequestId(), w);
                if (w.inside && (initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0
                        && (w.fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    entered.add(g.getRequestId());
                }
            }
            updateRegistration();
        }
        if (!entered.isEmpty()) {
            send(pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, entered, at);
        }
    }

    synchronized void removeFences(PendingIntent pendingIntent, List<String> ids) {
        Iterator<Map.Entry<String, Watched>> it = fences.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Watched> e = it.next();
            if ((pendingIntent != null && pendingIntent.equals(e.getValue().pendingIntent))
                    || (ids != null && ids.contains(e.getKey()))) {
                it.remove();
            }
        }
        updateRegistration();
    }

    /** Listens to the system while anyone needs fixes; fixes arrive on the main thread. */
    private void updateRegistration() {
        LocationManager lm = manager();
        if (lm == null) {
            return;
        }
        boolean needed = !listeners.isEmpty() || !fences.isEmpty();
        if (needed && !registered) {
            // Each real provider once; the passive one would hand the same fixes over again.
            List<String> providers = new ArrayList<>(lm.getAllProviders());
            if (providers.size() > 1) {
                providers.remove(LocationManager.PASSIVE_PROVIDER);
            }
            for (String provider : providers) {
                // Fixes arrive on the main thread whatever thread asked; Play services delivers a
                // LocationListener's fixes on the Looper of the thread that called
                // requestLocationUpdates.
                lm.requestLocationUpdates(provider, 0L, 0f, systemListener, Looper.getMainLooper());
            }
            registered = true;
        } else if (!needed && registered) {
            lm.removeUpdates(systemListener);
            registered = false;
        }
    }

    private void deliver(Location location) {
        if (location == null) {
            return;
        }
        List<LocationListener> targets;
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        synchronized (this) {
            last = new Location(location);
            targets = new ArrayList<>(listeners.keySet());
            for (Map.Entry<String, Watched> e : fences.entrySet()) {
                Watched w = e.getValue();
                boolean in = w.fence.contains(location);
                if (in == w.inside) {
                    continue;
                }
                w.inside = in;
                // Only enter and exit are ever reported; the DWELL transition and a DWELL initial
                // trigger, which Play services sends after a fence's loitering delay, are never
                // sent by this stub.
                int transition = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if ((w.fence.transitionTypes & transition) == 0) {
                    continue;
                }
                Map<PendingIntent, ArrayList<String>> group = in ? entered : exited;
                if (!group.containsKey(w.pendingIntent)) {
                    group.put(w.pendingIntent, new ArrayList<String>());
                }
                group.get(w.pendingIntent).add(e.getKey());
            }
        }
        for (LocationListener l : targets) {
            l.onLocationChanged(new Location(location));
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> e : entered.entrySet()) {
            send(e.getKey(), Geofence.GEOFENCE_TRANSITION_ENTER, e.getValue(), location);
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> e : exited.entrySet()) {
            send(e.getKey(), Geofence.GEOFENCE_TRANSITION_EXIT, e.getValue(), location);
        }
    }

    private void send(PendingIntent pendingIntent, int transition, ArrayList<String> ids, Location location) {
        try {
            pendingIntent.send(context, 0, GeofencingEvent.toIntent(transition, ids, location));
        } catch (PendingIntent.CanceledException e) {
            removeFences(pendingIntent, null);
        }
    }
}
