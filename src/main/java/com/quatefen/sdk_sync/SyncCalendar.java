/*
 * Converts a locally stored calendar row to and from the Calendar2 transfer object. Nested owner,
 * creator, last-modifier and time settings are flattened into columns, and event tags and the
 * extension are kept as JSON text through Jackson. toDto merges the row's event tags into the tags
 * dest already holds. fromDto copies the server fields back, merging tags the other way before it
 * replaces syncId. Which side wins each merge depends on whether the row has a server id (syncId
 * or dest.id) and a local rowId. updateReferred sets referred apart from fromDto.
 */
package com.quatefen.sdk_sync;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.http.data.model.Person;
import com.quatefen.sdk_common.http.data.model.TimeSettings;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.annotation.DaoBinding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@DaoBinding(entityClass = CalendarSyncDao.SyncCalendarDao.class)
class SyncCalendar extends QuatefenContract.Calendar {
    /**
     * Fills and returns the same dest it is given, so fields not assigned here keep what the
     * caller set. dest.id and the incoming dest.eventTags are read by resolveEventTags before
     * being overwritten.
     */
    public Calendar2 toDto(final Calendar2 dest, final ObjectMapper mapper) throws IOException {
        dest.cid                                = this.cid;
        dest.productId                          = this.productId;
        // May be null (see buildOwner), and ownerAuthnId is not carried into the Person.
        dest.owner                              = buildOwner();
        dest.name                               = this.name;
        dest.summary                            = this.summary;
        dest.events                             = buildEvents();
        dest.eventTags                          = resolveEventTags(dest, mapper);
        dest.isMain                             = this.main;
        dest.isOpen                             = this.open;
        dest.isShared                           = this.shared;
        dest.invited                            = this.invited;
        dest.subscribing                        = this.subscribing;
        dest.canModify                          = this.canModify;
        dest.canDelete                          = this.canDelete;
        dest.canManageAcl                       = this.canManageAcl;
        dest.canCreateEvents                    = this.canCreateEvents;
        // Always sent as null, although fromDto stores the server's protectStyle.
        dest.protectStyle                       = null;
        dest.type                               = this.type;
        dest.extension                          = parseExtension(mapper);

        return dest;
    }

    /**
     * src.owner, src.events, src.creator and src.lastModifier are dereferenced without checks, so
     * each must be non-null or a NullPointerException is thrown part-way through, leaving this row
     * partly updated.
     */
    public SyncCalendar fromDto(final Calendar2 src, final ObjectMapper mapper) throws IOException {
        this.cid                = src.cid;
        this.productId                = src.productId;
        this.ownerAccount            = src.owner.account;
        this.ownerName            = src.owner.name;
        this.ownerAvatar           = src.owner.avatar;
        this.ownerAuthnId           = src.owner.authnId;
        this.name           = src.name;
        this.summary             = src.summary;
        this.permission            = src.permission;
        this.eventsTimezone               = src.events.timezone;
        this.eventsCalendarScale             = src.events.calendarScale;
        // This runs before syncId is overwritten with src.id further down, so
        // serializeEventTags still sees the previous local server ID when choosing how to merge.
        this.eventTags             = serializeEventTags(src.eventTags, mapper);

        this.main           = src.isMain;
        this.open              = src.isOpen;
        this.mine          = src.isMine;
        this.shared           = src.isShared;
        this.invited           = src.invited;
        this.subscribing            = src.subscribing;
        this.canModify           = src.canModify;
        this.canDelete          = src.canDelete;
        this.canManageAcl         = src.canManageAcl;
        this.canCreateEvents         = src.canCreateEvents;
        this.protectStyle         = src.protectStyle;
        this.type              = src.type;
        // Stored as JSON text and turned back into a tree by parseExtension in toDto.
        this.extension             = mapper.writeValueAsString(src.extension);

        // From here the row counts as known to the server, so later serializeEventTags calls let
        // the server's tags replace the local ones.
        this.syncId            = src.id;
        this.syncCreated            = src.created;
        this.syncCreatorAccount                   = src.creator.account;
        this.syncCreatorName                  = src.creator.name;
        this.syncCreatorAvatar                  = src.creator.avatar;
        this.syncCreatorAuthnId                 = src.creator.authnId;
        this.syncLastModified             = src.lastModified;
        this.syncLastModifierAccount              = src.lastModifier.account;
        this.syncLastModifierName           = src.lastModifier.name;
        this.syncLastModifierAvatar              = src.lastModifier.avatar;
        this.syncLastModifierAuthnId               = src.lastModifier.authnId;
        return this;
    }

