/*
 * Wraps another TableDao so the same table is reached through the sync-adapter path: URIs come
 * from the delegate but are rewritten to this app's authority with caller-is-sync-adapter and
 * account query parameters. Table name, columns and value filling come from the delegate, while
 * rows are read into the subclass's TYPE made by newEntity. Methods using delegateDao, account or
 * entityMapper need initArgs to have run, since that is where those fields are set.
 */
package com.quatefen.sdk_sync.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_sync.SyncAccountProvider;

import java.util.Set;

/**
 * <p>{@link TableDao}のラッパ実装クラス</p>
 */
public abstract class SyncEntityDao<ENTITY extends BaseEntity<ENTITY>, TYPE extends ENTITY> extends TableDao<TYPE> {

	public static final String AUTHORITY = AppBuildConfig.providerAuthority;
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	private String account;
	private TableDao<ENTITY> delegateDao;
	private EntityHandler<? extends TYPE> entityMapper = null;

	/**
	 * コンストラクタ
	 * @param tableName
	 * @param delegateDao
	 */
	public SyncEntityDao(String tableName, TableDao<ENTITY> delegateDao) {
		this(tableName, delegateDao, null);
	}

	/**
	 * コンストラクタ
	 * @param tableName
	 * @param delegateDao
	 * @param entityMapper
	 */
	public SyncEntityDao(String tableName, TableDao<ENTITY> delegateDao, EntityHandler<? extends ENTITY> entityMapper) {
		super(tableName, delegateDao, entityMapper);
	}

	/**
	 * 引数の初期化
	 * @param args
	 */
	@Override
	protected void initArgs(Object[] args) {
		// args holds, in order, the account name, the delegate DAO and an optional handler.
		this.account = (String)args[0];
		this.delegateDao = (TableDao<ENTITY>)args[1];
		// With no handler given, one is built that creates TYPE instances via newEntity but lets
		// the delegate's handler read cursor columns, so subclass entities get the delegate's
		// column mapping.
		if (args[2] == null) {
			final EntityHandler<ENTITY> handler = this.delegateDao.getHandler();
			this.entityMapper = new EntityHandler<TYPE>() {
				@Override
				public TYPE createEntity() {
					return SyncEntityDao.this.newEntity();
				}
				@Override
				public void readFromCursor(Cursor cursor, TYPE entity) {
					handler.readFromCursor(cursor, entity);
				}
				@Override
				public String[] getColumns() {
					return handler.getColumns();
				}
			};
		} else {
			this.entityMapper = (EntityHandler<? extends TYPE>)args[2];
		}
	}

	/**
	 * 新しいエンティティを生成します
	 * @return
	 */
	protected abstract TYPE newEntity();

	@Override
	public TYPE applyValues(TYPE entity, ContentValues values) {
		// values are ignored; the entity is returned unchanged.
		return entity;
	}

	@Override
	public ContentValues fillValues(TYPE entity, ContentValues values, boolean insert) {
		return delegateDao.fillValues(entity, values, insert);
	}

	@Override
	public ContentValues fillValues(TYPE entity, ContentValues values, boolean insert, Set<String> addColumns) {
		return delegateDao.fillValues(entity, values, insert, addColumns);
	}

	/* (非 Javadoc)
	 * @see com.quatefen.sdk_db.dao.base.TableDao#getContentUri()
	 */
	@Override
	public Uri getContentUri() {
		return withSyncParams(this.delegateDao.getContentUri());
	}

	/* (非 Javadoc)
	 * @see com.quatefen.sdk_db.dao.base.TableDao#getItemUri()
	 */
	@Override
	public Uri getItemUri(long id) {
		return withSyncParams(this.delegateDao.getItemUri(id));
	}

    public Uri withSyncParams(Uri contentUri) {
        Uri.Builder builder = addSyncParams(contentUri.buildUpon());
        return builder.build();
    }

	public Uri.Builder addSyncParams(Uri.Builder builder) {
		// The authority is replaced, not kept, so every URI from this DAO targets
		// AppBuildConfig.providerAuthority whatever the delegate used.
		builder.authority(AUTHORITY);
		builder.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true");
		// A null or empty account still adds _sync_account, with an empty value, so the key is
		// always present.
		if (!TextUtils.isEmpty(this.account)) {
			builder.appendQueryParameter("_sync_account", this.account);
		} else {
			builder.appendQueryParameter("_sync_account", "");
		}
		return builder;
	}

	/* (非 Javadoc)
	 * @see com.quatefen.sdk_db.dao.base.TableDao#getTableName()
	 */
	@Override
	public String getTableName() {
		return this.delegateDao.getTableName();
	}

	/* (非 Javadoc)
	 * @see com.quatefen.sdk_db.dao.base.TableDao#getColumns()
	 */
	@Override
	public String[] getColumns() {
		return this.delegateDao.getColumns();
	}

	/**
	 * ハンドラの取得
	 * @return
	 */
	@Override
	public EntityHandler<TYPE> getHandler() {
		return (EntityHandler<TYPE>) this.entityMapper;
	}

	/**
	 * syncエラーを報告します
	 * @param provider
	 * @param event
	 * @param syncLastStatus
	 * @return
	 * @throws RemoteException
	 */
	public int recordFailure(SyncAccountProvider provider, long event, String syncLastStatus) throws RemoteException {
		// For event 42 the path ends in sync/failure/42, with the sync parameters appended to the
		// builder.
		final Uri uri = addSyncParams(this.getContentUri().buildUpon()
				.appendEncodedPath("sync/failure").appendPath(String.valueOf(event))).build();
		final ContentValues values = new ContentValues();
		values.put("_sync_last_status", syncLastStatus);
		// Only _sync_last_status is written; the null selection leaves row choice to the URI.
		return provider.update(uri, values, null, null);
	}

}
