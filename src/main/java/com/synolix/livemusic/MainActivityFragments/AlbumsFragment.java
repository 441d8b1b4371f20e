/*
 * Shows the device's albums from MediaStore in a grid and, when one is tapped, queries that
 * album's tracks into a bottom sheet list from which playback starts. onCreateView sets everything
 * up in order: it reads the column count from preferences, builds the layout managers, binds
 * MusicService, registers the tab receiver, loads albums and attaches the click and sheet
 * listeners. albumsArray and tracksArray are the lists the adapters display, so the sort menus
 * reorder them in place and then notify the matching adapter. Scrolling and sheet state changes
 * are reported through a "recycler_view_scroll" broadcast that carries 0 or 1.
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

import com.mikhaellopez.circularimageview.CircularImageView;
import com.synolix.livemusic.Adapters.AlbumAdapter.AlbumAdapter;
import com.synolix.livemusic.Adapters.AlbumAdapter.AlbumFields;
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
 * A single onClick serves both the hide button and the track sort button by switching on the
 * clicked view's id.
 */
public class AlbumsFragment extends Fragment implements View.OnClickListener {


    BottomSheetBehavior bottomSheetBehavior;
    RecyclerView rvAlbums, rvTracks;
    AlbumAdapter albumsAdapter;
    SongAdapter tracksAdapter;
    ArrayList<AlbumFields> albumsArray;
    ArrayList<SongFields> tracksArray;
    GridLayoutManager layoutManager;
    LinearLayoutManager linearLayoutManager;
    TextView title, artist, countTV, nothingFound;
    CircularImageView cover;
    ImageButton hide, sortTracks;
    SharedPreferences pref;
    MusicService MS;
    /**
     * Set true when musicConnection receives the binder and false when the service disconnects.
     */
    boolean musicBound;
    int sortPos = 0;
    /**
     * Receives the MusicService binder some time after bindService in onCreateView and stores the
     * service that track clicks hand the playlist to.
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
            musicBound = false;
        }
    };
    /**
     * Reacts to "broadcast_tab" intents, opening the album sort menu only when both tab_selected
     * and tab_options are 1. Missing extras read as 0, so such intents are ignored.
     */
    private BroadcastReceiver broadcastTab = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BroadcastConstants.TAB_SELECTED, 0) == 1) {

                switch (intent.getIntExtra(BroadcastConstants.TAB_OPTIONS, 0)) {
                    case MainActionsConstants.ACTION_SORT:
                        showMenu();
                        break;
                }
            }
        }
    };

    /**
     * Hides the track sheet whenever the fragment's menu is marked invisible. The null check
     * covers calls that arrive before onCreateView has created the behavior.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (!menuVisible & bottomSheetBehavior != null)
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Reads the grid column count from preferences, defaulting to 2. Stored values above 4 are
     * capped and written back, so later reads agree: a saved 6 yields 4 columns and stores 4.
     * Values of 4 or less are returned exactly as stored.
     */
    private int fixCountCols() {
        int cols = 0;
        if (pref.getInt(SettingsConstants.MAIN_SCREEN_ALBUMS_COLS, 2) > 4) {
            SharedPreferences.Editor editor = pref.edit();
            cols = 4;
            editor.putInt(SettingsConstants.MAIN_SCREEN_ALBUMS_COLS, 4);
            editor.apply();
        } else
            cols = pref.getInt(SettingsConstants.MAIN_SCREEN_ALBUMS_COLS, 2);
        return cols;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.albums_layout, container, false);
        // Preferences must be loaded here, before fixCountCols and the album click handler read
        // them.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        rvAlbums = v.findViewById(R.id.rv_albums);
        rvTracks = v.findViewById(R.id.rv_tracks);
        cover = v.findViewById(R.id.cover);
        hide = v.findViewById(R.id.hide);
        sortTracks = v.findViewById(R.id.sort_tracks);
        hide.setOnClickListener(this);

        // Reports scroll direction: a positive dy (scrolling down) sends 0, a negative dy sends 1,
        // and a dy of 0 sends nothing.
        rvAlbums.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dy > 0)
                    sendBroadcast(0);
                else if (dy < 0)
                    sendBroadcast(1);
            }
        });

        sortTracks.setOnClickListener(this);
        title = v.findViewById(R.id.title);
        artist = v.findViewById(R.id.artist);
        countTV = v.findViewById(R.id.count);
        nothingFound = v.findViewById(R.id.nothing_found);

        // loadAlbums passes this span count on to AlbumAdapter, so the grid manager must exist
        // before loadAlbums runs.
        int spanCount = fixCountCols();
        layoutManager = new GridLayoutManager(getActivity(), spanCount, GridLayoutManager.VERTICAL, false);
        linearLayoutManager = new LinearLayoutManager(getActivity(), GridLayoutManager.VERTICAL, false);
        rvAlbums.setLayoutManager(layoutManager);
        rvTracks.setLayoutManager(linearLayoutManager);
        albumsArray = new ArrayList<>();
        tracksArray = new ArrayList<>();

        // Binding completes asynchronously, so the service field stays null until musicConnection
        // is called back. A track tap before then throws inside its try block and does nothing.
        Intent intent = new Intent(getActivity(), MusicService.class);
        getActivity().bindService(intent, musicConnection, Context.BIND_AUTO_CREATE);

        // Registered on the activity so that "broadcast_tab" intents reach broadcastTab until
        // onDestroyView unregisters it.
        getActivity().registerReceiver(broadcastTab, new IntentFilter(BroadcastConstants.BROADCAST_TAB));
        // Runs only after the layout managers and albumsArray exist, because loadAlbums appends to
        // that list and reads the grid span count.
        loadAlbums();
        // A track tap hands the whole current track list and the tapped index to the service,
        // opens PlayerActivity with set_play true, and hides the sheet 750 ms later.
        rvTracks.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), rvTracks,
                new RecyclerItemClickListener.RecyclerViewClickListener() {
                    @Override
                    public void onClick(View view, final int position) {

                        // Every failure in this block, including a service that is not yet bound,
                        // is swallowed, so the tap then neither starts the player nor hides the
                        // sheet.
                        try {
                            MS.bindPlaylist(tracksArray);
                            MS.setPos(position);
                            Intent intent = new Intent(getActivity(), PlayerActivity.class);
                            intent.putExtra("set_play", true);
                            startActivity(intent);
                            // This Handler is created inside a click callback, so the delayed hide
                            // is posted to the main thread's looper.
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

        // An album tap rebuilds tracksArray from a MediaStore query for that album, fills the
        // sheet header with the album's title, artist, count and cover, and then expands the
        // sheet.
        rvAlbums.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), rvAlbums,
                new RecyclerItemClickListener.RecyclerViewClickListener() {
                    @Override
                    public void onClick(View view, final int position) {
                        try {
                            // With the short-audio preference on, which is its default, only
                            // tracks longer than 60000 ms are listed. With it off the bound is 0,
                            // which still drops entries whose duration is 0.
                            int durationConstraint = 0;
                            if (pref.getBoolean(SettingsConstants.PLAYING_DONT_SHOW_SHORT_AUDIO, true))
                                durationConstraint = 60000;
                            // The list is cleared in place, so the same object that the track
                            // click and sort handlers use now holds only the new album's tracks.
                            tracksArray.clear();
                            Cursor cursor;
                            final ContentResolver contentResolver = getActivity().getContentResolver();
                            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            // The album id and the duration bound go in as selection arguments,
                            // giving for example album_id = 42 and duration > 60000, with rows
                            // ordered by title.
                            cursor = contentResolver.query(contentUri, null,
                                    MediaStore.Audio.AudioColumns.ALBUM_ID + " = ? and " + MediaStore.Audio.AudioColumns.DURATION
                                            + " > ?",
                                    new String[]{String.valueOf(albumsArray.get(position).getId()), String.valueOf(
                                            durationConstraint)},
                                    MediaStore.Audio.Media.TITLE + " ASC");
                            while (cursor.moveToNext()) {
                                tracksArray.add(new SongFields(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID)),
                                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)),
                                        "",
                                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)),
                                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)),
                                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)),
                                        cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)),
                                        cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID)),
                                        cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION)),
                                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR)),
                                        cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_MODIFIED))));
                            }
                            cursor.close();
                            // A new adapter is built on every album tap, so any earlier track sort
                            // is lost and the list shows the query's title order.
                            tracksAdapter = new SongAdapter(tracksArray, getContext(),
                                    0);
                            rvTracks.setAdapter(tracksAdapter);
                            title.setText(albumsArray.get(position).getTitle());
                            artist.setText(albumsArray.get(position).getArtist());
                            // The count is passed twice, once to choose the plural form and once
                            // as the format argument.
                            countTV.setText(getResources().getQuantityString(R.plurals.tracks_count,
                                    tracksArray.size(), tracksArray.size()));
                            // Albums that have no art path in MediaStore fall back to the bundled
                            // placeholder drawable.
                            if (albumsArray.get(position).getCover() != null)
                                cover.setImageURI(Uri.parse(albumsArray.get(position).getCover()));
                            else
                                cover.setImageResource(R.drawable.album_mini);

                        } catch (Exception ignored) {
                        } finally {
                            // The expand is in finally, so the sheet opens even when the query
                            // fails, showing whatever header and list it last held.
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));
        // The behavior is assigned after the click listeners that use it are attached. Those
        // listeners fire only on later touches, by which time the field is set.
        bottomSheetBehavior = BottomSheetBehavior.from(v.findViewById(R.id.bottomSheetLayout));
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                // Only the fully expanded state sends 0. Every other state, including dragging,
                // settling and hidden, sends 1, the same value as upward scrolling.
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
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the bind and the registration in onCreateView.
        getActivity().unbindService(musicConnection);
        getActivity().unregisterReceiver(broadcastTab);
    }

    /**
     * Sends the broadcast through the hosting activity, carrying the 0 or 1 chosen by the scroll
     * and sheet callbacks as recycler_view_scroll_state.
     */
    private void sendBroadcast(int pos) {
        Intent broadcastIntent = new Intent(BroadcastConstants.RECYCLER_VIEW_SCROLL);
        broadcastIntent.putExtra(BroadcastConstants.RECYCLER_VIEW_SCROLL_STATE, pos);
        getActivity().sendBroadcast(broadcastIntent);
    }

    /**
     * Shows a menu anchored to the nothingFound view that sorts albumsArray in place by title or
     * artist, ascending or descending, and then redraws the grid. Item ids it does not know return
     * false, which reports them as unhandled. In this class only broadcastTab calls it.
     */
    private void showMenu() {
        PopupMenu popupMenu = new PopupMenu(getActivity(), nothingFound);
        popupMenu.inflate(R.menu.sort_albums);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.asc_title:
                        // String.compareTo compares by character code and is case-sensitive, so
                        // "Zebra" sorts before "apple".
                        Collections.sort(albumsArray, new Comparator<AlbumFields>() {
                            @Override
                            public int compare(AlbumFields o1, AlbumFields o2) {
                                return o1.getTitle().compareTo(o2.getTitle());
                            }
                        });
                        albumsAdapter.notifyDataSetChanged();
                        break;
                    case R.id.desc_title:
                        Collections.sort(albumsArray, new Comparator<AlbumFields>() {
                            @Override
                            public int compare(AlbumFields o1, AlbumFields o2) {
                                return o2.getTitle().compareTo(o1.getTitle());
                            }
                        });
                        albumsAdapter.notifyDataSetChanged();
                        break;
                    case R.id.asc_artist:
                        Collections.sort(albumsArray, new Comparator<AlbumFields>() {
                            @Override
                            public int compare(AlbumFields o1, AlbumFields o2) {
                                return o1.getArtist().compareTo(o2.getArtist());
                            }
                        });
                        albumsAdapter.notifyDataSetChanged();
                        break;
                    case R.id.desc_artist:
                        Collections.sort(albumsArray, new Comparator<AlbumFields>() {
                            @Override
                            public int compare(AlbumFields o1, AlbumFields o2) {
                                return o2.getArtist().compareTo(o1.getArtist());
                            }
                        });
                        albumsAdapter.notifyDataSetChanged();
                        break;
                    default:
                        return false;
                }
                return true;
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
     * Creates the adapter with the grid's span count, then queries every album from MediaStore in
     * name order and appends each to albumsArray. Any exception, such as a SecurityException when
     * storage access is denied, is only logged and leaves the grid with what loaded.
     */
    private void loadAlbums() {
        try {
            Cursor cursor;
            final ContentResolver contentResolver = getActivity().getContentResolver();
            Uri contentUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            // The Albums table has its own album column, so this sorts by album name.
            String sortOrder = MediaStore.Audio.Media.ALBUM + " ASC";
            // The adapter is set before the query, so the sort menu has it even if loading fails.
            albumsAdapter = new AlbumAdapter(getContext(), albumsArray,
                    layoutManager.getSpanCount());
            rvAlbums.setAdapter(albumsAdapter);
            cursor = contentResolver.query(contentUri, null, null, null, sortOrder);
            while (cursor.moveToNext()) {
                albumsArray.add(new AlbumFields(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums._ID)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_KEY)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.FIRST_YEAR)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.LAST_YEAR))));
            }
            cursor.close();
            // The nothing-found label is hidden only when at least one album loaded, so an empty
            // library keeps it visible.
            if (albumsArray.size() > 0)
                nothingFound.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.i("Home", e.toString());
        }
    }

    /**
     * Shows a menu anchored to the tapped sort button that reorders tracksArray in place by title,
     * artist, date or duration and then redraws the list. It uses the framework PopupMenu, while
     * showMenu uses the support version.
     */
    private void showMenuTracks(View v) {
        android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(getActivity(), v);
        popupMenu.inflate(R.menu.sort_tracks);
        popupMenu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.asc_title:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                return o1.getTitle().compareTo(o2.getTitle());
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        break;
                    case R.id.desc_title:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                return o2.getTitle().compareTo(o1.getTitle());
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        break;
                    case R.id.asc_artist:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                return o1.getArtist().compareTo(o2.getArtist());
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        break;
                    case R.id.desc_artist:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                return o2.getArtist().compareTo(o1.getArtist());
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        break;
                    case R.id.asc_date:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                // Dates are boxed as Integer so that compareTo can order them
                                // numerically.
                                return Integer.valueOf(o2.getDate()).compareTo(o1.getDate());
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        break;
                    case R.id.desc_date:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                return Integer.valueOf(o1.getDate()).compareTo(o2.getDate());
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        break;
                    case R.id.asc_duration:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                // Durations compare numerically, so in this ascending order a
                                // 180000 ms track comes before a 240000 ms one.
                                return Integer.valueOf(o1.getDuration()).compareTo(o2.getDuration());
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        break;
                    case R.id.desc_duration:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                return Integer.valueOf(o2.getDuration()).compareTo(o1.getDuration());
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        break;
                    default:
                        return false;
                }
                return true;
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
     * Dispatches on view id: the hide button closes the sheet, and the sort button opens the track
     * sort menu anchored to itself.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide:
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                break;
            case R.id.sort_tracks:
                showMenuTracks(v);
                break;
        }
    }
}
