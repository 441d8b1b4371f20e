/*
 * A bottom sheet that shows one track's details. newInstance packs the values into the fragment's
 * arguments Bundle, and onCreateView reads them back under the same keys into the sheet's text
 * views. Keeping them in arguments rather than in fields lets them survive when the system
 * recreates the fragment.
 */
package com.synolix.livemusic.BottomSheets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synolix.livemusic.R;

/**
 * Bottom sheet with the playing track's title, artist, album, year, duration and file.
 */
public class TrackInfo extends BottomSheetDialogFragment {

    /**
     * The keys written here are the ones onCreateView reads, so renaming a key means changing it
     * in both places; duration arrives already as display text and is shown unchanged.
     */
    public static TrackInfo newInstance(int albumId, int id, int artistId, String album, String artist, String title,
                                        String uri, String cover, String year, String duration) {
        TrackInfo trackInfo = new TrackInfo();
        Bundle args = new Bundle();
        args.putInt("album_id", albumId);
        args.putInt("id", id);
        args.putInt("artist_id", artistId);
        args.putString("album", album);
        args.putString("artist", artist);
        args.putString("title", title);
        args.putString("uri", uri);
        args.putString("cover", cover);
        args.putString("year", year);
        args.putString("duration", duration);
        trackInfo.setArguments(args);
        return trackInfo;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself; a
        // key absent from the arguments reads as null, which a TextView shows as empty text.
        View v = inflater.inflate(R.layout.track_info, container, false);
        ((TextView) v.findViewById(R.id.title)).setText(getArguments().getString("title"));
        ((TextView) v.findViewById(R.id.artist)).setText(getArguments().getString("artist"));
        ((TextView) v.findViewById(R.id.album)).setText(getArguments().getString("album"));
        ((TextView) v.findViewById(R.id.year)).setText(getArguments().getString("year"));
        ((TextView) v.findViewById(R.id.duration)).setText(getArguments().getString("duration"));
        ((TextView) v.findViewById(R.id.file)).setText(getArguments().getString("uri"));
        return v;
    }
}
