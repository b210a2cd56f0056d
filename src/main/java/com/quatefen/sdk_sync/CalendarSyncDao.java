/*
 * Gives the sync layer static query, insert, update and delete helpers over the calendar content
 * tables: calendars, calendar deletions, subscriptions, stray calendars, properties and
 * notifications. Each helper builds a fresh typed DAO for its table, named with an account,
 * composes a where clause and a matching argument array, and runs it through the
 * SyncAccountProvider. Most queries scope by account the same way: an empty account name matches
 * only rows whose account column is NULL, while a named account matches NULL rows or rows equal to
 * that name. Cursor-returning helpers hand the open EntityCursor to the caller to close, while
 * helpers that walk a cursor themselves close it in a finally block.
 */
package com.quatefen.sdk_sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_db.ContentOperations;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenDbException;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.CalendarPropertyDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_sync.data.dao.SyncEntityDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no state; every helper builds its own DAO, so calls can be made in any order and share
 * nothing but the provider passed in.
 */
class CalendarSyncDao {

    /**
     * Binds the calendar table DAO from DaoManager to SyncCalendar, so rows read through it come
     * back as SyncCalendar objects; the sibling DAOs below repeat this shape, each pairing one
     * contract table with the entity type its newEntity returns.
     */
    static class SyncCalendarDao extends SyncEntityDao<QuatefenContract.Calendar, SyncCalendar> {
        public SyncCalendarDao(String account) {
            super(account, DaoManager.getDao(QuatefenContract.Calendar.class));
        }

        @Override
        protected SyncCalendar newEntity() {
            return createCalendar();
        }

        /**
         * Protected hook behind newEntity; a subclass can override it to supply a SyncCalendar
         * subtype for every row read.
         */
        protected SyncCalendar createCalendar() {
            return new SyncCalendar();
        }
    }

    /**
     * Deletion rows are read back as the plain contract type, unlike calendars, which get the
     * SyncCalendar wrapper.
     */
    static class SyncDeletionDao extends SyncEntityDao<QuatefenContract.CalendarDeletion, QuatefenContract.CalendarDeletion> {
        public SyncDeletionDao(String account) {
            super(account, DaoManager.getDao(QuatefenContract.CalendarDeletion.class));
        }

        @Override
        protected QuatefenContract.CalendarDeletion newEntity() {
            return createDeletion();
        }

        protected QuatefenContract.CalendarDeletion createDeletion() {
            return new QuatefenContract.CalendarDeletion();
        }
    }

    static class SyncSubscriptionDao extends SyncEntityDao<QuatefenContract.CalendarSubscription, QuatefenContract.CalendarSubscription> {
        public SyncSubscriptionDao(String account) {
            super(account, DaoManager.getDao(QuatefenContract.CalendarSubscription.class));
        }

        @Override
        protected QuatefenContract.CalendarSubscription newEntity() {
            return createSubscription();
        }

        protected QuatefenContract.CalendarSubscription createSubscription() {
            return new QuatefenContract.CalendarSubscription();
        }
    }

    static class SyncStrayCalendarDao extends SyncEntityDao<QuatefenContract.StrayCalendar, QuatefenContract.StrayCalendar> {
        public SyncStrayCalendarDao(String account) {
            super(account, DaoManager.getDao(QuatefenContract.StrayCalendar.class));
        }

        @Override
        protected QuatefenContract.StrayCalendar newEntity() {
            return createStrayCalendar();
        }

        protected QuatefenContract.StrayCalendar createStrayCalendar() {
            return new QuatefenContract.StrayCalendar();
        }
    }

    /**
     * Used by the sync-token helpers when an account name is present; without one they fall back
     * to a plain CalendarPropertyDao.
     */
    static class SyncPropertyDao extends SyncEntityDao<QuatefenContract.CalendarProperty, QuatefenContract.CalendarProperty> {
        public SyncPropertyDao(String account) {
            super(account, DaoManager.getDao(QuatefenContract.CalendarProperty.class));
        }

        @Override
        protected QuatefenContract.CalendarProperty newEntity() {
            return createProperty();
        }

        protected QuatefenContract.CalendarProperty createProperty() {
            return new QuatefenContract.CalendarProperty();
        }
    }

