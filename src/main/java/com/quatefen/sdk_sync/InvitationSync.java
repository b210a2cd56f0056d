package com.quatefen.sdk_sync;

import android.content.ContentValues;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenDbException;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_sync.data.dao.SyncEntityDao;

/**
 * Supports synchronization invitation data functions.
 */
class InvitationSync {
	/**
	 * Delete invitation.
	 * @param account account
	 * @param syncId sync ID
	 * @param organizer organizer
	 */
	public static void deleteInvitation(SyncAccountProvider account, String syncId, String organizer) {
		// Detect existing invitation
		InvitationDao invitationDao = new InvitationDao(account.getAccountName());
		SyncInvitation existing;
		try {
			existing = invitationDao.findFirst(account, "_sync_id=?", SqlUtils.valuesToStringArray(syncId), null);
		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
		if (existing == null) {
			return;
		}
		invitationDao = new InvitationDao(account.getAccountName());
		try {
			invitationDao.delete(account, invitationDao.getContentUri(), "_sync_id=?", SqlUtils.valuesToStringArray(syncId));
		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * Find invitation.
	 * @param account account
	 * @param syncId sync ID
	 * @return matched invitation, otherwise null
	 */
	public static SyncInvitation findInvitation(SyncAccountProvider account, String syncId) {
		// Detect existing invitation
		InvitationDao invitationDao = new InvitationDao(account.getAccountName());
		try {
			SyncInvitation existing = invitationDao.findFirst(account, "_sync_id=?", SqlUtils.valuesToStringArray(syncId), null);
			return existing;
		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * Save invitation.
	 * @param account account
	 * @param uploaded invitation
	 */
	public static void saveInvitation(SyncAccountProvider account, SyncInvitation uploaded) {
		InvitationDao invitationDao = new InvitationDao(account.getAccountName());
		try {
			invitationDao.insert(account, uploaded);

		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * Update invitation.
	 * @param account account
	 * @param uploaded invitation
	 */
	public static void updateInvitation(SyncAccountProvider account, SyncInvitation uploaded) {
		InvitationDao invitationDao = new InvitationDao(account.getAccountName());
		try {
			invitationDao.update(account, uploaded, "_sync_id=?", SqlUtils.valuesToStringArray(uploaded.syncId));

		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * Get the next sync-token.
	 * This method returns the sync-token of the next starting point for synchronization.
	 * @param account account
	 * @return Returns sync-token, otherwise null
	 */
	public static String getSyncToken(SyncAccountProvider account) {
		String accountName = account.getAccountName();
		if(TextUtils.isEmpty(accountName)){
			throw new IllegalStateException("No account");
		}
		CalendarSyncDao.SyncPropertyDao propertyDao = new CalendarSyncDao.SyncPropertyDao(accountName);
		try {
			QuatefenContract.CalendarProperty property = propertyDao.findFirst(
					account, "key=?", SqlUtils.valuesToStringArray("nextInvitationSyncToken_" + accountName), null);
			return (property!=null && !TextUtils.isEmpty(property.value)) ? property.value : null;
		} catch (Exception e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * Set the next sync-token.
	 * This method replaces the sync-token of the next starting point for synchronization.
	 * @param account account
	 * @param syncToken sync token
	 */
	public static void setSyncToken(SyncAccountProvider account, String syncToken) {
		String accountName = account.getAccountName();
		if(TextUtils.isEmpty(accountName)){
			throw new IllegalStateException("No account");
		}
		ContentValues values = new ContentValues();
		values.put("value", syncToken);
		CalendarSyncDao.SyncPropertyDao propertyDao = new CalendarSyncDao.SyncPropertyDao(accountName);
		try {
			int ret = propertyDao.update(account, values, "key=?", SqlUtils.valuesToStringArray("nextInvitationSyncToken_" + accountName));
			if(ret==0) {
				values.put("key", "nextInvitationSyncToken_"+accountName);
				propertyDao.insert(account, values);
			}
		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * {@link SyncInvitation} DAO
	 */
	static class InvitationDao extends SyncEntityDao<QuatefenContract.CalendarInvitation, SyncInvitation> {
		public InvitationDao(String accountName) {
			super(accountName, DaoManager.getDao(QuatefenContract.CalendarInvitation.class));
		}

		@Override
		protected SyncInvitation newEntity() {
			return new SyncInvitation();
		}
	}
}
