/*
 * Abstract base for DAOs over the tables of a content provider. It can mark its calls as coming
 * from a sync adapter for a given account. Subclasses give the base URI; setAccount decides
 * whether getContentUri adds the sync-adapter query parameters to it. The static helpers move
 * nullable boxed values between ContentValues, Cursor columns and Java values, so SQL NULL stays
 * null.
 */
package com.quatefen.open.google.calendar.dao;

import android.net.Uri;
import android.text.TextUtils;

import android.content.ContentValues;
import android.database.Cursor;

import com.quatefen.sdk_db.dao.base.TableDao;

import java.util.Set;

public abstract class SyncAdapterDao<T> extends TableDao<T> {

    private boolean syncEnabled = false;
    private String accountName = null;
    private String accountType = null;

    /**
     * Final, so subclasses change only getBaseUri. Once an account is set, each query, insert or
     * update through this URI carries caller_is_syncadapter=true along with account_name and
     * account_type.
     */
    @Override
    public final Uri getContentUri() {
        if (syncEnabled) {
            return appendAccountParams(getBaseUri(), accountName, accountType);
        } else {
            return getBaseUri();
        }
    }

    protected abstract Uri getBaseUri();

    private static Uri appendAccountParams(final Uri uri, final String accountName, final String accountType) {
        return uri.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", accountName)
                .appendQueryParameter("account_type", accountType)
                .build();
    }

    /**
     * アカウント
     * @param accountName アカウント名
     * @param accountType アカウント種別
     */
    public void setAccount(String accountName,	String accountType) {
        this.accountName = accountName;
        this.accountType = accountType;
        // Sync mode needs both the name and the type to be non-empty. Passing null or "" for
        // either one turns it back off.
        this.syncEnabled = !TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType);
    }

    /*
     * Column helpers for the DAOs of the calendar provider's tables.
     */
    protected static void put(ContentValues values, String column, Object value, boolean onlyNotNull, Set<String> fields) {
        // With onlyNotNull set, a null value is skipped instead of being written as NULL. A
        // non-null fields set acts as an allow-list of columns. Any type other than Long or
        // Integer is stored as text, so Boolean.TRUE becomes "true".
        if ((onlyNotNull && value == null) || (fields != null && !fields.contains(column))) {
            return;
        }
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else {
            values.put(column, value.toString());
        }
    }

    /**
     * Returns null for a SQL NULL column, where Cursor.getLong would give 0, so callers can tell
     * the two apart.
     */
    protected static Long getLong(Cursor c, int i) {
        return c.isNull(i) ? null : c.getLong(i);
    }

    protected static Integer getInt(Cursor c, int i) {
        return c.isNull(i) ? null : c.getInt(i);
    }

    protected static String getString(Cursor c, int i) {
        return c.isNull(i) ? null : c.getString(i);
    }
}
