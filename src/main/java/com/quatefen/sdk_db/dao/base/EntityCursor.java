/*
 * Wraps a Cursor so each row can be turned into an entity through an EntityHandler, which both
 * creates the empty entity and fills it from the current row. The wrapper shares its position with
 * the wrapped cursor, so every read uses whatever row the last move left it on.
 */
package com.quatefen.sdk_db.dao.base;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * このクラスは、指定のエンティティ情報を取得するカーソルクラスです。
 */
public class EntityCursor<T> extends CursorWrapper {
    /** {@code Cursor} */
    private Cursor cursor;
    /** {@code EntityHandler} */
    private EntityHandler<T> handler;

    public static <T> EntityCursor<T> wrap(Cursor cursor, EntityHandler<T> handler) {
        if (cursor == null) {
            if (handler == null) {
                throw new IllegalArgumentException("Require handler");
            }
            // A null cursor becomes an empty MatrixCursor with the handler's columns, so callers
            // get a usable cursor with zero rows instead of null.
            cursor = new MatrixCursor(handler.getColumns());
        }
        return new EntityCursor<>(cursor, handler);
    }

    /**
     * コンストラクタ。
     *
     * @param cursor 値はnullにならない。
     * @param handler 値はnullにならない。
     */
    private EntityCursor(Cursor cursor, EntityHandler<T> handler) {
        super(cursor);
        if (cursor == null) {
            throw new IllegalArgumentException("Require cursor");
        }
        if (handler == null) {
            throw new IllegalArgumentException("Require handler");
        }
        this.cursor = cursor;
        this.handler = handler;
    }

    /**
     * このカーソルから1件分のデータを取得する。
     * @return データ。
     */
    public T getEntity() {
        T res = handler.createEntity();
        handler.readFromCursor(this.cursor, res);
        return res;
    }
    /**
     * このカーソルから1件分のデータを取得し、指定エンティティに書き込む。
     * @param entity データ。
     */
    public void writeEntity(T entity) {
        handler.readFromCursor(this, entity);
    }
    /**
     * このカーソルから全データを取得する。
     * @return データ。
     */
    public List<T> getEntities() {
        return getEntities(false);
    }

    /**
     * このカーソルから全データを取得する。
     * @param close 終了後にカーソルをクローズするか。
     * @return データ。
     */
    public List<T> getEntities(boolean close) {
        ArrayList<T> entities = new ArrayList<>();
        fillCollection(entities);
        if (close) {
            close();
        }
        return entities;
    }

    public int fillCollection(Collection<T> entities) {
        int count = getCount();
        if (count == 0) {
            return 0;
        }
        int fetchCount = 0;
        // Resetting to -1 makes moveToNext start at row 0 even if the caller had moved the cursor,
        // and afterwards the cursor sits past the last row. The returned count is the number of
        // rows read, so a Set that drops equal entities can end up smaller than that number.
        moveToPosition(-1);
        while (moveToNext()) {
            entities.add(getEntity());
            fetchCount++;
        }
        return fetchCount;
    }
}
