/*
 * Extends the base internal content provider with design-setting routes. addUris registers five
 * design-settings URI patterns under codes 101 to 105. queryInternal, insert, update and delete
 * send those codes to a DesignSettingsProvider created in onCreate and pass it the inherited
 * dbHelper; every other code falls through to the superclass. The static initialized flag, set by
 * initSchema, is what isInitialized reports.
 */
package com.quatefen.open.providers;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.providers.base.AbstractInternalProvider;
import com.quatefen.open.providers.settings.DesignSettingsProvider;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.dao.base.TableDao;

public class InternalProvider extends AbstractInternalProvider {

    /**
     * Shared by every instance of this class; addUris fills it, and the query, insert, update and
     * delete switches read it.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Static, so once initSchema sets it, isInitialized reports true for every instance in the
     * process.
     */
    private static boolean initialized;

    /**
     * Stays null until onCreate creates it; the design-setting branches below call it directly.
     */
    private DesignSettingsProvider designSettingsProvider = null;

    //-----------------------------------------------------------------------
    // implements ContentProvider
    //-----------------------------------------------------------------------

    public boolean onCreate() {
        super.onCreate();
        try {
            // Any exception while creating the handler makes onCreate report false instead of
            // propagating.
            return initDesignSettings();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * デザイン設定用のハンドラを生成します。
     */
    private boolean initDesignSettings() {
        this.designSettingsProvider = new DesignSettingsProvider();
        return true;
    }

    @Override
    protected boolean isInitialized() {
        return initialized;
    }

    @Override
    protected void initSchema() {
        if (!initialized) {
            // Sets the shared flag the first time; later calls find it already set and skip the
            // block.
            synchronized (this) {
                initialized = true;
            }
        }
    }

    @Override
    protected UriMatcher getUriMatcher() {
        return uriMatcher;
    }

    @Override
    protected void addUris(UriMatcher uriMatcher) {
        final String auth = getAuthority();
        super.addUris(uriMatcher);
        //デザイン管理
        uriMatcher.addURI(auth, "designsettings/get/*/*/*", 101);
        // Each * matches exactly one path segment, so designsettings/get/a/b/c resolves to 101 and
        // designsettings/get/a/b to 102; put has only the three-segment form, which both insert
        // and update use.
        uriMatcher.addURI(auth, "designsettings/get/*/*", 102);
        uriMatcher.addURI(auth, "designsettings/put/*/*/*", 103);
        uriMatcher.addURI(auth, "designsettings/del/*/*/*", 104);
        uriMatcher.addURI(auth, "designsettings/del/*/*", 105);
    }

    @Override
    protected <T extends TableDao<E>, E extends BaseEntity<E>> T
    getDao(Class<E> entityClass) {
        // Resolving an entity class to its DAO is delegated to DaoManager, with the DAO type taken
        // from the caller's assignment.
        return DaoManager.getDao(entityClass);
    }


    /**
     * イベント変更通知。
     * @param syncToNetwork {@code true}：DB同期　{@code false}：DB非同期
     *
     * @see ContentResolver#notifyChange(Uri, ContentObserver, boolean)
     */
    @Override
    protected void dispatchChanges(boolean syncToNetwork) {
        Uri uri = new Uri.Builder().scheme("content").authority(authority).build();
        getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
    }

    @Override
    protected boolean shouldNotify(Uri uri) {
        // Codes here come from the base class's getMatchCode; the listed ones return false, and
        // every other code, including 101 to 105, returns true.
        int match = getMatchCode(uri);
        // 通知対象外のマッチコード
        switch (match) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
                return false;
        }
        return true;
    }

    @Override
    public Cursor queryInternal(Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 101:
                // The cursor is registered for notifications on the request URI, so a notifyChange
                // on that same URI lets observing cursors reload.
                Cursor cursor = designSettingsProvider.querySetting(dbHelper, uri, projection, selection, selectionArgs, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case 102:
                Cursor groupCursor = designSettingsProvider.queryGroup(dbHelper, uri, projection, selection, selectionArgs, sortOrder);
                groupCursor.setNotificationUri(getContext().getContentResolver(), uri);
                return groupCursor;
            default:
                return super.queryInternal(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 103: {
                long id = designSettingsProvider.insertSetting(dbHelper, uri, values);
                if (id < 0) {
                    return null;
                }
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(String.valueOf(id)).build();
            }
            default:
                return super.insert(uri, values);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 103: {
                int cnt = designSettingsProvider.updateSetting(dbHelper, uri, values, selection, selectionArgs);
                // Observers are notified only when at least one row changed, so an update that
                // matches nothing sends no notification.
                if(cnt>0){
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return cnt;
            }
            default:
                return super.update(uri, values, selection, selectionArgs);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 104: {
                int cnt = designSettingsProvider.deleteSetting(dbHelper, uri, selection, selectionArgs);
                if(cnt>0){
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return cnt;
            }
            case 105: {
                // Group delete uses the two-segment pattern, code 105, and notifies under the same
                // nonzero rule as the single-setting delete.
                int cnt = designSettingsProvider.deleteGroup(dbHelper, uri, selection, selectionArgs);
                if(cnt>0){
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return cnt;
            }
            default:
                return super.delete(uri, selection, selectionArgs);
        }
    }

}
