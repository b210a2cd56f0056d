/*
 * Keeps one stored session per key and type. Each update compares the keys seen in a scan with the
 * stored sessions of that type: new keys arrive with start and last time set to now, known keys
 * have their last time moved to now, and unseen ones whose last time is at least the decision time
 * old depart. Changes come back with arrivals and sightings first, and all writes go to PairStore
 * in one call.
 */
package jp.evvetro.android.obfuscated.task;

import android.content.Context;
import android.util.Pair;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.obfuscated.cache.PairStore;
import jp.evvetro.android.obfuscated.model.SessionRecord;
import jp.evvetro.android.obfuscated.settings.PreferenceStore;
import jp.evvetro.android.obfuscated.util.DateUtils;

/**
 * Turns what a scan saw into visits (session_data): a key seen without a visit arrives, a key
 * seen again is sighted, a visit not seen for the decision time departs.
 */
public final class VisitSessions {
    public static final int EVENT_ARRIVE = 1;
    public static final int EVENT_SIGHTING = 2;
    public static final int EVENT_DEPART = 3;

    /**
     * Every stored session time uses this pattern and parse reads it back, so changing it stops
     * times already stored from parsing.
     */
    static final String TIME_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

    /** One visit that changed, and how. */
    public static final class Change {
        public final SessionRecord session;
        public final int event;

        Change(SessionRecord session, int event) {
            this.session = session;
            this.event = event;
        }

        public Date startTime() {
            return parse(session.startTime);
        }

        public Date lastTime() {
            return parse(session.lastUpdateTime);
        }
    }

    private VisitSessions() {
    }

    /**
     * Gives null for a null or unreadable time instead of throwing.
     */
    static Date parse(String time) {
        try {
            return DateUtils.parse(time, TIME_FORMAT);
        } catch (ParseException e) {
            return null;
        }
    }

    public static synchronized List<Change> update(Context context, int type, Collection<String> seenKeys, long now) {
        List<Change> changes = new ArrayList<>();
        List<SessionRecord> stored = PairStore.loadAll(context);
        if (stored == null) {
            stored = new ArrayList<>();
        }
        String nowText = DateUtils.format(new Date(now), TIME_FORMAT);
        // The decision time is stored in seconds: 300 becomes 300000 ms.
        long decisionMillis = PreferenceStore.getDecisionTime(context) * 1000L;
        // TRUE pairs carry sessions that arrived or were sighted, FALSE pairs those that departed.
        List<Pair<Boolean, SessionRecord>> writes = new ArrayList<>();
        for (String key : seenKeys) {
            SessionRecord session = null;
            for (SessionRecord s : stored) {
                if (s.type == type && key.equals(s.typeKey)) {
                    session = s;
                    break;
                }
            }
            if (session == null) {
                session = new SessionRecord();
                session.sessionId = UUID.randomUUID().toString();
                session.type = type;
                session.typeKey = key;
                session.startTime = nowText;
                session.lastUpdateTime = nowText;
                changes.add(new Change(session, EVENT_ARRIVE));
            } else {
                // The stored object is changed in place, so its start time stays and only the last
                // time moves.
                session.lastUpdateTime = nowText;
                changes.add(new Change(session, EVENT_SIGHTING));
            }
            writes.add(new Pair<>(Boolean.TRUE, session));
        }
        for (SessionRecord s : stored) {
            if (s.type != type || seenKeys.contains(s.typeKey)) {
                continue;
            }
            Date last = parse(s.lastUpdateTime);
            // A time that cannot be parsed departs at once. With a decision time of 300 s and a
            // last time of 10:00:00.000, a scan at 10:04:00 keeps the visit and one at 10:05:00
            // departs it; unseen visits still inside the window get neither a change nor a write.
            if (last == null || now - last.getTime() >= decisionMillis) {
                changes.add(new Change(s, EVENT_DEPART));
                writes.add(new Pair<>(Boolean.FALSE, s));
            }
        }
        PairStore.saveAll(context, writes);
        return changes;
    }
}
