/*
 * Static helpers that read, delete and update pending external-resource deletion rows for the
 * account held by a SyncAccountProvider, and record a sync failure against an event. Every DAO
 * call goes through the provider, so its delegate decides where the request lands. Query, delete
 * and update rethrow RemoteException wrapped in QuatefenDbException, which these methods throw
 * without declaring it; reportFailure behaves differently.
 */
package com.quatefen.sdk_sync;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenDbException;
import com.quatefen.sdk_db.dao.ExternalResourceDeletionDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;

/**
 * {@link QuatefenContract.ExternalResourceDeletion} 操作
 */
class ExternalResourceDeletionHelper {

	// ■■■■■■■■■■■■■■■■■■■■■■■■■■ ExternalResourceDeletion

	/**
	 * 削除対象レコードを取得
	 */
	public static EntityCursor<QuatefenContract.ExternalResourceDeletion> queryDeletions(SyncAccountProvider provider) {
		try {
			String where;
			String[] selectionArgs;
			// A null or empty account name matches rows whose _sync_account IS NULL with no bound
			// arguments; any other name is bound to the placeholder.
			if (TextUtils.isEmpty(provider.getAccountName())) {
				where = "_sync_account IS NULL";
				selectionArgs = null;
			} else {
				where = "_sync_account=?";
				selectionArgs = SqlUtils.valuesToStringArray(provider.getAccountName());
			}
			ExternalResourceDeletionDao eventDeletionDao
					= (ExternalResourceDeletionDao)DaoManager.getDao(QuatefenContract.ExternalResourceDeletion.class);
			return eventDeletionDao.query(provider, where, selectionArgs, null);
		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * 削除対象レコードを削除
	 */
	public static void deleteDeletion(SyncAccountProvider provider, long id) {
		ExternalResourceDeletionDao eventDeletionDao
				= (ExternalResourceDeletionDao)DaoManager.getDao(QuatefenContract.ExternalResourceDeletion.class);
		try {
			// Deletes by _id; the returned row count, 0 when nothing matches, is used only for the
			// debug log.
			int updated = eventDeletionDao.delete(provider, "_id=?", SqlUtils.valuesToStringArray(id));
			if (AppBuildConfig.debugEnabled) {
				Log.d("SyncEventContentA", String.format("DELETE ExternalResourceDeletion[%d]: %d row(s)", id, updated));
			}
		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * 削除対象レコードを更新
	 */
	public static void updateDeletion(SyncAccountProvider provider, Long id, QuatefenContract.ExternalResourceDeletion deletion) {
		ExternalResourceDeletionDao eventDeletionDao
				= (ExternalResourceDeletionDao)DaoManager.getDao(QuatefenContract.ExternalResourceDeletion.class);
		try {
			// Uses the same _id filter as deleteDeletion, writing the fields of deletion to that
			// row; the count is only logged.
			int updated = eventDeletionDao.update(provider, deletion, "_id=?", SqlUtils.valuesToStringArray(id));
			if (AppBuildConfig.debugEnabled) {
				Log.d("SyncEventContentA", String.format("UPDATE ExternalResourceDeletion[%d]: %d row(s)", id, updated));
			}
		} catch (RemoteException e) {
			throw new QuatefenDbException(e);
		}
	}

	/**
	 * syncエラーを報告
	 */
	public static void reportFailure(SyncAccountProvider provider, long id, String syncLastStatus) {
		SyncEventAccessor.EventContentDao2 eventDao = new SyncEventAccessor.EventContentDao2(provider.getAccountName());
		try {
			// A RemoteException here is printed and swallowed rather than wrapped, so reporting a
			// failure never aborts the caller and the caller is not told it failed.
			eventDao.recordFailure(provider, id, syncLastStatus);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