    /**
     * Notification rows are built as NotificationBuilder rather than the contract type, so the
     * notification helpers below take and return builders.
     */
    static class SyncNotificationDao extends SyncEntityDao<QuatefenContract.Notification, NotificationBuilder> {
        public SyncNotificationDao(String account) {
            super(account, DaoManager.getDao(QuatefenContract.Notification.class));
        }

        @Override
        protected NotificationBuilder newEntity() {
            return createNotification();
        }

        protected NotificationBuilder createNotification() {
            return new NotificationBuilder();
        }
    }

    /**
     * メインカレンダーを取得する。
     * @param provider
     * @return
     */
    public static SyncCalendar getMainCalendar(SyncAccountProvider provider) {
        try {
            String where;
            String[] selectionArgs;
            // An empty or null account name narrows to calendars with no owner_account; otherwise
            // owner_account may be NULL or equal the name, e.g. account "a" binds [true, true,
            // "a"] to the three placeholders in order.
            if (TextUtils.isEmpty(provider.getAccountName())) {
                where = "main=? AND mine=? AND " + "owner_account IS NULL";
                selectionArgs = SqlUtils.valuesToStringArray(true, true);
            } else {
                where = "main=? AND mine=? AND " + "(owner_account IS NULL OR owner_account=?)";
                selectionArgs = SqlUtils.valuesToStringArray(true, true, provider.getAccountName());
            }
            // No sort order is passed, so when several rows match, which one findFirst returns is
            // left to the provider.
            return new SyncCalendarDao(provider.getAccountName()).findFirst(provider, where, selectionArgs, null);
        } catch (RemoteException e) {
            // RemoteException from the provider is rethrown unchecked as QuatefenDbException; every
            // method in this class follows the same pattern.
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 編集されたカレンダーを取得する。
     * @param provider
     * @return
     */
    public static EntityCursor<SyncCalendar> getDirtyCalendars(final SyncAccountProvider provider, String accountName) {
        // The DAO is named with the provider's account, while the row filter uses the separate
        // accountName argument; the two need not be equal.
        final SyncCalendarDao dao = new SyncCalendarDao(provider.getAccountName());
        try {
            ArrayList<String> selectionArgList = new ArrayList<String>();
            String where;
            // The dirty flag's value is added first because its placeholder comes first in the
            // clause; the account name follows when present, keeping the list in left-to-right
            // placeholder order.
            selectionArgList.add(String.valueOf(SqlUtils.booleanToInt(true)));
            if (TextUtils.isEmpty(accountName)) {
                where = "_sync_dirty=? AND " + "_sync_account IS NULL";
            } else {
                where = "_sync_dirty=? AND " + "(_sync_account IS NULL OR _sync_account=?)";
                selectionArgList.add(accountName);
            }
            // 連携対象カレンダーのみ
            where += " AND " + SqlUtils.inClause("type", SourceType.SYNCABLE_TYPE_STR, selectionArgList);
            // Puts the user's own calendars first, then the main calendar, then orders by referred
            // ascending, so callers see owned and main calendars before the rest.
            List<String> orderBy = Arrays.asList(new String[] {"mine DESC", "main DESC", "referred"});
            String sortOrder = TextUtils.join(", ", orderBy);
            // The list is turned into an array only after inClause has been given it, so the array
            // order follows the whole where clause.
            final String[] selectionArgs = selectionArgList.toArray(new String[selectionArgList.size()]);
            return dao.query(provider, where, selectionArgs, sortOrder);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * カレンダーを更新する。
     * @param provider
     * @param calendar
     */
    public static void updateCalendar(final SyncAccountProvider provider, SyncCalendar calendar) {
        final SyncCalendarDao dao = new SyncCalendarDao(provider.getAccountName());
        try {
            // Writes every column of the entity, its _sync_dirty value included, to the row whose
            // _id equals calendar.rowId.
            dao.update(provider, calendar, BaseColumns._ID + "=?", SqlUtils.valuesToStringArray(calendar.rowId));
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * カレンダーを更新する。
     * @param provider
     * @param calendar
     */
    public static void updateSyncedCalendar(final SyncAccountProvider provider, SyncCalendar calendar) {
        final SyncCalendarDao dao = new SyncCalendarDao(provider.getAccountName());
        try {
            ContentValues values = dao.toValues(calendar);
            // Dropping _sync_dirty from the values leaves the stored dirty flag as it is, so a
            // flag set on the row meanwhile is not overwritten by this write.
            values.remove("_sync_dirty");
            dao.update(provider, values, BaseColumns._ID + "=?", SqlUtils.valuesToStringArray(calendar.rowId));
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 同期の為の評価対象を同期IDから削除する。
     * @param provider
     * @param syncId
     */
    public static void removeDeletionBySyncId(final SyncAccountProvider provider, String syncId) {
        final SyncDeletionDao deletionDao = new SyncDeletionDao(provider.getAccountName());
        try {
            // Removes every deletion row with this sync id, whatever its _sync_account.
            deletionDao.delete(provider, "_sync_id=?", SqlUtils.valuesToStringArray(syncId));
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * カレンダー一覧を取得する。
     * @param provider
     * @return
     */
    public static EntityCursor<SyncCalendar> getSyncedCalendars(final SyncAccountProvider provider) {
        final SyncCalendarDao dao = new SyncCalendarDao(provider.getAccountName());
        String accountName = provider.getAccountName();
        try {
            ArrayList<String> selectionArgList = new ArrayList<String>();
            String where;
            // Only calendars that carry a _sync_id are selected; the account test and the
            // syncable-type filter work as in getDirtyCalendars.
            if (TextUtils.isEmpty(accountName)) {
                where = "_sync_id IS NOT NULL AND " + "_sync_account IS NULL";
            } else {
                where = "_sync_id IS NOT NULL AND " + "(_sync_account IS NULL OR _sync_account=?)";
                selectionArgList.add(accountName);
            }
            // 連携対象カレンダーのみ
            where += " AND " + SqlUtils.inClause("type", SourceType.SYNCABLE_TYPE_STR, selectionArgList);

            final String[] selectionArgs = selectionArgList.toArray(new String[selectionArgList.size()]);
            return dao.query(provider, where, selectionArgs, null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    public static EntityCursor<SyncCalendar> getProductCalendars(final SyncAccountProvider provider) {
        final SyncCalendarDao dao = new SyncCalendarDao(provider.getAccountName());
        try {
            ArrayList<String> selectionArgList = new ArrayList<String>();
            String where;
            // Selects calendars that have a product_id, under the same NULL-or-equal account rule
            // and syncable-type filter as getSyncedCalendars.
            if (TextUtils.isEmpty(provider.getAccountName())) {
                where = "product_id IS NOT NULL" + " AND _sync_account IS NULL";
            } else {
                where = "product_id IS NOT NULL" + " AND (_sync_account IS NULL OR _sync_account=?)";
                selectionArgList.add(provider.getAccountName());
            }
            // 連携対象カレンダーのみ
            where += " AND " + SqlUtils.inClause("type", SourceType.SYNCABLE_TYPE_STR, selectionArgList);
            final String[] selectionArgs = SqlUtils.toStringArray(selectionArgList);
            return dao.query(provider, where, selectionArgs, null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * IDからカレンダーを取得する。
     * @param provider
     * @param id カレンダーID
     * @return カレンダー
     */
    public static SyncCalendar getCalendarById(final SyncAccountProvider provider, Long id) {
        final SyncCalendarDao dao = new SyncCalendarDao(provider.getAccountName());
        try {
            // Matches on the local _id key, whereas getCalendarBySyncId matches on the _sync_id
            // column.
            return dao.findFirst(provider, BaseColumns._ID + "=?", SqlUtils.valuesToStringArray(id), null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 同期IDからカレンダーを取得する。
     * @param provider
     * @param syncId 同期ID
     * @return カレンダー
     */
    public static SyncCalendar getCalendarBySyncId(final SyncAccountProvider provider, String syncId) {
        final SyncCalendarDao dao = new SyncCalendarDao(provider.getAccountName());
        try {
            return dao.findFirst(provider, "_sync_id=?", SqlUtils.valuesToStringArray(syncId), null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 同期IDをキーにカレンダーを削除する。
     * @param provider
     * @param account 所有アカウント
     * @param syncId カレンダーの同期ID
     */
    public static void deleteCalendarBySyncId(final SyncAccountProvider provider, String account, String syncId) {
        // Both the DAO and the account filter use the account argument here, not the provider's
        // account name.
        final SyncCalendarDao dao = new SyncCalendarDao(account);
        try {
            String where;
            String[] selectionArgs;
            // With an empty account only rows with a NULL _sync_account are deleted; with "a",
            // rows whose _sync_account is NULL or "a" and whose _sync_id matches are all deleted,
            // so one call can remove more than one row.
            if (TextUtils.isEmpty(account)) {
                where = "_sync_id=? AND " + "_sync_account IS NULL";
                selectionArgs = SqlUtils.valuesToStringArray(syncId);
            } else {
                where = "_sync_id=? AND " + "(_sync_account IS NULL OR _sync_account=?)";
                selectionArgs = SqlUtils.valuesToStringArray(syncId, account);
            }
            dao.delete(provider, where, selectionArgs);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * カレンダーを挿入する。
     * @param provider
     * @param calendar 挿入するカレンダー
     */
    public static Long insertCalendar(final SyncAccountProvider provider, SyncCalendar calendar) {
        final SyncCalendarDao dao = new SyncCalendarDao(provider.getAccountName());
        try {
            final Uri uri = dao.insert(provider, calendar);
            // A null Uri from the insert yields null; otherwise the new row id is the Uri's last
            // path segment as parsed by ContentUris.parseId.
            return uri == null ? null : ContentUris.parseId(uri);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 指定したアカウントのカレンダー削除済み一覧を取得する。
     * @param provider
     * @param account アカウント
     * @return カレンダー削除済み一覧カーソル
     */
    public static EntityCursor<QuatefenContract.CalendarDeletion> getCalendarDeletions(final SyncAccountProvider provider, String account) {
        final SyncDeletionDao dao = new SyncDeletionDao(provider.getAccountName());
        try {
            // Filters strictly on _sync_account equal to the argument, with no NULL branch, so
            // deletions stored without an account are not returned.
            return dao.query(provider, "_sync_account=?", SqlUtils.valuesToStringArray(account), null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * カレンダーと関連するものを削除する。
     * @param provider
     * @param id カレンダーID
     * @param syncId カレンダーの同期ID
     */
    public static void deleteCalendarById(final SyncAccountProvider provider, final long id, final String syncId) {
        final SyncCalendarDao dao = new SyncCalendarDao(provider.getAccountName());
        try {
            // Delegates to the inherited recordFailure with the local row id and the sync id;
            // which rows it touches is decided in SyncEntityDao.
            dao.recordFailure(provider, id, syncId);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 登録・更新されたカレンダーをセーブする。
     * @param provider
     * @param oldId カレンダーID
     * @param calendar カレンダー
     * @param syncAccount 同期に使ったアカウント名
     */
    public static void updateCalendarFromRemote(final SyncAccountProvider provider, long oldId, Calendar2 calendar, String syncAccount) {
        final SyncCalendarDao dao = new SyncCalendarDao(provider.getAccountName());
        try {
            // Only owner, creator, last-modifier and sync bookkeeping columns are written, so
            // other calendar columns keep their local values; owner, creator and lastModifier must
            // be non-null, or reading their fields throws NullPointerException before any write.
            ContentValues cv = new ContentValues();
            cv.put("owner_account", calendar.owner.account);
            cv.put("owner_name", calendar.owner.name);
            cv.put("owner_avatar", calendar.owner.avatar);
            cv.put("owner_authn_id", calendar.owner.authnId);
            cv.put("_sync_id", calendar.id);
            cv.put("_sync_created", calendar.created);
            cv.put("_sync_creator_account", calendar.creator.account);
            cv.put("_sync_creator_name", calendar.creator.name);
            cv.put("_sync_creator_avatar", calendar.creator.avatar);
            cv.put("_sync_creator_authn_id", calendar.creator.authnId);
            cv.put("_sync_last_modified", calendar.lastModified);
            cv.put("_sync_last_modifier_account", calendar.lastModifier.account);
            cv.put("_sync_last_modifier_name", calendar.lastModifier.name);
            cv.put("_sync_last_modifier_avatar", calendar.lastModifier.avatar);
            cv.put("_sync_last_modifier_authn_id", calendar.lastModifier.authnId);
            // Marks the row clean once the remote metadata is copied, so it no longer matches the
            // _sync_dirty filter of getDirtyCalendars.
            cv.put("_sync_dirty", SqlUtils.booleanToInt(false));
            // The row is found by its local oldId, and its _sync_id is overwritten with the remote
            // id in the same write.
            dao.update(provider, cv, BaseColumns._ID + "=?", SqlUtils.valuesToStringArray(oldId));
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 次回同期トークンを取得する。
     *
     * @param provider
     * @return 同期トークン
     */
    public static String getNextSyncToken(final SyncAccountProvider provider) {
        String accountName = provider.getAccountName();
        String key;
        TableDao<QuatefenContract.CalendarProperty> dao;
        // Without an account the token is kept through CalendarPropertyDao under one fixed key;
        // with an account the key is "nextSyncToken_" plus the name, e.g. "nextSyncToken_a" for
        // account "a", so each account has its own token row.
        if (TextUtils.isEmpty(accountName)) {
            dao = new CalendarPropertyDao();
            key = "nextSyncToken_@@@@@unmanaged_account@@@@@";
        } else {
            dao = new SyncPropertyDao(accountName);
            key = "nextSyncToken_" + accountName;
        }
        // Any exception here, not only RemoteException, is wrapped in QuatefenDbException.
        try {
            QuatefenContract.CalendarProperty property = dao.findFirst(provider, "key=?", SqlUtils.valuesToStringArray(key), null);
            // A missing row and an empty stored value both come back as null, so callers cannot
            // tell them apart.
            String token = property == null || TextUtils.isEmpty(property.value) ? null : property.value;
            return token;
        } catch (Exception e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 次回同期トークンを保存する。
     *
     * @param provider
     * @param token 同期トークン
     */
    public static void setNextSyncToken(final SyncAccountProvider provider, String token) {
        String accountName = provider.getAccountName();
        ContentValues values = new ContentValues();
        values.put("value", token);
        String key;
        TableDao<QuatefenContract.CalendarProperty> dao;
        // Key and DAO are chosen exactly as in getNextSyncToken, so the two methods read and write
        // the same row.
        if (TextUtils.isEmpty(accountName)) {
            dao = new CalendarPropertyDao();
            key = "nextSyncToken_@@@@@unmanaged_account@@@@@";
        } else {
            dao = new SyncPropertyDao(accountName);
            key = "nextSyncToken_" + accountName;
        }
        try {
            // Update first, and only when no row matched add the key column and insert; e.g. the
            // first call for account "a" inserts the row, and later calls update it in place. A
            // null token is stored as a null value, which getNextSyncToken then returns as null.
            int updated = dao.update(provider, values, "key=?", SqlUtils.valuesToStringArray(key));
            if (updated == 0) {
                values.put("key", key);
                dao.insert(provider, values);
            }
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * アカウントに所属するカレンダー一覧を取得する。
     *
     * @param provider
     * @return カレンダー一覧カーソル
     */
    public static EntityCursor<SyncCalendar> getCalendarsByAccount(final SyncAccountProvider provider) {
        final SyncCalendarDao dao = new SyncCalendarDao(provider.getAccountName());
        try {
            ArrayList<String> selectionArgList = new ArrayList<String>();
            // Strict equality on _sync_account, so rows with a NULL account are left out, unlike
            // most queries here.
            String where = "_sync_account=?";
            selectionArgList.add(provider.getAccountName());

            // 連携対象カレンダーのみ
            where += " AND " + SqlUtils.inClause("type", SourceType.SYNCABLE_TYPE_STR, selectionArgList);

            final String[] selectionArgs = selectionArgList.toArray(new String[selectionArgList.size()]);
            return dao.query(provider, where, selectionArgs, null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * カレンダー共有情報一覧を取得する。
     *
     * @param provider
     * @return カレンダー共有情報一覧カーソル
     */
    public static EntityCursor<QuatefenContract.CalendarSubscription> getSubscriptions(final SyncAccountProvider provider, String... statuses) {
        final SyncSubscriptionDao dao = new SyncSubscriptionDao(provider.getAccountName());
        try {
            ArrayList<String> selectionArgList = new ArrayList<String>();
            String where = "";
            // With no statuses the status filter is skipped and the clause is only the account
            // condition; with statuses, the IN clause and its arguments come first, then " AND "
            // and the account condition, so placeholder order matches the list.
            if (statuses != null && statuses.length > 0) {
                where = SqlUtils.inClause("status", statuses, selectionArgList);
            }

            where = TextUtils.isEmpty(where) ? where : where + " AND ";
            if (TextUtils.isEmpty(provider.getAccountName())) {
                where += "_sync_account IS NULL";
            } else {
                where += "(_sync_account IS NULL OR _sync_account=?)";
                selectionArgList.add(provider.getAccountName());
            }

            final String[] selectionArgs = selectionArgList.toArray(new String[selectionArgList.size()]);
            return dao.query(provider, where, selectionArgs, null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * IDからカレンダー共有情報を取得する。
     * @param provider
     * @param id カレンダー共有情報ID
     * @return カレンダー共有情報
     */
    public static QuatefenContract.CalendarSubscription getSubscriptionById(final SyncAccountProvider provider, long id) {
        final SyncSubscriptionDao dao = new SyncSubscriptionDao(provider.getAccountName());
        try {
            EntityCursor<QuatefenContract.CalendarSubscription> cursor = dao.query(provider, BaseColumns._ID + "=?", SqlUtils.valuesToStringArray(id), null);
            try{
                // moveToNext on a fresh cursor lands on the first row; the finally block closes
                // the cursor whether an entity, null or an exception leaves the method.
                if(cursor.moveToNext()){
                    return cursor.getEntity();
                }else{
                    return null;
                }
            }finally{
                cursor.close();
            }
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 編集されたカレンダー共有情報を更新する。
     * @param provider
     * @param subscription
     */
    public static void updateSubscription(final SyncAccountProvider provider, QuatefenContract.CalendarSubscription subscription) {
        final SyncSubscriptionDao dao = new SyncSubscriptionDao(provider.getAccountName());
        try {
            // Writes every column of the subscription to the row whose _id equals
            // subscription.rowId.
            dao.update(provider, subscription, BaseColumns._ID + "=?", SqlUtils.valuesToStringArray(subscription.rowId));
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * カレンダーIDでカレンダー共有情報を削除する。
     *
     * @param provider
     * @param syncId カレンダーID
     */
    public static void deleteSubscriptionsByCalendarId(final SyncAccountProvider provider, String syncId) {
        final SyncSubscriptionDao dao = new SyncSubscriptionDao(provider.getAccountName());
        try {
            // Matches the sync_calendar_id column, so syncId must be a calendar's sync id, not its
            // local _id.
            dao.delete(provider, "sync_calendar_id=?", SqlUtils.valuesToStringArray(syncId));
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * カレンダーIDからカレンダーが記録されている同期アカウント名を取得する。
     *
     * @param ops
     * @param calId カレンダーID
     * @return 同期アカウント名 (カレンダーが見つからなかった場合はnull)
     */
    public static String getCalendarSyncAccount(ContentOperations ops, long calId) {
        try {
            // Uses ContentOperations and a raw Cursor over the calendar URI and columns instead of
            // a typed DAO, so it needs no SyncAccountProvider.
            Cursor cursor = ops.query(CalendarDao.contentUri, CalendarDao.columns, BaseColumns._ID + "=?", SqlUtils.valuesToStringArray(calId), null);
            try {
                int syncAccountIndex = cursor.getColumnIndex("_sync_account");
                // Returns null both when no calendar has this _id and when the row's _sync_account
                // is NULL.
                return cursor.moveToFirst() ? cursor.getString(syncAccountIndex) : null;
            } finally {
                cursor.close();
            }
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 孤立カレンダー一覧を取得する。
     * @param provider プロバイダ
     * @return 孤立カレンダー一覧カーソル
     */
    public static EntityCursor<QuatefenContract.StrayCalendar> getStrayCalendars(SyncAccountProvider provider) {
        final SyncStrayCalendarDao dao = new SyncStrayCalendarDao(provider.getAccountName());
        try {
            // Null selection and arguments return every stray calendar row.
            return dao.query(provider, null, null, null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * IDから孤立カレンダーを取得する。
     * @param provider プロバイダ
     * @param id ID
     * @return 孤立カレンダー
     */
    public static QuatefenContract.StrayCalendar getStrayCalendarById(SyncAccountProvider provider, long id) {
        final SyncStrayCalendarDao dao = new SyncStrayCalendarDao(provider.getAccountName());
        try {
            EntityCursor<QuatefenContract.StrayCalendar> cursor = dao.query(provider, "_id=?", SqlUtils.valuesToStringArray(id), null);
            try {
                // Same pattern as getSubscriptionById: first matching row or null, with the cursor
                // closed in the finally block.
                return cursor.moveToNext() ? cursor.getEntity() : null;
            } finally {
                cursor.close();
            }
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 孤立カレンダーを削除する。
     * @param provider プロバイダ
     * @param strayCalendar 削除する孤立カレンダー
     * @return 削除件数
     * @see CalendarSyncDao#deleteStrayCalendarsBySyncCalendarId(SyncAccountProvider, String)
     */
    public static int deleteStrayCalendar(SyncAccountProvider provider, QuatefenContract.StrayCalendar strayCalendar) {
        // Deletes by syncCalendarId rather than by rowId, so every stray row sharing that sync
        // calendar id is removed and the count returned can exceed one.
        return deleteStrayCalendarsBySyncCalendarId(provider, strayCalendar.syncCalendarId);
    }

    /**
     * 同期カレンダーIDをキーに孤立カレンダーを削除する。
     * @param provider プロバイダ
     * @param calSyncId 同期カレンダーID
     * @return 削除件数
     */
    public static int deleteStrayCalendarsBySyncCalendarId(SyncAccountProvider provider, String calSyncId) {
        final SyncStrayCalendarDao dao = new SyncStrayCalendarDao(provider.getAccountName());
        try {
            return dao.delete(provider, "sync_calendar_id=?", SqlUtils.valuesToStringArray(calSyncId));
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 孤立カレンダーを更新する。
     * @param provider プロバイダ
     * @param strayCalendar 更新する孤立カレンダー
     */
    public static int updateStrayCalendar(SyncAccountProvider provider, QuatefenContract.StrayCalendar strayCalendar) {
        final SyncStrayCalendarDao dao = new SyncStrayCalendarDao(provider.getAccountName());
        try {
            // Returns the number of rows updated, zero when no row has strayCalendar.rowId.
            return dao.update(provider, strayCalendar, "_id=?", SqlUtils.valuesToStringArray(strayCalendar.rowId));
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 同期IDをキーに通知を取得する。
     * @param provider プロバイダ
     * @param notificationSyncId 通知同期ID
     * @return 通知
     */
    public static NotificationBuilder getNotificationBySyncId(SyncAccountProvider provider, String notificationSyncId) {
        final SyncNotificationDao dao = new SyncNotificationDao(provider.getAccountName());
        try {
            // Returns the first notification whose _sync_id matches, read back as a
            // NotificationBuilder.
            return dao.findFirst(provider, "_sync_id=?", SqlUtils.valuesToStringArray(notificationSyncId), null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 通知を挿入する。
     * @param provider プロバイダ
     * @param notification 挿入する通知
     */
    public static void insertNotification(SyncAccountProvider provider, NotificationBuilder notification) {
        final SyncNotificationDao dao = new SyncNotificationDao(provider.getAccountName());
        try {
            Uri uri = dao.insert(provider, notification);
            if (uri != null) {
                // The new row id is written back into the passed builder so the caller can use it
                // afterwards; a null Uri leaves rowId unchanged.
                notification.rowId = ContentUris.parseId(uri);
            }
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 通知を更新する。
     * @param provider プロバイダ
     * @param notification 更新する通知
     */
    public static void updateNotification(SyncAccountProvider provider, NotificationBuilder notification, String syncId) {
        final SyncNotificationDao dao = new SyncNotificationDao(provider.getAccountName());
        try {
            // The target row is chosen by the syncId argument, not by any field of the
            // notification.
            dao.update(provider, notification, "_sync_id=?", SqlUtils.valuesToStringArray(syncId));
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * カレンダー同期IDをキーに指定日付以前の期間の通知を削除する。
     * @param provider プロバイダ
     * @param calendarSyncId カレンダー同期ID
     * @param dateText 削除対象とする期間の基準日
     * @return 削除件数
     */
    public static int deleteStaleNotifications(SyncAccountProvider provider, String calendarSyncId, long dateText) {
        final SyncNotificationDao dao = new SyncNotificationDao(provider.getAccountName());
        try {
            // A row is removed when either its _updated or its end_date is below dateText, which
            // is bound twice; e.g. dateText 1000 deletes a row with _updated 900 and end_date 2000
            // but keeps one with _updated 1500 and end_date 1200.
            String where = "_sync_calendar_id=? AND (_updated<? OR end_date<?)";
            return dao.delete(provider, where, SqlUtils.valuesToStringArray(calendarSyncId, dateText, dateText));
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

}
