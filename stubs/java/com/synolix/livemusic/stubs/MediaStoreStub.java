/*
 * Stand-in for the phone's media provider (MediaStore, authority "media"), which Robolectric does
 * not have. It keeps inserted tracks in an SQLite database and answers queries on
 * MediaStore.Audio.Media, .Albums and .Artists with the columns that the app reads, applying the
 * selection, its arguments and the sort order that it is given. Album and artist rows are derived
 * from the tracks, so a track's ALBUM_ID and ARTIST_ID are its album's and its artist's _ID; an
 * album's ALBUM_ART is the cover image path given with its tracks, or NULL when none was given.
 */
package com.synolix.livemusic.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreStub extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE, album_art TEXT)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT, album TEXT,"
                + " album_id INTEGER, artist_id INTEGER, duration INTEGER, year TEXT, date_modified INTEGER)");
        db.execSQL("CREATE VIEW album_info AS SELECT albums._id AS _id, albums.album AS album, albums.album_art AS album_art,"
                + " MIN(audio.artist) AS artist, LOWER(albums.album) AS album_key, MIN(audio.year) AS minyear,"
                + " MAX(audio.year) AS maxyear FROM albums JOIN audio ON audio.album_id = albums._id GROUP BY albums._id");
        db.execSQL("CREATE VIEW artist_info AS SELECT _id, artist, LOWER(artist) AS artist_key FROM artists");
        return true;
    }

    private String table(Uri uri) {
        if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            return "audio";
        } else if (uri.equals(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI)) {
            return "album_info";
        } else if (uri.equals(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI)) {
            return "artist_info";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Adds a track given its Media columns, and its album's cover path as ALBUM_ART if it has one;
     * its album and artist rows are made when new.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!"audio".equals(table(uri))) {
            throw new UnsupportedOperationException("Only tracks can be inserted");
        }
        ContentValues track = new ContentValues(values);
        long album = idOf("albums", "album", values.getAsString(MediaStore.Audio.Media.ALBUM));
        ContentValues art = new ContentValues();
        art.put(MediaStore.Audio.Albums.ALBUM_ART, values.getAsString(MediaStore.Audio.Albums.ALBUM_ART));
        track.remove(MediaStore.Audio.Albums.ALBUM_ART);
        if (art.get(MediaStore.Audio.Albums.ALBUM_ART) != null) {
            db.update("albums", art, "_id = ?", new String[]{String.valueOf(album)});
        }
        track.put(MediaStore.Audio.Media.ALBUM_ID, album);
        track.put(MediaStore.Audio.Media.ARTIST_ID, idOf("artists", "artist", values.getAsString(MediaStore.Audio.Media.ARTIST)));
        return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, track));
    }

    private long idOf(String table, String column, String name) {
        ContentValues row = new ContentValues();
        row.put(column, name);
        db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_IGNORE);
        Cursor c = db.query(table, new String[]{"_id"}, column + " = ?", new String[]{name}, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
