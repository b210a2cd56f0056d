package com.quatefen.sdk_sync;

import android.content.ContentValues;
import android.os.RemoteException;

import com.quatefen.sdk_common.http.ServiceRuntimeException;
import com.quatefen.sdk_common.http.data.model.EventOverride;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenDbException;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_sync.data.dao.SyncEntityDao;

import java.io.IOException;

/**
 * Support synchronization events data functions.
 */
class EventSyncRepository {
	/**
	 * Find cancelled event.
	 * @return sync event
	 */
	public static SyncEvent findEvent(SyncAccountProvider account, String syncId) {
		// Detect existing event
		CancelledEventDao2 eventDao = new CancelledEventDao2(account.getAccountName());
		try {
			SyncEvent existing = eventDao.findFirst(account, "_sync_id=?", SqlUtils.valuesToStringArray(syncId), null);
			return existing;
		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * Find dirty events of a calendar.
	 * @return Returns dirty events
	 */
	public static EntityCursor<SyncEvent> findDirtyEvents(SyncAccountProvider account, long calendarId) {
		// Query dirty events
		CancelledEventDao2 eventDao = new CancelledEventDao2(account.getAccountName());
		try {
			return eventDao.query(account, eventDao.getContentUri(),
					"_sync_dirty=? AND calendar_id=?",
					SqlUtils.valuesToStringArray(true, calendarId),
					"calendar_id, event_id");
		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * Save event.
	 * @param account account
	 * @param uploaded event
	 */
	public static void saveEvent(SyncAccountProvider account, SyncEvent uploaded) {
		CancelledEventDao2 eventDao = new CancelledEventDao2(account.getAccountName());
		try {
			eventDao.insert(account, uploaded);

		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * Update event.
	 * @param account account
	 * @param uploaded event
	 */
	public static void updateEvent(SyncAccountProvider account, SyncEvent uploaded) {
		CancelledEventDao2 eventDao = new CancelledEventDao2(account.getAccountName());
		try {
			eventDao.update(account, uploaded, "_sync_id=?", SqlUtils.valuesToStringArray(uploaded.syncId));

		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * Delete event.
	 * @param account account
	 * @param accountName account name
	 * @param syncId sync ID
	 */
	public static void deleteEvent(SyncAccountProvider account, String accountName, String syncId) {
		CancelledEventDao2 eventDao = new CancelledEventDao2(account.getAccountName());
		try {
			eventDao.delete(account, "_sync_account=? AND _sync_id=?",
					SqlUtils.valuesToStringArray(accountName, syncId));
		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * Find event deletions.
	 * @param account account
	 * @param calendarId calendar ID
	 */
	public static EntityCursor<QuatefenContract.CancelledEventDeletion> findDeletions(SyncAccountProvider account, String calendarId) {
		// Detect existing deletions
		CancelledEventDeletionDao2 deletionDao = new CancelledEventDeletionDao2(account.getAccountName());
		try {
			return deletionDao.query(account, "_sync_calendar_id=?", SqlUtils.valuesToStringArray(calendarId), null);
		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * Delete event deletion.
	 * @param account account
	 * @param syncId sync ID
	 */
	public static void deleteDeletion(SyncAccountProvider account, String syncId) {
		CancelledEventDeletionDao2 deletionDao = new CancelledEventDeletionDao2(account.getAccountName());
		try {
			deletionDao.delete(account, "_sync_id=?", SqlUtils.valuesToStringArray(syncId));
		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * Save event.
	 * @param account account
	 * @param eventId event ID
	 * @param syncId sync ID
	 * @throws IOException
	 * @throws ServiceRuntimeException
	 */
	public static void uploadEvent(SyncAccountProvider account, long eventId, String syncId) throws IOException, ServiceRuntimeException {
		CancelledEventDao2 eventDao = new CancelledEventDao2(account.getAccountName());
		try {
			eventDao.recordFailure(account, eventId, syncId);
		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * Update sync meta-data.
	 * @param account account
	 * @param localId local ID
	 * @param uploaded updated event
	 * @param timezone event timezone
	 */
	public static void updateSyncMetadata(SyncAccountProvider account, Long localId, EventOverride uploaded, String timezone) {
		CancelledEventDao2 eventDao = new CancelledEventDao2(account.getAccountName());
		try {
			ContentValues metadata = new ContentValues();

			// Update metadata
			metadata.put("_sync_id", uploaded.id); // SyncId

			metadata.put("_sync_created", uploaded.created); // Created
			metadata.put("_sync_creator_account", uploaded.creator.account);
			metadata.put("_sync_creator_name", uploaded.creator.name);
			metadata.put("_sync_creator_avatar", uploaded.creator.avatar);
			metadata.put("_sync_creator_authn_id", uploaded.creator.authnId);

			metadata.put("_sync_last_modified", uploaded.lastModified); // LastModified
			metadata.put("_sync_last_modifier_account", uploaded.lastModifier.account);
			metadata.put("_sync_last_modifier_name", uploaded.lastModifier.name);
			metadata.put("_sync_last_modifier_avatar", uploaded.lastModifier.avatar);
			metadata.put("_sync_last_modifier_authn_id", uploaded.lastModifier.authnId);

			eventDao.update(account, metadata, "_id=?", SqlUtils.valuesToStringArray(localId));

		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * {@link QuatefenContract.CancelledEvent} DAO
	 */
	static class CancelledEventDao2 extends SyncEntityDao<QuatefenContract.CancelledEvent, SyncEvent> {
		public CancelledEventDao2(String accountName) {
			super(accountName, DaoManager.getDao(QuatefenContract.CancelledEvent.class));
		}

		@Override
		protected SyncEvent newEntity() {
			return new SyncEvent();
		}
	}

	/**
	 * {@link QuatefenContract.CancelledEventDeletion} DAO
	 */
	static class CancelledEventDeletionDao2 extends SyncEntityDao<QuatefenContract.CancelledEventDeletion, QuatefenContract.CancelledEventDeletion> {
		public CancelledEventDeletionDao2(String accountName) {
			super(accountName, DaoManager.getDao(QuatefenContract.CancelledEventDeletion.class));
		}

		@Override
		protected QuatefenContract.CancelledEventDeletion newEntity() {
			return new QuatefenContract.CancelledEventDeletion();
		}
	}
}
