/*
 * Builds parameterised SQLite queries, inserts, updates and deletes on the design_settings table,
 * scoping each one by identifiers read from fixed positions of the request URI's path. Each method
 * takes the open helper and the URI from its caller and reads path segments 2 and 3, plus segment
 * 4 for single-setting operations. Any caller-supplied selection is ANDed onto that scope.
 * updateSetting falls back to insertSetting when no row matched, so the two share the rule that a
 * type value must be supplied. No state is kept between calls.
 */
package com.quatefen.open.providers.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.quatefen.sdk_common.AppBuildConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * design_settings テーブルの設定を扱う補助クラスです。
 * URI のパスセグメントから main_id、secondary_id、key を取り出して条件に使います。
 */
public class DesignSettingsProvider {

	/**
	 * main_id、secondary_id、key で指定した設定を取得する。
	 * @param helper データベースハンドラ
	 * @param uri URI
	 * @param projectionIn 取得する列
	 * @param selectionIn 選択条件
	 * @param selectionArgsIn 選択引数
	 * @param sortOrderIn ソート順
	 * @return カーソル
	 */
    public Cursor querySetting(SQLiteOpenHelper helper, Uri uri,String[] projectionIn, String selectionIn, String[] selectionArgsIn, String sortOrderIn) {
		// The URI must have at least five path segments; with fewer, get throws
		// IndexOutOfBoundsException. Segments 0 and 1 are not read here, so for a path /x/y/M/S/K
		// the scope is main_id=M, secondary_id=S, key=K.
		List<String> pathSegments = uri.getPathSegments();
		String mainId = pathSegments.get(2);
		String secondaryId = pathSegments.get(3);
		String key = pathSegments.get(4);
    	String selection = "main_id=? AND secondary_id=? AND key=?";
    	List<String> selectionArgs = new ArrayList<>(Arrays.asList(mainId, secondaryId, key));
    	// The URI scope is parenthesised and the caller's clause appended, with its arguments
    	// placed after the three scope arguments so the ? placeholders line up; e.g. selectionIn
    	// "type=?" with args {"int"} gives "(main_id=? AND secondary_id=? AND key=?) AND type=?"
    	// and args {M,S,K,"int"}. If selectionIn is empty, selectionArgsIn is ignored.
    	if (!TextUtils.isEmpty(selectionIn)) {
    		selection = "("+selection+") AND "+selectionIn;
    		if (selectionArgsIn != null && selectionArgsIn.length > 0) {
    			selectionArgs.addAll(Arrays.asList(selectionArgsIn));
    		}
    	}
        // The caller owns the returned Cursor and must close it.
        Cursor ret = helper.getWritableDatabase().query(
                "design_settings",
                projectionIn,
                selection,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                null,
                null,
                sortOrderIn);
        return ret;
    }
    
    /**
     * main_id、secondary_id で指定したグループの設定を取得する。
     * @param helper データベースハンドラ
     * @param uri URI
     * @param projectionIn 取得する列
     * @param selectionIn 選択条件
     * @param selectionArgsIn 選択引数
     * @param sortOrderIn ソート順
     * @return カーソル
     */
    public Cursor queryGroup(SQLiteOpenHelper helper, Uri uri,String[] projectionIn, String selectionIn, String[] selectionArgsIn, String sortOrderIn) {
		// Same as querySetting but scoped only by segments 2 and 3, so every key in the
		// main_id/secondary_id group matches and the path needs only four segments.
		List<String> pathSegments = uri.getPathSegments();
		String mainId = pathSegments.get(2);
		String secondaryId = pathSegments.get(3);
    	String selection = "main_id=? AND secondary_id=?";
    	List<String> selectionArgs = new ArrayList<>(Arrays.asList(mainId, secondaryId));
    	if (!TextUtils.isEmpty(selectionIn)) {
    		selection = "("+selection+") AND "+selectionIn;
    		if (selectionArgsIn != null && selectionArgsIn.length > 0) {
    			selectionArgs.addAll(Arrays.asList(selectionArgsIn));
    		}
    	}
        Cursor ret = helper.getWritableDatabase().query(
                "design_settings",
                projectionIn,
                selection,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                null,
                null,
                sortOrderIn);
        return ret;
    }
    
    /**
     * 設定を挿入する。
     * @param helper データベースハンドラ
     * @param uri URI
     * @param values 値
     * @return IDを返す
     */
    public long insertSetting(SQLiteOpenHelper helper, Uri uri, ContentValues values) {
		List<String> pathSegments = uri.getPathSegments();
		String mainId = pathSegments.get(2);
		String secondaryId = pathSegments.get(3);
		String key = pathSegments.get(4);
    	
		ContentValues insertValues = new ContentValues(values);
		// Column values already in the ContentValues take precedence over the URI; a path segment
		// only fills a column the caller left out.
		if (!values.containsKey("main_id")) {
			insertValues.put("main_id", mainId);
		}
		if (!values.containsKey("secondary_id")) {
			insertValues.put("secondary_id", secondaryId);
		}
		if (!values.containsKey("key")) {
			insertValues.put("key", key);
		}
		if (!insertValues.containsKey("key")) {
			throw new IllegalArgumentException("require key value");
		}
		// The type column has no URI fallback, so it must come in the caller's values.
		if (!values.containsKey("type")) {
			throw new IllegalArgumentException("require type value");
		}
    	
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return helper.getWritableDatabase().insert("design_settings", null, insertValues);
    }
    
