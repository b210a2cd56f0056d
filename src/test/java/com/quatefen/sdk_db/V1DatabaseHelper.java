package com.quatefen.sdk_db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** The first schema version, as an installation of the earliest release has it. */
class V1DatabaseHelper extends CalendarDatabaseHelper {
    V1DatabaseHelper(Context context) {
        super(context, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
