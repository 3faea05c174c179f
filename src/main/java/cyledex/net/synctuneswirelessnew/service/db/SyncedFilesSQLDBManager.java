/*
 * Keeps the synced paths in a single SQLite table whose one column, the path, is the primary key,
 * so each path is stored at most once. init opens the writable database into the db field, and
 * addPaths, removePaths and getMatchingPaths all use that field, so init must run before them;
 * free closes the helper. Adding a path that is already present replaces its row, and removing a
 * path that is absent deletes nothing.
 */
package cyledex.net.synctuneswirelessnew.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SyncedFilesSQLDBManager extends SQLiteOpenHelper implements SyncedFilesDBManager {
    private static final String TABLE = "synced_files";
    private static final String COLUMN_PATH = "path";

    private SQLiteDatabase db = null;

    public SyncedFilesSQLDBManager(Context context) {
        super(context, "synced_files.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file is first created.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_PATH + " TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void init() {
        db = getWritableDatabase();
    }

    @Override
    public void free() {
        close();
    }

    @Override
    public void addPaths(List<String> paths) {
        // A single ContentValues is reused: each put overwrites the path key before that path's
        // insert.
        ContentValues values = new ContentValues();
        for (String path : paths) {
            values.put(COLUMN_PATH, path);
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    @Override
    public void removePaths(List<String> paths) {
        for (String path : paths) {
            db.delete(TABLE, COLUMN_PATH + " = ?", new String[]{path});
        }
    }

    @Override
    public List<String> getMatchingPaths(String op, String pattern) {
        List<String> paths = new ArrayList<>();
        // op is written into the SQL text while pattern is a bound argument; op "LIKE" with
        // pattern "/sd/synctunes/%" gives "path LIKE ?", which matches every path under that
        // folder. The try-with-resources closes the cursor even if reading throws.
        try (Cursor c = db.query(TABLE, new String[]{COLUMN_PATH}, COLUMN_PATH + " " + op + " ?",
                new String[]{pattern}, null, null, null)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }
}
