package com.synolix.livemusic.BottomSheets;

import android.os.Bundle;
import android.provider.MediaStore;

/**
 * The album sheet for one artist: the artist's tracks in title order, played from the first or
 * from a tapped track.
 */
public class ArtistView extends AlbumView {

    public static ArtistView newInstance(int id, String artist) {
        ArtistView artistView = new ArtistView();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", artist);
        artistView.setArguments(args);
        return artistView;
    }

    @Override
    protected String idColumn() {
        return MediaStore.Audio.AudioColumns.ARTIST_ID;
    }
}
