/*
 * Looks up and caches one TableDao per entity class and builds ordered ContentProvider batches
 * from entities. getDao resolves a class through its DaoBinding annotation, walking up
 * superclasses toward BaseEntity when a class has none. It keeps at most 30 DAOs in a shared
 * access-ordered cache guarded by that map's own lock. BatchOperations gets the DAO for each
 * entity from getDao, turns the entity into an insert, update or delete, and records the entity at
 * the same index. Applying the batch sends the operations in order and can copy inserted row IDs
 * back into those entities.
 */
package com.quatefen.sdk_db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.quatefen.sdk_common.BuildConfig;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_db.dao.base.BatchResult;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_db.dao.annotation.DaoBinding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * DAOを管理するマネージャ
 */
public class DaoManager {
	/**
	 * The third constructor argument (true) makes this map access-ordered. Each get or put moves
	 * the entry to the end, so the eldest entry is the least recently used DAO.
	 */
	private static final Map<Class<?>, TableDao<?>> daoCache = new LinkedHashMap<Class<?>, TableDao<?>>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Class<?>, TableDao<?>> eldest) {
			// Called after every put. When a 31st class is added, the size is 31, which is more
			// than 30, so the least recently used DAO is dropped and the cache never holds more
			// than 30 entries.
			if (size() > 30) {
				if (BuildConfig.DEBUG) {
					Log.d("DaoManager", String.format("Remove dao cache[%d]: %s", size(), eldest.getKey().getName()));
				}
				return true;
			}
			return false;
		}
	};

	/**
	 * 指定EntityクラスのTableDaoを取得します
	 * @param entityClass EntityクラスのClass
	 * @return TableDao
	 * @throws IllegalArgumentException entityClassからDAOを取得できなかった場合
	 */
	public static <D extends TableDao<T>, T extends BaseEntity<?>> D getDao(Class<T> entityClass) {
		@SuppressWarnings("unchecked")
		D dao;
		synchronized (daoCache) {
			dao = (D) daoCache.get(entityClass);
		}
		// The read is locked because get() reorders the access-ordered map. On a miss the lookup is
		// repeated under the lock so two threads never both create and cache a DAO for the same class.
		if (dao == null) {
			synchronized (daoCache) {
				@SuppressWarnings("unchecked")
				D dao2 = (D) daoCache.get(entityClass);
				if (dao2 == null) {
					// createDao may call getDao for a superclass while this lock is held. Java
					// monitors are reentrant, so this does not deadlock, and the superclass DAO
					// ends up cached under both the superclass and this class.
					dao2 = (D) createDao(entityClass);
					if (dao2 == null) {
						// Reached when the class directly extends BaseEntity without a DaoBinding,
						// or when createDao returned null for another reason.
						throw new IllegalArgumentException("Entity not have dao: " + entityClass.getName());
					}
					if (BuildConfig.DEBUG) {
						Log.d("DaoManager", String.format("Put dao cache: %s", entityClass.getName()));
					}
					daoCache.put(entityClass, dao2);
					dao = dao2;
				} else {
					dao = dao2;
				}
			}
		}
		return dao;
	}

	/**
	 * Builds a DAO for this class without consulting its cache entry. The DaoBinding's
	 * entityClass() names the DAO class, which is instantiated through its no-argument
	 * constructor. Without the annotation, the nearest superclass's DAO is taken through getDao,
	 * so subclasses share their parent's cached instance.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <T extends BaseEntity<?>> TableDao<T> createDao(Class<T> entityClass) {
		DaoBinding daoBinding = entityClass.getAnnotation(DaoBinding.class);
		if (daoBinding == null) {
			Class<? super T> superClass = entityClass.getSuperclass();
			// Stops the upward walk at BaseEntity itself, which has no DAO of its own.
			if (superClass != BaseEntity.class) {
				return getDao((Class<T>) superClass);
			} else {
				return null;
			}
		}
		Class daoClass = daoBinding.entityClass();
		if (daoClass == null) {
			return null;
		}
		// newInstance needs an accessible no-argument constructor. On failure, the error is logged
		// and rethrown only in debug builds; otherwise control reaches the final return null.
		try {
			return (TableDao<T>) daoClass.newInstance();
		} catch (InstantiationException e) {
			if (BuildConfig.DEBUG) {
				Log.w("DaoManager", "Failed to create dao: " + daoClass.getName(), e);
				throw new RuntimeException(e);
			}
		} catch (IllegalAccessException e) {
			if (BuildConfig.DEBUG) {
				Log.w("DaoManager", "Failed to create dao: " + daoClass.getName(), e);
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	/**
	 * Each call returns a new, independent builder with empty operation lists.
	 */
	public static BatchBuilder newBatch() {
		return new BatchOperations();
	}

	/**
	 * Content Provider 一括処理クラス
	 */
	@SuppressWarnings("unchecked")
	public static class BatchOperations extends BatchBuilder {
		/**
		 * operations and entities are parallel lists. Every add method appends to both, with null
		 * in entities for deletes, so index i in each list refers to the same step and to res[i]
		 * after applying.
		 */
		private ArrayList<ContentProviderOperation> operations;
		private ArrayList<BaseEntity<?>> entities;

		/**
		 * コンストラクタ
		 */
		BatchOperations() {
			operations = new ArrayList<ContentProviderOperation>();
			entities = new ArrayList<BaseEntity<?>>();
		}


		@Override
		public <T extends BaseEntity<?>> BatchBuilder addEntity(T entity) {
			// The DAO is found from the entity's runtime class, so a subclass instance uses its
			// own binding or its parent's. The entity is queued as an insert into that DAO's
			// content URI.
			return addRelated(DaoManager.<TableDao<T>, T>getDao((Class<T>) entity.getClass()), entity);
		}

		@Override
		public <T extends BaseEntity<?>> BatchBuilder addEntityFlag(T entity, boolean ignoreNull) {
			// ignoreNull is passed through to toValues, which decides which null fields are
			// written.
			return addRelatedFlag(DaoManager.<TableDao<T>, T>getDao((Class<T>) entity.getClass()), entity, ignoreNull);
		}

		@Override
		public <T extends BaseEntity<?>> BatchBuilder addEntityValues(T entity, ContentValues preValues) {
			return addRelatedValues(DaoManager.<TableDao<T>, T>getDao((Class<T>) entity.getClass()), entity, preValues);
		}

		@Override
		public <T extends TableDao<E>, E extends BaseEntity<?>> BatchBuilder addRelated(T dao, E entity) {
			ContentProviderOperation operation =
					ContentProviderOperation.newInsert(dao.getContentUri())
						.withValues(dao.toValues(entity))
						.build();
			operations.add(operation);
			entities.add(entity);
			return this;
		}

		@Override
		public <T extends TableDao<E>, E extends BaseEntity<?>> BatchBuilder addRelatedFlag(T dao, E entity, boolean ignoreNull) {
			ContentProviderOperation operation =
					ContentProviderOperation.newInsert(dao.getContentUri())
						.withValues(dao.toValues(entity, ignoreNull))
						.build();
			operations.add(operation);
			entities.add(entity);
			return this;
		}

		@Override
		public <T extends TableDao<E>, E extends BaseEntity<?>> BatchBuilder addRelatedValues(T dao, E entity, ContentValues preValues) {
			// Each key in preValues is a column, and its value is the index of an earlier
			// operation in this batch. When the batch is applied, that column receives the earlier
			// operation's result ID. Example: preValues {parent_id: 0} fills parent_id with the
			// row ID inserted by the first queued operation.
			ContentProviderOperation operation =
					ContentProviderOperation.newInsert(dao.getContentUri())
						.withValues(dao.toValues(entity))
						.withValueBackReferences(preValues)
						.build();
			operations.add(operation);
			entities.add(entity);
			return this;
		}

		@Override
		public <T extends BaseEntity<?>> BatchBuilder addById(T entity, long id) {
			// Queues an update of the single row id through the DAO's item URI, not an insert.
			return addRelatedById(DaoManager.<TableDao<T>, T>getDao((Class<T>) entity.getClass()), entity, id);
		}

		@Override
		public <T extends BaseEntity<?>> BatchBuilder addEntityWhere(T entity, String selection, String[] selectionArgs) {
			// Queues an update of every row matching the selection under the content URI.
			return addEntity(DaoManager.<TableDao<T>, T>getDao((Class<T>) entity.getClass()), entity, selection, selectionArgs);
		}

		@Override
		public <T extends BaseEntity<?>> BatchBuilder addEntityFlagById(T entity, boolean ignoreNull, long id) {
			return addEntity(DaoManager.<TableDao<T>, T>getDao((Class<T>) entity.getClass()), entity, ignoreNull, id);
		}

		@Override
		public <T extends BaseEntity<?>> BatchBuilder addEntityColumnsById(T entity, Set<String> columns, long id) {
			return addRelatedColumnsById(DaoManager.<TableDao<T>, T>getDao((Class<T>) entity.getClass()), entity, columns, id);
		}

		@Override
		public <T extends BaseEntity<?>> BatchBuilder addEntityFlagWhere(T entity, boolean ignoreNull, String selection, String[] selectionArgs) {
			return addEntity(DaoManager.<TableDao<T>, T>getDao((Class<T>) entity.getClass()), entity, ignoreNull, selection, selectionArgs);
		}

		@Override
		public <T extends BaseEntity<?>> BatchBuilder addEntityColumnsWhere(T entity, Set<String> columns, String selection, String[] selectionArgs) {
			return addEntity(DaoManager.<TableDao<T>, T>getDao((Class<T>) entity.getClass()), entity, columns, selection, selectionArgs);
		}

		@Override
		public <T extends TableDao<E>, E extends BaseEntity<?>> BatchBuilder addRelatedById(T dao, E entity, long id) {
			ContentProviderOperation operation =
					ContentProviderOperation.newUpdate(dao.getItemUri(id))
							.withValues(dao.toValues(entity))
							.build();
			operations.add(operation);
			entities.add(entity);
			return this;
		}

		public <T extends TableDao<E>, E extends BaseEntity<?>> BatchBuilder addEntity(T dao, E entity, String selection, String[] selectionArgs) {
			ContentProviderOperation operation =
					ContentProviderOperation.newUpdate(dao.getContentUri())
							.withValues(dao.toValues(entity))
							.withSelection(selection, selectionArgs)
							.build();
			operations.add(operation);
			entities.add(entity);
			return this;
		}

		public <T extends TableDao<E>, E extends BaseEntity<?>> BatchBuilder addEntity(T dao, E entity, boolean ignoreNull, long id) {
			ContentProviderOperation operation =
					ContentProviderOperation.newUpdate(dao.getItemUri(id))
							.withValues(dao.toValues(entity, ignoreNull))
							.build();
			operations.add(operation);
			entities.add(entity);
			return this;
		}

		@Override
		public <T extends TableDao<E>, E extends BaseEntity<?>> BatchBuilder addRelatedColumnsById(T dao, E entity, Set<String> columns, long id) {
			// Only the columns named in the set are written to the row.
			ContentProviderOperation operation =
					ContentProviderOperation.newUpdate(dao.getItemUri(id))
							.withValues(dao.toValues(entity, columns))
							.build();
			operations.add(operation);
			entities.add(entity);
			return this;
		}

		public <T extends TableDao<E>, E extends BaseEntity<?>> BatchBuilder addEntity(T dao, E entity, boolean ignoreNull, String selection, String[] selectionArgs) {
			ContentProviderOperation operation =
					ContentProviderOperation.newUpdate(dao.getContentUri())
							.withValues(dao.toValues(entity, ignoreNull))
							.withSelection(selection, selectionArgs)
							.build();
			operations.add(operation);
			entities.add(entity);
			return this;
		}

		public <T extends TableDao<E>, E extends BaseEntity<?>> BatchBuilder addEntity(T dao, E entity, Set<String> columns, String selection, String[] selectionArgs) {
			ContentProviderOperation operation =
					ContentProviderOperation.newUpdate(dao.getContentUri())
							.withValues(dao.toValues(entity, columns))
							.withSelection(selection, selectionArgs)
							.build();
			operations.add(operation);
			entities.add(entity);
			return this;
		}

		public <T extends BaseEntity<?>> BatchBuilder addClassWhere(Class<T> entityClass, long id) {
			// Queues a delete by row id. The null appended to entities keeps the lists aligned,
			// and setIds skips it.
			ContentProviderOperation operation =
					ContentProviderOperation.newDelete(DaoManager.getDao(entityClass).getItemUri(id))
							.build();
			operations.add(operation);
			entities.add(null);
			return this;
		}

		@Override
		public <T extends BaseEntity<?>> BatchBuilder addClassWhere(Class<T> entityClass, String selection, String[] selectionArgs) {
			ContentProviderOperation operation =
					ContentProviderOperation.newDelete(DaoManager.getDao(entityClass).getContentUri())
							.withSelection(selection, selectionArgs)
							.build();
			operations.add(operation);
			entities.add(null);
			return this;
		}

		@Override
		public <T extends BaseEntity<?>> BatchBuilder addSave(T entity) {
			// Queues a delete of the entity's own row, using its current rowId through
			// addClassWhere(Class, long).
			return addClassWhere((Class<T>) entity.getClass(), entity.rowId);
		}

		@Override
		public <T extends TableDao<?>> BatchBuilder addById(T dao, long id) {
			// Uses the given DAO directly, with no cache lookup.
			ContentProviderOperation operation =
					ContentProviderOperation.newDelete(dao.getItemUri(id))
							.build();
			operations.add(operation);
			entities.add(null);
			return this;
		}

		@Override
		public <T extends TableDao<?>> BatchBuilder addEntityWhere(T dao, String selection, String[] selectionArgs) {
			ContentProviderOperation operation =
					ContentProviderOperation.newDelete(dao.getContentUri())
							.withSelection(selection, selectionArgs)
							.build();
			operations.add(operation);
			entities.add(null);
			return this;
		}

		/**
		 * 登録実行
		 * @param resolver 登録対象のContentResolver
		 * @param authority 登録対象のContentAuthority
		 * @return 実行結果列
		 * @throws RuntimeException
		 */
		@Override
		public BatchResult applyBatch(ContentResolver resolver, String authority) throws RuntimeException {
			// Same as executeWithResults without copying IDs back into the entities.
			return executeWithResults(resolver, authority, false);
		}

		/**
		 * 登録実行
		 * @param resolver 登録対象のContentResolver
		 * @param authority 登録対象のContentAuthority
		 * @return 実行結果列
		 * @throws RuntimeException
		 */
		public BatchResult executeWithResults(ContentResolver resolver, String authority, boolean setRowId) {
			try {
				// A RemoteException or OperationApplicationException from the batch is rethrown as
				// QuatefenDbException.
				ContentProviderResult[] res = resolver.applyBatch(authority, operations);
				// res[i] belongs to operations.get(i) because the provider applies the list in
				// order.
				if (setRowId) {
					// IDを設定する
					setIds(res);
				}
				// Neither list is cleared after applying, so calling apply again resubmits every
				// queued operation.
				return new BatchResult(operations, res);
			} catch (RemoteException e) {
				throw new QuatefenDbException(e);
			} catch (OperationApplicationException e) {
				throw new QuatefenDbException(e);
			}
		}

		@Override
		public BatchResult applyBatch(ContentOperations operations) {
			// Applies the queued operations without writing row IDs back.
			return applyBatch(operations, false);
		}

		/**
		 * 登録実行
		 * @param operations 登録先
		 * @param setRowId 結果のIDをEntityに設定するかどうか
		 * @return 実行結果列
		 * @throws RuntimeException
		 */
		@Override
		public BatchResult applyBatch(ContentOperations operations, boolean setRowId) {
			try {
				// The given ContentOperations performs the apply. Its two checked exceptions are
				// wrapped the same way as in executeWithResults.
				ContentProviderResult[] res = operations.applyBatch(this.operations);
				if (setRowId) {
					// IDを設定する
					setIds(res);
				}
				return new BatchResult(this.operations, res);
			} catch (RemoteException e) {
				throw new QuatefenDbException(e);
			} catch (OperationApplicationException e) {
				throw new QuatefenDbException(e);
			}
		}

		/**
		 * 値が入ったEntityにIDをセットする
		 * @param res 結果列
		 */
		private void setIds(ContentProviderResult[] res) {
			// Both lists always grow together, so this equals the number of queued operations.
			int size = Math.min(operations.size(), entities.size());
			for (int i=0; i<size; i++) {
				BaseEntity<?> entity = entities.get(i);
				if (entity != null) {
					Uri result = res[i].uri;
					if (result != null) {
						entity.rowId = ContentUris.parseId(result);
					}
				}
			}
		}

	}
}
