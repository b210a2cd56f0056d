/*
 * Reads and writes local event rows and their child rows (contents, tags, hash tags, reminders)
 * for the sync process, through DAOs built from the account name of a SyncAccountProvider. Reads
 * go through SyncEventRowHandler, which fills each SyncEvent2 from the event columns and then runs
 * one extra query per child table, so each event row read costs four more queries. Writes queue
 * the event and its children in a single BatchBuilder and apply them with one applyBatch call.
 * Every RemoteException from the provider is rethrown as the unchecked QuatefenDbException.
 */
package com.quatefen.sdk_sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;

import com.google.common.collect.Sets;
import com.quatefen.sdk_common.http.data.model.Event;
import com.quatefen.sdk_db.ContentOperations;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenDbException;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_sync.data.dao.SyncEntityDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 予定アクセッサアイテム
 */
class SyncEventAccessor {

    /**
     * 予定の行と関連データ（コンテンツ、タグ、ハッシュタグ、リマインダー）を読み込む
     */
    private static class SyncEventRowHandler implements EntityHandler<SyncEvent2> {
        /**
         * The provider passed to the constructor, used as the ContentOperations target for the
         * child-table queries in readFromCursor.
         */
        private final ContentOperations database;
        private final EventTagDao2 eventTagDao;
        private final EventHashTagDao2 eventHashTagDao;
        private final EventContentDao2 eventContentDao;
        private final EventReminderDao2 eventReminderDao;

        /**
         * Each child DAO is created once per handler, so all rows read through one handler query
         * children under the same account name.
         */
        SyncEventRowHandler(SyncAccountProvider provider) {
            this.database = provider;
            this.eventTagDao = new EventTagDao2(provider.getAccountName());
            this.eventHashTagDao = new EventHashTagDao2(provider.getAccountName());
            this.eventContentDao = new EventContentDao2(provider.getAccountName());
            this.eventReminderDao = new EventReminderDao2(provider.getAccountName());
        }

        /**
         * Uses the same projection as EventDao's own row handler, so readFromCursor can hand the
         * cursor straight to that handler for the base columns.
         */
        @Override
        public String[] getColumns() {
            return EventDao.ROW_HANDLER.getColumns();
        }

        @Override
        public SyncEvent2 createEntity() {
            return new SyncEvent2();
        }

        /**
         * Base columns are read first because event.rowId, set there, is the key for the four
         * child queries that follow.
         */
        @Override
        public void readFromCursor(Cursor cursor, SyncEvent2 event) {
            // The entity may be reused, so each child list is emptied and refilled instead of
            // appended to.
            EventDao.ROW_HANDLER.readFromCursor(cursor, event);
            event.contents.clear();
            event.tags.clear();
            event.reminders.clear();
            // Each child cursor is closed in its own finally block, so a failure while reading one
            // table still releases that cursor before the exception leaves the method.
            try {
                // contents
                EntityCursor<SyncEventContent> contentCursor = this.eventContentDao.query(database, eventContentDao.getContentUri(), "event_id=?",
                        SqlUtils.valuesToStringArray(event.rowId), "sequence");
                // Contents are loaded in ascending sequence order; tags and hash tags below use
                // the same ordering.
                try {
                    event.contents.clear();
                    event.contents.addAll(contentCursor.getEntities());

                } finally {
                    contentCursor.close();
                }

                // tag
                EntityCursor<EventTagBuilder> tagCursor = this.eventTagDao.query(database, eventTagDao.getContentUri(), "event_id=?",
                        SqlUtils.valuesToStringArray(event.rowId), "sequence");
                try {
                    event.tags.clear();
                    event.tags.addAll(tagCursor.getEntities());

                } finally {
                    tagCursor.close();
                }

                // hash tag
                EntityCursor<EventHashTagBuilder> hashTagCursor = this.eventHashTagDao.query(database, eventHashTagDao.getContentUri(), "event_id=?",
                        SqlUtils.valuesToStringArray(event.rowId), "sequence");
                try {
                    event.hashTags.clear();
                    event.hashTags.addAll(hashTagCursor.getEntities());

                } finally {
                    hashTagCursor.close();
                }

                // reminder
                EntityCursor<EventReminderConverter> reminderCursor = this.eventReminderDao.query(database, eventReminderDao.getContentUri(), "event_id=?",
                        SqlUtils.valuesToStringArray(event.rowId), "minutes");
                // Reminders are the only child rows ordered by minutes rather than sequence.
                try {
                    event.reminders.clear();
                    event.reminders.addAll(reminderCursor.getEntities());

                } finally {
                    reminderCursor.close();
                }
            } catch (RemoteException e) {
                // RemoteException is rethrown as QuatefenDbException, as in every accessor method of
                // this class.
                throw new QuatefenDbException(e);
            }
        }
    }

