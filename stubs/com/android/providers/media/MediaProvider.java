// Stand-in for Android's media provider (authority "media"), which the system supplies and
// Robolectric lacks; the start and the tests register it. It keeps the audio, video, playlist
// (with members) and files collections of every volume in one in-memory SQLite database.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An insert with RELATIVE_PATH and DISPLAY_NAME gets its _data under the external storage root,
 * and openFile opens that file; a deleted row takes its file with it, as on a device.
 */
public class MediaProvider extends ContentProvider {
    private static final int TYPE_AUDIO = 2;
    private static final int TYPE_VIDEO = 3;
    private static final int TYPE_PLAYLIST = 4;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER,"
                + " _data TEXT, _display_name TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
                + " title TEXT, artist TEXT, album TEXT, duration INTEGER, is_music INTEGER,"
                + " is_ringtone INTEGER, is_notification INTEGER, mime_type TEXT, name TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    /** The table that a uri names, and the clause that picks its collection and row. */
    private static final class Target {
        String table = "files";
        int mediaType = 0;
        String playlistId = null;
        final List<String> clauses = new ArrayList<>();
        final List<String> args = new ArrayList<>();

        Target(Uri uri) {
            // volume/file[/id], volume/audio|video/media[/id], volume/audio/playlists[/id[/members]]
            List<String> s = uri.getPathSegments();
            int idAt = 3;
            if (s.get(1).equals("file")) {
                idAt = 2;
            } else if (s.get(2).equals("playlists")) {
                mediaType = TYPE_PLAYLIST;
            } else {
                mediaType = s.get(1).equals("video") ? TYPE_VIDEO : TYPE_AUDIO;
            }
            if (s.size() > idAt + 1) {
                table = "members";
                playlistId = s.get(idAt);
                where("playlist_id = ?", playlistId);
                return;
            }
            if (mediaType != 0) {
                where("media_type = ?", Integer.toString(mediaType));
            }
            if (s.size() > idAt) {
                where("_id = ?", s.get(idAt));
            }
        }

        private void where(String clause, String arg) {
            clauses.add(clause);
            args.add(arg);
        }

        String selection(String selection) {
            List<String> all = new ArrayList<>(clauses);
            if (selection != null && !selection.isEmpty()) {
                all.add("(" + selection + ")");
            }
            return all.isEmpty() ? null : String.join(" AND ", all);
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<>(args);
            if (selectionArgs != null) {
                all.addAll(Arrays.asList(selectionArgs));
            }
            return all.toArray(new String[0]);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = new Target(uri);
        ContentValues v = new ContentValues(values);
        if (t.playlistId != null) {
            v.put("playlist_id", t.playlistId);
        } else {
            v.put("media_type", t.mediaType);
            if (!v.containsKey("_data") && v.containsKey("relative_path")) {
                File f = new File(Environment.getExternalStorageDirectory(),
                        v.getAsString("relative_path") + v.getAsString("_display_name"));
                f.getParentFile().mkdirs();
                v.put("_data", f.getAbsolutePath());
            }
        }
        long id = db.insert(t.table, null, v);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = new Target(uri);
        // Rows with is_pending set come back like any other here, whereas the system provider
        // leaves pending items out of a query unless they are asked for.
        return db.query(t.table, projection, t.selection(selection), t.args(selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = new Target(uri);
        // Only the row changes here: a new relative_path or _display_name neither moves nor
        // renames the file, unlike the system provider, which moves it.
        return db.update(t.table, values, t.selection(selection), t.args(selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = new Target(uri);
        String where = t.selection(selection);
        String[] args = t.args(selectionArgs);
        if (t.playlistId == null) {
            try (Cursor c = db.query("files", new String[]{"_id", "_data"}, where, args, null, null, null)) {
                while (c.moveToNext()) {
                    db.delete("members", "playlist_id = ? OR audio_id = ?", new String[]{c.getString(0), c.getString(0)});
                    if (c.getString(1) != null) {
                        new File(c.getString(1)).delete();
                    }
                }
            }
        }
        return db.delete(t.table, where, args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, whereas the system provider answers with a MIME type.
        return null;
    }
}
