/*
 * Holds one track's metadata in fields that only the constructor sets and the getters read, with
 * no setters. Implementing Serializable lets the whole object travel as one Intent or Bundle
 * extra, and every field is a primitive or a String, so all of them serialize.
 */
package com.synolix.livemusic.Adapters.SongAdapter;

import java.io.Serializable;

/**
 * One track as read from MediaStore; Serializable so the service can send it in an Intent.
 */
public class SongFields implements Serializable {

    int id;
    String uri;
    String art;
    String title;
    String artist;
    String album;
    int album_id;
    int artist_id;
    int duration;
    String year;
    int date;

    /**
     * Callers must pass the arguments in this order. A String and an int swapped fails to compile,
     * but two values of the same type swapped compiles silently, such as album_id and artist_id or
     * title and artist.
     */
    public SongFields(int id, String uri, String art, String title, String artist, String album,
                      int album_id, int artist_id, int duration, String year, int date) {
        this.id = id;
        this.uri = uri;
        this.art = art;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.album_id = album_id;
        this.artist_id = artist_id;
        this.duration = duration;
        this.year = year;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public int getAlbum_id() {
        return album_id;
    }

    public int getArtist_id() {
        return artist_id;
    }

    public int getDuration() {
        return duration;
    }

    public String getYear() {
        return year;
    }

    public int getDate() {
        return date;
    }
}