    /**
     * 予定Dao
     */
    static class SyncEventDao extends SyncEntityDao<QuatefenContract.Event, SyncEvent2> {
        /**
         * Plugs SyncEventRowHandler into the DAO, so every query made through SyncEventDao returns
         * SyncEvent2 objects with their child lists already loaded.
         */
        public SyncEventDao(SyncAccountProvider provider) {
            super(provider.getAccountName(), DaoManager.getDao(QuatefenContract.Event.class), new SyncEventRowHandler(provider));
        }

        /**
         * Supplies the empty entity the base DAO fills when it builds results.
         */
        @Override
        protected SyncEvent2 newEntity() {
            return new SyncEvent2();
        }
    }

    /**
     * Deletion rows are read and written as plain QuatefenContract.EventDeletion objects, with no
     * extra handler and no child rows.
     */
    static class EventDeletionDao2 extends SyncEntityDao<QuatefenContract.EventDeletion, QuatefenContract.EventDeletion> {
        public EventDeletionDao2(String packageName) {
            super(packageName, DaoManager.getDao(QuatefenContract.EventDeletion.class));
        }

        @Override
        protected QuatefenContract.EventDeletion newEntity() {
            return new QuatefenContract.EventDeletion();
        }
    }

    /**
     * 予定コンテンツDao
     */
    static class EventContentDao2 extends SyncEntityDao<QuatefenContract.EventContent, SyncEventContent> {
        /**
         * Like the other child DAOs here, this only binds the contract class to its entity type
         * and supplies a blank entity; query, update and delete come from SyncEntityDao.
         */
        EventContentDao2(String packageName) {
            super(packageName, DaoManager.getDao(QuatefenContract.EventContent.class));
        }

        @Override
        protected SyncEventContent newEntity() {
            return new SyncEventContent();
        }
    }

    /**
     * タグDao2
     */
    static class EventTagDao2 extends SyncEntityDao<QuatefenContract.EventTag, EventTagBuilder> {
        EventTagDao2(String packageName) {
            super(packageName, DaoManager.getDao(QuatefenContract.EventTag.class));
        }

        @Override
        protected EventTagBuilder newEntity() {
            return new EventTagBuilder();
        }
    }

    /**
     * ハッシュタグDao2
     */
    static class EventHashTagDao2 extends SyncEntityDao<QuatefenContract.EventHashTag, EventHashTagBuilder> {
        EventHashTagDao2(String packageName) {
            super(packageName, DaoManager.getDao(QuatefenContract.EventHashTag.class));
        }

        @Override
        protected EventHashTagBuilder newEntity() {
            return new EventHashTagBuilder();
        }
    }

    /**
     * 通知Dao2
     */
    static class EventReminderDao2 extends SyncEntityDao<QuatefenContract.EventReminder, EventReminderConverter> {
        public EventReminderDao2(String packageName) {
            super(packageName, DaoManager.getDao(QuatefenContract.EventReminder.class));
        }

        @Override
        protected EventReminderConverter newEntity() {
            return new EventReminderConverter();
        }
    }

