/*
 * Shows the device's audio artists from MediaStore in a grid and, when one is tapped, loads that
 * artist's tracks into a list inside a bottom sheet. onCreateView wires everything up: it reads
 * the column count from preferences, binds MusicService, loads the artists, and installs click
 * listeners on both lists. Tapping a track hands the whole current track list and the tapped index
 * to the service, then opens PlayerActivity. Scroll direction and bottom-sheet state go out as
 * "recycler_view_scroll" broadcasts carrying 0 or 1. A "broadcast_tab" broadcast or the sort
 * button opens popup menus that reorder the lists in place.
 */
package com.synolix.livemusic.MainActivityFragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.synolix.livemusic.Adapters.ArtistAdapter.ArtistAdapter;
import com.synolix.livemusic.Adapters.ArtistAdapter.ArtistFields;
import com.synolix.livemusic.Adapters.SongAdapter.SongAdapter;
import com.synolix.livemusic.Adapters.SongAdapter.SongFields;
import com.synolix.livemusic.PlayerActivity;
import com.synolix.livemusic.R;
import com.synolix.livemusic.Services.MusicService;
import com.synolix.livemusic.Settings.SettingsConstants;
import com.synolix.livemusic.Utils.BroadcastConstants;
import com.synolix.livemusic.Utils.MainActionsConstants;
import com.synolix.livemusic.Utils.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Fragment for the artists tab; it is its own click listener for the sort and hide buttons in the
 * bottom sheet.
 */
public class ArtistFragment extends Fragment implements View.OnClickListener {

    RecyclerView rvArtists, rvTracks;
    ArtistAdapter artistsAdapter;
    SongAdapter tracksAdapter;
    BottomSheetBehavior bottomSheetBehavior;
    LinearLayoutManager linearLayoutManager;
    GridLayoutManager layoutManager;
    ImageButton sortTracks, hide;
    ArrayList<ArtistFields> artistsArray;
    /**
     * One list instance is reused for every artist: each artist tap clears and refills it, and the
     * same object is given to the track adapter and to MusicService.bindPlaylist.
     */
    ArrayList<SongFields> tracksArray = new ArrayList<>();
    TextView title, artist, countTV, nothingFound;
    int sortPos = 0;
    SharedPreferences pref;
    /**
     * Null until onServiceConnected runs, because the service is bound asynchronously in
     * onCreateView.
     */
    MusicService MS;
    boolean musicBound;

    /**
     * Hides the bottom sheet whenever the fragment is marked as not showing its menu. The null
     * check matters because this can be called before onCreateView has created
     * bottomSheetBehavior.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (!menuVisible)
            if (bottomSheetBehavior != null)
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    // Caps the stored column count at 4
    private int fixCountCols() {
        // Example: a stored value of 6 is rewritten to 4 and 4 is returned; a stored 3 is returned
        // as is; with no stored value the default 2 is used and nothing is written.
        int cols;
        if (pref.getInt(SettingsConstants.MAIN_SCREEN_ARTISTS_COLS, 2) > 4) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(SettingsConstants.MAIN_SCREEN_ARTISTS_COLS, 4);
            editor.apply();
            cols = 4;
        } else {
            cols = pref.getInt(SettingsConstants.MAIN_SCREEN_ARTISTS_COLS, 2);
        }
        return cols;
    }

    /**
     * Sends the given state as the "recycler_view_scroll_state" extra; this fragment only ever
     * sends 0 or 1.
     */
    private void sendBroadcast(int state) {
        Intent intent = new Intent(BroadcastConstants.RECYCLER_VIEW_SCROLL);
        intent.putExtra(BroadcastConstants.RECYCLER_VIEW_SCROLL_STATE, state);
        getActivity().sendBroadcast(intent);
    }

