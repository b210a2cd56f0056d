/*
 * Routes content URIs to per-table DAOs over one writable SQLite database, answering query,
 * insert, update, delete and batch calls for fourteen table paths, each reachable as a whole table
 * or as a single row by numeric id. A standalone write opens its own transaction with this object
 * as listener. applyBatch opens one transaction and marks the thread with a token, so each
 * operation's callback into insert, update or delete joins it. Writes that change rows set a
 * shared flag, which notifyIfChanged consumes to call dispatchChanges. Subclasses supply the
 * matcher, schema setup, DAO lookup, caller checks and notification policy.
 */
package com.quatefen.open.providers.base;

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

import com.quatefen.open.db.AppDatabaseHelper;
import com.quatefen.open.db.InternalContract;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.dao.base.TableDao;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements SQLiteTransactionListener so that every transaction it opens with
 * beginTransactionWithListener(this) reports back through onBegin, onCommit and onRollback.
 * Subclasses join in through onBeginHook and onCommitHook rather than overriding those callbacks.
 */
public abstract class AbstractInternalProvider extends ContentProvider implements SQLiteTransactionListener {
    /**
     * One generator is shared by all instances and threads and feeds newTransactionToken;
     * inTransaction only cares whether a token is non-null, not what it is.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Resolved from the runtime class, so each concrete subclass carries its own simple name
     * rather than this base class's.
     */
    protected final String tag = getClass().getSimpleName();
    /**
     * Copied once per instance at construction, so a later change to AppBuildConfig.debugEnabled
     * is not seen by an existing provider.
     */
    protected final boolean debugEnabled = AppBuildConfig.debugEnabled;
    /**
     * Default authority for every route; addUris reads it through getAuthority, so a subclass can
     * register the same paths under another authority by overriding that method.
     */
    protected static final String authority = InternalContract.AUTHORITY;
    /**
     * Assigned in onCreate after schema setup; queries open their handle through it, and writes
     * refresh the shared database field from it.
     */
    protected SQLiteOpenHelper dbHelper;
    /**
     * Reassigned from dbHelper before each standalone write and at the start of each batch.
     * insertInternal, updateInternal and deleteInternal read this field instead of opening their
     * own handle, so they rely on one of those assignments having run first.
     */
    protected SQLiteDatabase database;
    /**
     * Set by any write that touched at least one row, nested or standalone. It is cleared by
     * notifyIfChanged, which this class calls at the end of each standalone insert, update or
     * delete. Inside applyBatch the flag only accumulates until such a call.
     */
    private boolean hasChanges;
    /**
     * Reset to null by onBegin at the start of each transaction this class opens.
     */
    private Boolean pendingFlag;
    /**
     * Non-null only on the thread running applyBatch, from the moment the token is set until the
     * finally block clears it. Because the value is thread-local, a write arriving on another
     * thread meanwhile is not treated as nested and opens its own transaction.
     */
    private ThreadLocal<String> transactionToken = new ThreadLocal<String>();

    public AbstractInternalProvider() {
        super();
    }

    @Override
    public boolean onCreate() {
        // The unlocked check lets later starts skip the lock once routes exist. The same test is
        // repeated under the lock so that two threads starting together register the routes only
        // once, provided isInitialized turns true after addUris has run.
        if(isInitialized()) {
            // 初期化済みの場合はURI登録をスキップします。
        } else {
            synchronized (this) {
                if(isInitialized()) {
                    // 初期化済みの場合はURI登録をスキップします。
                } else {
                    // Fills the subclass's matcher with this class's fixed route table.
                    addUris(getUriMatcher());
                }
                // Runs for every caller that failed the unlocked check, including one that then
                // found initialization already done under the lock, so initSchema has to tolerate
                // being called more than once.
                initSchema();
            }
        }
        // getWritableDatabase opens the database and, if needed, creates or upgrades it here. The
        // first start therefore pays that cost, and a failure to open surfaces as an exception
        // from onCreate.
        dbHelper = AppDatabaseHelper.getInstance(getContext());
        database = dbHelper.getWritableDatabase();
        // Returns true on every path that gets this far; opening problems arrive as exceptions
        // instead of a false result.
        return true;
    }

    /**
     * Must report whether the matcher from getUriMatcher already holds the routes, since onCreate
     * skips addUris when it does.
     */
    protected abstract boolean isInitialized();

    /**
     * Every match in this class goes through getMatchCode and therefore through this method, so it
     * should return the same matcher that addUris filled.
     */
    protected abstract UriMatcher getUriMatcher();

    /**
     * Called under the instance lock before onCreate assigns dbHelper and database, so an
     * implementation cannot rely on those fields.
     */
    protected abstract void initSchema();

    /**
     * Overridable; addUris registers every path under whatever this returns.
     */
    protected String getAuthority() {
        return authority;
    }

