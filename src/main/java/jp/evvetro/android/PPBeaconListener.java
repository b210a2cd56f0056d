/*
 * Turns beacon broadcasts into calls on the app's subclass. onReceive keeps only intents whose
 * action is ACTION_BEACON and reads the event code from EXTRA_EVENT. It then picks the payload: a
 * PPiBeaconTagVisit under EXTRA_TAG_VISIT goes to the three tag callbacks, and otherwise a
 * PPiBeaconVisit under EXTRA_VISIT goes to the three plain ones. Within each group the event code
 * chooses arrive, sighting or depart.
 */
package jp.evvetro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's receiver of beacon visits. Declare the subclass in the manifest with an intent
 * filter for ACTION_BEACON.
 */
public abstract class PPBeaconListener extends BroadcastReceiver {
    /**
     * The action and extra keys are shared with the sender of the broadcast; if either side uses a
     * different key, onReceive drops the intent or finds no payload.
     */
    public static final String ACTION_BEACON = "jp.evvetro.android.PP_BEACON_ACTION";
    public static final String EXTRA_EVENT = "pp_beacon_event";
    public static final String EXTRA_VISIT = "pp_beacon_visit";
    public static final String EXTRA_TAG_VISIT = "pp_beacon_tag_visit";

    /**
     * Event codes carried in EXTRA_EVENT; 0, the default when the extra is absent, matches none of
     * them.
     */
    public static final int EVENT_ARRIVE = 1;
    public static final int EVENT_SIGHTING = 2;
    public static final int EVENT_DEPART = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_BEACON.equals(intent.getAction())) {
            return;
        }
        // A missing or unknown event code falls through every branch below, so no callback runs,
        // although the payload is still read.
        int event = intent.getIntExtra(EXTRA_EVENT, 0);
        // The tag payload is checked first. When it is present the plain visit extra is never
        // read, so an intent carrying both reaches only a tag callback.
        Object tagVisit = intent.getSerializableExtra(EXTRA_TAG_VISIT);
        if (tagVisit instanceof PPiBeaconTagVisit) {
            PPiBeaconTagVisit v = (PPiBeaconTagVisit) tagVisit;
            if (event == EVENT_ARRIVE) {
                onBeaconTagArrive(context, v);
            } else if (event == EVENT_SIGHTING) {
                onBeaconTagSighting(context, v);
            } else if (event == EVENT_DEPART) {
                onBeaconTagDepart(context, v);
            }
            return;
        }
        // A missing extra, or one of another type, fails the instanceof check and the intent is
        // ignored without a callback.
        Object visit = intent.getSerializableExtra(EXTRA_VISIT);
        if (visit instanceof PPiBeaconVisit) {
            PPiBeaconVisit v = (PPiBeaconVisit) visit;
            if (event == EVENT_ARRIVE) {
                onBeaconArrive(context, v);
            } else if (event == EVENT_SIGHTING) {
                onBeaconSighting(context, v);
            } else if (event == EVENT_DEPART) {
                onBeaconDepart(context, v);
            }
        }
    }

    public abstract void onBeaconArrive(Context context, PPiBeaconVisit beaconVisit);

    public abstract void onBeaconSighting(Context context, PPiBeaconVisit beaconVisit);

    public abstract void onBeaconDepart(Context context, PPiBeaconVisit beaconVisit);

    public abstract void onBeaconTagArrive(Context context, PPiBeaconTagVisit beaconTagVisit);

    public abstract void onBeaconTagSighting(Context context, PPiBeaconTagVisit beaconTagVisit);

    public abstract void onBeaconTagDepart(Context context, PPiBeaconTagVisit beaconTagVisit);
}
