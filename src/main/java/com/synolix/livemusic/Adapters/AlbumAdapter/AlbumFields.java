/*
 * Serializable value holder for one album's row, filled once through the constructor and read
 * through getters; no setter changes it afterwards.
 */
package com.synolix.livemusic.Adapters.AlbumAdapter;

import java.io.Serializable;

public class AlbumFields implements Serializable{

    int id;
    String cover;
    String artist;
    String key;
    String title;
    String fYear;
    String lYear;

    /**
     * Takes title before cover, unlike the field order, so callers must pass arguments in this
     * parameter order.
     */
    public AlbumFields(int id, String title, String cover, String artist, String key, String fYear, String lYear) {
        this.id = id;
        this.title = title;
        this.cover = cover;
        this.artist = artist;
        this.key = key;
        this.fYear = fYear;
        this.lYear = lYear;
    }

    public int getId() {
        return id;
    }

    public String getCover() {
        return cover;
    }

    public String getArtist() {
        return artist;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getfYear() {
        return fYear;
    }

    public String getlYear() {
        return lYear;
    }
}