    protected void addUris(UriMatcher matcher) {
        // The local name shadows the static field so that an overridden getAuthority takes effect.
        final String authority = getAuthority();
        matcher.addURI(authority, "cacheinfo", 1);
        matcher.addURI(authority, "cacheinfo/#", 2);
        matcher.addURI(authority, "anycache", 3);
        matcher.addURI(authority, "anycache/#", 4);
        matcher.addURI(authority, "designsetting", 5);
        matcher.addURI(authority, "designsetting/#", 6);
        matcher.addURI(authority, "purchaseproduct", 7);
        matcher.addURI(authority, "purchaseproduct/#", 8);
        matcher.addURI(authority, "provisionalpurchaseproduct", 9);
        matcher.addURI(authority, "provisionalpurchaseproduct/#", 10);
        matcher.addURI(authority, "producticon", 11);
        matcher.addURI(authority, "producticon/#", 12);
        matcher.addURI(authority, "inputhistory", 13);
        matcher.addURI(authority, "inputhistory/#", 14);
        matcher.addURI(authority, "sharememberhistory", 15);
        matcher.addURI(authority, "sharememberhistory/#", 16);
        matcher.addURI(authority, "iconhistory", 17);
        matcher.addURI(authority, "iconhistory/#", 18);
        matcher.addURI(authority, "markhistory", 19);
        matcher.addURI(authority, "markhistory/#", 20);
        matcher.addURI(authority, "calendarresource", 21);
        matcher.addURI(authority, "calendarresource/#", 22);
        matcher.addURI(authority, "jortestorageresource", 23);
        matcher.addURI(authority, "jortestorageresource/#", 24);
        matcher.addURI(authority, "receivelegacystatus", 25);
        matcher.addURI(authority, "receivelegacystatus/#", 26);
        // Codes 27 and 28 are not registered, and the switch statements in this class have no
        // cases for them.
        matcher.addURI(authority, "widgetsetting", 29);
        matcher.addURI(authority, "widgetsetting/#", 30);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Final, so every query goes through the caller check; subclasses change behavior through
     * queryInternal or onVerifyCaller instead.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        // The pid has to be read before clearCallingIdentity, because afterwards
        // Binder.getCallingPid reports this process rather than the remote caller.
        verifyCaller(uri, Binder.getCallingPid());

        // Clearing the identity makes any Binder calls made further down run as this process. The
        // saved token is restored in finally even when queryInternal throws.
        final long identity = Binder.clearCallingIdentity();
        try {
            return queryInternal(uri, projection, selection, selectionArgs, sortOrder);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Public and overridable, and it performs no caller check of its own. It takes a handle
     * straight from dbHelper rather than the shared database field that writes reassign.
     */
    public Cursor queryInternal(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // An unmatched URI gives UriMatcher.NO_MATCH, which reaches the default branch and throws.
        switch(getMatchCode(uri)) {
            case 1:
                // Table route: the caller's selection, arguments and sort order pass through to
                // the DAO unchanged, including a null selection.
                return getDao(InternalContract.CacheInfo.class).rawQuery(database, selection, selectionArgs, null, null, sortOrder);
            case 2:
                // The matcher has already required a digit-only last segment, so parseId fails
                // only when the digits overflow a long, and then throws NumberFormatException.
                final long cacheinfoId = ContentUris.parseId(uri);
                String cacheinfoIdSelection = null;
                String[] cacheinfoIdSelectionArgs = null;
                // The row id is bound first because its placeholder comes first in the combined
                // selection.
                List<String> cacheinfoSelectionArgs = new ArrayList<String>();
                cacheinfoSelectionArgs.add(String.valueOf(cacheinfoId));
                if(!TextUtils.isEmpty(selection)) {
                    // The caller's clause is wrapped in parentheses so that an OR inside it cannot
                    // widen the match beyond this id. For example, cacheinfo/7 with 'type=? OR
                    // type=?' and args ['a','b'] becomes '_id=? AND (type=? OR type=?)' bound to
                    // ['7','a','b'].
                    cacheinfoIdSelection = "_id=? AND (" + selection + ")";
                    // A null or empty args array binds only the id, which suits a caller selection
                    // with no placeholders of its own.
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        cacheinfoSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    // With a null or empty selection, any caller args are dropped, leaving exactly
                    // one argument for the single placeholder.
                    cacheinfoIdSelection = "_id=?";
                }
                cacheinfoIdSelectionArgs = (String[]) cacheinfoSelectionArgs.toArray((new String[cacheinfoSelectionArgs.size()]));
                return getDao(InternalContract.CacheInfo.class).rawQuery(database, cacheinfoIdSelection, cacheinfoIdSelectionArgs, null, null, sortOrder);
            case 3:
                return getDao(InternalContract.AnyCache.class).rawQuery(database, selection, selectionArgs, null, null, sortOrder);
            case 4:
                final long anycacheId = ContentUris.parseId(uri);
                String anycacheIdSelection = null;
                String[] anycacheIdSelectionArgs = null;
                List<String> anycacheSelectionArgs = new ArrayList<String>();
                anycacheSelectionArgs.add(String.valueOf(anycacheId));
                if(!TextUtils.isEmpty(selection)) {
                    anycacheIdSelection = "_id=? AND (" + selection + ")";
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        anycacheSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    anycacheIdSelection = "_id=?";
                }
                anycacheIdSelectionArgs = (String[]) anycacheSelectionArgs.toArray((new String[anycacheSelectionArgs.size()]));
                return getDao(InternalContract.AnyCache.class).rawQuery(database, anycacheIdSelection, anycacheIdSelectionArgs, null, null, sortOrder);
            case 5:
                return getDao(InternalContract.DesignSetting.class).rawQuery(database, selection, selectionArgs, null, null, sortOrder);
            case 6:
                // Same id-first scheme as the cacheinfo row route. For example, designsetting/3
                // with no selection queries '_id=?' bound to ['3'].
                final long designsettingId = ContentUris.parseId(uri);
                String designsettingIdSelection = null;
                String[] designsettingIdSelectionArgs = null;
                List<String> designsettingSelectionArgs = new ArrayList<String>();
                designsettingSelectionArgs.add(String.valueOf(designsettingId));
                if(!TextUtils.isEmpty(selection)) {
                    designsettingIdSelection = "_id=? AND (" + selection + ")";
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        designsettingSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    designsettingIdSelection = "_id=?";
                }
                designsettingIdSelectionArgs = (String[]) designsettingSelectionArgs.toArray((new String[designsettingSelectionArgs.size()]));
                return getDao(InternalContract.DesignSetting.class).rawQuery(database, designsettingIdSelection, designsettingIdSelectionArgs, null, null, sortOrder);
            case 7:
                return getDao(InternalContract.PurchaseProduct.class).rawQuery(database, selection, selectionArgs, null, null, sortOrder);
            case 8:
                final long purchaseproductId = ContentUris.parseId(uri);
                String purchaseproductIdSelection = null;
                String[] purchaseproductIdSelectionArgs = null;
                List<String> purchaseproductSelectionArgs = new ArrayList<String>();
                purchaseproductSelectionArgs.add(String.valueOf(purchaseproductId));
                if(!TextUtils.isEmpty(selection)) {
                    purchaseproductIdSelection = "_id=? AND (" + selection + ")";
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        purchaseproductSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    purchaseproductIdSelection = "_id=?";
                }
                purchaseproductIdSelectionArgs = (String[]) purchaseproductSelectionArgs.toArray((new String[purchaseproductSelectionArgs.size()]));
                return getDao(InternalContract.PurchaseProduct.class).rawQuery(database, purchaseproductIdSelection, purchaseproductIdSelectionArgs, null, null, sortOrder);
            case 9:
                return getDao(InternalContract.ProvisionalPurchaseProduct.class).rawQuery(database, selection, selectionArgs, null, null, sortOrder);
            case 10:
                final long provisionalpurchaseproductId = ContentUris.parseId(uri);
                String provisionalpurchaseproductIdSelection = null;
                String[] provisionalpurchaseproductIdSelectionArgs = null;
                List<String> provisionalpurchaseproductSelectionArgs = new ArrayList<String>();
                provisionalpurchaseproductSelectionArgs.add(String.valueOf(provisionalpurchaseproductId));
                if(!TextUtils.isEmpty(selection)) {
                    provisionalpurchaseproductIdSelection = "_id=? AND (" + selection + ")";
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        provisionalpurchaseproductSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    provisionalpurchaseproductIdSelection = "_id=?";
                }
                provisionalpurchaseproductIdSelectionArgs = (String[]) provisionalpurchaseproductSelectionArgs.toArray((new String[provisionalpurchaseproductSelectionArgs.size()]));
                return getDao(InternalContract.ProvisionalPurchaseProduct.class).rawQuery(database, provisionalpurchaseproductIdSelection, provisionalpurchaseproductIdSelectionArgs, null, null, sortOrder);
            case 11:
                return getDao(InternalContract.ProductIcon.class).rawQuery(database, selection, selectionArgs, null, null, sortOrder);
            case 12:
                final long producticonId = ContentUris.parseId(uri);
                String producticonIdSelection = null;
                String[] producticonIdSelectionArgs = null;
                List<String> producticonSelectionArgs = new ArrayList<String>();
                producticonSelectionArgs.add(String.valueOf(producticonId));
                if(!TextUtils.isEmpty(selection)) {
                    producticonIdSelection = "_id=? AND (" + selection + ")";
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        producticonSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    producticonIdSelection = "_id=?";
                }
                producticonIdSelectionArgs = (String[]) producticonSelectionArgs.toArray((new String[producticonSelectionArgs.size()]));
                return getDao(InternalContract.ProductIcon.class).rawQuery(database, producticonIdSelection, producticonIdSelectionArgs, null, null, sortOrder);
            case 13:
                return getDao(InternalContract.InputHistory.class).rawQuery(database, selection, selectionArgs, null, null, sortOrder);
            case 14:
                // For example, inputhistory/15 with selection 'deleted=0' and null args queries
                // '_id=? AND (deleted=0)' bound to ['15'] alone.
                final long inputhistoryId = ContentUris.parseId(uri);
                String inputhistoryIdSelection = null;
                String[] inputhistoryIdSelectionArgs = null;
                List<String> inputhistorySelectionArgs = new ArrayList<String>();
                inputhistorySelectionArgs.add(String.valueOf(inputhistoryId));
                if(!TextUtils.isEmpty(selection)) {
                    inputhistoryIdSelection = "_id=? AND (" + selection + ")";
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        inputhistorySelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    inputhistoryIdSelection = "_id=?";
                }
                inputhistoryIdSelectionArgs = (String[]) inputhistorySelectionArgs.toArray((new String[inputhistorySelectionArgs.size()]));
                return getDao(InternalContract.InputHistory.class).rawQuery(database, inputhistoryIdSelection, inputhistoryIdSelectionArgs, null, null, sortOrder);
            case 15:
                return getDao(InternalContract.ShareMemberHistory.class).rawQuery(database, selection, selectionArgs, null, null, sortOrder);
            case 16:
                final long sharememberhistoryId = ContentUris.parseId(uri);
                String sharememberhistoryIdSelection = null;
                String[] sharememberhistoryIdSelectionArgs = null;
                List<String> sharememberhistorySelectionArgs = new ArrayList<String>();
                sharememberhistorySelectionArgs.add(String.valueOf(sharememberhistoryId));
                if(!TextUtils.isEmpty(selection)) {
                    sharememberhistoryIdSelection = "_id=? AND (" + selection + ")";
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        sharememberhistorySelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    sharememberhistoryIdSelection = "_id=?";
                }
                sharememberhistoryIdSelectionArgs = (String[]) sharememberhistorySelectionArgs.toArray((new String[sharememberhistorySelectionArgs.size()]));
                return getDao(InternalContract.ShareMemberHistory.class).rawQuery(database, sharememberhistoryIdSelection, sharememberhistoryIdSelectionArgs, null, null, sortOrder);
            case 17:
                return getDao(InternalContract.IconHistory.class).rawQuery(database, selection, selectionArgs, null, null, sortOrder);
            case 18:
                final long iconhistoryId = ContentUris.parseId(uri);
                String iconhistoryIdSelection = null;
                String[] iconhistoryIdSelectionArgs = null;
                List<String> iconhistorySelectionArgs = new ArrayList<String>();
                iconhistorySelectionArgs.add(String.valueOf(iconhistoryId));
                if(!TextUtils.isEmpty(selection)) {
                    iconhistoryIdSelection = "_id=? AND (" + selection + ")";
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        iconhistorySelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    iconhistoryIdSelection = "_id=?";
                }
                iconhistoryIdSelectionArgs = (String[]) iconhistorySelectionArgs.toArray((new String[iconhistorySelectionArgs.size()]));
                return getDao(InternalContract.IconHistory.class).rawQuery(database, iconhistoryIdSelection, iconhistoryIdSelectionArgs, null, null, sortOrder);
            case 19:
                return getDao(InternalContract.MarkHistory.class).rawQuery(database, selection, selectionArgs, null, null, sortOrder);
            case 20:
                final long markhistoryId = ContentUris.parseId(uri);
                String markhistoryIdSelection = null;
                String[] markhistoryIdSelectionArgs = null;
                List<String> markhistorySelectionArgs = new ArrayList<String>();
                markhistorySelectionArgs.add(String.valueOf(markhistoryId));
                if(!TextUtils.isEmpty(selection)) {
                    markhistoryIdSelection = "_id=? AND (" + selection + ")";
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        markhistorySelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    markhistoryIdSelection = "_id=?";
                }
                markhistoryIdSelectionArgs = (String[]) markhistorySelectionArgs.toArray((new String[markhistorySelectionArgs.size()]));
                return getDao(InternalContract.MarkHistory.class).rawQuery(database, markhistoryIdSelection, markhistoryIdSelectionArgs, null, null, sortOrder);
            case 21:
                return getDao(InternalContract.CalendarResource.class).rawQuery(database, selection, selectionArgs, null, null, sortOrder);
            case 22:
                final long calendarresourceId = ContentUris.parseId(uri);
                String calendarresourceIdSelection = null;
                String[] calendarresourceIdSelectionArgs = null;
                List<String> calendarresourceSelectionArgs = new ArrayList<String>();
                calendarresourceSelectionArgs.add(String.valueOf(calendarresourceId));
                if(!TextUtils.isEmpty(selection)) {
                    calendarresourceIdSelection = "_id=? AND (" + selection + ")";
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        calendarresourceSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    calendarresourceIdSelection = "_id=?";
                }
                calendarresourceIdSelectionArgs = (String[]) calendarresourceSelectionArgs.toArray((new String[calendarresourceSelectionArgs.size()]));
                return getDao(InternalContract.CalendarResource.class).rawQuery(database, calendarresourceIdSelection, calendarresourceIdSelectionArgs, null, null, sortOrder);
            case 23:
                // The jortestorageresource path is served by the DAO for the
                // QuatefenStorageResource contract class.
                return getDao(InternalContract.QuatefenStorageResource.class).rawQuery(database, selection, selectionArgs, null, null, sortOrder);
            case 24:
                final long jortestorageresourceId = ContentUris.parseId(uri);
                String jortestorageresourceIdSelection = null;
                String[] jortestorageresourceIdSelectionArgs = null;
                List<String> jortestorageresourceSelectionArgs = new ArrayList<String>();
                jortestorageresourceSelectionArgs.add(String.valueOf(jortestorageresourceId));
                if(!TextUtils.isEmpty(selection)) {
                    jortestorageresourceIdSelection = "_id=? AND (" + selection + ")";
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        jortestorageresourceSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    jortestorageresourceIdSelection = "_id=?";
                }
                jortestorageresourceIdSelectionArgs = (String[]) jortestorageresourceSelectionArgs.toArray((new String[jortestorageresourceSelectionArgs.size()]));
                return getDao(InternalContract.QuatefenStorageResource.class).rawQuery(database, jortestorageresourceIdSelection, jortestorageresourceIdSelectionArgs, null, null, sortOrder);
            case 25:
                return getDao(InternalContract.ReceiveLegacyStatus.class).rawQuery(database, selection, selectionArgs, null, null, sortOrder);
            case 26:
                final long receivelegacystatusId = ContentUris.parseId(uri);
                String receivelegacystatusIdSelection = null;
                String[] receivelegacystatusIdSelectionArgs = null;
                List<String> receivelegacystatusSelectionArgs = new ArrayList<String>();
                receivelegacystatusSelectionArgs.add(String.valueOf(receivelegacystatusId));
                if(!TextUtils.isEmpty(selection)) {
                    receivelegacystatusIdSelection = "_id=? AND (" + selection + ")";
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        receivelegacystatusSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    receivelegacystatusIdSelection = "_id=?";
                }
                receivelegacystatusIdSelectionArgs = (String[]) receivelegacystatusSelectionArgs.toArray((new String[receivelegacystatusSelectionArgs.size()]));
                return getDao(InternalContract.ReceiveLegacyStatus.class).rawQuery(database, receivelegacystatusIdSelection, receivelegacystatusIdSelectionArgs, null, null, sortOrder);
            case 29:
                return getDao(InternalContract.WidgetSetting.class).rawQuery(database, selection, selectionArgs, null, null, sortOrder);
            case 30:
                final long widgetsettingId = ContentUris.parseId(uri);
                String widgetsettingIdSelection = null;
                String[] widgetsettingIdSelectionArgs = null;
                List<String> widgetsettingSelectionArgs = new ArrayList<String>();
                widgetsettingSelectionArgs.add(String.valueOf(widgetsettingId));
                if(!TextUtils.isEmpty(selection)) {
                    widgetsettingIdSelection = "_id=? AND (" + selection + ")";
                    if(selectionArgs != null && selectionArgs.length > 0) {
                        widgetsettingSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    widgetsettingIdSelection = "_id=?";
                }
                widgetsettingIdSelectionArgs = (String[]) widgetsettingSelectionArgs.toArray((new String[widgetsettingSelectionArgs.size()]));
                return getDao(InternalContract.WidgetSetting.class).rawQuery(database, widgetsettingIdSelection, widgetsettingIdSelectionArgs, null, null, sortOrder);
            default:
                // Reached for NO_MATCH and for any code a subclass registers beyond this table.
                throw new IllegalArgumentException("Unknown uri: "+uri);
        }
    }

    /**
     * A call made from inside applyBatch joins the batch's transaction and skips the caller check,
     * because applyBatch has already checked that operation's URI. Any other call checks the
     * caller and runs in a transaction of its own.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A token on this thread means the call came from an operation inside applyBatch.
        boolean nested = inTransaction();
        boolean skipNotify = skipNotify(uri);
        Uri r;
        if(nested) {
            // バッチ処理中は既存のトランザクション内で実行する
            r = insertInternal(uri, values, skipNotify);
            // Null means the URI matched but the DAO returned a negative id, so nothing is flagged
            // as changed.
            if(r != null) {
                hasChanges = true;
            }
        } else {
            // Checked before identity is cleared, while the pid still belongs to the remote
            // caller.
            verifyCaller(uri, Binder.getCallingPid());

            // Refreshes the shared field that insertInternal writes through.
            database = dbHelper.getWritableDatabase();
            // Starting with this object as listener makes onBegin run now, and onCommit or
            // onRollback run inside endTransaction.
            database.beginTransactionWithListener(this);
            final long identity = Binder.clearCallingIdentity();
            try {
                r = insertInternal(uri, values, skipNotify);
                if (r != null) {
                    hasChanges = true;
                }
                // Reached only if insertInternal returned normally. If it throws, endTransaction
                // rolls back and the exception reaches the caller before any dispatch.
                database.setTransactionSuccessful();
            } finally {
                Binder.restoreCallingIdentity(identity);
                // Commits when setTransactionSuccessful was reached and rolls back otherwise.
                database.endTransaction();
            }
            // The argument simplifies to !skipNotify && shouldNotify(uri). With the default
            // skipNotify of false and a shouldNotify that returns true, dispatchChanges receives
            // true; if either is the other way, it receives false. Nothing is dispatched when
            // hasChanges is false.
            notifyIfChanged(!(skipNotify || !shouldNotify(uri)));
        }
        return r;
    }

    /**
     * Same nested-versus-standalone split as insert. Only a positive count sets hasChanges, so an
     * unmatched route returning -1 or an update matching 0 rows dispatches nothing.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        boolean nested = inTransaction();
        boolean skipNotify = skipNotify(uri);
        int r;
        if(nested) {
            // バッチ処理中は既存のトランザクション内で実行する
            r = updateInternal(uri, values, selection, selectionArgs, skipNotify);
            if(r > 0) {
                hasChanges = true;
            }
        } else {
            // Skipped for nested calls, whose URI applyBatch already checked against the original
            // caller's pid.
            verifyCaller(uri, Binder.getCallingPid());

            database = dbHelper.getWritableDatabase();
            database.beginTransactionWithListener(this);
            final long identity = Binder.clearCallingIdentity();
            try {
                // Runs with identity cleared and inside the fresh transaction, which
                // updateInternal reaches through the refreshed database field.
                r = updateInternal(uri, values, selection, selectionArgs, skipNotify);
                if(r > 0) {
                    hasChanges = true;
                }
                database.setTransactionSuccessful();
            } finally {
                Binder.restoreCallingIdentity(identity);
                database.endTransaction();
            }
            // updateInternal sends no notification itself, so this dispatch after the commit is
            // this class's only report of an update.
            notifyIfChanged(!(skipNotify || !shouldNotify(uri)));
        }
        return r;
    }

    /**
     * Mirrors update: deleteInternal returns the DAO's row count, or -1 for an unmatched URI, and
     * only counts above zero mark a change.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        boolean nested = inTransaction();
        boolean skipNotify = skipNotify(uri);
        int r;
        if(nested) {
            // バッチ処理中は既存のトランザクション内で実行する
            r = deleteInternal(uri, selection, selectionArgs, skipNotify);
            if(r > 0) {
                hasChanges = true;
            }
        } else {
            verifyCaller(uri, Binder.getCallingPid());

            database = dbHelper.getWritableDatabase();
            database.beginTransactionWithListener(this);
            final long identity = Binder.clearCallingIdentity();
            try {
                r = deleteInternal(uri, selection, selectionArgs, skipNotify);
                if(r > 0) {
                    hasChanges = true;
                }
                database.setTransactionSuccessful();
            } finally {
                Binder.restoreCallingIdentity(identity);
                database.endTransaction();
            }
            // As with update, deleteInternal notifies nobody, so this call after the commit is the
            // only report this class makes of a delete.
            notifyIfChanged(!(skipNotify || !shouldNotify(uri)));
        }
        return r;
    }

    /**
     * Returns the new row's URI, or null when the DAO returns a negative id. On success it
     * notifies observers of the request URI directly, while the transaction is still open and
     * whatever skipNotify says. This is separate from the dispatchChanges the caller triggers
     * afterwards.
     */
    protected Uri insertInternal(Uri uri, ContentValues values, boolean skipNotify) {
        switch(getMatchCode(uri)) {
            case 1: {
                long cacheinfoId = getDao(InternalContract.CacheInfo.class).insert(database, values);
                if (cacheinfoId >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(cacheinfoId)).build();
                }
                break;
            }
            case 2: {
                // The id from the URI replaces any _id already in values, so the row is stored
                // under the URI's id. The put changes the caller's ContentValues object itself.
                values.put("_id", ContentUris.parseId(uri));
                long r = getDao(InternalContract.CacheInfo.class).insert(database, values);
                // Zero counts as success; only a negative id falls through to break and the null
                // return.
                if(r >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(r)).build();
                }
                break;
            }
            case 3: {
                long anycacheId = getDao(InternalContract.AnyCache.class).insert(database, values);
                if (anycacheId >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(anycacheId)).build();
                }
                break;
            }
            case 4: {
                values.put("_id", ContentUris.parseId(uri));
                long r = getDao(InternalContract.AnyCache.class).insert(database, values);
                if(r >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(r)).build();
                }
                break;
            }
            case 5: {
                long designsettingId = getDao(InternalContract.DesignSetting.class).insert(database, values);
                if (designsettingId >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(designsettingId)).build();
                }
                break;
            }
            case 6: {
                values.put("_id", ContentUris.parseId(uri));
                long r = getDao(InternalContract.DesignSetting.class).insert(database, values);
                if(r >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(r)).build();
                }
                break;
            }
            case 7: {
                long purchaseproductId = getDao(InternalContract.PurchaseProduct.class).insert(database, values);
                if (purchaseproductId >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(purchaseproductId)).build();
                }
                break;
            }
            case 8: {
                values.put("_id", ContentUris.parseId(uri));
                long r = getDao(InternalContract.PurchaseProduct.class).insert(database, values);
                if(r >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(r)).build();
                }
                break;
            }
            case 9: {
                long provisionalpurchaseproductId = getDao(InternalContract.ProvisionalPurchaseProduct.class).insert(database, values);
                if (provisionalpurchaseproductId >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(provisionalpurchaseproductId)).build();
                }
                break;
            }
            case 10: {
                values.put("_id", ContentUris.parseId(uri));
                long r = getDao(InternalContract.ProvisionalPurchaseProduct.class).insert(database, values);
                if(r >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(r)).build();
                }
                break;
            }
            case 11: {
                long producticonId = getDao(InternalContract.ProductIcon.class).insert(database, values);
                if (producticonId >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(producticonId)).build();
                }
                break;
            }
            case 12: {
                values.put("_id", ContentUris.parseId(uri));
                long r = getDao(InternalContract.ProductIcon.class).insert(database, values);
                if(r >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(r)).build();
                }
                break;
            }
            case 13: {
                long inputhistoryId = getDao(InternalContract.InputHistory.class).insert(database, values);
                if (inputhistoryId >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(inputhistoryId)).build();
                }
                break;
            }
            case 14: {
                values.put("_id", ContentUris.parseId(uri));
                long r = getDao(InternalContract.InputHistory.class).insert(database, values);
                if(r >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(r)).build();
                }
                break;
            }
            case 15: {
                long sharememberhistoryId = getDao(InternalContract.ShareMemberHistory.class).insert(database, values);
                if (sharememberhistoryId >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(sharememberhistoryId)).build();
                }
                break;
            }
            case 16: {
                values.put("_id", ContentUris.parseId(uri));
                long r = getDao(InternalContract.ShareMemberHistory.class).insert(database, values);
                if(r >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(r)).build();
                }
                break;
            }
            case 17: {
                long iconhistoryId = getDao(InternalContract.IconHistory.class).insert(database, values);
                if (iconhistoryId >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(iconhistoryId)).build();
                }
                break;
            }
            case 18: {
                values.put("_id", ContentUris.parseId(uri));
                long r = getDao(InternalContract.IconHistory.class).insert(database, values);
                if(r >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(r)).build();
                }
                break;
            }
            case 19: {
                long markhistoryId = getDao(InternalContract.MarkHistory.class).insert(database, values);
                if (markhistoryId >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(markhistoryId)).build();
                }
                break;
            }
            case 20: {
                values.put("_id", ContentUris.parseId(uri));
                long r = getDao(InternalContract.MarkHistory.class).insert(database, values);
                if(r >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(r)).build();
                }
                break;
            }
            case 21: {
                long calendarresourceId = getDao(InternalContract.CalendarResource.class).insert(database, values);
                if (calendarresourceId >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(calendarresourceId)).build();
                }
                break;
            }
            case 22: {
                values.put("_id", ContentUris.parseId(uri));
                long r = getDao(InternalContract.CalendarResource.class).insert(database, values);
                if(r >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(r)).build();
                }
                break;
            }
            case 23: {
                // Inserts on the jortestorageresource path go through the QuatefenStorageResource
                // DAO.
                long jortestorageresourceId = getDao(InternalContract.QuatefenStorageResource.class).insert(database, values);
                if (jortestorageresourceId >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(jortestorageresourceId)).build();
                }
                break;
            }
            case 24: {
                values.put("_id", ContentUris.parseId(uri));
                long r = getDao(InternalContract.QuatefenStorageResource.class).insert(database, values);
                if(r >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(r)).build();
                }
                break;
            }
            case 25: {
                long receivelegacystatusId = getDao(InternalContract.ReceiveLegacyStatus.class).insert(database, values);
                if (receivelegacystatusId >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(receivelegacystatusId)).build();
                }
                break;
            }
            case 26: {
                values.put("_id", ContentUris.parseId(uri));
                long r = getDao(InternalContract.ReceiveLegacyStatus.class).insert(database, values);
                if(r >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(r)).build();
                }
                break;
            }
            case 29: {
                long widgetsettingId = getDao(InternalContract.WidgetSetting.class).insert(database, values);
                if (widgetsettingId >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(widgetsettingId)).build();
                }
                break;
            }
            case 30: {
                values.put("_id", ContentUris.parseId(uri));
                long r = getDao(InternalContract.WidgetSetting.class).insert(database, values);
                if(r >= 0L) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri.buildUpon().appendPath(String.valueOf(r)).build();
                }
                break;
            }
            default:
                // Unlike updateInternal and deleteInternal, an unknown route throws here instead
                // of returning a sentinel.
                throw new IllegalArgumentException("Unknown uri: "+uri);
        }
        // Reached only through a break, after the DAO returned a negative id.
        return null;
    }

    /**
     * Returns the DAO's count of updated rows, or -1 when no case matches, since the switch has no
     * default and r keeps its starting value.
     */
    protected int updateInternal(Uri uri, ContentValues values,
                                String selection, String[] selectionArgs, boolean skipNotify) {
        int r = -1;
        switch(getMatchCode(uri)) {
            case 1: {
                r = getDao(InternalContract.CacheInfo.class).update(database, values, selection, selectionArgs);
                break;
            }
            case 2: {
                // Unlike query and delete, the id is written into the SQL text rather than bound,
                // so the caller's selectionArgs line up with their own placeholders unchanged. For
                // example, cacheinfo/12 with 'flag=?' and ['1'] updates with '_id=12 AND (flag=?)'
                // bound to ['1'].
                String idSelection = "_id=" + ContentUris.parseId(uri);
                // Without a caller selection the filter is the id alone, so at most the one row is
                // updated.
                if(!TextUtils.isEmpty(selection)) {
                    idSelection += (" AND (" + selection + ")");
                }
                r = getDao(InternalContract.CacheInfo.class).update(database, values, idSelection, selectionArgs);
                break;
            }
            case 3: {
                r = getDao(InternalContract.AnyCache.class).update(database, values, selection, selectionArgs);
                break;
            }
            case 4: {
                String idSelection = "_id=" + ContentUris.parseId(uri);
                if(!TextUtils.isEmpty(selection)) {
                    idSelection += (" AND (" + selection + ")");
                }
                r = getDao(InternalContract.AnyCache.class).update(database, values, idSelection, selectionArgs);
                break;
            }
            case 5: {
                r = getDao(InternalContract.DesignSetting.class).update(database, values, selection, selectionArgs);
                break;
            }
            case 6: {
                String idSelection = "_id=" + ContentUris.parseId(uri);
                if(!TextUtils.isEmpty(selection)) {
                    idSelection += (" AND (" + selection + ")");
                }
                r = getDao(InternalContract.DesignSetting.class).update(database, values, idSelection, selectionArgs);
                break;
            }
            case 7: {
                r = getDao(InternalContract.PurchaseProduct.class).update(database, values, selection, selectionArgs);
                break;
            }
            case 8: {
                String idSelection = "_id=" + ContentUris.parseId(uri);
                if(!TextUtils.isEmpty(selection)) {
                    idSelection += (" AND (" + selection + ")");
                }
                r = getDao(InternalContract.PurchaseProduct.class).update(database, values, idSelection, selectionArgs);
                break;
            }
            case 9: {
                r = getDao(InternalContract.ProvisionalPurchaseProduct.class).update(database, values, selection, selectionArgs);
                break;
            }
            case 10: {
                String idSelection = "_id=" + ContentUris.parseId(uri);
                if(!TextUtils.isEmpty(selection)) {
                    idSelection += (" AND (" + selection + ")");
                }
                r = getDao(InternalContract.ProvisionalPurchaseProduct.class).update(database, values, idSelection, selectionArgs);
                break;
            }
            case 11: {
                r = getDao(InternalContract.ProductIcon.class).update(database, values, selection, selectionArgs);
                break;
            }
            case 12: {
                String idSelection = "_id=" + ContentUris.parseId(uri);
                if(!TextUtils.isEmpty(selection)) {
                    idSelection += (" AND (" + selection + ")");
                }
                r = getDao(InternalContract.ProductIcon.class).update(database, values, idSelection, selectionArgs);
                break;
            }
            case 13: {
                r = getDao(InternalContract.InputHistory.class).update(database, values, selection, selectionArgs);
                break;
            }
            case 14: {
                String idSelection = "_id=" + ContentUris.parseId(uri);
                if(!TextUtils.isEmpty(selection)) {
                    idSelection += (" AND (" + selection + ")");
                }
                r = getDao(InternalContract.InputHistory.class).update(database, values, idSelection, selectionArgs);
                break;
            }
            case 15: {
                r = getDao(InternalContract.ShareMemberHistory.class).update(database, values, selection, selectionArgs);
                break;
            }
            case 16: {
                String idSelection = "_id=" + ContentUris.parseId(uri);
                if(!TextUtils.isEmpty(selection)) {
                    idSelection += (" AND (" + selection + ")");
                }
                r = getDao(InternalContract.ShareMemberHistory.class).update(database, values, idSelection, selectionArgs);
                break;
            }
            case 17: {
                r = getDao(InternalContract.IconHistory.class).update(database, values, selection, selectionArgs);
                break;
            }
            case 18: {
                String idSelection = "_id=" + ContentUris.parseId(uri);
                if(!TextUtils.isEmpty(selection)) {
                    idSelection += (" AND (" + selection + ")");
                }
                r = getDao(InternalContract.IconHistory.class).update(database, values, idSelection, selectionArgs);
                break;
            }
            case 19: {
                r = getDao(InternalContract.MarkHistory.class).update(database, values, selection, selectionArgs);
                break;
            }
            case 20: {
                String idSelection = "_id=" + ContentUris.parseId(uri);
                if(!TextUtils.isEmpty(selection)) {
                    idSelection += (" AND (" + selection + ")");
                }
                r = getDao(InternalContract.MarkHistory.class).update(database, values, idSelection, selectionArgs);
                break;
            }
            case 21: {
                r = getDao(InternalContract.CalendarResource.class).update(database, values, selection, selectionArgs);
                break;
            }
            case 22: {
                String idSelection = "_id=" + ContentUris.parseId(uri);
                if(!TextUtils.isEmpty(selection)) {
                    idSelection += (" AND (" + selection + ")");
                }
                r = getDao(InternalContract.CalendarResource.class).update(database, values, idSelection, selectionArgs);
                break;
            }
            case 23: {
                // Updates on the jortestorageresource paths go through the QuatefenStorageResource
                // DAO.
                r = getDao(InternalContract.QuatefenStorageResource.class).update(database, values, selection, selectionArgs);
                break;
            }
            case 24: {
                String idSelection = "_id=" + ContentUris.parseId(uri);
                if(!TextUtils.isEmpty(selection)) {
                    idSelection += (" AND (" + selection + ")");
                }
                r = getDao(InternalContract.QuatefenStorageResource.class).update(database, values, idSelection, selectionArgs);
                break;
            }
            case 25: {
                r = getDao(InternalContract.ReceiveLegacyStatus.class).update(database, values, selection, selectionArgs);
                break;
            }
            case 26: {
                String idSelection = "_id=" + ContentUris.parseId(uri);
                if(!TextUtils.isEmpty(selection)) {
                    idSelection += (" AND (" + selection + ")");
                }
                r = getDao(InternalContract.ReceiveLegacyStatus.class).update(database, values, idSelection, selectionArgs);
                break;
            }
            case 29: {
                r = getDao(InternalContract.WidgetSetting.class).update(database, values, selection, selectionArgs);
                break;
            }
            case 30: {
                String idSelection = "_id=" + ContentUris.parseId(uri);
                if(!TextUtils.isEmpty(selection)) {
                    idSelection += (" AND (" + selection + ")");
                }
                r = getDao(InternalContract.WidgetSetting.class).update(database, values, idSelection, selectionArgs);
                break;
            }
        }
        // Still -1 for codes outside the switch, including NO_MATCH; update and delete treat that
        // like no rows changed.
        return r;
    }

    /**
     * Routes like updateInternal but binds the id as a placeholder, as queryInternal does. Returns
     * the DAO's count, or -1 for an unmatched URI.
     */
    protected int deleteInternal(Uri uri, String selection, String[] selectionArgs, boolean skipNotify) {
        int r = -1;
        switch(getMatchCode(uri)) {
            case 1: {
                r = getDao(InternalContract.CacheInfo.class).delete(database, selection, selectionArgs);
                break;
            }
            case 2: {
                final long cacheinfoId = ContentUris.parseId(uri);
                String cacheinfoIdSelection = null;
                String[] cacheinfoIdSelectionArgs = null;
                // Arrays.asList alone gives a fixed-size list, so it is copied into an ArrayList
                // before addAll appends the caller's args. Without the copy, addAll would throw
                // UnsupportedOperationException.
                List<String> cacheinfoSelectionArgs = new ArrayList<String>(Arrays.asList(String.valueOf(cacheinfoId)));
                if (!TextUtils.isEmpty(selection)) {
                    // For example, cacheinfo/9 with 'expired=?' and ['1'] deletes with '_id=? AND
                    // (expired=?)' bound to ['9','1'].
                    cacheinfoIdSelection = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        cacheinfoSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    // A missing selection limits the delete to the single row with that id and
                    // drops any caller args.
                    cacheinfoIdSelection = "_id=?";
                }
                cacheinfoIdSelectionArgs = cacheinfoSelectionArgs.toArray(new String[cacheinfoSelectionArgs.size()]);
                r = getDao(InternalContract.CacheInfo.class).delete(database, cacheinfoIdSelection, cacheinfoIdSelectionArgs);
                break;
            }
            case 3: {
                r = getDao(InternalContract.AnyCache.class).delete(database, selection, selectionArgs);
                break;
            }
            case 4: {
                final long anycacheId = ContentUris.parseId(uri);
                String anycacheIdSelection = null;
                String[] anycacheIdSelectionArgs = null;
                List<String> anycacheSelectionArgs = new ArrayList<String>(Arrays.asList(String.valueOf(anycacheId)));
                if (!TextUtils.isEmpty(selection)) {
                    anycacheIdSelection = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        anycacheSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    anycacheIdSelection = "_id=?";
                }
                anycacheIdSelectionArgs = anycacheSelectionArgs.toArray(new String[anycacheSelectionArgs.size()]);
                r = getDao(InternalContract.AnyCache.class).delete(database, anycacheIdSelection, anycacheIdSelectionArgs);
                break;
            }
            case 5: {
                r = getDao(InternalContract.DesignSetting.class).delete(database, selection, selectionArgs);
                break;
            }
            case 6: {
                final long designsettingId = ContentUris.parseId(uri);
                String designsettingIdSelection = null;
                String[] designsettingIdSelectionArgs = null;
                List<String> designsettingSelectionArgs = new ArrayList<String>(Arrays.asList(String.valueOf(designsettingId)));
                if (!TextUtils.isEmpty(selection)) {
                    designsettingIdSelection = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        designsettingSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    designsettingIdSelection = "_id=?";
                }
                designsettingIdSelectionArgs = designsettingSelectionArgs.toArray(new String[designsettingSelectionArgs.size()]);
                r = getDao(InternalContract.DesignSetting.class).delete(database, designsettingIdSelection, designsettingIdSelectionArgs);
                break;
            }
            case 7: {
                r = getDao(InternalContract.PurchaseProduct.class).delete(database, selection, selectionArgs);
                break;
            }
            case 8: {
                final long purchaseproductId = ContentUris.parseId(uri);
                String purchaseproductIdSelection = null;
                String[] purchaseproductIdSelectionArgs = null;
                List<String> purchaseproductSelectionArgs = new ArrayList<String>(Arrays.asList(String.valueOf(purchaseproductId)));
                if (!TextUtils.isEmpty(selection)) {
                    purchaseproductIdSelection = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        purchaseproductSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    purchaseproductIdSelection = "_id=?";
                }
                purchaseproductIdSelectionArgs = purchaseproductSelectionArgs.toArray(new String[purchaseproductSelectionArgs.size()]);
                r = getDao(InternalContract.PurchaseProduct.class).delete(database, purchaseproductIdSelection, purchaseproductIdSelectionArgs);
                break;
            }
            case 9: {
                r = getDao(InternalContract.ProvisionalPurchaseProduct.class).delete(database, selection, selectionArgs);
                break;
            }
            case 10: {
                final long provisionalpurchaseproductId = ContentUris.parseId(uri);
                String provisionalpurchaseproductIdSelection = null;
                String[] provisionalpurchaseproductIdSelectionArgs = null;
                List<String> provisionalpurchaseproductSelectionArgs = new ArrayList<String>(Arrays.asList(String.valueOf(provisionalpurchaseproductId)));
                if (!TextUtils.isEmpty(selection)) {
                    provisionalpurchaseproductIdSelection = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        provisionalpurchaseproductSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    provisionalpurchaseproductIdSelection = "_id=?";
                }
                provisionalpurchaseproductIdSelectionArgs = provisionalpurchaseproductSelectionArgs.toArray(new String[provisionalpurchaseproductSelectionArgs.size()]);
                r = getDao(InternalContract.ProvisionalPurchaseProduct.class).delete(database, provisionalpurchaseproductIdSelection, provisionalpurchaseproductIdSelectionArgs);
                break;
            }
            case 11: {
                r = getDao(InternalContract.ProductIcon.class).delete(database, selection, selectionArgs);
                break;
            }
            case 12: {
                final long producticonId = ContentUris.parseId(uri);
                String producticonIdSelection = null;
                String[] producticonIdSelectionArgs = null;
                List<String> producticonSelectionArgs = new ArrayList<String>(Arrays.asList(String.valueOf(producticonId)));
                if (!TextUtils.isEmpty(selection)) {
                    producticonIdSelection = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        producticonSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    producticonIdSelection = "_id=?";
                }
                producticonIdSelectionArgs = producticonSelectionArgs.toArray(new String[producticonSelectionArgs.size()]);
                r = getDao(InternalContract.ProductIcon.class).delete(database, producticonIdSelection, producticonIdSelectionArgs);
                break;
            }
            case 13: {
                r = getDao(InternalContract.InputHistory.class).delete(database, selection, selectionArgs);
                break;
            }
            case 14: {
                final long inputhistoryId = ContentUris.parseId(uri);
                String inputhistoryIdSelection = null;
                String[] inputhistoryIdSelectionArgs = null;
                List<String> inputhistorySelectionArgs = new ArrayList<String>(Arrays.asList(String.valueOf(inputhistoryId)));
                if (!TextUtils.isEmpty(selection)) {
                    inputhistoryIdSelection = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        inputhistorySelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    inputhistoryIdSelection = "_id=?";
                }
                inputhistoryIdSelectionArgs = inputhistorySelectionArgs.toArray(new String[inputhistorySelectionArgs.size()]);
                r = getDao(InternalContract.InputHistory.class).delete(database, inputhistoryIdSelection, inputhistoryIdSelectionArgs);
                break;
            }
            case 15: {
                r = getDao(InternalContract.ShareMemberHistory.class).delete(database, selection, selectionArgs);
                break;
            }
            case 16: {
                final long sharememberhistoryId = ContentUris.parseId(uri);
                String sharememberhistoryIdSelection = null;
                String[] sharememberhistoryIdSelectionArgs = null;
                List<String> sharememberhistorySelectionArgs = new ArrayList<String>(Arrays.asList(String.valueOf(sharememberhistoryId)));
                if (!TextUtils.isEmpty(selection)) {
                    sharememberhistoryIdSelection = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        sharememberhistorySelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    sharememberhistoryIdSelection = "_id=?";
                }
                sharememberhistoryIdSelectionArgs = sharememberhistorySelectionArgs.toArray(new String[sharememberhistorySelectionArgs.size()]);
                r = getDao(InternalContract.ShareMemberHistory.class).delete(database, sharememberhistoryIdSelection, sharememberhistoryIdSelectionArgs);
                break;
            }
            case 17: {
                r = getDao(InternalContract.IconHistory.class).delete(database, selection, selectionArgs);
                break;
            }
            case 18: {
                final long iconhistoryId = ContentUris.parseId(uri);
                String iconhistoryIdSelection = null;
                String[] iconhistoryIdSelectionArgs = null;
                List<String> iconhistorySelectionArgs = new ArrayList<String>(Arrays.asList(String.valueOf(iconhistoryId)));
                if (!TextUtils.isEmpty(selection)) {
                    iconhistoryIdSelection = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        iconhistorySelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    iconhistoryIdSelection = "_id=?";
                }
                iconhistoryIdSelectionArgs = iconhistorySelectionArgs.toArray(new String[iconhistorySelectionArgs.size()]);
                r = getDao(InternalContract.IconHistory.class).delete(database, iconhistoryIdSelection, iconhistoryIdSelectionArgs);
                break;
            }
            case 19: {
                r = getDao(InternalContract.MarkHistory.class).delete(database, selection, selectionArgs);
                break;
            }
            case 20: {
                final long markhistoryId = ContentUris.parseId(uri);
                String markhistoryIdSelection = null;
                String[] markhistoryIdSelectionArgs = null;
                List<String> markhistorySelectionArgs = new ArrayList<String>(Arrays.asList(String.valueOf(markhistoryId)));
                if (!TextUtils.isEmpty(selection)) {
                    markhistoryIdSelection = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        markhistorySelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    markhistoryIdSelection = "_id=?";
                }
                markhistoryIdSelectionArgs = markhistorySelectionArgs.toArray(new String[markhistorySelectionArgs.size()]);
                r = getDao(InternalContract.MarkHistory.class).delete(database, markhistoryIdSelection, markhistoryIdSelectionArgs);
                break;
            }
            case 21: {
                r = getDao(InternalContract.CalendarResource.class).delete(database, selection, selectionArgs);
                break;
            }
            case 22: {
                final long calendarresourceId = ContentUris.parseId(uri);
                String calendarresourceIdSelection = null;
                String[] calendarresourceIdSelectionArgs = null;
                List<String> calendarresourceSelectionArgs = new ArrayList<String>(Arrays.asList(String.valueOf(calendarresourceId)));
                if (!TextUtils.isEmpty(selection)) {
                    calendarresourceIdSelection = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        calendarresourceSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    calendarresourceIdSelection = "_id=?";
                }
                calendarresourceIdSelectionArgs = calendarresourceSelectionArgs.toArray(new String[calendarresourceSelectionArgs.size()]);
                r = getDao(InternalContract.CalendarResource.class).delete(database, calendarresourceIdSelection, calendarresourceIdSelectionArgs);
                break;
            }
            case 23: {
                // Deletes on the jortestorageresource paths use the QuatefenStorageResource DAO,
                // like the other operations on those paths.
                r = getDao(InternalContract.QuatefenStorageResource.class).delete(database, selection, selectionArgs);
                break;
            }
            case 24: {
                final long jortestorageresourceId = ContentUris.parseId(uri);
                String jortestorageresourceIdSelection = null;
                String[] jortestorageresourceIdSelectionArgs = null;
                List<String> jortestorageresourceSelectionArgs = new ArrayList<String>(Arrays.asList(String.valueOf(jortestorageresourceId)));
                if (!TextUtils.isEmpty(selection)) {
                    jortestorageresourceIdSelection = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        jortestorageresourceSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    jortestorageresourceIdSelection = "_id=?";
                }
                jortestorageresourceIdSelectionArgs = jortestorageresourceSelectionArgs.toArray(new String[jortestorageresourceSelectionArgs.size()]);
                r = getDao(InternalContract.QuatefenStorageResource.class).delete(database, jortestorageresourceIdSelection, jortestorageresourceIdSelectionArgs);
                break;
            }
            case 25: {
                r = getDao(InternalContract.ReceiveLegacyStatus.class).delete(database, selection, selectionArgs);
                break;
            }
            case 26: {
                final long receivelegacystatusId = ContentUris.parseId(uri);
                String receivelegacystatusIdSelection = null;
                String[] receivelegacystatusIdSelectionArgs = null;
                List<String> receivelegacystatusSelectionArgs = new ArrayList<String>(Arrays.asList(String.valueOf(receivelegacystatusId)));
                if (!TextUtils.isEmpty(selection)) {
                    receivelegacystatusIdSelection = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        receivelegacystatusSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    receivelegacystatusIdSelection = "_id=?";
                }
                receivelegacystatusIdSelectionArgs = receivelegacystatusSelectionArgs.toArray(new String[receivelegacystatusSelectionArgs.size()]);
                r = getDao(InternalContract.ReceiveLegacyStatus.class).delete(database, receivelegacystatusIdSelection, receivelegacystatusIdSelectionArgs);
                break;
            }
            case 29: {
                r = getDao(InternalContract.WidgetSetting.class).delete(database, selection, selectionArgs);
                break;
            }
            case 30: {
                final long widgetsettingId = ContentUris.parseId(uri);
                String widgetsettingIdSelection = null;
                String[] widgetsettingIdSelectionArgs = null;
                List<String> widgetsettingSelectionArgs = new ArrayList<String>(Arrays.asList(String.valueOf(widgetsettingId)));
                if (!TextUtils.isEmpty(selection)) {
                    widgetsettingIdSelection = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        widgetsettingSelectionArgs.addAll(Arrays.asList(selectionArgs));
                    }
                } else {
                    widgetsettingIdSelection = "_id=?";
                }
                widgetsettingIdSelectionArgs = widgetsettingSelectionArgs.toArray(new String[widgetsettingSelectionArgs.size()]);
                r = getDao(InternalContract.WidgetSetting.class).delete(database, widgetsettingIdSelection, widgetsettingIdSelectionArgs);
                break;
            }
        }
        return r;
    }

    /**
     * Read after each standalone write. Combined with skipNotify, its result becomes the deferred
     * argument of dispatchChanges.
     */
    protected abstract boolean shouldNotify(Uri uri);

    /**
     * Called by notifyIfChanged after the write's transaction has ended, and only when some write
     * since the last dispatch changed at least one row.
     */
    protected abstract void dispatchChanges(boolean deferred);

    /**
     * Runs every operation on the calling thread in one transaction, and marks the thread so that
     * each operation's callback into insert, update or delete joins it. An exception from an
     * operation or a caller check ends the transaction without marking it successful. That rolls
     * back the work not already committed by a yield, and the exception reaches the caller.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final int numOperations = operations.size();
        // An empty batch returns an empty array without opening a transaction or setting a token.
        if (numOperations == 0) {
            return new ContentProviderResult[0];
        }
        final ContentProviderResult[] results = new ContentProviderResult[numOperations];
        // Set before the transaction begins, so even the first nested callback sees inTransaction
        // as true.
        String token = newTransactionToken();
        transactionToken.set(token);
        int i = 0;
        database = dbHelper.getWritableDatabase();
        database.beginTransactionWithListener(this);
        // Captured before identity is cleared, because afterwards Binder.getCallingPid reports
        // this process; every operation is checked against this saved pid.
        final int callingPid = Binder.getCallingPid();
        final long identity = Binder.clearCallingIdentity();
        try {
            for (i = 0; i < numOperations; i++) {
                ContentProviderOperation operation = operations.get(i);
                // Each operation's URI is checked here, which is why the nested insert, update and
                // delete skip their own check.
                verifyCaller(operation.getUri(), callingPid);
                if (operation.isYieldAllowed()) {
                    // When another thread is waiting for the database, this may commit the work so
                    // far and continue in a new transaction. Operations before a yield point can
                    // then stay committed even if a later one fails.
                    database.yieldIfContendedSafely();
                }
                // apply calls back into this provider and can read earlier results for
                // back-references, so results is filled in order and passed whole. With three
                // operations, for example, the third sees results[0] and results[1] already set.
                results[i] = operation.apply(this, results, i);
            }
            database.setTransactionSuccessful();
            // The return value is fixed before the finally block, which then commits through
            // endTransaction.
            return results;
        } finally {
            Binder.restoreCallingIdentity(identity);
            database.endTransaction();
            // Cleared last and on every path, so later calls on this thread are not mistaken for
            // nested ones.
            transactionToken.set(null);
        }
    }

    /**
     * Returns UriMatcher.NO_MATCH, which is -1, for unregistered URIs; every route decision in
     * this class goes through here.
     */
    protected int getMatchCode(Uri uri) {
        return getUriMatcher().match(uri);
    }

    /**
     * Called with the remote pid by query and standalone writes, and once per operation by
     * applyBatch. It passes along the match code so overrides can decide per route, while the base
     * hook lets every URI through.
     */
    protected void verifyCaller(Uri uri, int pid) {
        onVerifyCaller(uri, pid, getMatchCode(uri));
    }

    // 呼び出し元の検証はサブクラスで必要に応じて実装する
    protected void onVerifyCaller(Uri uri, int pid, int matchCode) {
    }

    /**
     * Defaults to false, so by default the deferred argument to dispatchChanges depends on
     * shouldNotify alone.
     */
    protected boolean skipNotify(Uri uri) {
        return false;
    }

    /**
     * Fires when a standalone write or applyBatch begins its transaction, before any row is
     * written.
     */
    @Override
    public void onBegin() {
        pendingFlag = null;
        onBeginHook();
    }

    /**
     * Called while endTransaction commits, which for a standalone write comes before
     * notifyIfChanged.
     */
    @Override
    public void onCommit() {
        onCommitHook();
    }

    /**
     * Subclasses get no hook for a rollback.
     */
    @Override
    public void onRollback() {
    }

    /**
     * The flag is cleared before dispatching, so one run of changes is reported once even if
     * dispatchChanges throws.
     */
    protected void notifyIfChanged(boolean deferred) {
        if (hasChanges) {
            hasChanges = false;
            dispatchChanges(deferred);
        }
    }

    /**
     * True only between applyBatch setting its token and clearing it, and only on that thread.
     */
    protected boolean inTransaction() {
        return transactionToken.get() != null;
    }

    protected String newTransactionToken() {
        // BigInteger(130, random) is uniform over 0 to 2^130 - 1. In base 32 each digit carries 5
        // bits, so the string has at most 130 / 5 = 26 digits.
        return new BigInteger(130, random).toString(32);
    }

    /**
     * Resolves the DAO for a contract entity class; every table operation in this class reaches
     * the database through the object it returns.
     */
    protected abstract <T extends TableDao<E>, E extends BaseEntity<E>> T getDao(Class<E> clazz);

    /**
     * Runs inside onBegin, after pendingFlag is reset, at the start of each transaction this class
     * opens.
     */
    protected void onBeginHook() {
    }

    /**
     * Runs inside onCommit while endTransaction is committing, so for a standalone write it comes
     * before notifyIfChanged.
     */
    protected void onCommitHook() {
    }
}
