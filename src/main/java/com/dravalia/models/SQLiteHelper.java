/*
 * Opens the app's SQLite database at schema version 1 and, when the file does not yet exist,
 * builds the schema from statements in an asset file; upgrades only log.
 */
package com.dravalia.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.common.io.CharStreams;

import java.io.InputStreamReader;

public class SQLiteHelper extends SQLiteOpenHelper {
    private final Context context;

    public SQLiteHelper(Context context) {
        super(context, "significant.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.d("SQLiteHelper#onCreate", "creating database...");
        // Any read or SQL failure is rethrown unchecked, so creating the database fails outright
        // instead of going on with part of a schema.
        try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("db_creation.sql"))) {
            // One SQL statement per line of the asset
            for (String stmt : CharStreams.toString(reader)
                    .split("\\r?\\n")) {
                sqLiteDatabase.execSQL(stmt);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.d("SQLiteHelper#onUpgrade", "upgrading database...");
    }
}