    /**
     * 設定を更新する。更新対象がなければ挿入を試みる。
     * @param helper データベースハンドラ
     * @param uri URI
     * @param values 値
     * @param selection 選択条件
     * @param selectionArgs 選択引数
     * @return 更新件数
     */
    public int updateSetting(SQLiteOpenHelper helper, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> pathSegments = uri.getPathSegments();
		String mainId = pathSegments.get(2);
		String secondaryId = pathSegments.get(3);
		String key = pathSegments.get(4);
    	
		// Because this is checked before the update, the insertSetting fallback below, which
		// receives the same values, cannot fail on its own type check.
		if (!values.containsKey("type")) {
			throw new IllegalArgumentException("require type value");
		}
		
    	String where = "main_id=? AND secondary_id=? AND key=?";
    	List<String> whereArgs = new ArrayList<>(Arrays.asList(mainId, secondaryId, key));
    	if (!TextUtils.isEmpty(selection)) {
    		where = "("+where+") AND "+selection;
    		if (selectionArgs != null && selectionArgs.length > 0) {
    			whereArgs.addAll(Arrays.asList(selectionArgs));
    		}
    	}
    	// The caller's values are written unchanged; the URI identifiers only select which rows
    	// change.
    	int result = helper.getWritableDatabase().update("design_settings", values, where, whereArgs.toArray(new String[whereArgs.size()]));
    	
    	// 更新対象がなければ挿入する
    	if (result == 0) {
    		Uri insertUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AppBuildConfig.providerAuthorityInternal)
    				.appendPath("put").appendPath(mainId).appendPath(secondaryId).appendPath(key).build();
    		ContentValues insertedValues = new ContentValues(values);
    		insertedValues.put("main_id", mainId);
    		insertedValues.put("secondary_id", secondaryId);
    		insertedValues.put("key", key);
    		
    		// The fallback reports 1 when insertSetting returns a positive row id and 0 when it
    		// returns -1, so a fresh insert looks to callers like a one-row update.
    		Uri insertedUri = insertSetting(helper, uri, values) > 0 ? insertUri : null;
    		result = (insertedUri != null) ? 1 : 0; 
    	}
    			
    	return result;
    }
    
    /**
     * main_id、secondary_id、key で指定した設定を削除する。
     * @param helper データベースハンドラ
     * @param uri URI
     * @param selection 選択条件
     * @param selectionArgs 選択引数
     * @return 削除件数
     */
    public int deleteSetting(SQLiteOpenHelper helper, Uri uri, String selection, String[] selectionArgs) {
		List<String> pathSegments = uri.getPathSegments();
		String mainId = pathSegments.get(2);
		String secondaryId = pathSegments.get(3);
		String key = pathSegments.get(4);
		
    	String where = "main_id=? AND secondary_id=? AND key=?";
    	List<String> whereArgs = new ArrayList<>(Arrays.asList(mainId, secondaryId, key));
    	if (!TextUtils.isEmpty(selection)) {
    		where = "("+where+") AND "+selection;
    		if (selectionArgs != null && selectionArgs.length > 0) {
    			whereArgs.addAll(Arrays.asList(selectionArgs));
    		}
    	}
    	// Returns the number of rows deleted; a scope that matches nothing returns 0.
    	return helper.getWritableDatabase().delete("design_settings", where, whereArgs.toArray(new String[whereArgs.size()]));
    }
    
    /**
     * main_id、secondary_id で指定したグループの設定を削除する。
     * @param helper データベースハンドラ
     * @param uri URI
     * @param selection 選択条件
     * @param selectionArgs 選択引数
     * @return 削除件数
     */
    public int deleteGroup(SQLiteOpenHelper helper, Uri uri, String selection, String[] selectionArgs) {
		// Removes every key in the group, since no key condition is added.
		List<String> pathSegments = uri.getPathSegments();
		String mainId = pathSegments.get(2);
		String secondaryId = pathSegments.get(3);
		
    	String where = "main_id=? AND secondary_id=?";
    	List<String> whereArgs = new ArrayList<>(Arrays.asList(mainId, secondaryId));
    	if (!TextUtils.isEmpty(selection)) {
    		where = "("+where+") AND "+selection;
    		if (selectionArgs != null && selectionArgs.length > 0) {
    			whereArgs.addAll(Arrays.asList(selectionArgs));
    		}
    	}
    	return helper.getWritableDatabase().delete("design_settings", where, whereArgs.toArray(new String[whereArgs.size()]));
    }

}
