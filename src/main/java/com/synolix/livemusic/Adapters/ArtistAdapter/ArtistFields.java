/*
 * Serializable holder for one artist's id, key and name, set once in the constructor and exposed
 * through getters.
 */
package com.synolix.livemusic.Adapters.ArtistAdapter;

import java.io.Serializable;

public class ArtistFields implements Serializable{

    int id;
    String key;
    String artist;

    public ArtistFields(int id, String key, String artist) {
        this.id = id;
        this.key = key;
        this.artist = artist;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getArtist() {
        return artist;
    }
}
