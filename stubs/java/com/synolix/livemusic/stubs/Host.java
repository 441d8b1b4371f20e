/*
 * Stand-in for the phone's part as the app's host under Robolectric: it registers the MediaStore
 * stand-in, lets bindService reach a MusicService made by Robolectric, and gives Robolectric's
 * MediaPlayer the duration of each track that it adds.
 */
package com.synolix.livemusic.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.synolix.livemusic.Services.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    /**
     * Registers the media provider and the service; returns the service that the app binds to.
     */
    public static MusicService start() {
        Robolectric.buildContentProvider(MediaStoreStub.class).create("media");
        Application app = RuntimeEnvironment.getApplication();
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        return service;
    }

    /**
     * Adds a track to the media provider and tells the MediaPlayer its duration.
     */
    public static void addTrack(String path, String title, String artist, String album, int duration, String year, long dateModified) {
        addTrack(path, title, artist, album, duration, year, dateModified, null);
    }

    /**
     * The same, with the path of its album's cover image, which the provider answers as ALBUM_ART.
     */
    public static void addTrack(String path, String title, String artist, String album, int duration, String year, long dateModified, String cover) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Albums.ALBUM_ART, cover);
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.YEAR, year);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, dateModified);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /**
     * Adds each track of a listing: a line a track, tab-separated path, title, artist, album,
     * duration in ms, year, date modified and, optionally, the album's cover image file (relative to
     * the listing's folder or absolute); blank lines and lines starting with # are skipped.
     */
    public static int load(Path listing) throws IOException {
        int count = 0;
        for (String line : Files.readAllLines(listing, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            if (f.length != 7 && f.length != 8) {
                throw new IOException("Expected 7 or 8 tab-separated fields: " + line);
            }
            addTrack(f[0], f[1], f[2], f[3], Integer.parseInt(f[4].trim()), f[5], Long.parseLong(f[6].trim()),
                    f.length == 8 ? listing.toAbsolutePath().resolveSibling(f[7]).toString() : null);
            count++;
        }
        return count;
    }
}