    /**
     * The steps run in a required order: preferences must be read before fixCountCols, and
     * layoutManager and artistsArray must exist before loadArtists, which reads the span count and
     * fills the list.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.artists_layout, container, false);
        // The receiver is registered on every view creation so the tab's options broadcast can
        // open the artist sort menu; onDestroyView unregisters it.
        getActivity().registerReceiver(broadcastTab, new IntentFilter(BroadcastConstants.BROADCAST_TAB));

        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        rvArtists = view.findViewById(R.id.rv_artists);
        rvTracks = view.findViewById(R.id.rv_tracks);
        sortTracks = view.findViewById(R.id.sort_tracks);
        hide = view.findViewById(R.id.hide);
        sortTracks.setOnClickListener(this);
        hide.setOnClickListener(this);

        // Scrolling the grid down (dy > 0) sends 0 and scrolling up sends 1. A zero dy, as in a
        // purely horizontal move, sends nothing.
        rvArtists.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    sendBroadcast(0);
                } else if (dy < 0) {
                    sendBroadcast(1);
                }
            }
        });

        title = view.findViewById(R.id.title);
        artist = view.findViewById(R.id.artist);
        countTV = view.findViewById(R.id.count);
        nothingFound = view.findViewById(R.id.nothing_found);

        // The grid width comes from the stored preference capped at 4, and the same span count is
        // later passed to ArtistAdapter.
        int cols = fixCountCols();
        layoutManager = new GridLayoutManager(getActivity(), cols, GridLayoutManager.VERTICAL, false);
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        rvArtists.setLayoutManager(layoutManager);
        rvTracks.setLayoutManager(linearLayoutManager);

        artistsArray = new ArrayList<>();

        // Binding with BIND_AUTO_CREATE starts the service if needed. MS is set only later in
        // musicConnection, so track taps before then find MS null.
        getActivity().bindService(new Intent(getActivity(), MusicService.class),
                musicConnection, Context.BIND_AUTO_CREATE);

        // Runs synchronously on the UI thread, querying MediaStore before the view is returned.
        loadArtists();

        // The sheet's state mirrors the scroll signal: fully expanded sends 0, and every other
        // state (collapsed, hidden, dragging, settling) sends 1.
        bottomSheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.bottomSheetLayout));
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        sendBroadcast(0);
                        break;
                    default:
                        sendBroadcast(1);
                        break;
                }

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // On a track tap, the full current tracksArray and the tapped index go to the service,
        // then PlayerActivity is started with "set_play" set to true. Any exception, including one
        // from MS still being null, is swallowed and the tap does nothing.
        rvTracks.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), rvTracks, new RecyclerItemClickListener.RecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {
                    MS.bindPlaylist(tracksArray);
                    MS.setPos(position);
                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    intent.putExtra("set_play", true);
                    startActivity(intent);
                    // Hiding the sheet is delayed 750 ms through a Handler on the UI thread, so
                    // the sheet is still expanded when the player activity is launched.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        }
                    }, 750);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // Tapping an artist queries that artist's tracks, rebuilds the track adapter, fills the
        // sheet header, and always expands the sheet, even if an exception was swallowed.
        rvArtists.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), rvArtists, new RecyclerItemClickListener.RecyclerViewClickListener() {
            @Override
            public void onClick(View view, final int position) {
                try {
                    // DURATION is in milliseconds. With "playing_dont_show_short_audio" on, which
                    // is the default, only tracks longer than 60 seconds qualify; with it off, any
                    // track with duration above 0 does.
                    int dur = 0;
                    if (pref.getBoolean(SettingsConstants.PLAYING_DONT_SHOW_SHORT_AUDIO, true))
                        dur = 60000;

                    // Clearing first means a failed query leaves the list empty rather than
                    // showing the previous artist's tracks.
                    tracksArray.clear();
                    ContentResolver contentResolver = getActivity().getContentResolver();
                    Uri songUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    String selection = MediaStore.Audio.Media.ARTIST_ID + " = ? and " + MediaStore.Audio.Media.DURATION + " > ?";
                    // Arguments bind in order to the two placeholders. For example, artist id 7
                    // with the preference on selects ARTIST_ID = 7 and DURATION > 60000, sorted by
                    // title ascending.
                    Cursor songCursor = contentResolver.query(songUri, null, selection, new String[]{String.valueOf(artistsArray.get(position).getId()), String.valueOf(dur)}, "TITLE ASC");
                    while (songCursor.moveToNext()) {
                        tracksArray.add(new SongFields(
                                songCursor.getInt(songCursor.getColumnIndex(MediaStore.Audio.Media._ID)),
                                songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                                "",
                                songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                                songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                                songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                                songCursor.getInt(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                                songCursor.getInt(songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                                songCursor.getInt(songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)),
                                songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.YEAR)),
                                songCursor.getInt(songCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED))
                        ));
                    }

                    // A new adapter is created on each artist tap, wrapping the same tracksArray
                    // object.
                    tracksAdapter = new SongAdapter(
                            tracksArray,
                            getContext(),
                            0);
                    rvTracks.setAdapter(tracksAdapter);

                    // Both header views receive the artist name, and the count uses the
                    // tracks_count plural resource with the list size as both quantity and
                    // argument.
                    title.setText(artistsArray.get(position).getArtist());
                    artist.setText(artistsArray.get(position).getArtist());
                    countTV.setText(getResources().getQuantityString(R.plurals.tracks_count, tracksArray.size(), tracksArray.size()));
                    songCursor.close();
                } catch (Exception ignored) {
                } finally {
                    // Runs in finally, so the sheet opens whether or not the query and binding
                    // above succeeded.
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the bind and the registration in onCreateView.
        getActivity().unbindService(musicConnection);
        getActivity().unregisterReceiver(broadcastTab);
    }

    // Opens the artist sort menu when the artists tab requests its options
    private BroadcastReceiver broadcastTab = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras default to 0, so a broadcast missing either one never opens the menu.
            if (intent.getIntExtra(BroadcastConstants.TAB_SELECTED, 0) == 2
                    && intent.getIntExtra(BroadcastConstants.TAB_OPTIONS, 0) == MainActionsConstants.ACTION_SORT) {
                showMenu();
            }
        }
    };

    /**
     * Sorts artistsArray in place by name using String.compareTo. That comparison is
     * case-sensitive, so for example "Zed" sorts before "abba" in ascending order. The popup is
     * anchored to the nothingFound view.
     */
    private void showMenu() {
        PopupMenu popupMenu = new PopupMenu(getActivity(), nothingFound);
        popupMenu.inflate(R.menu.sort_artists);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.asc_title:
                        Collections.sort(artistsArray, new Comparator<ArtistFields>() {
                            @Override
                            public int compare(ArtistFields o1, ArtistFields o2) {
                                return (o1.getArtist().compareTo(o2.getArtist()));
                            }
                        });
                        // The adapter is told to redraw all items after the list has been
                        // reordered.
                        artistsAdapter.notifyDataSetChanged();
                        return (true);
                    case R.id.desc_title:
                        Collections.sort(artistsArray, new Comparator<ArtistFields>() {
                            @Override
                            public int compare(ArtistFields o1, ArtistFields o2) {
                                return (o2.getArtist().compareTo(o1.getArtist()));
                            }
                        });
                        artistsAdapter.notifyDataSetChanged();
                        return (true);
                }
                // Returning false for any other id leaves the click unhandled.
                return (false);
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });
        popupMenu.show();
    }

    /**
     * Receives the binder from MusicService and stores the service instance that track taps use.
     */
    private ServiceConnection musicConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            MS = binder.getService();
            musicBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; MS keeps its last reference.
            musicBound = false;
        }
    };

    /**
     * Attaches a new ArtistAdapter, then fills artistsArray from MediaStore's artist table, sorted
     * by ARTIST ascending.
     */
    private void loadArtists() {
        try {
            // The adapter receives the grid's current span count, so layoutManager must already
            // exist; it is set before the query, so the sort menu has it even if loading fails.
            artistsAdapter = new ArtistAdapter(getContext(), artistsArray, layoutManager.getSpanCount());
            rvArtists.setAdapter(artistsAdapter);
            ContentResolver contentResolver = getActivity().getContentResolver();
            Uri artistUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            // Each row becomes ArtistFields(id, ARTIST_KEY, ARTIST), and the id is what artist
            // taps later use as the track query's ARTIST_ID.
            Cursor artistCursor = contentResolver.query(artistUri, null, null, null, "ARTIST ASC");
            while (artistCursor.moveToNext()) {
                artistsArray.add(new ArtistFields(
                        artistCursor.getInt(artistCursor.getColumnIndex(MediaStore.Audio.Artists._ID)),
                        artistCursor.getString(artistCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST_KEY)),
                        artistCursor.getString(artistCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST))
                ));
            }
            artistCursor.close();
            // The "nothing found" view is hidden only when at least one artist was loaded; with
            // zero artists it stays as the layout defines it.
            if (artistsArray.size() > 0)
                nothingFound.setVisibility(View.GONE);
        } catch (Exception e) {
            // Any failure, such as a null cursor, is logged under the tag "Home", and the grid
            // keeps what loaded.
            Log.i("Home", e.toString());
        }
    }

    /**
     * Opens the track sort menu anchored to the tapped button. Each option sorts tracksArray in
     * place with a comparator, then refreshes tracksAdapter.
     */
    private void showMenuTracks(View v) {
        android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(getActivity(), v);
        popupMenu.inflate(R.menu.sort_tracks);
        popupMenu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.asc_title:
                        Collections.sort(
                                tracksArray,
                                new Comparator<SongFields>() {
                                    @Override
                                    public int compare(SongFields o1, SongFields o2) {
                                        // Titles and artists compare with String.compareTo, which
                                        // is case-sensitive; the desc variants swap the operands.
                                        return o1.getTitle().compareTo(o2.getTitle());
                                    }
                                }
                        );
                        tracksAdapter.notifyDataSetChanged();
                        return (true);
                    case R.id.desc_title:
                        Collections.sort(
                                tracksArray,
                                new Comparator<SongFields>() {
                                    @Override
                                    public int compare(SongFields o1, SongFields o2) {
                                        return o2.getTitle().compareTo(o1.getTitle());
                                    }
                                }
                        );
                        tracksAdapter.notifyDataSetChanged();
                        return (true);
                    case R.id.asc_artist:
                        Collections.sort(
                                tracksArray,
                                new Comparator<SongFields>() {
                                    @Override
                                    public int compare(SongFields o1, SongFields o2) {
                                        return o1.getArtist().compareTo(o2.getArtist());
                                    }
                                }
                        );
                        tracksAdapter.notifyDataSetChanged();
                        return (true);
                    case R.id.desc_artist:
                        Collections.sort(
                                tracksArray,
                                new Comparator<SongFields>() {
                                    @Override
                                    public int compare(SongFields o1, SongFields o2) {
                                        return o2.getArtist().compareTo(o1.getArtist());
                                    }
                                }
                        );
                        tracksAdapter.notifyDataSetChanged();
                        return (true);
                    // This option puts larger getDate values first, because it compares o2 against
                    // o1.
                    case R.id.asc_date:
                        Collections.sort(
                                tracksArray,
                                new Comparator<SongFields>() {
                                    @Override
                                    public int compare(SongFields o1, SongFields o2) {
                                        return Integer.valueOf(o2.getDate()).compareTo(o1.getDate());
                                    }
                                }
                        );
                        tracksAdapter.notifyDataSetChanged();
                        return (true);
                    // This option puts smaller getDate values first, because it compares o1
                    // against o2.
                    case R.id.desc_date:
                        Collections.sort(
                                tracksArray,
                                new Comparator<SongFields>() {
                                    @Override
                                    public int compare(SongFields o1, SongFields o2) {
                                        return Integer.valueOf(o1.getDate()).compareTo(o2.getDate());
                                    }
                                }
                        );
                        tracksAdapter.notifyDataSetChanged();
                        return (true);
                    // Shortest first; for example, 120000 ms sorts before 240000 ms. The second
                    // argument is autoboxed for Integer.compareTo.
                    case R.id.asc_duration:
                        Collections.sort(
                                tracksArray,
                                new Comparator<SongFields>() {
                                    @Override
                                    public int compare(SongFields o1, SongFields o2) {
                                        return (Integer.valueOf(o1.getDuration())).compareTo(o2.getDuration());
                                    }
                                }
                        );
                        tracksAdapter.notifyDataSetChanged();
                        return (true);
                    case R.id.desc_duration:
                        Collections.sort(
                                tracksArray,
                                new Comparator<SongFields>() {
                                    @Override
                                    public int compare(SongFields o1, SongFields o2) {
                                        return (Integer.valueOf(o2.getDuration())).compareTo(o1.getDuration());
                                    }
                                }
                        );
                        tracksAdapter.notifyDataSetChanged();
                        return (true);

                }
                // Ids not matched above are reported as unhandled.
                return (false);
            }
        });

        popupMenu.setOnDismissListener(new android.widget.PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(android.widget.PopupMenu menu) {

            }
        });
        popupMenu.show();

    }

    /**
     * Handles the sheet's two buttons: sort_tracks opens the track sort menu anchored to itself,
     * and hide moves the sheet to STATE_HIDDEN.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sort_tracks:
                showMenuTracks(v);
                break;
            case R.id.hide:
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                break;
        }
    }
}
