/*
 * Base Android ContentProvider that maps 64 URI patterns under one authority onto table DAOs and
 * runs reads, inserts, updates and deletes against one SQLite database. Subclasses supply the
 * UriMatcher, the DAO lookup, setup, the notification policy and the flush hook; onCreate
 * registers the patterns and opens the writable database. A standalone write runs in its own
 * transaction with its own access check. applyBatch instead marks the thread with a random token,
 * so the nested insert, update and delete calls join its single transaction. A changed flag and a
 * cached sync-adapter flag collect state across those calls, and flushChanges hands them to
 * onFlush once the transaction has ended.
 */
package com.quatefen.sdk_provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_db.CalendarDatabaseHelper2;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.Account;
import com.quatefen.sdk_db.QuatefenContract.CalendarDeletion;
import com.quatefen.sdk_db.QuatefenContract.CalendarExtendedProperty;
import com.quatefen.sdk_db.QuatefenContract.CalendarInvitation;
import com.quatefen.sdk_db.QuatefenContract.CalendarInvitationDeletion;
import com.quatefen.sdk_db.QuatefenContract.CalendarMetadata;
import com.quatefen.sdk_db.QuatefenContract.CalendarProperty;
import com.quatefen.sdk_db.QuatefenContract.CalendarSet;
import com.quatefen.sdk_db.QuatefenContract.CalendarSubSet;
import com.quatefen.sdk_db.QuatefenContract.CalendarSubSetTag;
import com.quatefen.sdk_db.QuatefenContract.CalendarSubscription;
import com.quatefen.sdk_db.QuatefenContract.CancelledEvent;
import com.quatefen.sdk_db.QuatefenContract.CancelledEventDeletion;
import com.quatefen.sdk_db.QuatefenContract.CooperationService;
import com.quatefen.sdk_db.QuatefenContract.CountdownEventInstance;
import com.quatefen.sdk_db.QuatefenContract.Event;
import com.quatefen.sdk_db.QuatefenContract.EventAlert;
import com.quatefen.sdk_db.QuatefenContract.EventContent;
import com.quatefen.sdk_db.QuatefenContract.EventContentExtendedProperty;
import com.quatefen.sdk_db.QuatefenContract.EventDeletion;
import com.quatefen.sdk_db.QuatefenContract.EventExtendedProperty;
import com.quatefen.sdk_db.QuatefenContract.EventHashTag;
import com.quatefen.sdk_db.QuatefenContract.EventInstance;
import com.quatefen.sdk_db.QuatefenContract.EventReminder;
import com.quatefen.sdk_db.QuatefenContract.EventTag;
import com.quatefen.sdk_db.QuatefenContract.ExternalResourceDeletion;
import com.quatefen.sdk_db.QuatefenContract.Notification;
import com.quatefen.sdk_db.QuatefenContract.PasonaCalendar;
import com.quatefen.sdk_db.QuatefenContract.PasonaEvent;
import com.quatefen.sdk_db.QuatefenContract.StrayCalendar;
import com.quatefen.sdk_db.QuatefenContract.ThirdpartyAccount;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.dao.base.TableDao;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * コンテンツプロバイダ抽象クラス。
 * 共通ロジックを吸収するために使用する。
 */
public abstract class AbstractContentProvider extends ContentProvider implements SQLiteTransactionListener {

	/**
	 * TAG
	 */
	protected final String tag = getClass().getSimpleName();
	/**
	 * デバッグモードフラグ
	 */
	protected final boolean debug = AppBuildConfig.debugEnabled;

	/**
	 * オーソリティ
	 */
	protected static final String authority = QuatefenContract.authority;

	/**
	 * データベースオブジェクト
	 */
	protected SQLiteOpenHelper dbHelper;

	/**
	 * SQLiteDatabase
	 */
	protected SQLiteDatabase database;

	/**
	 * URIのマッチングロジック。
	 *
	 * @return URIのマッチングロジックオブジェクト
	 */
	protected abstract UriMatcher getUriMatcher();

	/**
	 * プロバイダのセットアップ処理。
	 * DB使用前に必要がプロバイダ初期化処理を行う。
	 */
	protected abstract void onSetup();

	/**
	 * スキーマが設定済みかどうか判定する。
	 * 1レコードでもURIマッチングを設定済みの場合は、trueを返却する。
	 *
	 * @return true:スキーマ設定済み false:スキーマ未設定
	 */
	protected abstract boolean isSchemaReady();