    /**
     * 予定エントリを取得
     * @param provider {@link SyncAccountProvider}
     * @param syncAccount 未同期のみ許可するアカウント
     * @param calendarId ID
     * @return {@link SyncEvent2}のカーソル
     */
    public static EntityCursor<SyncEvent2> getDirtyEvents(SyncAccountProvider provider, String syncAccount, Long calendarId) {
        try {
            SyncEventDao eventDao = new SyncEventDao(provider);
            // Selects rows of one calendar whose _sync_dirty is true and whose _sync_account is
            // empty or equal to syncAccount. Rows with a recurring_parent_id are kept only once
            // _sync_recurring_parent_id is also set, so a child occurrence is skipped until its
            // parent has a sync id.
            return eventDao.query(provider, eventDao.getContentUri(), "calendar_id = ? AND "
                            + "_sync_dirty = ? AND (_sync_account IS NULL OR _sync_account = ?) AND (recurring_parent_id IS NULL OR (recurring_parent_id IS NOT NULL AND _sync_recurring_parent_id IS NOT NULL))",
                    SqlUtils.valuesToStringArray(calendarId, true, syncAccount), null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 再送信予定エントリを取得
     * @param provider {@link SyncAccountProvider}
     * @param syncAccount 未同期のみ許可するアカウント
     * @param calendarId ID
     * @return {@link SyncEvent2}のカーソル
     */
    public static EntityCursor<SyncEvent2> getRetryableDirtyEvents(SyncAccountProvider provider, String syncAccount, Long calendarId) {
        try {
            SyncEventDao eventDao = new SyncEventDao(provider);
            // Same filter as getDirtyEvents plus a failure check bound to the values 0, 0, 400,
            // 403, 404. Example: a row with _sync_failure 2 and _sync_last_status 500 is returned;
            // one with _sync_failure 2 and status 404 is not; one with _sync_failure NULL or 0 is
            // returned whatever its status.
            return eventDao.query(provider, eventDao.getContentUri(), "calendar_id = ? AND "
                            + "_sync_dirty = ? AND (_sync_account IS NULL OR _sync_account = ?) AND (recurring_parent_id IS NULL OR (recurring_parent_id IS NOT NULL AND _sync_recurring_parent_id IS NOT NULL)) "
                            + "AND ((_sync_failure IS NULL OR _sync_failure = ?)"
                            + " OR (_sync_failure > ? AND _sync_last_status NOT IN (?,?,?)))",
                    SqlUtils.valuesToStringArray(calendarId, true, syncAccount, 0, 0, 400, 403, 404), null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 予定エントリ情報をIDで取得
     * @param provider {@link SyncAccountProvider}
     * @param syncId 同期ID
     * @param calendarId ID
     * @return {@link SyncEvent2}
     */
    public static SyncEvent2 getEventBySyncId(SyncAccountProvider provider, String syncId, long calendarId) {
        try {
            SyncEventDao eventDao = new SyncEventDao(provider);
            // The match is scoped to calendarId as well as syncId, so the same sync id in two
            // calendars resolves to different rows.
            return (SyncEvent2) eventDao.findFirst(provider, "calendar_id=? AND _sync_id=?",
                    SqlUtils.valuesToStringArray(calendarId, syncId), null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 予定エントリ情報をIDで取得
     * @param provider {@link SyncAccountProvider}
     * @param eventId 予定ID
     * @return {@link SyncEvent2}
     */
    public static SyncEvent2 getEventById(SyncAccountProvider provider, long eventId) {
        try {
            SyncEventDao eventDao = new SyncEventDao(provider);
            // Looks the row up by local primary key only, without a calendar or account condition.
            return (SyncEvent2) eventDao.findFirst(provider, "_id=?",
                    SqlUtils.valuesToStringArray(eventId), null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 予定の削除されたエントリ情報を取得
     * @param provider {@link SyncAccountProvider}
     * @param syncAccount 未同期のみ許可するアカウント
     * @param calendarSyncId 同期ID
     * @return {@link QuatefenContract.EventDeletion} のカーソル
     */
    public static EntityCursor<QuatefenContract.EventDeletion> getEventDeletions(SyncAccountProvider provider, String syncAccount, String calendarSyncId) {
        EventDeletionDao2 dao = new EventDeletionDao2(provider.getAccountName());
        try {
            // Matches deletions by the calendar's sync id, not the local calendar row id, and
            // keeps rows whose account is unset as well as those for syncAccount.
            return dao.query(provider, dao.getContentUri(),
                    "_sync_calendar_id=? AND (_sync_account=? OR _sync_account IS NULL)",
                    SqlUtils.valuesToStringArray(calendarSyncId, syncAccount), null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 予定を登録
     * @param provider {@link SyncAccountProvider}
     * @param event {@link SyncEvent2}
     */
    public static void insertEvent(SyncAccountProvider provider, SyncEvent2 event) {

        // バッチビルダ生成
        BatchBuilder batchBuilder = DaoManager.newBatch();

        //--------------------------------------------------
        // イベントを追加
        //--------------------------------------------------
        event.applyPhoto(true);
        // The event operation is queued first, so it sits at position 0 of the batch, the value
        // the back-reference maps below pair with event_id.
        batchBuilder.addRelatedFlag(new SyncEventDao(provider), event, true);

        //--------------------------------------------------
        // 内容を追加
        //--------------------------------------------------
        ContentValues backReference = new ContentValues();
        // Child rows inserted here take their event_id from batch position 0 instead of a known
        // row id, so they can be added in the same batch as a new event.
        backReference.put("event_id", 0);
        EventContentDao2 eventContentDao = new EventContentDao2(provider.getAccountName());
        // Three cases per content: stale contents are queued by id alone, contents with no rowId
        // are inserted with the back-reference, and the rest are queued against their existing
        // rowId.
        for (SyncEventContent content : event.contents) {
            if(content.stale){
                batchBuilder.addById(eventContentDao, content.rowId);

            } else if(null == content.rowId){
                batchBuilder.addRelatedValues(eventContentDao, content, backReference);

            } else {
                batchBuilder.addRelatedById(eventContentDao, content, content.rowId);
            }
        }

        //--------------------------------------------------
        // タグを追加
        //--------------------------------------------------
        ContentValues tagBackReference = new ContentValues();
        tagBackReference.put("event_id", 0);

        // タグを初期化
        EventTagDao2 tagDao = new EventTagDao2(provider.getAccountName());
        // When the event already has a rowId, its existing tags are queued for removal before the
        // current list is added, so the stored tags end up equal to event.tags; for a new event
        // there is nothing to remove.
        if (null != event.rowId) {
            batchBuilder.addEntityWhere(tagDao, "event_id=" + event.rowId, null);
        }

        // タグを追加
        for (EventTagBuilder tag : event.tags) {
            // Every tag is added as a new row; no tag keeps its old row id.
            batchBuilder.addRelatedValues(tagDao, tag, tagBackReference);
        }

        //--------------------------------------------------
        // リマインダーを追加
        //--------------------------------------------------
        ContentValues reminderBackReference = new ContentValues();
        reminderBackReference.put("event_id", 0);
        EventReminderDao2 reminderDao = new EventReminderDao2(provider.getAccountName());
        if (null != event.rowId) {
            // Reminders get the same treatment as tags: existing ones are queued for removal when
            // rowId is set, then every reminder in the list is added.
            batchBuilder.addEntityWhere(reminderDao, "event_id=" + event.rowId, null);
        }
        for (EventReminderConverter reminder : event.reminders) {
            batchBuilder.addRelatedValues(reminderDao, reminder, reminderBackReference);
        }

        // Nothing reaches the provider until this call; all operations queued above are applied
        // together.
        batchBuilder.applyBatch(provider, true);
    }

    /**
     * 予定を更新
     * @param provider {@link SyncAccountProvider}
     * @param event {@link SyncEvent2}
     */
    public static void updateEvent(SyncAccountProvider provider, SyncEvent2 event) {

        // バッチビルダ生成
        BatchBuilder batchBuilder = DaoManager.newBatch();
        Map<Long, Long> idMappings = new HashMap<Long, Long>();

        //--------------------------------------------------
        // イベントを更新
        //--------------------------------------------------
        event.applyPhoto(true);
        // Unlike insertEvent, this queues against the known event.rowId, so rowId must already be
        // set.
        batchBuilder.addRelatedById(new SyncEventDao(provider), event, event.rowId);

        //--------------------------------------------------
        // 内容を更新
        //--------------------------------------------------
        EventContentDao2 eventContentDao = new EventContentDao2(provider.getAccountName());
        for (SyncEventContent content : event.contents) {
            // Each content gets the parent id written directly, so new contents need no
            // back-reference here.
            content.eventId = event.rowId;
            if(content.stale){
                batchBuilder.addById(eventContentDao, content.rowId);

            } else if(null == content.rowId){
                // A content with no rowId is queued as a new row through addRelated, carrying the
                // eventId set just above.
                batchBuilder.addRelated(eventContentDao, content);

            } else {
                batchBuilder.addRelatedById(eventContentDao, content, content.rowId);
            }
        }

        //--------------------------------------------------
        // タグを更新
        //--------------------------------------------------
        EventTagDao2 eventTagDao = new EventTagDao2(provider.getAccountName());

        // 予定に紐づくタグを削除
        batchBuilder.addEntityWhere(eventTagDao, "event_id=?", SqlUtils.valuesToStringArray(event.rowId));

        // タグを追加
        for (EventTagBuilder tag : event.tags) {
            // Tags and reminders below are replaced wholesale: all rows with this event_id are
            // queued for removal, then every entry in the list is added with eventId set to the
            // event's row.
            tag.eventId = event.rowId;
            batchBuilder.addRelated(eventTagDao, tag);
        }

        //--------------------------------------------------
        // リマインダーを更新
        //--------------------------------------------------
        EventReminderDao2 eventReminderDao = new EventReminderDao2(provider.getAccountName());

        // 予定に紐づくリマインダーを削除
        batchBuilder.addEntityWhere(eventReminderDao, "event_id=?", SqlUtils.valuesToStringArray(event.rowId));

        // リマインダーを追加
        for (EventReminderConverter reminder : event.reminders) {
            reminder.eventId = event.rowId;
            batchBuilder.addRelated(eventReminderDao, reminder);
        }

        // Applies the event update and all child changes in one call, in the order they were
        // queued.
        batchBuilder.applyBatch(provider, true);

    }

    /**
     * 予定のものシンクIDを更新
     * @param provider {@link SyncAccountProvider}
     * @param eventId ID
     * @param syncId 同期ID
     */
    public static void updateEventSyncId(SyncAccountProvider provider, Long eventId, String syncId) {
        SyncEventDao eventDao = new SyncEventDao(provider);
        try {
            // Passes eventId and syncId to the DAO's recordFailure; the method holds no logic of
            // its own beyond wrapping RemoteException.
            eventDao.recordFailure(provider, eventId, syncId);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * イベント同期フィールドのひとつを適用します
     *
     * @param provider    {@link SyncAccountProvider}
     * @param rowId       予定ID
     * @param event       {@link Event}
     * @param accountName アカウント名
     */
    public static void applyServerEventFields(SyncAccountProvider provider, long rowId, Event event, String accountName) {
        SyncEventDao eventDao = new SyncEventDao(provider);
        try {
            // owner, creator and lastModifier must all be non-null on the server Event, since each
            // is dereferenced while building the values.
            ContentValues values = new ContentValues();
            values.put("owner_account", event.owner.account);
            values.put("owner_name", event.owner.name);
            values.put("owner_avatar", event.owner.avatar);
            values.put("owner_authn_id", event.owner.authnId);
            values.put("_sync_id", event.id);
            values.put("_sync_created", event.created);
            values.put("_sync_creator_account", event.creator.account);
            values.put("_sync_creator_name", event.creator.name);
            values.put("_sync_creator_avatar", event.creator.avatar);
            values.put("_sync_creator_authn_id", event.creator.authnId);
            values.put("_sync_last_modified", event.lastModified);
            values.put("_sync_last_modifier_account", event.lastModifier.account);
            values.put("_sync_last_modifier_name", event.lastModifier.name);
            values.put("_sync_last_modifier_avatar", event.lastModifier.avatar);
            values.put("_sync_last_modifier_authn_id", event.lastModifier.authnId);
            // Clearing _sync_dirty in the same update that stores the server ids means the row no
            // longer matches getDirtyEvents or getRetryableDirtyEvents afterwards.
            values.put("_sync_dirty", SqlUtils.booleanToInt(false));
            eventDao.update(provider, values, "_id=?",
                    SqlUtils.valuesToStringArray(rowId));
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 予定の削除フラグを削除
     * @param provider {@link SyncAccountProvider}
     * @param syncId 同期ID
     */
    public static void deleteEventDeletion(SyncAccountProvider provider, String syncId) {
        EventDeletionDao2 eventDeletionDao2 = new EventDeletionDao2(provider.getAccountName());
        try {
            // Removes every deletion row with this sync id; no calendar or account condition is
            // applied.
            eventDeletionDao2.delete(provider, "_sync_id=?", SqlUtils.valuesToStringArray(syncId));
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * IDで予定を削除
     * @param provider {@link SyncAccountProvider}
     * @param syncAccount アカウント名
     * @param syncId 同期ID
     */
    public static void deleteEventsBySyncId(SyncAccountProvider provider, String syncAccount, String syncId) {
        SyncEventDao eventDao = new SyncEventDao(provider);
        try {
            // Limited to rows whose _sync_account is syncAccount or unset, so another account's
            // copy with the same sync id is left in place.
            eventDao.delete(provider, eventDao.getContentUri(), "_sync_id=? AND (_sync_account=? OR _sync_account IS NULL)", SqlUtils.valuesToStringArray(syncId, syncAccount));
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 指定された種別のイベントを取得
     *
     * @param provider {@link SyncAccountProvider}
     * @param calendarId カレンダーID
     * @param contentTypes 種別
     * @return {@link SyncEvent2}のカーソル
     */
    public static EntityCursor<SyncEvent2> getEventsByContentTypes(SyncAccountProvider provider, long calendarId, String... contentTypes) {
        // An empty or null list would leave the IN clause with nothing to match, so at least one
        // type is required.
        if(null == contentTypes || contentTypes.length <= 0){
            throw new IllegalArgumentException("Require one or more contentTypes");
        }

        try {
            SyncEventDao eventDao = new SyncEventDao(provider);
            // The first two entries match the first two placeholders (calendar_id and
            // local_dirty); args is then handed to inClause with contentTypes, so whatever it adds
            // comes after them.
            final List<String> args = new ArrayList<String>();
            args.add(String.valueOf(calendarId));
            args.add(String.valueOf(SqlUtils.booleanToInt(true)));
            // Returns events of the calendar that own at least one content row whose local_dirty
            // is true, whose local_value is not NULL and whose type is one of contentTypes;
            // several matching contents for one event still yield that event once.
            return eventDao.query(provider, eventDao.getContentUri(),
                    "calendar_id=? AND _id IN (SELECT event_id FROM event_contents WHERE local_dirty=?"
                            + " AND local_value IS NOT NULL AND " + SqlUtils.inClause("event_contents.type", contentTypes, args)+ ")",
                    args.toArray(new String[args.size()]), null);
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 変更された予定情報を更新します
     *
     * @param provider {@link SyncAccountProvider}
     * @param event    {@link SyncEvent2}
     * @param operated 全予定情報
     */
    public static void updateEventContents(SyncAccountProvider provider, SyncEvent2 event, Collection<QuatefenContract.EventContent> operated) {
        BatchBuilder batchBuilder = DaoManager.newBatch();
        final EventContentDao2 eventContentDao = new EventContentDao2(provider.getAccountName());
        for (QuatefenContract.EventContent content : operated) {
            // Each element of operated must be a SyncEventContent with a non-null rowId, or the
            // cast or the equals call below throws.
            SyncEventContent syncEventContent = (SyncEventContent) content;
            // Clearing localDirty before queuing means the stored content row is written with the
            // flag off, so it drops out of getEventsByContentTypes.
            syncEventContent.localDirty = false;
            batchBuilder.addRelatedById(eventContentDao, syncEventContent, syncEventContent.rowId);

            // 更新したコンテンツを予定のコンテンツ一覧にも反映する
            if(null != event.contents){
                for(int i=0; i<event.contents.size(); i++){
                    if(syncEventContent.rowId.equals(event.contents.get(i).rowId)){
                        event.contents.set(i, syncEventContent);
                        break;
                    }
                }
            }
        }

        // 予定も更新する
        event.applyPhoto(true);
        final SyncEventDao eventDao = new SyncEventDao(provider);
        // syncDirty is set before the columns are queued. Only _sync_dirty and deco_photo_uri of
        // the event row are written.
        event.syncDirty = true;
        batchBuilder.addRelatedColumnsById(eventDao, event,
                Sets.newHashSet(new String[]{"_sync_dirty", "deco_photo_uri"}), event.rowId);

        // Applies the content updates and the event's two-column update together.
        batchBuilder.applyBatch(provider);
    }

    /**
     * 予定のアカウント名を取得
     *
     * @param operations {@link ContentOperations}
     * @param eventId    ID
     * @return アカウント名
     */
    public static String getEventSyncAccount(ContentOperations operations, long eventId) {
        try {
            // The filter is built by concatenation, which is possible here because eventId is a
            // long and can only produce a number.
            Cursor c = operations.query(
                    EventDao.CONTENT_URI,
                    EventDao.COLUMNS,
                    "_id=" + eventId, null, null);
            try {
                int keyIdx = c.getColumnIndex("_sync_account");
                // Returns null when no event has this id; a found row can still yield null if its
                // _sync_account is NULL.
                if (!c.moveToFirst()) {
                    // 該当なし
                    return null;
                }
                return c.getString(keyIdx);
            } finally {
                c.close();
            }
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }

    /**
     * 予定情報をIDで取得
     * @param provider {@link SyncAccountProvider}
     * @param syncId 同期ID
     * @param calendarId ID
     * @return 対応するID。該当なし場合は<code>null</code>
     */
    public static Long getEventIdBySyncId(SyncAccountProvider provider, String syncId, long calendarId) {
        SyncEventDao eventDao = new SyncEventDao(provider);
        try {
            Cursor c = eventDao.queryCursor(provider, "calendar_id=? AND _sync_id=?",
                    SqlUtils.valuesToStringArray(calendarId, syncId), null);
            try {
                // The cursor starts before the first row, so the first moveToNext lands on the
                // first match; null means no event in this calendar has the sync id.
                if(!c.moveToNext()){
                    return null;
                }
                int keyIdx = c.getColumnIndex("_id");
                // Only the first matching row is used, and a NULL _id also gives null, so callers
                // cannot tell that case from a missing row.
                return !c.isNull(keyIdx) ? Long.valueOf(c.getLong(keyIdx)) : null;
            } finally {
                c.close();
            }
        } catch (RemoteException e) {
            throw new QuatefenDbException(e);
        }
    }
}
