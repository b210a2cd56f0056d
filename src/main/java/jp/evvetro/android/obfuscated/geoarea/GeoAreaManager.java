/*
 * Keeps one shared Google Play services location client that registers geofences and receives
 * location updates every five minutes. Area geofences arrive through updateGeofences, which keeps
 * them in memory and as GeofenceStore keys, and registers them at once if the client is connected.
 * Otherwise onConnected, posted to TaskExecutor, registers whatever is held and starts updates.
 * Each location update records a timestamp, a grid mesh code and, optionally, detailed coordinates
 * in preferences, then rebuilds up to seven geofences around the fix or passes the fix to
 * LocationTask. Calls that need a connection either act at once or connect first and finish in
 * onConnected, where stopRequested chooses between stopping and starting.
 */
package jp.evvetro.android.obfuscated.geoarea;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.geoarea.service.PPGeoAreaService;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.common.FeatureGuard;
import jp.evvetro.android.obfuscated.common.Logger2;
import jp.evvetro.android.obfuscated.error.ExceptionFormatter;
import jp.evvetro.android.obfuscated.model.BeaconSpot;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.report.ErrorReporter;
import jp.evvetro.android.obfuscated.settings.AppConfigPrefs;
import jp.evvetro.android.obfuscated.settings.ConnectivityChecker;
import jp.evvetro.android.obfuscated.settings.GeofenceStore;
import jp.evvetro.android.obfuscated.settings.PrefsUtil;
import jp.evvetro.android.obfuscated.settings.PreferenceStore;
import jp.evvetro.android.obfuscated.settings.UserIdProvider;
import jp.evvetro.android.tasks.AlarmScheduler;
import jp.evvetro.android.tasks.LocationTask;
import jp.evvetro.android.tasks.TaskExecutor;

