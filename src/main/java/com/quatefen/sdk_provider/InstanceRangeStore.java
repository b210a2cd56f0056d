package com.quatefen.sdk_provider;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.TableDao;

/**
 * The time range (and zone) for which event_instances currently hold every instance, kept as the
 * single row of calendar_metadatas.
 */
public class InstanceRangeStore {
    private static final long ROW_ID = 1L;

    private final SQLiteOpenHelper dbHelper;

    public InstanceRangeStore(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /** The stored range; minInstance and maxInstance are null when nothing is expanded. */
    public QuatefenContract.CalendarMetadata readMetadata() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        QuatefenContract.CalendarMetadata metadata = DaoManager.getDao(QuatefenContract.CalendarMetadata.class).findById(db, ROW_ID);
        return metadata == null ? new QuatefenContract.CalendarMetadata() : metadata;
    }

    public void writeMetadata(String timezone, Long minInstance, Long maxInstance) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        QuatefenContract.CalendarMetadata metadata = new QuatefenContract.CalendarMetadata();
        metadata.rowId = ROW_ID;
        metadata.localTimezone = timezone;
        metadata.minInstance = minInstance;
        metadata.maxInstance = maxInstance;
        DaoManager.<TableDao<QuatefenContract.CalendarMetadata>, QuatefenContract.CalendarMetadata>getDao(QuatefenContract.CalendarMetadata.class)
                .replace(db, metadata);
    }

    /** Forgets the range, so the next instance query expands from scratch. */
    public void clearInstanceRange() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        DaoManager.getDao(QuatefenContract.CalendarMetadata.class).delete(db, null, null);
    }
}
