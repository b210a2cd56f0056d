package com.quatefen.sdk_sync;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.sdk_common.http.data.model.Invitation;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.annotation.DaoBinding;

import java.io.IOException;

/**
 * The DAO this entity binds to is named on the annotation; fields that populateFrom leaves
 * untouched keep whatever value the instance already held.
 */
@DaoBinding(
    entityClass = InvitationSync.InvitationDao.class
)
class SyncInvitation extends QuatefenContract.CalendarInvitation {

    /**
     * コンシューマのDTOからDBデータ構築
     */
    public SyncInvitation populateFrom(Invitation invitation, ObjectMapper om) throws IOException {
        hostAccount = invitation.host.account;
        hostName = invitation.host.name;
        hostAvatar = invitation.host.avatar;
        hostAuthnId = invitation.host.authnId;
        message = invitation.message;
        // The calendar field is produced by om.writeValueAsString from the DTO's calendar; an IOException from that
        // call leaves the other fields partly assigned and reaches the caller.
        calendar = om.writeValueAsString(invitation.calendar);
        permission = invitation.permission;
        acceptance = invitation.acceptance;
        token = invitation.token;
        syncId = invitation.id;
        // These fields have no source in the invitation and are always cleared, so a reused
        // instance carries none of them over.
        syncCreated = null;
        syncCreatorAccount = null;
        syncCreatorName = null;
        syncCreatorAvatar = null;
        return this;
    }
}