public final class GeoAreaManager implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Singleton set by getInstance and cleared by release; the first Context passed is the one
	 * kept.
	 */
	private static GeoAreaManager instance = null;

	private LocationRequest locationRequest = null;

	private GoogleApiClient apiClient = null;

	private Context context = null;

	/**
	 * Static, so it is read across instances. stop sets it while disconnected, and resume or
	 * restart clear it; onConnected reads it to decide whether to finish a stop. A failed
	 * connection leaves it set.
	 */
	private static boolean stopRequested = false;

	/**
	 * Guards startLocationUpdates against registering twice. It is cleared only when
	 * removeLocationUpdates returns without throwing.
	 */
	private boolean locationUpdating = false;

	/**
	 * Area geofences built by updateGeofences, waiting to be registered now or in onConnected.
	 * Request ids are unique here, and there are at most 90 entries.
	 */
	private List<Geofence> geofences = new ArrayList<Geofence>();

	/**
	 * context is always null at this point, so the argument is stored. Building the client here
	 * means later getApiClient calls only return null if context was null.
	 */
	private GeoAreaManager(Context context) {
		if (this.context == null) {
			this.context = context;
		}
		getApiClient();
	}

	/**
	 * The geofence request id is taken from the location's provider string, so callers put the id
	 * there.
	 */
	private static Geofence toGeofence(
			Location location, float radius) throws IllegalArgumentException {
		// Fires on both enter and exit and never expires. Callers catch the
		// IllegalArgumentException the builder can throw.
		return new Geofence.Builder().setRequestId(
				location.getProvider()).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).setCircularRegion(location.getLatitude(),
				location.getLongitude(), radius)
				.setExpirationDuration(Geofence.NEVER_EXPIRE).build();
	}

	/**
	 * Builds six small geofences named PolyGeoArea_0 to PolyGeoArea_5 plus one 1000 m geofence on
	 * the fix itself. The names must match getGeofenceIds so they can be removed later.
	 */
	private List<Geofence> createPolyGeofences(Location location) {
		List<Location> coordList = new ArrayList<Location>(6);
		for (int i = 0; i < 6; i++) {
			// The second argument runs 60, 120, ..., 360 as i goes from 0 to 5; the name becomes
			// the provider and so the request id.
			Location coord = AlarmScheduler.offsetLocation(location, i * 60 + 60, 0.1, "PolyGeoArea_" + i);
			coordList.add(coord);
		}
		List<Geofence> geofenceList = new ArrayList<Geofence>();
		for (Location coord : coordList) {
			try {
				// A failure drops only that one geofence; the rest of the list is still returned.
				geofenceList.add(toGeofence(coord, 70.0F));
			} catch (IllegalArgumentException e) {
				Logger2.logError();
				ErrorReporter.report(context, ExceptionFormatter.format(e));
			} catch (Exception e) {
				ErrorReporter.report(context, ExceptionFormatter.format(e));
			}
		}
		// Overwrites the caller's Location provider so it becomes the request id; the caller's
		// object is changed.
		location.setProvider("PolyGeoAreaLarge");
		try {
			geofenceList.add(toGeofence(location, 1000.0F));
		} catch (IllegalArgumentException e) {
			Logger2.logError();
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		} catch (Exception e) {
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		}
		return geofenceList;
	}

	public static synchronized GeoAreaManager getInstance(Context context) {
		if (instance == null)
			instance = new GeoAreaManager(context);
		return instance;
	}

	/**
	 * Only drops the reference; the client and its registrations are not touched here.
	 */
	public static synchronized void release() {
		if (instance != null)
			instance = null;
	}

	/**
	 * Linear scan that skips null entries. updateGeofences uses it to keep only the first geofence
	 * for a repeated area id.
	 */
	private boolean containsGeofence(String id) {
		for (Geofence geofence: geofences) {
			if (geofence == null) {
				continue;
			}
			if (geofence.getRequestId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes by request id. An empty or null list returns before the API is called, and every
	 * exception is reported, not rethrown.
	 */
	private void removeGeofences(List<String> idList) {
		try {
			if ((idList == null) || (idList.size() == 0)) return;
			LocationServices.GeofencingApi.removeGeofences(apiClient, idList);
		} catch (NullPointerException e) {
			Logger2.logError();
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		} catch (IllegalStateException e) {
			Logger2.logError();
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		} catch (SecurityException e) {
			Logger2.logError();
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		} catch (IllegalArgumentException e) {
			Logger2.logError();
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		} catch (Exception e) {
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		}
	}

	/**
	 * Registers through getPendingIntent; an empty list is skipped. API exceptions are reported
	 * and swallowed, so callers cannot tell whether registration succeeded.
	 */
	private void addGeofences(List<Geofence> geofenceList) {
		if (geofenceList == null) return;
		if (geofenceList.isEmpty()) return;
		try {
			LocationServices.GeofencingApi.addGeofences(apiClient, geofenceList, getPendingIntent());
		} catch (NullPointerException e) {
			Logger2.logError();
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		} catch (SecurityException e) {
			Logger2.logError();
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		} catch (IllegalArgumentException | IllegalStateException e) {
			Logger2.logError();
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		} catch (Exception e) {
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		}
	}

	/**
	 * Must list exactly the ids that createPolyGeofences assigns, or old ring geofences would stay
	 * registered.
	 */
	private static List<String> getGeofenceIds() {
		List<String> idList = new ArrayList<String>();
		for (int i = 0; i < 6; i++) {
			idList.add("PolyGeoArea_" + i);
		}
		idList.add("PolyGeoAreaLarge");
		return idList;
	}

	/**
	 * Lazily builds the client with this object as both connection and failure listener. It
	 * returns null only when no Context is held.
	 */
	private GoogleApiClient getApiClient() {
		if (apiClient == null) {
			if (context == null) return null;
			apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
					.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
					.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this).build();
		}
		return apiClient;
	}

	private void clearGeofences() {
		if (hasGeofences()) {
			geofences.clear();
		}
	}

	private PendingIntent getPendingIntent() {
		if (context == null) return null;
		Intent intent = new Intent(context, PPGeoAreaService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call. This
		// lets stop() remove, by intent, every geofence added here. It is mutable because the
		// location service fills in the transition.
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}

	/**
	 * Updates go to onLocationChanged. The flag is set only after the request call returns, so a
	 * failed request can be retried.
	 */
	private void startLocationUpdates() {
		if (locationUpdating) return;
		try {
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, getSharedLocationRequest(), this);
			this.locationUpdating = true;
		} catch (NullPointerException e) {
			Logger2.logError();
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		} catch (IllegalStateException e) {
			Logger2.logError();
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		} catch (SecurityException e) {
			Logger2.logError();
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		} catch (Exception e) {
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		}
	}

	private void stopLocationUpdates() {
		try {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			this.locationUpdating = false;
		} catch (IllegalStateException e) {
			Logger2.logError();
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		} catch (SecurityException e) {
			Logger2.logError();
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		} catch (Exception e) {
			ErrorReporter.report(context, ExceptionFormatter.format(e));
		}
	}

	/**
	 * Created once and reused. It uses balanced power accuracy, with both the interval and the
	 * fastest interval at 300000 ms (five minutes).
	 */
	private LocationRequest getSharedLocationRequest() {
		if (locationRequest == null) {
			locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			locationRequest.setInterval(300000L);
			locationRequest.setFastestInterval(300000L);
		}
		return locationRequest;
	}

	/**
	 * Steps: remove stored keys absent from geoList, rebuild the in-memory list, save the keys,
	 * then register if connected. A null or empty list leaves everything unchanged.
	 */
	public final void updateGeofences(List<GeoArea> geoList) {
		if (geoList == null) {
			return;
		}
		if (geoList.size() == 0) {
			return;
		}
		List<String> removeKeys = new ArrayList<String>();
		// A stored key is kept when any non-null area has the same id as a string, e.g. key "12"
		// matches area.id 12.
		for (String keyString : GeofenceStore.loadKeys(context)) {
			boolean nonContains = true;
			for (GeoArea area : geoList) {
				if (area == null) {
					continue;
				}
				if (keyString.equals(String.valueOf(area.id))) {
					nonContains = false;
					break;
				}
			}
			if (nonContains) {
				removeKeys.add(keyString);
			}
		}
		removeGeofences(removeKeys);
		clearGeofences();
		List<String> addKeys = new ArrayList<String>();
		// Each area yields one geofence from its first point only. Areas without points are
		// skipped and their keys are not saved.
		for (GeoArea area : geoList) {
			if (area == null) continue;
			if (area.points == null) continue;
			if (area.points.size() == 0) continue;
			// Checked before adding, so at most 90 geofences are kept and later areas are ignored.
			if (90 == geofences.size()) break;
			BeaconSpot spot = area.points.get(0);
			String key = String.valueOf(area.id);
			Location loc = new Location(key);
			loc.setLatitude(spot.latitude);
			loc.setLongitude(spot.longitude);
			// The key is recorded before the geofence is built, so it is saved even if toGeofence
			// throws.
			addKeys.add(key);
			try {
				Geofence geofence = toGeofence(loc, spot.radius);
				if ((geofence.getRequestId() != null)
						&& (! containsGeofence(geofence.getRequestId()))) {
					geofences.add(geofence);
				}
			} catch (IllegalArgumentException e) {
				Logger2.logError();
				ErrorReporter.report(context, ExceptionFormatter.format(e));
			}
		}
		// While disconnected, the keys due for removal stay saved, so a later call finds them in
		// the store and tries the removal again.
		if ((apiClient == null) || (! apiClient.isConnected())) {
			addKeys.addAll(removeKeys);
		}
		GeofenceStore.saveKeys(context, addKeys);
		addKeys.clear();
		if (apiClient != null) {
			if (apiClient.isConnected()) {
				addGeofences(geofences);
			}
		}
	}

	public final boolean hasGeofences() {
		return ((geofences != null) && (geofences.size() > 0));
	}

	/**
	 * Acts only while connected. true adds the ring around the last known location, and false
	 * removes the ring by id; a null location adds nothing.
	 */
	public final void refresh(boolean updateGeofence) {
		if (getApiClient() == null) return;
		if (apiClient.isConnected()) {
			if (updateGeofence) {
				Location loc = FeatureGuard.getLastLocation(context);
				if (loc != null) {
					addGeofences(createPolyGeofences(loc));
				}
			} else {
				removeGeofences(getGeofenceIds());
			}
		}
	}

	/**
	 * When connected, updates are removed and then requested again so the flag lets them through.
	 * Otherwise it connects and onConnected starts them.
	 */
	public final void resume() {
		if (getApiClient() == null) return;
		if (apiClient.isConnected()) {
			stopLocationUpdates();
			startLocationUpdates();
		} else {
			stopRequested = false;
			apiClient.connect();
		}
	}

	/**
	 * When connected, it removes updates, then every geofence tied to the PendingIntent, then the
	 * in-memory list and the stored list. It unregisters both listeners before disconnecting.
	 */
	public final void stop() {
		if (getApiClient() == null) return;
		if (apiClient.isConnected()) {
			stopLocationUpdates();
			try {
				LocationServices.GeofencingApi.removeGeofences(apiClient, getPendingIntent());
			} catch (NullPointerException e) {
				Logger2.logError();
				ErrorReporter.report(context, ExceptionFormatter.format(e));
			} catch (IllegalStateException e) {
				Logger2.logError();
				ErrorReporter.report(context, ExceptionFormatter.format(e));
			} catch (SecurityException e) {
				Logger2.logError();
				ErrorReporter.report(context, ExceptionFormatter.format(e));
			} catch (Exception e) {
				ErrorReporter.report(context, ExceptionFormatter.format(e));
			}
			clearGeofences();
			PrefsUtil.remove(context, "pp_geo_data", "pp_circle_geo_list");
			apiClient.unregisterConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)GeoAreaManager.this);
			apiClient.unregisterConnectionFailedListener(GeoAreaManager.this);
			apiClient.disconnect();
		} else {
			// Connect first; the stop is finished once the client is connected.
			stopRequested = true;
			apiClient.connect();
		}
	}

	/**
	 * Same steps as resume.
	 */
	public final void restart() {
		if (getApiClient() == null) return;
		if (apiClient.isConnected()) {
			stopLocationUpdates();
			startLocationUpdates();
		} else {
			stopRequested = false;
			apiClient.connect();
		}
	}

	@Override
	public final void onConnected(Bundle connectionHint) {
		// Work runs on TaskExecutor, not on the callback thread. A pending stop wins; otherwise
		// the geofences held from updateGeofences are registered and updates start.
		TaskExecutor.getInstance().postGeoArea(new Runnable() {
			public final void run() {
				if (stopRequested) {
					GeoAreaManager.this.stop();
					return;
				}
				if (getApiClient() == null) {
					return;
				}
				GeoAreaManager.this.addGeofences(geofences);
				GeoAreaManager.this.startLocationUpdates();
			}
		});
	}

	@Override
	public final void onConnectionFailed(ConnectionResult result) {
		// Only reported; no retry or resolution is attempted.
		ErrorReporter.report(context, ExceptionFormatter.formatMessage(null, "onConnectionFailed"));
	}

	@Override
	public final void onConnectionSuspended(int cause) {
		StringBuilder msg = new StringBuilder("onConnectionSuspended: ");
		msg.append(cause);
		ErrorReporter.report(context, ExceptionFormatter.formatMessage(null, msg.toString()));
	}

	@Override
	public final void onLocationChanged(final Location location) {
		TaskExecutor.getInstance().postGeoArea(new Runnable() {

			public final void run() {
				// Sent before any checks, so it happens even when later steps return early.
				PPLogger.getLogger(context).sendCooperationLocation(location, 3);
				Context context = GeoAreaManager.this.context;
				if (context == null) return;
				setLocationHistory(context, location);
				if (getApiClient() == null) return;
				if (! apiClient.isConnected()) return;
				// Without a network the history is still saved, but the geofences are left as they
				// are.
				if (! ConnectivityChecker.isNetworkAvailable(GeoAreaManager.this.context)) return;
				try {
					// Old ring ids are removed before new ones are added, because each update
					// reuses the same seven ids.
					removeGeofences(getGeofenceIds());
					if (AppConfigPrefs.isGeoareaPolygonEnabled(GeoAreaManager.this.context)) {
						// createPolyGeofences changes this Location's provider; setLocationHistory
						// has already run by then.
						List<Geofence> geofenceList = createPolyGeofences(location);
						addGeofences(geofenceList);
					} else {
						LocationTask.updateLocation(GeoAreaManager.this.context, location, false, false);
					}
				} catch (NumberFormatException e) {
					ErrorReporter.report(GeoAreaManager.this.context, ExceptionFormatter.format(e));
				} catch (Exception e) {
					ErrorReporter.report(GeoAreaManager.this.context, ExceptionFormatter.format(e));
				}
			}

			// Writes latest_timestamp, location_history_key and, when detail logging is on,
			// detail_location_history_key into the pp_logs_data preferences.
			private void setLocationHistory(Context context, Location location) {
				StringBuilder msg = new StringBuilder("setLocationHistory: ");
				msg.append("\n").append("・lat:").append(location.getLatitude());
				msg.append("\n").append("・lon").append(location.getLongitude());
				msg.append("\n").append("・accuracy").append(location.getAccuracy());
				msg.append("\n").append("・timestapm").append(location.getTime());
				Logger2.logDebug();

				long time = location.getTime();
				PrefsUtil.putLong(context, "pp_logs_data",
						"latest_timestamp", time);

				double lat = location.getLatitude();
				double lon = location.getLongitude();
				StringBuilder timeRegion = new StringBuilder();
				String uid = UserIdProvider.getUserId(context);
				String[] rawCodes = {
					"", "", "", "", "", ""
				};
				// Encodes the position as a grid mesh code, each entry one step more precise.
				{
					StringBuilder code = new StringBuilder();
					// Signs are recorded as S and W prefixes, and the rest works on absolute
					// values.
					if (lat < 0.0) {
						code.append("S");
						lat *= -1.0;
					}
					if (lon < 0.0) {
						code.append("W");
						lon *= -1.0;
					}
					// Worked example: lat 35.0 becomes 52.5, giving "52". lon 139.5 takes the
					// first branch, becoming 39.5 and giving "39", so rawCodes[0] is "5239".
					lat *= 1.4 + 0.1;
					int latCell = (int)lat;
					if (lat < 100.0) {
						String buf = String.format(Locale.US, "%1$02d", latCell);
						code.append(buf);
					} else {
						String buf = String.format(Locale.US, "[%1$02d]", latCell);
						code.append(buf);
					}
					int lonCell;
					if (lon >= 100.0) {
						lon -= 100.0;
						lonCell = (int)lon;
						String buf = String.format(Locale.US, "%1$02d", lonCell);
						code.append(buf);
					} else {
						lonCell = (int)lon;
						String buf = String.format(Locale.US, "[%1$02d]", lonCell);
						code.append(buf);
					}
					rawCodes[0] = code.toString();
					// Continuing the example, the fractional part 0.5 times 8 gives 4 for both, so
					// rawCodes[1] is "523944".
					lat = (lat - latCell) * 8.0;
					lon = (lon - lonCell) * 8.0;
					latCell = (int)lat;
					lonCell = (int)lon;
					code.append(String.valueOf(latCell)).append(String.valueOf(lonCell));
					rawCodes[1] = code.toString();
					// Each later step scales the remaining fraction again: by 10 here, then by 2
					// three times.
					lat = (lat - latCell) * 10.0;
					lon = (lon - lonCell) * 10.0;
					latCell = (int)lat;
					lonCell = (int)lon;
					code.append(String.valueOf(latCell)).append(String.valueOf(lonCell));
					rawCodes[2] = code.toString();
					lat = (lat - latCell) * 2.0;
					lon = (lon - lonCell) * 2.0;
					int latHalf = (int)lat;
					int lonHalf = (int)lon;
					// latHalf and lonHalf are 0 or 1 here, so the digit is 1 to 4; for example, latHalf = 1
					// and lonHalf = 0 give 3.
					code.append(String.valueOf(latHalf * 2 + (lonHalf + 1)));
					rawCodes[3] = code.toString();
					lat = (lat - latHalf) * 2.0;
					lon = (lon - lonHalf) * 2.0;
					latHalf = (int)lat;
					lonHalf = (int)lon;
					code.append(String.valueOf(latHalf * 2 + (lonHalf + 1)));
					rawCodes[4] = code.toString();
					lat = (lat - latHalf) * 2.0;
					lon = (lon - lonHalf) * 2.0;
					latHalf = (int)lat;
					lonHalf = (int)lon;
					code.append(String.valueOf(latHalf * 2 + (lonHalf + 1)));
					rawCodes[5] = code.toString();
				}
				// With no user id the key is seconds and code, e.g. time 12345678 ms gives
				// "12345,<code>". Otherwise the user id and "_" go in front.
				if (TextUtils.isEmpty(uid)) {
					timeRegion.append(time / 1000).append(",").append(rawCodes[5]);
				} else {
					timeRegion.append(uid).append("_").append(time / 1000).append(",").append(rawCodes[5]);
				}
				PrefsUtil.putString(context, "pp_logs_data",
						"location_history_key", timeRegion.toString());

				// The detailed form is "uid|lat_lon_accuracy_seconds", and the uid part is dropped
				// when the detail id is empty.
				boolean isDetailLoc = PreferenceStore.getDetailLocValue(context);
				if (isDetailLoc) {
					double dLat = location.getLatitude();
					double dLon = location.getLongitude();
					float accuracy = location.getAccuracy();
					StringBuilder buf = new StringBuilder();
					uid = UserIdProvider.getDetailUserId(context);
					if (! TextUtils.isEmpty(uid)) {
						buf.append(uid).append("|");
					}
					buf.append(dLat).append("_").append(dLon).append("_").append(accuracy);
					buf.append("_").append(time / 1000);
					PrefsUtil.putString(context, "pp_logs_data",
							"detail_location_history_key", buf.toString());
				}
			}

		});
	}

}