    /**
     * Yields no owner when both account and name are empty, or when the avatar is empty, even if
     * account and name are set.
     */
    private Person buildOwner() {
        if(TextUtils.isEmpty(this.ownerAccount) && TextUtils.isEmpty(this.ownerName)) {
            return null;
        }
        if(TextUtils.isEmpty(this.ownerAvatar)) {
            return null;
        }
        Person ret = new Person();
        ret.account          = this.ownerAccount;
        ret.name             = this.ownerName;
        ret.avatar           = this.ownerAvatar;
        return ret;
    }

    /**
     * Always returns an object, even when both stored values are null.
     */
    private TimeSettings buildEvents() {
        TimeSettings ret = new TimeSettings();
        ret.timezone         = this.eventsTimezone;
        ret.calendarScale    = this.eventsCalendarScale;
        return ret;
    }

    /**
     * Null for a null or empty stored string. Otherwise Jackson's default list type is mutable,
     * which the merges below rely on when they add tags.
     */
    private List<String> parseEventTags(final ObjectMapper mapper) throws IOException {
        return TextUtils.isEmpty(this.eventTags) ? null : mapper.readValue(this.eventTags, new TypeReference<List<String>>() {});
    }

    /**
     * Only a stored null maps to null. Other text is parsed as a JSON tree, and malformed text
     * throws IOException.
     */
    private JsonNode parseExtension(final ObjectMapper mapper) throws IOException {
        return (this.extension == null ? null : mapper.readTree(this.extension));
    }

    /**
     * Returns null when local tags are chosen and eventTags is empty.
     */
    private List<String> resolveEventTags(final Calendar2 dest, final ObjectMapper mapper) throws IOException {
        List<String> eventTags = dest.eventTags == null ? new ArrayList<String>() : dest.eventTags;
        if(TextUtils.isEmpty(dest.id)) {
            // 新規カレンダーの場合、ローカルの値が正
            eventTags = parseEventTags(mapper);

        } else if(dest.eventTags == null || dest.eventTags.size() == 0) {
            // サーバーのイベントタグが未設定の場合、ローカルの値が正
            eventTags = parseEventTags(mapper);

        } else {
            List<String> localTags = parseEventTags(mapper);
            if(localTags == null || localTags.size() == 0) {
                // ローカルにイベントタグがない場合、サーバーの値が正
                eventTags = dest.eventTags;
            } else {
                // サーバーの値にないローカルのイベントタグを追加する
                for(String tag : localTags) {
                    // Example: server [a, b] and local [b, c] give [a, b, c], with local-only tags
                    // appended in local order.
                    if(!dest.eventTags.contains(tag)) {
                        // Mutates dest.eventTags in place, so it must be mutable. eventTags points
                        // at the same list, so the merged list is what is returned.
                        dest.eventTags.add(tag);
                    }
                }
            }
        }
        return eventTags;
    }

    private String serializeEventTags(final List<String> eventTags, final ObjectMapper mapper) throws IOException {
        String ret = this.eventTags;
        // True for a row not yet saved locally, or for one that already has a server id. Only a
        // saved row without a server id takes the merge branch.
        boolean exists = this.rowId == null || !TextUtils.isEmpty(this.syncId);
        if(exists) {
            // ローカル未保存、またはサーバーIDがある場合、サーバーの値が正
            if(eventTags != null) {
                // A null server list keeps the stored string unchanged.
                ret = mapper.writeValueAsString(eventTags);
            }

        } else {
            // ローカルにないサーバーのイベントタグを先頭に追加する
            List<String> localTags = parseEventTags(mapper);
            if(localTags == null) {
                // No usable local tags, so the server list is stored as it stands.
                ret = mapper.writeValueAsString(eventTags);
            } else {
                // count is the next insertion index and grows only on insertion, so missing server
                // tags keep their server order at the front. Example: local [c, a] and server [a,
                // b, d] give [b, d, c, a].
                int count = 0;
                if(eventTags != null) {
                    for (String tag : eventTags) {
                        if (!localTags.contains(tag)) {
                            localTags.add(count++, tag);
                        }
                    }
                }
                ret = mapper.writeValueAsString(localTags);
            }
        }
        return ret;
    }

    public SyncCalendar updateReferred(final Calendar2 src) {
        // Owned or non-open calendars, and invited or subscribed ones, take the server's referred
        // value. Other saved calendars keep their current referred.
        if (src.isMine || !src.isOpen) {
            // Owned calendars and calendars that are not open take the server value first, before
            // invited or subscribing is checked.
            this.referred = src.referred;
        } else if (src.invited || src.subscribing) {
            this.referred = src.referred;
        } else if(this.rowId == null) {
            // ローカルに未保存の公開カレンダーは現在時刻を設定する
            this.referred = System.currentTimeMillis();
        }
        return this;
    }
}