	/**
	 * Registers the URI patterns only when isSchemaReady reports none yet, then opens the shared
	 * database. Returns true even when opening the database throws: the exception is only printed
	 * and the database field stays null until a write path fetches the database again.
	 */
	@Override
	public boolean onCreate() {
		// This first, unsynchronized check lets later calls skip the lock once the patterns are in
		// place.
		if (!isSchemaReady()) {
			synchronized (this) {
				// Checked again under the lock because another thread may have added the patterns
				// between the two checks, and adding them twice would register every pattern
				// twice.
				if (!isSchemaReady()) {
					addUris(getUriMatcher());
				}
				// onSetup runs under the lock whenever the first check saw no patterns, even if
				// the recheck then found them added, so it has to tolerate running after another
				// thread's registration.
				onSetup();
			}
		}
		// The helper comes from a static accessor, so the query path and the write paths all go
		// through whatever instance it returns.
		dbHelper = CalendarDatabaseHelper2.getInstance(getContext());
		try {
			// Opened eagerly here, but insert, update, delete and applyBatch each fetch the
			// writable database again before their transaction, so a failure at this point is
			// tried once more on the first write.
			database = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			// Only printed; creation still reports success to the platform.
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns null for every URI, so no MIME type is given for any of the patterns registered
	 * below.
	 */
	@Override
	public String getType(final Uri uri) {
		return null;
	}

	/**
	 * オーソリティの取得
	 *
	 * @return オーソリティ文字列
	 */
	protected String getAuthority() {
		// addUris reads the authority through this method, so an override changes the authority
		// that every pattern is registered under.
		return authority;
	}

	/**
	 * URIマッチャーにデータ取得処理に必要なURIを追加する。
	 *
	 * @param matcher
	 *            マッチャーオブジェクト
	 */
	protected void addUris(final UriMatcher matcher) {
		// This local shadows the static field, so an override of getAuthority takes effect for
		// every pattern below.
		final String authority = getAuthority();

		matcher.addURI(authority, "calendar", 1);
		matcher.addURI(authority, "calendar/#", 2);
		// Codes 63 and 64 are registered beside the calendar pair even though they are numbered
		// after every other code. The switches below dispatch on the code, and the literal paths
		// never overlap, so their place in this sequence has no effect.
		matcher.addURI(authority, "pasona_calendar", 63);
		matcher.addURI(authority, "pasona_calendar/#", 64);

		// From here on, each collection code is odd and its item code is the next even number, up
		// to 60.
		matcher.addURI(authority, "calendarsubscription", 3);
		matcher.addURI(authority, "calendarsubscription/#", 4);

		matcher.addURI(authority, "straycalendar", 5);
		matcher.addURI(authority, "straycalendar/#", 6);

		matcher.addURI(authority, "calendarset", 7);
		matcher.addURI(authority, "calendarset/#", 8);

		matcher.addURI(authority, "calendarsubset", 9);
		matcher.addURI(authority, "calendarsubset/#", 10);

		matcher.addURI(authority, "calendarsubsettag", 11);
		matcher.addURI(authority, "calendarsubsettag/#", 12);

		matcher.addURI(authority, "calendarinvitation", 13);
		matcher.addURI(authority, "calendarinvitation/#", 14);

		matcher.addURI(authority, "notification", 15);
		matcher.addURI(authority, "notification/#", 16);

		matcher.addURI(authority, "event", 17);
		matcher.addURI(authority, "event/#", 18);
		// Codes 61 and 62 sit beside the event pair in the same way as 63 and 64 sit beside the
		// calendar pair.
		matcher.addURI(authority, "pasona_event", 61);
		matcher.addURI(authority, "pasona_event/#", 62);

		matcher.addURI(authority, "eventcontent", 19);
		matcher.addURI(authority, "eventcontent/#", 20);

		matcher.addURI(authority, "eventtag", 21);
		matcher.addURI(authority, "eventtag/#", 22);

		matcher.addURI(authority, "eventhashtag", 23);
		matcher.addURI(authority, "eventhashtag/#", 24);

		matcher.addURI(authority, "cancelledevent", 25);
		matcher.addURI(authority, "cancelledevent/#", 26);

		matcher.addURI(authority, "eventreminder", 27);
		matcher.addURI(authority, "eventreminder/#", 28);

		matcher.addURI(authority, "eventalert", 29);
		matcher.addURI(authority, "eventalert/#", 30);

		// eventinstance and countdowneventinstance are separate literal paths, so neither pattern
		// can capture the other's URIs.
		matcher.addURI(authority, "eventinstance", 31);
		matcher.addURI(authority, "eventinstance/#", 32);

		matcher.addURI(authority, "countdowneventinstance", 33);
		matcher.addURI(authority, "countdowneventinstance/#", 34);

		// The five deletion tables get the same collection and item patterns as the data tables.
		matcher.addURI(authority, "calendardeletion", 35);
		matcher.addURI(authority, "calendardeletion/#", 36);

		matcher.addURI(authority, "calendarinvitationdeletion", 37);
		matcher.addURI(authority, "calendarinvitationdeletion/#", 38);

		matcher.addURI(authority, "eventdeletion", 39);
		matcher.addURI(authority, "eventdeletion/#", 40);

		matcher.addURI(authority, "cancelledeventdeletion", 41);
		matcher.addURI(authority, "cancelledeventdeletion/#", 42);

		matcher.addURI(authority, "externalresourcedeletion", 43);
		matcher.addURI(authority, "externalresourcedeletion/#", 44);

		matcher.addURI(authority, "account", 45);
		matcher.addURI(authority, "account/#", 46);

		matcher.addURI(authority, "cooperationservice", 47);
		matcher.addURI(authority, "cooperationservice/#", 48);

		matcher.addURI(authority, "thirdpartyaccount", 49);
		matcher.addURI(authority, "thirdpartyaccount/#", 50);

		matcher.addURI(authority, "calendarmetadata", 51);
		matcher.addURI(authority, "calendarmetadata/#", 52);

		matcher.addURI(authority, "calendarproperty", 53);
		matcher.addURI(authority, "calendarproperty/#", 54);

		matcher.addURI(authority, "calendarextendedproperty", 55);
		matcher.addURI(authority, "calendarextendedproperty/#", 56);

		matcher.addURI(authority, "eventextendedproperty", 57);
		matcher.addURI(authority, "eventextendedproperty/#", 58);

		matcher.addURI(authority, "eventcontentextendedproperty", 59);
		// Last pattern added. Any URI that matches none of these makes matchUri return
		// UriMatcher.NO_MATCH (-1): queryUri and insertRow throw for it, while updateRows and
		// deleteRows return -1.
		matcher.addURI(authority, "eventcontentextendedproperty/#", 60);
	}

	/**
	 * データ取得処理を行う。
	 */
	@Override
	public final Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {

		// アクセスチェック
		checkAccess(uri, Binder.getCallingPid());

		// checkAccess runs before this point, while Binder still reports the caller's process.
		// Clearing the identity makes the DAO work run as this process, and the finally block
		// restores the caller even when queryUri throws.
		final long identity = Binder.clearCallingIdentity();
		try {
			// queryUri itself performs no access check, so this final method is the path that
			// applies checkAccess to reads.
			return queryUri(uri, projection, selection, selectionArgs, sortOrder);
		} finally {
			// Must run on every exit path; otherwise the thread would keep this process's identity
			// for the rest of the Binder call.
			Binder.restoreCallingIdentity(identity);
		}
	}

	/**
	 * データ取得処理を行う。
	 */
	public Cursor queryUri(final Uri uri, final String[] projection, final String selection,
					 final String[] selectionArgs, final String sortOrder) {

		// Takes the database from the helper instead of the shared field, so reads neither depend
		// on nor reassign the field that the write paths set.
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Collection codes hand selection, selectionArgs and sortOrder to the DAO unchanged. Item
		// codes narrow the read to the row id taken from the last URI segment.
		switch (matchUri(uri)) {
		// calendar (code 1): reads the whole table; a null selection reaches the DAO as null, and
		// sortOrder passes through unchanged.
		case 1: {
		    final TableDao<QuatefenContract.Calendar> dao = getDao(QuatefenContract.Calendar.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// Code 63: a collection read handled exactly like calendar, through its own DAO.
		case 63: {
			final TableDao<PasonaCalendar> dao = getDao(PasonaCalendar.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// calendar/# (code 2): reads one row by the URI's id, optionally narrowed further by the
		// caller's selection.
		case 2: {
			final TableDao<QuatefenContract.Calendar> dao = getDao(QuatefenContract.Calendar.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			// The id becomes the first bound argument because '_id=?' comes first in the WHERE
			// text; the caller's arguments have to follow in the order of their placeholders in
			// selection.
			args.add(String.valueOf(id));
			final String where;
			// The caller's selection is wrapped in parentheses so that an OR inside it cannot
			// widen the match past the id. Example: calendar/42 with 'a=? OR b=?' and ['x','y']
			// gives '_id=? AND (a=? OR b=?)' bound to ['42','x','y'].
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				// Null or empty selectionArgs add nothing, which leaves only the id argument.
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			// With an empty selection, any selectionArgs the caller passed are dropped, because
			// the WHERE text then has exactly one placeholder.
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// Code 64: an item read with the same id-first binding as calendar/#; for example id 3
		// with no selection runs '_id=?' with ['3'].
		case 64: {
			final TableDao<PasonaCalendar> dao = getDao(PasonaCalendar.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// calendarsubscription (code 3): reads the whole table with no id filter.
		case 3: {
			final TableDao<CalendarSubscription> dao = getDao(CalendarSubscription.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// calendarsubscription/# (code 4): id-first binding; for example /9 with 'x=?' and ['a']
		// is bound to ['9','a'].
		case 4: {
			final TableDao<CalendarSubscription> dao = getDao(CalendarSubscription.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// straycalendar (code 5): reads the whole table through its DAO.
		case 5: {
			final TableDao<StrayCalendar> dao = getDao(StrayCalendar.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// straycalendar/# (code 6): reads one row, and the id is always the first bound argument.
		case 6: {
			final TableDao<StrayCalendar> dao = getDao(StrayCalendar.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// calendarset (code 7): an unfiltered read that passes the caller's clauses through.
		case 7: {
			final TableDao<CalendarSet> dao = getDao(CalendarSet.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// calendarset/# (code 8): reads a row by id; with an empty selection, any selectionArgs
		// are ignored.
		case 8: {
			final TableDao<CalendarSet> dao = getDao(CalendarSet.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// calendarsubset (code 9): reads the whole table.
		case 9: {
			final TableDao<CalendarSubSet> dao = getDao(CalendarSubSet.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// calendarsubset/# (code 10): for example /11 with no selection gives '_id=?' bound to
		// ['11'].
		case 10: {
			final TableDao<CalendarSubSet> dao = getDao(CalendarSubSet.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// calendarsubsettag (code 11): reads the whole table.
		case 11: {
			final TableDao<CalendarSubSetTag> dao = getDao(CalendarSubSetTag.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// calendarsubsettag/# (code 12): reads a row by id, with the caller's selection added
		// inside parentheses.
		case 12: {
			final TableDao<CalendarSubSetTag> dao = getDao(CalendarSubSetTag.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// calendarinvitation (code 13): reads the whole table.
		case 13: {
			final TableDao<CalendarInvitation> dao = getDao(CalendarInvitation.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// calendarinvitation/# (code 14): reads a row by id, with the caller's arguments appended
		// after the id.
		case 14: {
			final TableDao<CalendarInvitation> dao = getDao(CalendarInvitation.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// notification (code 15): reads the whole table.
		case 15: {
			final TableDao<Notification> dao = getDao(Notification.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// notification/# (code 16): for example /2 with 'c=?' and ['0'] gives '_id=? AND (c=?)'
		// bound to ['2','0'].
		case 16: {
			final TableDao<Notification> dao = getDao(Notification.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// event (code 17): reads the whole table.
		case 17: {
			final TableDao<Event> dao = getDao(Event.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// Code 61: a collection read beside event, passed through unchanged.
		case 61: {
			final TableDao<PasonaEvent> dao = getDao(PasonaEvent.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// event/# (code 18): reads a row by id, with an optional extra selection.
		case 18: {
			final TableDao<Event> dao = getDao(Event.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// Code 62: an item read with the same id-first binding as event/#.
		case 62: {
			final TableDao<PasonaEvent> dao = getDao(PasonaEvent.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// eventcontent (code 19): reads the whole table.
		case 19: {
			final TableDao<EventContent> dao = getDao(EventContent.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// eventcontent/# (code 20): reads a row by id.
		case 20: {
			final TableDao<EventContent> dao = getDao(EventContent.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// eventtag (code 21): reads the whole table.
		case 21: {
			final TableDao<EventTag> dao = getDao(EventTag.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// eventtag/# (code 22): reads a row by id, with the caller's arguments after the id.
		case 22: {
			final TableDao<EventTag> dao = getDao(EventTag.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// eventhashtag (code 23): reads the whole table.
		case 23: {
			final TableDao<EventHashTag> dao = getDao(EventHashTag.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// eventhashtag/# (code 24): reads a row by id.
		case 24: {
			final TableDao<EventHashTag> dao = getDao(EventHashTag.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// cancelledevent (code 25): reads the whole table.
		case 25: {
			final TableDao<CancelledEvent> dao = getDao(CancelledEvent.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// cancelledevent/# (code 26): reads a row by id.
		case 26: {
			final TableDao<CancelledEvent> dao = getDao(CancelledEvent.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// eventreminder (code 27): reads the whole table.
		case 27: {
			final TableDao<EventReminder> dao = getDao(EventReminder.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// eventreminder/# (code 28): reads a row by id.
		case 28: {
			final TableDao<EventReminder> dao = getDao(EventReminder.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// eventalert (code 29): reads the whole table.
		case 29: {
			final TableDao<EventAlert> dao = getDao(EventAlert.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// eventalert/# (code 30): reads a row by id.
		case 30: {
			final TableDao<EventAlert> dao = getDao(EventAlert.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// eventinstance (code 31): reads the whole table.
		case 31: {
			final TableDao<EventInstance> dao = getDao(EventInstance.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// eventinstance/# (code 32): reads a row by id.
		case 32: {
			final TableDao<EventInstance> dao = getDao(EventInstance.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// countdowneventinstance (code 33): reads the whole table.
		case 33: {
			final TableDao<CountdownEventInstance> dao = getDao(CountdownEventInstance.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// countdowneventinstance/# (code 34): reads a row by id.
		case 34: {
			final TableDao<CountdownEventInstance> dao = getDao(CountdownEventInstance.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// calendardeletion (code 35): reads the whole table.
		case 35: {
			final TableDao<CalendarDeletion> dao = getDao(CalendarDeletion.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// calendardeletion/# (code 36): reads a row by id.
		case 36: {
			final TableDao<CalendarDeletion> dao = getDao(CalendarDeletion.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// calendarinvitationdeletion (code 37): reads the whole table.
		case 37: {
			final TableDao<CalendarInvitationDeletion> dao = getDao(CalendarInvitationDeletion.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// calendarinvitationdeletion/# (code 38): reads a row by id.
		case 38: {
			final TableDao<CalendarInvitationDeletion> dao = getDao(CalendarInvitationDeletion.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// eventdeletion (code 39): reads the whole table.
		case 39: {
			final TableDao<EventDeletion> dao = getDao(EventDeletion.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// eventdeletion/# (code 40): reads a row by id.
		case 40: {
			final TableDao<EventDeletion> dao = getDao(EventDeletion.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// cancelledeventdeletion (code 41): reads the whole table.
		case 41: {
			final TableDao<CancelledEventDeletion> dao = getDao(CancelledEventDeletion.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// cancelledeventdeletion/# (code 42): reads a row by id.
		case 42: {
			final TableDao<CancelledEventDeletion> dao = getDao(CancelledEventDeletion.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// externalresourcedeletion (code 43): reads the whole table.
		case 43: {
			final TableDao<ExternalResourceDeletion> dao = getDao(ExternalResourceDeletion.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// externalresourcedeletion/# (code 44): reads a row by id.
		case 44: {
			final TableDao<ExternalResourceDeletion> dao = getDao(ExternalResourceDeletion.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// account (code 45): reads the whole table.
		case 45: {
			final TableDao<Account> dao = getDao(Account.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// account/# (code 46): reads a row by id.
		case 46: {
			final TableDao<Account> dao = getDao(Account.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// cooperationservice (code 47): reads the whole table.
		case 47: {
			final TableDao<CooperationService> dao = getDao(CooperationService.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// cooperationservice/# (code 48): reads a row by id.
		case 48: {
			final TableDao<CooperationService> dao = getDao(CooperationService.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// thirdpartyaccount (code 49): reads the whole table.
		case 49: {
			final TableDao<ThirdpartyAccount> dao = getDao(ThirdpartyAccount.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// thirdpartyaccount/# (code 50): reads a row by id.
		case 50: {
			final TableDao<ThirdpartyAccount> dao = getDao(ThirdpartyAccount.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// calendarmetadata (code 51): reads the whole table.
		case 51: {
			final TableDao<CalendarMetadata> dao = getDao(CalendarMetadata.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// calendarmetadata/# (code 52): reads a row by id.
		case 52: {
			final TableDao<CalendarMetadata> dao = getDao(CalendarMetadata.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// calendarproperty (code 53): reads the whole table.
		case 53: {
			final TableDao<CalendarProperty> dao = getDao(CalendarProperty.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// calendarproperty/# (code 54): reads a row by id.
		case 54: {
			final TableDao<CalendarProperty> dao = getDao(CalendarProperty.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// calendarextendedproperty (code 55): reads the whole table.
		case 55: {
			final TableDao<CalendarExtendedProperty> dao = getDao(CalendarExtendedProperty.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// calendarextendedproperty/# (code 56): reads a row by id.
		case 56: {
			final TableDao<CalendarExtendedProperty> dao = getDao(CalendarExtendedProperty.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// eventextendedproperty (code 57): reads the whole table.
		case 57: {
			final TableDao<EventExtendedProperty> dao = getDao(EventExtendedProperty.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// eventextendedproperty/# (code 58): reads a row by id.
		case 58: {
			final TableDao<EventExtendedProperty> dao = getDao(EventExtendedProperty.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// eventcontentextendedproperty (code 59): reads the whole table.
		case 59: {
			final TableDao<EventContentExtendedProperty> dao = getDao(EventContentExtendedProperty.class);
			return dao.rawQuery(db, selection, selectionArgs, null, null, sortOrder);
		}
		// eventcontentextendedproperty/# (code 60): reads a row by id.
		case 60: {
			final TableDao<EventContentExtendedProperty> dao = getDao(EventContentExtendedProperty.class);

			// URIからIDを取り出す
			final long id = ContentUris.parseId(uri);

			// WHEREに条件を追加する
			final List<String> args = new ArrayList<>();
			args.add(String.valueOf(id));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			// Like every branch here, this returns the DAO's cursor directly, so closing it is up
			// to the caller.
			return dao.rawQuery(db, where, args.toArray(new String[args.size()]), null, null, sortOrder);
		}
		// Reached for NO_MATCH (-1) and for any code without a branch. The exception reaches the
		// caller after query has restored the calling identity.
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
	}

	/**
	 * Inserts one row and returns its URI, or null when the DAO reports a negative id.
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		// A batch token on this thread means applyBatch already holds the transaction, has checked
		// access and will flush, so this call only does the row work.
		final boolean inBatch = isInBatch();
		// Read before the transaction begins. onBegin then clears the cached flag, so a standalone
		// insert relies on this local value for its notify decision.
		final boolean syncAdapter = isSyncAdapter(uri);

		if (!inBatch) {
			// アクセスチェック
			checkAccess(uri, Binder.getCallingPid());

			// Fetched again on every standalone write, so the shared field is set even if onCreate
			// could not open the database.
			database = dbHelper.getWritableDatabase();

			// Passing this provider as the listener routes the transaction's begin and commit to
			// onBegin and onCommit, and a rollback to onRollback.
			database.beginTransactionWithListener(this);
			// Cleared only after checkAccess, so the check still saw the caller; the DAO work and
			// change notifications then run as this process.
			final long identity = Binder.clearCallingIdentity();
			final Uri result;
			try {
				result = insertRow(uri, values, syncAdapter);
				// A null result means the insert failed, so the changed flag keeps its earlier
				// value.
				if (result != null) {
					changed = true;
				}
				// Marked successful only after insertRow returns. If it throws, endTransaction in
				// the finally block rolls the insert back and the exception propagates before
				// flushChanges.
				database.setTransactionSuccessful();
			} finally {
				Binder.restoreCallingIdentity(identity);
				// Identity is restored before the transaction ends, and both steps run even when
				// insertRow throws.
				database.endTransaction();
			}
			// Flushes after the commit. Listeners are told only when the call is not from a sync
			// adapter and the subclass's shouldNotify accepts the URI; for example, an insert with
			// caller_is_syncadapter=true flushes with notify false.
			flushChanges(!syncAdapter && shouldNotify(uri));
			return result;
		} else {
			// Inside a batch, the enclosing applyBatch supplies the transaction, the access check
			// and the flush; only the changed flag is recorded here.
			final Uri result = insertRow(uri, values, syncAdapter);
			if (result != null) {
				changed = true;
			}
			return result;
		}
	}

	/**
	 * Updates matching rows and returns the count, or -1 when updateRows has no branch for the
	 * URI.
	 */
	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		// True only on the thread currently running applyBatch.
		final boolean inBatch = isInBatch();
		// The local value decides notification, because the transaction's onBegin clears the
		// cached copy right afterwards.
		final boolean syncAdapter = isSyncAdapter(uri);

		// Standalone path: access check, its own transaction, then a flush after commit.
		if (!inBatch) {
			// アクセスチェック
			checkAccess(uri, Binder.getCallingPid());

			// Refreshes the shared field that updateRows writes through.
			database = dbHelper.getWritableDatabase();

			// Begins the transaction with this provider as its listener.
			database.beginTransactionWithListener(this);
			// Cleared after the access check, so the update runs under this process's identity.
			final long identity = Binder.clearCallingIdentity();
			final int result;
			try {
				result = updateRows(uri, values, selection, selectionArgs, syncAdapter);
				// Only a positive count marks a change. Zero rows, and the -1 returned for an
				// unmatched URI, leave the flag alone.
				if (result > 0) {
					changed = true;
				}
				// Skipped when updateRows throws, so endTransaction then rolls back.
				database.setTransactionSuccessful();
			} finally {
				Binder.restoreCallingIdentity(identity);
				// Ending the transaction commits here, or rolls back when setTransactionSuccessful
				// was not reached.
				database.endTransaction();
			}
			// Same notify rule as insert: no sync adapter, and shouldNotify accepts the URI.
			flushChanges(!syncAdapter && shouldNotify(uri));
			return result;
		} else {
			// Batched path; applyBatch flushes once after all of its operations.
			final int result = updateRows(uri, values, selection, selectionArgs, syncAdapter);
			if (result > 0) {
				changed = true;
			}
			return result;
		}
	}

	/**
	 * Deletes matching rows and returns the count, or -1 when deleteRows has no branch for the
	 * URI.
	 */
	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		// Decides between the standalone path and the batched path.
		final boolean inBatch = isInBatch();
		// Parsed from caller_is_syncadapter before onBegin clears the cached copy.
		final boolean syncAdapter = isSyncAdapter(uri);

		// The standalone path checks access for this URI alone.
		if (!inBatch) {
			// アクセスチェック
			checkAccess(uri, Binder.getCallingPid());

			// Keeps the shared field pointing at the database that this transaction opens.
			database = dbHelper.getWritableDatabase();

			// onBegin fires here and resets the cached sync-adapter flag.
			database.beginTransactionWithListener(this);
			// The delete runs as this process from here until the finally block.
			final long identity = Binder.clearCallingIdentity();
			final int result;
			try {
				result = deleteRows(uri, selection, selectionArgs, syncAdapter);
				// deleteRows returns -1 for a URI without a branch; it is passed back to the
				// caller unchanged and does not set the flag.
				if (result > 0) {
					changed = true;
				}
				// Commits only when deleteRows returned normally.
				database.setTransactionSuccessful();
			} finally {
				Binder.restoreCallingIdentity(identity);
				// Rolls back if deleteRows threw before setTransactionSuccessful.
				database.endTransaction();
			}
			// Runs only after a normal return; an exception skips the flush.
			flushChanges(!syncAdapter && shouldNotify(uri));
			return result;
		} else {
			// Within applyBatch, no access check or transaction of its own.
			final int result = deleteRows(uri, selection, selectionArgs, syncAdapter);
			if (result > 0) {
				changed = true;
			}
			return result;
		}
	}

	/**
	 * Picks the DAO for the matched code and inserts values. For a non-negative id it notifies
	 * observers of the request URI at once, before the surrounding transaction commits, and
	 * returns that URI with the id appended; otherwise it returns null.
	 */
	protected Uri insertRow(final Uri uri, final ContentValues values, final boolean syncAdapter) {
		final Uri resultUri;
		long id = -1;

		// Unlike updateRows and deleteRows, an unmatched code throws IllegalArgumentException
		// here.
		switch (matchUri(uri)) {
		case 1: {
			final TableDao<QuatefenContract.Calendar> dao = getDao(QuatefenContract.Calendar.class);
			id = dao.insert(database, values);
			// A negative id is taken as failure and yields a null result URI, with no
			// notification.
			if (id >= 0) {
				// A null observer excludes no one, so every observer registered for this URI is
				// told, even inside a transaction that may later roll back.
				getContext().getContentResolver().notifyChange(uri, null);
				// buildUpon appends the id as one more path segment after the request URI.
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendar/# (code 2): inserts the row under the id given in the URI.
		case 2: {
			final TableDao<QuatefenContract.Calendar> dao = getDao(QuatefenContract.Calendar.class);
			// put replaces any '_id' already in values, so the URI's id wins; it writes into the
			// caller's ContentValues, which keep the '_id' afterwards.
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarsubscription (code 3): inserts values as given.
		case 3: {
			final TableDao<CalendarSubscription> dao = getDao(CalendarSubscription.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarsubscription/# (code 4): '_id' is set from the URI before inserting.
		case 4: {
			final TableDao<CalendarSubscription> dao = getDao(CalendarSubscription.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// straycalendar (code 5): inserts values as given.
		case 5: {
			final TableDao<StrayCalendar> dao = getDao(StrayCalendar.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// straycalendar/# (code 6): '_id' is set from the URI.
		case 6: {
			final TableDao<StrayCalendar> dao = getDao(StrayCalendar.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarset (code 7): inserts values as given.
		case 7: {
			final TableDao<CalendarSet> dao = getDao(CalendarSet.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarset/# (code 8): '_id' is set from the URI.
		case 8: {
			final TableDao<CalendarSet> dao = getDao(CalendarSet.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarsubset (code 9): inserts values as given.
		case 9: {
			final TableDao<CalendarSubSet> dao = getDao(CalendarSubSet.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarsubset/# (code 10): '_id' is set from the URI.
		case 10: {
			final TableDao<CalendarSubSet> dao = getDao(CalendarSubSet.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarsubsettag (code 11): inserts values as given.
		case 11: {
			final TableDao<CalendarSubSetTag> dao = getDao(CalendarSubSetTag.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarsubsettag/# (code 12): '_id' is set from the URI.
		case 12: {
			final TableDao<CalendarSubSetTag> dao = getDao(CalendarSubSetTag.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarinvitation (code 13): inserts values as given.
		case 13: {
			final TableDao<CalendarInvitation> dao = getDao(CalendarInvitation.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarinvitation/# (code 14): '_id' is set from the URI.
		case 14: {
			final TableDao<CalendarInvitation> dao = getDao(CalendarInvitation.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// notification (code 15): inserts values as given.
		case 15: {
			final TableDao<Notification> dao = getDao(Notification.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// notification/# (code 16): '_id' is set from the URI.
		case 16: {
			final TableDao<Notification> dao = getDao(Notification.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		case 17: {
			final TableDao<Event> dao = getDao(Event.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// event/# (code 18): '_id' is set from the URI.
		case 18: {
			final TableDao<Event> dao = getDao(Event.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventcontent (code 19): inserts values as given.
		case 19: {
			final TableDao<EventContent> dao = getDao(EventContent.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventcontent/# (code 20): '_id' is set from the URI.
		case 20: {
			final TableDao<EventContent> dao = getDao(EventContent.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventtag (code 21): inserts values as given.
		case 21: {
			final TableDao<EventTag> dao = getDao(EventTag.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventtag/# (code 22): '_id' is set from the URI.
		case 22: {
			final TableDao<EventTag> dao = getDao(EventTag.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventhashtag (code 23): inserts values as given.
		case 23: {
			final TableDao<EventHashTag> dao = getDao(EventHashTag.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventhashtag/# (code 24): '_id' is set from the URI.
		case 24: {
			final TableDao<EventHashTag> dao = getDao(EventHashTag.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// cancelledevent (code 25): inserts values as given.
		case 25: {
			final TableDao<CancelledEvent> dao = getDao(CancelledEvent.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// cancelledevent/# (code 26): '_id' is set from the URI.
		case 26: {
			final TableDao<CancelledEvent> dao = getDao(CancelledEvent.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventreminder (code 27): inserts values as given.
		case 27: {
			final TableDao<EventReminder> dao = getDao(EventReminder.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventreminder/# (code 28): '_id' is set from the URI.
		case 28: {
			final TableDao<EventReminder> dao = getDao(EventReminder.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventalert (code 29): inserts values as given.
		case 29: {
			final TableDao<EventAlert> dao = getDao(EventAlert.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventalert/# (code 30): '_id' is set from the URI.
		case 30: {
			final TableDao<EventAlert> dao = getDao(EventAlert.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventinstance (code 31): inserts values as given.
		case 31: {
			final TableDao<EventInstance> dao = getDao(EventInstance.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventinstance/# (code 32): '_id' is set from the URI.
		case 32: {
			final TableDao<EventInstance> dao = getDao(EventInstance.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// countdowneventinstance (code 33): inserts values as given.
		case 33: {
			final TableDao<CountdownEventInstance> dao = getDao(CountdownEventInstance.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// countdowneventinstance/# (code 34): '_id' is set from the URI.
		case 34: {
			final TableDao<CountdownEventInstance> dao = getDao(CountdownEventInstance.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendardeletion (code 35): inserts values as given.
		case 35: {
			final TableDao<CalendarDeletion> dao = getDao(CalendarDeletion.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendardeletion/# (code 36): '_id' is set from the URI.
		case 36: {
			final TableDao<CalendarDeletion> dao = getDao(CalendarDeletion.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarinvitationdeletion (code 37): inserts values as given.
		case 37: {
			final TableDao<CalendarInvitationDeletion> dao = getDao(CalendarInvitationDeletion.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarinvitationdeletion/# (code 38): '_id' is set from the URI.
		case 38: {
			final TableDao<CalendarInvitationDeletion> dao = getDao(CalendarInvitationDeletion.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventdeletion (code 39): inserts values as given.
		case 39: {
			final TableDao<EventDeletion> dao = getDao(EventDeletion.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventdeletion/# (code 40): '_id' is set from the URI.
		case 40: {
			final TableDao<EventDeletion> dao = getDao(EventDeletion.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// cancelledeventdeletion (code 41): inserts values as given.
		case 41: {
			final TableDao<CancelledEventDeletion> dao = getDao(CancelledEventDeletion.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// cancelledeventdeletion/# (code 42): '_id' is set from the URI.
		case 42: {
			final TableDao<CancelledEventDeletion> dao = getDao(CancelledEventDeletion.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// externalresourcedeletion (code 43): inserts values as given.
		case 43: {
			final TableDao<ExternalResourceDeletion> dao = getDao(ExternalResourceDeletion.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// externalresourcedeletion/# (code 44): '_id' is set from the URI.
		case 44: {
			final TableDao<ExternalResourceDeletion> dao = getDao(ExternalResourceDeletion.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// account (code 45): inserts values as given.
		case 45: {
			final TableDao<Account> dao = getDao(Account.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// account/# (code 46): '_id' is set from the URI.
		case 46: {
			final TableDao<Account> dao = getDao(Account.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// cooperationservice (code 47): inserts values as given.
		case 47: {
			final TableDao<CooperationService> dao = getDao(CooperationService.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// cooperationservice/# (code 48): '_id' is set from the URI.
		case 48: {
			final TableDao<CooperationService> dao = getDao(CooperationService.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// thirdpartyaccount (code 49): inserts values as given.
		case 49: {
			final TableDao<ThirdpartyAccount> dao = getDao(ThirdpartyAccount.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// thirdpartyaccount/# (code 50): '_id' is set from the URI.
		case 50: {
			final TableDao<ThirdpartyAccount> dao = getDao(ThirdpartyAccount.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarmetadata (code 51): inserts values as given.
		case 51: {
			final TableDao<CalendarMetadata> dao = getDao(CalendarMetadata.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarmetadata/# (code 52): '_id' is set from the URI.
		case 52: {
			final TableDao<CalendarMetadata> dao = getDao(CalendarMetadata.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarproperty (code 53): inserts values as given.
		case 53: {
			final TableDao<CalendarProperty> dao = getDao(CalendarProperty.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarproperty/# (code 54): '_id' is set from the URI.
		case 54: {
			final TableDao<CalendarProperty> dao = getDao(CalendarProperty.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarextendedproperty (code 55): inserts values as given.
		case 55: {
			final TableDao<CalendarExtendedProperty> dao = getDao(CalendarExtendedProperty.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// calendarextendedproperty/# (code 56): '_id' is set from the URI.
		case 56: {
			final TableDao<CalendarExtendedProperty> dao = getDao(CalendarExtendedProperty.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventextendedproperty (code 57): inserts values as given.
		case 57: {
			final TableDao<EventExtendedProperty> dao = getDao(EventExtendedProperty.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventextendedproperty/# (code 58): '_id' is set from the URI.
		case 58: {
			final TableDao<EventExtendedProperty> dao = getDao(EventExtendedProperty.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventcontentextendedproperty (code 59): inserts values as given.
		case 59: {
			final TableDao<EventContentExtendedProperty> dao = getDao(EventContentExtendedProperty.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// eventcontentextendedproperty/# (code 60): '_id' is set from the URI.
		case 60: {
			final TableDao<EventContentExtendedProperty> dao = getDao(EventContentExtendedProperty.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// Code 61: inserts values as given, like event.
		case 61: {
			final TableDao<PasonaEvent> dao = getDao(PasonaEvent.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// Code 62: '_id' is set from the URI, like event/#.
		case 62: {
			final TableDao<PasonaEvent> dao = getDao(PasonaEvent.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// Code 63: inserts values as given, like calendar.
		case 63: {
			final TableDao<PasonaCalendar> dao = getDao(PasonaCalendar.class);
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// Code 64: '_id' is set from the URI, like calendar/#.
		case 64: {
			final TableDao<PasonaCalendar> dao = getDao(PasonaCalendar.class);
			values.put("_id", ContentUris.parseId(uri));
			id = dao.insert(database, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				resultUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
			} else {
				resultUri = null;
			}
			break;
		}
		// Thrown before anything is written; a standalone insert then rolls back its empty
		// transaction.
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		// Every non-throwing branch assigns resultUri, as the final local requires.
		return resultUri;
	}

	/**
	 * Returns the DAO's count of updated rows for the matched code, or -1 when no branch matches,
	 * because the switch has no default.
	 */
	protected int updateRows(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs, final boolean syncAdapter) {
		int updatedRows = -1;

		switch (matchUri(uri)) {
		// calendar (code 1): updates every row that matches selection; a null selection reaches
		// the DAO as null.
		case 1: {
			final TableDao<QuatefenContract.Calendar> dao = getDao(QuatefenContract.Calendar.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// calendar/# (code 2): limits the update to the URI's row.
		case 2: {
			final long id = ContentUris.parseId(uri);
			// The id is spliced into the WHERE text as a literal rather than bound, so
			// selectionArgs pass through unchanged and still line up with selection's own
			// placeholders. Example: calendar/42 with 'a=?' and ['x'] gives '_id=42 AND (a=?)'
			// bound to ['x'].
			final String where = "_id=" + id;
			final String whereClause;
			// The parentheses keep an OR in the caller's selection from escaping the id filter.
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<QuatefenContract.Calendar> dao = getDao(QuatefenContract.Calendar.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// calendarsubscription (code 3): the caller's clauses are applied as given.
		case 3: {
			final TableDao<CalendarSubscription> dao = getDao(CalendarSubscription.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// calendarsubscription/# (code 4): '_id=<id>' as a literal, with the caller's arguments
		// unchanged.
		case 4: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<CalendarSubscription> dao = getDao(CalendarSubscription.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// straycalendar (code 5): the caller's clauses are applied as given.
		case 5: {
			final TableDao<StrayCalendar> dao = getDao(StrayCalendar.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// straycalendar/# (code 6): id literal in the WHERE text, ANDed with any selection.
		case 6: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<StrayCalendar> dao = getDao(StrayCalendar.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// calendarset (code 7): the caller's clauses are applied as given.
		case 7: {
			final TableDao<CalendarSet> dao = getDao(CalendarSet.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// calendarset/# (code 8): for example /5 with no selection updates where '_id=5'.
		case 8: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<CalendarSet> dao = getDao(CalendarSet.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// calendarsubset (code 9): the caller's clauses are applied as given.
		case 9: {
			final TableDao<CalendarSubSet> dao = getDao(CalendarSubSet.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// calendarsubset/# (code 10): id literal plus optional selection.
		case 10: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<CalendarSubSet> dao = getDao(CalendarSubSet.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// calendarsubsettag (code 11): the caller's clauses are applied as given.
		case 11: {
			final TableDao<CalendarSubSetTag> dao = getDao(CalendarSubSetTag.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// calendarsubsettag/# (code 12): id literal plus optional selection.
		case 12: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<CalendarSubSetTag> dao = getDao(CalendarSubSetTag.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// calendarinvitation (code 13): the caller's clauses are applied as given.
		case 13: {
			final TableDao<CalendarInvitation> dao = getDao(CalendarInvitation.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// calendarinvitation/# (code 14): id literal plus optional selection.
		case 14: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<CalendarInvitation> dao = getDao(CalendarInvitation.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// notification (code 15): the caller's clauses are applied as given.
		case 15: {
			final TableDao<Notification> dao = getDao(Notification.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// notification/# (code 16): id literal plus optional selection.
		case 16: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<Notification> dao = getDao(Notification.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// event (code 17): the caller's clauses are applied as given.
		case 17: {
			final TableDao<Event> dao = getDao(Event.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// event/# (code 18): id literal plus optional selection.
		case 18: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<Event> dao = getDao(Event.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// Code 61: the caller's clauses are applied as given.
		case 61: {
			final TableDao<PasonaEvent> dao = getDao(PasonaEvent.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// Code 62: id literal plus optional selection.
		case 62: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<PasonaEvent> dao = getDao(PasonaEvent.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// Code 63: the caller's clauses are applied as given.
		case 63: {
			final TableDao<PasonaCalendar> dao = getDao(PasonaCalendar.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// Code 64: id literal plus optional selection.
		case 64: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<PasonaCalendar> dao = getDao(PasonaCalendar.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// eventcontent (code 19): the caller's clauses are applied as given.
		case 19: {
			final TableDao<EventContent> dao = getDao(EventContent.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// eventcontent/# (code 20): id literal plus optional selection.
		case 20: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<EventContent> dao = getDao(EventContent.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// eventtag (code 21): the caller's clauses are applied as given.
		case 21: {
			final TableDao<EventTag> dao = getDao(EventTag.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// eventtag/# (code 22): id literal plus optional selection.
		case 22: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<EventTag> dao = getDao(EventTag.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// eventhashtag (code 23): the caller's clauses are applied as given.
		case 23: {
			final TableDao<EventHashTag> dao = getDao(EventHashTag.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// eventhashtag/# (code 24): id literal plus optional selection.
		case 24: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<EventHashTag> dao = getDao(EventHashTag.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// cancelledevent (code 25): the caller's clauses are applied as given.
		case 25: {
			final TableDao<CancelledEvent> dao = getDao(CancelledEvent.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// cancelledevent/# (code 26): id literal plus optional selection.
		case 26: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<CancelledEvent> dao = getDao(CancelledEvent.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// eventreminder (code 27): the caller's clauses are applied as given.
		case 27: {
			final TableDao<EventReminder> dao = getDao(EventReminder.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// eventreminder/# (code 28): id literal plus optional selection.
		case 28: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<EventReminder> dao = getDao(EventReminder.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// eventalert (code 29): the caller's clauses are applied as given.
		case 29: {
			final TableDao<EventAlert> dao = getDao(EventAlert.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// eventalert/# (code 30): id literal plus optional selection.
		case 30: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<EventAlert> dao = getDao(EventAlert.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// eventinstance (code 31): the caller's clauses are applied as given.
		case 31: {
			final TableDao<EventInstance> dao = getDao(EventInstance.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// eventinstance/# (code 32): id literal plus optional selection.
		case 32: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<EventInstance> dao = getDao(EventInstance.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// countdowneventinstance (code 33): the caller's clauses are applied as given.
		case 33: {
			final TableDao<CountdownEventInstance> dao = getDao(CountdownEventInstance.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// countdowneventinstance/# (code 34): id literal plus optional selection.
		case 34: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<CountdownEventInstance> dao = getDao(CountdownEventInstance.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// calendardeletion (code 35): the caller's clauses are applied as given.
		case 35: {
			final TableDao<CalendarDeletion> dao = getDao(CalendarDeletion.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// calendardeletion/# (code 36): id literal plus optional selection.
		case 36: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<CalendarDeletion> dao = getDao(CalendarDeletion.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// calendarinvitationdeletion (code 37): the caller's clauses are applied as given.
		case 37: {
			final TableDao<CalendarInvitationDeletion> dao = getDao(CalendarInvitationDeletion.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// calendarinvitationdeletion/# (code 38): id literal plus optional selection.
		case 38: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<CalendarInvitationDeletion> dao = getDao(CalendarInvitationDeletion.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// eventdeletion (code 39): the caller's clauses are applied as given.
		case 39: {
			final TableDao<EventDeletion> dao = getDao(EventDeletion.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// eventdeletion/# (code 40): id literal plus optional selection.
		case 40: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<EventDeletion> dao = getDao(EventDeletion.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// cancelledeventdeletion (code 41): the caller's clauses are applied as given.
		case 41: {
			final TableDao<CancelledEventDeletion> dao = getDao(CancelledEventDeletion.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// cancelledeventdeletion/# (code 42): id literal plus optional selection.
		case 42: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<CancelledEventDeletion> dao = getDao(CancelledEventDeletion.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// externalresourcedeletion (code 43): the caller's clauses are applied as given.
		case 43: {
			final TableDao<ExternalResourceDeletion> dao = getDao(ExternalResourceDeletion.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// externalresourcedeletion/# (code 44): id literal plus optional selection.
		case 44: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<ExternalResourceDeletion> dao = getDao(ExternalResourceDeletion.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// account (code 45): the caller's clauses are applied as given.
		case 45: {
			final TableDao<Account> dao = getDao(Account.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// account/# (code 46): id literal plus optional selection.
		case 46: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<Account> dao = getDao(Account.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// cooperationservice (code 47): the caller's clauses are applied as given.
		case 47: {
			final TableDao<CooperationService> dao = getDao(CooperationService.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// cooperationservice/# (code 48): id literal plus optional selection.
		case 48: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<CooperationService> dao = getDao(CooperationService.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// thirdpartyaccount (code 49): the caller's clauses are applied as given.
		case 49: {
			final TableDao<ThirdpartyAccount> dao = getDao(ThirdpartyAccount.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// thirdpartyaccount/# (code 50): id literal plus optional selection.
		case 50: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<ThirdpartyAccount> dao = getDao(ThirdpartyAccount.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// calendarmetadata (code 51): the caller's clauses are applied as given.
		case 51: {
			final TableDao<CalendarMetadata> dao = getDao(CalendarMetadata.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// calendarmetadata/# (code 52): id literal plus optional selection.
		case 52: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<CalendarMetadata> dao = getDao(CalendarMetadata.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// calendarproperty (code 53): the caller's clauses are applied as given.
		case 53: {
			final TableDao<CalendarProperty> dao = getDao(CalendarProperty.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// calendarproperty/# (code 54): id literal plus optional selection.
		case 54: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<CalendarProperty> dao = getDao(CalendarProperty.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// calendarextendedproperty (code 55): the caller's clauses are applied as given.
		case 55: {
			final TableDao<CalendarExtendedProperty> dao = getDao(CalendarExtendedProperty.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// calendarextendedproperty/# (code 56): id literal plus optional selection.
		case 56: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<CalendarExtendedProperty> dao = getDao(CalendarExtendedProperty.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// eventextendedproperty (code 57): the caller's clauses are applied as given.
		case 57: {
			final TableDao<EventExtendedProperty> dao = getDao(EventExtendedProperty.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// eventextendedproperty/# (code 58): id literal plus optional selection.
		case 58: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<EventExtendedProperty> dao = getDao(EventExtendedProperty.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		// eventcontentextendedproperty (code 59): the caller's clauses are applied as given.
		case 59: {
			final TableDao<EventContentExtendedProperty> dao = getDao(EventContentExtendedProperty.class);
			updatedRows = dao.update(database, values, selection, selectionArgs);
			break;
		}
		// eventcontentextendedproperty/# (code 60): id literal plus optional selection.
		case 60: {
			final long id = ContentUris.parseId(uri);
			final String where = "_id=" + id;
			final String whereClause;
			if (!TextUtils.isEmpty(selection)) {
				whereClause = where + " AND (" + selection + ")";
			} else {
				whereClause = where;
			}
			final TableDao<EventContentExtendedProperty> dao = getDao(EventContentExtendedProperty.class);
			updatedRows = dao.update(database, values, whereClause, selectionArgs);
			break;
		}
		}
		// Still -1 when no branch ran; update passes that value to its caller without marking a
		// change.
		return updatedRows;
	}

	/**
	 * Deletes through the DAO for the matched code and returns its row count, or -1 when no branch
	 * matches. Item codes bind the id as the first argument, the same way queryUri does.
	 */
	protected int deleteRows(final Uri uri, final String selection, final String[] selectionArgs, final boolean syncAdapter) {
		int result = -1;
		switch (matchUri(uri)) {
		// calendar (code 1): a null selection reaches the DAO as null.
		case 1: {
			final TableDao<QuatefenContract.Calendar> dao = getDao(QuatefenContract.Calendar.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// calendar/# (code 2): deletes the URI's row, narrowed by any selection.
		case 2: {
			final long id = ContentUris.parseId(uri);
			// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
			// the caller's arguments are appended.
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<QuatefenContract.Calendar> dao = getDao(QuatefenContract.Calendar.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// calendarsubscription (code 3): the caller's clauses are applied as given.
		case 3: {
			final TableDao<CalendarSubscription> dao = getDao(CalendarSubscription.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// calendarsubscription/# (code 4): for example /6 with 'c=?' and ['1'] deletes with '_id=?
		// AND (c=?)' bound to ['6','1'].
		case 4: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<CalendarSubscription> dao = getDao(CalendarSubscription.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// straycalendar (code 5): the caller's clauses are applied as given.
		case 5: {
			final TableDao<StrayCalendar> dao = getDao(StrayCalendar.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// straycalendar/# (code 6): id-first binding.
		case 6: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<StrayCalendar> dao = getDao(StrayCalendar.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// calendarset (code 7): the caller's clauses are applied as given.
		case 7: {
			final TableDao<CalendarSet> dao = getDao(CalendarSet.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// calendarset/# (code 8): id-first binding.
		case 8: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<CalendarSet> dao = getDao(CalendarSet.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// calendarsubset (code 9): the caller's clauses are applied as given.
		case 9: {
			final TableDao<CalendarSubSet> dao = getDao(CalendarSubSet.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// calendarsubset/# (code 10): id-first binding.
		case 10: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<CalendarSubSet> dao = getDao(CalendarSubSet.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// calendarsubsettag (code 11): the caller's clauses are applied as given.
		case 11: {
			final TableDao<CalendarSubSetTag> dao = getDao(CalendarSubSetTag.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// calendarsubsettag/# (code 12): id-first binding.
		case 12: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<CalendarSubSetTag> dao = getDao(CalendarSubSetTag.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// calendarinvitation (code 13): the caller's clauses are applied as given.
		case 13: {
			final TableDao<CalendarInvitation> dao = getDao(CalendarInvitation.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// calendarinvitation/# (code 14): id-first binding.
		case 14: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<CalendarInvitation> dao = getDao(CalendarInvitation.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// notification (code 15): the caller's clauses are applied as given.
		case 15: {
			final TableDao<Notification> dao = getDao(Notification.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// notification/# (code 16): id-first binding.
		case 16: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<Notification> dao = getDao(Notification.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// event (code 17): the caller's clauses are applied as given.
		case 17: {
			final TableDao<Event> dao = getDao(Event.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// Code 61: the caller's clauses are applied as given.
		case 61: {
			final TableDao<PasonaEvent> dao = getDao(PasonaEvent.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// event/# (code 18): id-first binding; with an empty selection, selectionArgs are dropped.
		case 18: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<Event> dao = getDao(Event.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// Code 62: id-first binding.
		case 62: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<PasonaEvent> dao = getDao(PasonaEvent.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// eventcontent (code 19): the caller's clauses are applied as given.
		case 19: {
			final TableDao<EventContent> dao = getDao(EventContent.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// eventcontent/# (code 20): id-first binding.
		case 20: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<EventContent> dao = getDao(EventContent.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// eventtag (code 21): the caller's clauses are applied as given.
		case 21: {
			final TableDao<EventTag> dao = getDao(EventTag.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// eventtag/# (code 22): id-first binding.
		case 22: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<EventTag> dao = getDao(EventTag.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// eventhashtag (code 23): the caller's clauses are applied as given.
		case 23: {
			final TableDao<EventHashTag> dao = getDao(EventHashTag.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// eventhashtag/# (code 24): id-first binding.
		case 24: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<EventHashTag> dao = getDao(EventHashTag.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// cancelledevent (code 25): the caller's clauses are applied as given.
		case 25: {
			final TableDao<CancelledEvent> dao = getDao(CancelledEvent.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// cancelledevent/# (code 26): id-first binding.
		case 26: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<CancelledEvent> dao = getDao(CancelledEvent.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// eventreminder (code 27): the caller's clauses are applied as given.
		case 27: {
			final TableDao<EventReminder> dao = getDao(EventReminder.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// eventreminder/# (code 28): id-first binding.
		case 28: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<EventReminder> dao = getDao(EventReminder.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// eventalert (code 29): the caller's clauses are applied as given.
		case 29: {
			final TableDao<EventAlert> dao = getDao(EventAlert.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// eventalert/# (code 30): for example /8 with no selection deletes with '_id=?' bound to
		// ['8'].
		case 30: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<EventAlert> dao = getDao(EventAlert.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// eventinstance (code 31): the caller's clauses are applied as given.
		case 31: {
			final TableDao<EventInstance> dao = getDao(EventInstance.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// eventinstance/# (code 32): id-first binding.
		case 32: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<EventInstance> dao = getDao(EventInstance.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// countdowneventinstance (code 33): the caller's clauses are applied as given.
		case 33: {
			final TableDao<CountdownEventInstance> dao = getDao(CountdownEventInstance.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// countdowneventinstance/# (code 34): id-first binding.
		case 34: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<CountdownEventInstance> dao = getDao(CountdownEventInstance.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// calendardeletion (code 35): the caller's clauses are applied as given.
		case 35: {
			final TableDao<CalendarDeletion> dao = getDao(CalendarDeletion.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// calendardeletion/# (code 36): id-first binding.
		case 36: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<CalendarDeletion> dao = getDao(CalendarDeletion.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// calendarinvitationdeletion (code 37): the caller's clauses are applied as given.
		case 37: {
			final TableDao<CalendarInvitationDeletion> dao = getDao(CalendarInvitationDeletion.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// calendarinvitationdeletion/# (code 38): id-first binding.
		case 38: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<CalendarInvitationDeletion> dao = getDao(CalendarInvitationDeletion.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// eventdeletion (code 39): the caller's clauses are applied as given.
		case 39: {
			final TableDao<EventDeletion> dao = getDao(EventDeletion.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// eventdeletion/# (code 40): id-first binding.
		case 40: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<EventDeletion> dao = getDao(EventDeletion.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// cancelledeventdeletion (code 41): the caller's clauses are applied as given.
		case 41: {
			final TableDao<CancelledEventDeletion> dao = getDao(CancelledEventDeletion.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// cancelledeventdeletion/# (code 42): id-first binding.
		case 42: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<CancelledEventDeletion> dao = getDao(CancelledEventDeletion.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// externalresourcedeletion (code 43): the caller's clauses are applied as given.
		case 43: {
			final TableDao<ExternalResourceDeletion> dao = getDao(ExternalResourceDeletion.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// externalresourcedeletion/# (code 44): id-first binding.
		case 44: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<ExternalResourceDeletion> dao = getDao(ExternalResourceDeletion.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// account (code 45): the caller's clauses are applied as given.
		case 45: {
			final TableDao<Account> dao = getDao(Account.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// account/# (code 46): id-first binding.
		case 46: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<Account> dao = getDao(Account.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// cooperationservice (code 47): the caller's clauses are applied as given.
		case 47: {
			final TableDao<CooperationService> dao = getDao(CooperationService.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// cooperationservice/# (code 48): id-first binding.
		case 48: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<CooperationService> dao = getDao(CooperationService.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// thirdpartyaccount (code 49): the caller's clauses are applied as given.
		case 49: {
			final TableDao<ThirdpartyAccount> dao = getDao(ThirdpartyAccount.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// thirdpartyaccount/# (code 50): id-first binding.
		case 50: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<ThirdpartyAccount> dao = getDao(ThirdpartyAccount.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// calendarmetadata (code 51): the caller's clauses are applied as given.
		case 51: {
			final TableDao<CalendarMetadata> dao = getDao(CalendarMetadata.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// calendarmetadata/# (code 52): id-first binding.
		case 52: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<CalendarMetadata> dao = getDao(CalendarMetadata.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// calendarproperty (code 53): the caller's clauses are applied as given.
		case 53: {
			final TableDao<CalendarProperty> dao = getDao(CalendarProperty.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// calendarproperty/# (code 54): id-first binding.
		case 54: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<CalendarProperty> dao = getDao(CalendarProperty.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// calendarextendedproperty (code 55): the caller's clauses are applied as given.
		case 55: {
			final TableDao<CalendarExtendedProperty> dao = getDao(CalendarExtendedProperty.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// calendarextendedproperty/# (code 56): id-first binding.
		case 56: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<CalendarExtendedProperty> dao = getDao(CalendarExtendedProperty.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// eventextendedproperty (code 57): the caller's clauses are applied as given.
		case 57: {
			final TableDao<EventExtendedProperty> dao = getDao(EventExtendedProperty.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// eventextendedproperty/# (code 58): id-first binding.
		case 58: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<EventExtendedProperty> dao = getDao(EventExtendedProperty.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// eventcontentextendedproperty (code 59): the caller's clauses are applied as given.
		case 59: {
			final TableDao<EventContentExtendedProperty> dao = getDao(EventContentExtendedProperty.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// eventcontentextendedproperty/# (code 60): id-first binding.
		case 60: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<EventContentExtendedProperty> dao = getDao(EventContentExtendedProperty.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		// Code 63: the caller's clauses are applied as given.
		case 63: {
			final TableDao<PasonaCalendar> dao = getDao(PasonaCalendar.class);
			result = dao.delete(database, selection, selectionArgs);
			break;
		}
		// Code 64: id-first binding.
		case 64: {
			final long id = ContentUris.parseId(uri);
			final List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(id)));
			final String where;
			if (!TextUtils.isEmpty(selection)) {
				where = "_id=? AND (" + selection + ")";
				if (selectionArgs != null && selectionArgs.length > 0) {
					args.addAll(Arrays.asList(selectionArgs));
				}
			} else {
				where = "_id=?";
			}
			final TableDao<PasonaCalendar> dao = getDao(PasonaCalendar.class);
			result = dao.delete(database, where, args.toArray(new String[args.size()]));
			break;
		}
		}
		// -1 when no branch ran, for example for NO_MATCH; delete does not mark a change for it.
		return result;
	}

	/**
	 * Runs every operation inside one transaction and returns their results in order. An exception
	 * from any operation or access check ends the transaction without success and propagates to
	 * the caller.
	 */
	@Override
	public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		final int numOperations = operations.size();
		// An empty list returns at once, without a token, a transaction or a flush.
		if (numOperations == 0) {
			return new ContentProviderResult[0];
		}

		final ContentProviderResult[] results = new ContentProviderResult[numOperations];

		// The token marks this thread as inside a batch, so the insert, update and delete calls
		// reached through operation.apply skip their own transaction, access check and flush.
		final String batchToken = newBatchToken();
		batchTokens.set(batchToken);

		// Set before the transaction so that every nested call writes through the same database
		// object the transaction was opened on.
		database = dbHelper.getWritableDatabase();

		// onBegin fires here and clears the cached sync-adapter flag, so the flag reflects only
		// this batch's operations.
		database.beginTransactionWithListener(this);

		// Captured before clearCallingIdentity, after which Binder would report this process
		// instead of the caller.
		final int pid = Binder.getCallingPid();
		final long identity = Binder.clearCallingIdentity();
		try {
			for (int i = 0; i < numOperations; i++) {
				// Each operation's URI is checked against the caller's pid before it runs, so a
				// rejected operation throws and stops the rest of the batch.
				final ContentProviderOperation operation = operations.get(i);

				// アクセス確認を行う
				checkAccess(operation.getUri(), pid);

				// yieldIfContendedSafely commits the work so far and starts a new transaction when
				// another thread is waiting for the database, so operations on either side of a
				// yield point do not roll back together.
				if (operation.isYieldAllowed()) {
					database.yieldIfContendedSafely();
				}
				// apply receives the results filled in so far, so an operation can refer back to
				// an earlier result, such as the URI of a preceding insert.
				results[i] = operation.apply(this, results, i);
			}
			// Reached only when every operation returned normally.
			database.setTransactionSuccessful();
			return results;
		} finally {
			// Restores the caller's identity whether or not the batch succeeded.
			Binder.restoreCallingIdentity(identity);
			// Commits when setTransactionSuccessful was reached, otherwise rolls back.
			database.endTransaction();
			// Cleared in the finally block so that later calls on this thread are not treated as
			// batched after a failure.
			batchTokens.set(null);
			// Notifies only when the cached flag is false, that is, when at least one operation
			// used a non-sync-adapter URI. An all-sync-adapter batch leaves it true, and a batch
			// that never consulted it leaves it null; both give false. Also runs when the batch
			// threw.
			flushChanges(Boolean.FALSE.equals(cachedSyncAdapter));
		}
	}

	/**
	 * Nothing is reset on rollback. If an earlier operation in a failed batch set the changed
	 * flag, the flush in applyBatch still calls onFlush.
	 */
	@Override
	public void onRollback() {
	}

	/**
	 * Calls onFlush only when something changed since the last flush. The flag is cleared before
	 * the hook runs, so an exception from onFlush does not leave it set for the next call.
	 */
	protected void flushChanges(final boolean notify) {
		if (changed) {
			changed = false;
			onFlush(notify);
		}
	}

	/**
	 * Receives whether observers should be told; every caller in this class invokes it after the
	 * transaction has ended.
	 */
	protected abstract void onFlush(final boolean notify);

	/**
	 * Hook run from onBegin each time a transaction with this listener starts; the default does
	 * nothing.
	 */
	protected void onTransactionBegin() {
	}

	/**
	 * Hook run from onCommit once a transaction with this listener commits; the default does
	 * nothing.
	 */
	protected void onTransactionCommit() {
	}

	/**
	 * Runs when a transaction with this listener starts, before any operation inside it.
	 */
	@Override
	public void onBegin() {
		// Resetting here gives each transaction its own sync-adapter verdict, built from the calls
		// made inside it.
		cachedSyncAdapter = null;
		onTransactionBegin();
	}

	/**
	 * Called on commit only, not on rollback.
	 */
	@Override
	public void onCommit() {
		onTransactionCommit();
	}

	/**
	 * 特定のテーブルの変更のみを通知するかどうか制御する。
	 *
	 * @param uri
	 *            URI
	 * @return 変更通知する場合に<code>true</code>、しない場合に<code>false</code>
	 */
	protected abstract boolean shouldNotify(final Uri uri);

	/**
	 * Returns this URI's caller_is_syncadapter parameter, false when it is absent, and folds it
	 * into the cached flag that applyBatch reads.
	 */
	protected boolean isSyncAdapter(final Uri uri) {
		// Read on each insert, update and delete, whether batched or not.
		final boolean value = getBooleanParameter(uri, "caller_is_syncadapter", false);
		// Once a non-sync-adapter call is seen in the transaction, the cached value stays false
		if (cachedSyncAdapter == null || cachedSyncAdapter == true) {
			// A null or true cache takes this call's value; once false, it stays false until
			// onBegin clears it. Example: batch calls with true, false, true leave it false, so
			// applyBatch flushes with notify true; calls that are all true leave it true.
			cachedSyncAdapter = value;
		}
		return value;
	}

	/**
	 * Parses a query parameter as a boolean and falls back to the default when it is absent.
	 */
	protected boolean getBooleanParameter(final Uri uri, final String parameter, final boolean defaultValue) {
		final String param = uri.getQueryParameter(parameter);
		// An absent parameter gives defaultValue.
		if (param == null) {
			return defaultValue;
		}
		// A parameter present with an empty value, as in '?caller_is_syncadapter=', counts as
		// true. Otherwise only a case-insensitive 'true' gives true, so 'TRUE' is true while '1'
		// or 'yes' are false.
		return (TextUtils.isEmpty(param)) ? true : Boolean.valueOf(param.toLowerCase(Locale.ROOT));
	}

	/**
	 * Three states: null means nothing in the current transaction has reported yet. This is a
	 * plain instance field, so every thread using this provider shares it.
	 */
	private Boolean cachedSyncAdapter;

	/**
	 * Thread-local, so only calls made on the thread running applyBatch see the batch; other
	 * threads' writes take the standalone path with their own transaction.
	 */
	protected boolean isInBatch() {
		return batchTokens.get() != null;
	}

	/**
	 * Null outside a batch; the random value lets two batches on the same thread be told apart.
	 */
	protected String getBatchToken() {
		return batchTokens.get();
	}

	/**
	 * 130 random bits written in base 32, at most 26 digits; isInBatch depends only on whether a
	 * token is present.
	 */
	protected String newBatchToken() {
		return new BigInteger(130, random).toString(32);
	}

	/**
	 * Uses the subclass's matcher, which returns UriMatcher.NO_MATCH (-1) for any URI that was not
	 * registered.
	 */
	protected int matchUri(final Uri uri) {
		return getUriMatcher().match(uri);
	}

	/**
	 * Resolves the pattern code and hands it to onAccessChecked. The check consists of whatever a
	 * subclass puts there, since the default hook is empty.
	 */
	protected void checkAccess(final Uri uri, final int pid) {
		onAccessChecked(uri, pid, matchUri(uri));
	}

	/**
	 * The default does nothing. An override that throws stops a standalone write before its
	 * transaction begins, and in applyBatch it ends the batch's transaction without success.
	 */
	protected void onAccessChecked(final Uri uri, final int pid, final int patternCode) {
	}

	/**
	 * Every switch branch passes a contract type here and assigns the result to a TableDao of that
	 * type; the unchecked suppression covers the generic return type being inferred at each call
	 * site.
	 */
	@SuppressWarnings("unchecked")
	protected abstract <T extends TableDao<E>, E extends BaseEntity<E>> T getDao(Class<E> tableClass);

	/**
	 * Holds the current batch token per thread; only applyBatch sets and clears it.
	 */
	private ThreadLocal<String> batchTokens = new ThreadLocal<>();
	/**
	 * Set by insert, update and delete after a row changes, and cleared by flushChanges; a plain
	 * field shared by all threads.
	 */
	private boolean changed;
	/**
	 * One static SecureRandom, shared by all instances, that supplies batch tokens.
	 */
	private static final SecureRandom random = new SecureRandom();
}
