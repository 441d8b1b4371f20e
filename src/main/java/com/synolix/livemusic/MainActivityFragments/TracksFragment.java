/*
 * Shows the device's music files in a vertical list, lets the user re-sort them, and starts
 * playback of a tapped track. When the view is created it binds to MusicService, registers a
 * receiver for tab broadcasts, and fills tracksArray from the MediaStore audio table through
 * loadTracks. That same list backs the adapter and is handed to the service on a tap. A tab
 * broadcast asking to sort on tab 0 opens a popup whose choices reorder tracksArray in place and
 * refresh the adapter. Scrolling the list broadcasts its direction to the activity, and
 * onDestroyView undoes the bind and the registration.
 */
package com.synolix.livemusic.MainActivityFragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.synolix.livemusic.Adapters.SongAdapter.SongAdapter;
import com.synolix.livemusic.Adapters.SongAdapter.SongFields;
import com.synolix.livemusic.PlayerActivity;
import com.synolix.livemusic.R;
import com.synolix.livemusic.Services.MusicService;
import com.synolix.livemusic.Settings.SettingsConstants;
import com.synolix.livemusic.Utils.BroadcastConstants;
import com.synolix.livemusic.Utils.MainActionsConstants;
import com.synolix.livemusic.Utils.RecyclerItemClickListener;
import com.synolix.livemusic.Utils.ServiceTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TracksFragment extends Fragment {

    RecyclerView rvTracks;
    SongAdapter tracksAdapter;
    /**
     * One list is shared by the adapter, the sort menu and the service playlist, so sorting it in
     * place keeps the adapter rows and the positions passed to setPos in the same order.
     */
    ArrayList<SongFields> tracksArray;
    LinearLayoutManager layoutManager;
    TextView nothingFound;
    SharedPreferences pref;
    /**
     * Replaced by the bound service instance in onServiceConnected; until that callback runs, the
     * click handler calls methods on this locally constructed object.
     */
    public MusicService MS = new MusicService();
    int sortPos = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(ServiceTags.TAG_ACTIVITY, "Fragment destroyed");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the bind and the registration in onCreateView.
        getActivity().unbindService(musicConnection);
        getActivity().unregisterReceiver(broadcastTab);
        Log.i(ServiceTags.TAG_ACTIVITY, "Fragment destroyed");
    }

    private boolean musicBound;
    /**
     * Stores the service reached through the binder once binding completes, so later clicks reach
     * the running service rather than the object created at field initialisation.
     */
    private ServiceConnection musicConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder musicBinder;
            musicBinder = (MusicService.MusicBinder)service;
            //установили ссылку на сервис
            MS = musicBinder.getService();
            musicBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; MS keeps pointing at the last service instance it was
            // given.
            musicBound = false;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tracks_layout, container, false);
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        getActivity().bindService(new Intent(getActivity(), MusicService.class), musicConnection, Context.BIND_AUTO_CREATE);
        // The receiver is registered on the activity every time the view is created, and both are
        // released in onDestroyView.
        getActivity().registerReceiver(broadcastTab, new IntentFilter(BroadcastConstants.BROADCAST_TAB));

        rvTracks = (RecyclerView)view.findViewById(R.id.rv_tracks);
        // Reports scroll direction to the activity: a downward move (dy > 0) sends 0, an upward
        // move sends 1, and a dy of 0 sends nothing, so a broadcast goes out only on real
        // movement.
        rvTracks.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                if (dy > 0) {
                    //scroll down
                    sendBroadcast(0);
                } else if (dy < 0) {
                    //scroll up
                    sendBroadcast(1);
                }
            }
        });
        nothingFound = (TextView)view.findViewById(R.id.nothing_found);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rvTracks.setLayoutManager(layoutManager);
        tracksArray = new ArrayList<>();

        // Runs after the layout manager and the empty list exist, because loadTracks attaches the
        // adapter to rvTracks and fills tracksArray.
        loadTracks();

        rvTracks.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), rvTracks,new RecyclerItemClickListener.RecyclerViewClickListener()
        {
            @Override
            public void onClick(View view, int position) {
                // The whole current list, in its present sort order, becomes the playlist and the
                // tapped position picks the track, so tapping the third row after a title sort
                // selects the third title. PlayerActivity is started with set_play set to true.
                // Any exception here is swallowed without a log, and the player is then not
                // opened.
                try {
                    MS.bindPlaylist(tracksArray);
                    MS.setPos(position);
                    Intent intPlayer = new Intent(getActivity(), PlayerActivity.class);
                    intPlayer.putExtra("set_play", true);
                    startActivity(intPlayer);
                } catch (Exception e) {

                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        return view;
    }

    /**
     * Sends the scroll state as a broadcast through the activity; the value is 0 for down and 1
     * for up, as chosen by the scroll listener.
     */
    private void sendBroadcast(int i){
        Intent broadcast = new Intent(BroadcastConstants.RECYCLER_VIEW_SCROLL);
        broadcast.putExtra(BroadcastConstants.RECYCLER_VIEW_SCROLL_STATE, i);
        getActivity().sendBroadcast(broadcast);
    }

    private BroadcastReceiver broadcastTab = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras default to 0, so an intent without TAB_SELECTED counts as the first tab;
            // the menu opens only when that index is 0 and the option equals ACTION_SORT.
            if(intent.getIntExtra(BroadcastConstants.TAB_SELECTED, 0) == 0 && intent.getIntExtra(BroadcastConstants.TAB_OPTIONS, 0) == MainActionsConstants.ACTION_SORT){
                showMenu();
            }
        }
    };

    private void showMenu(){
        // The popup is anchored to the nothingFound view rather than to the list itself.
        PopupMenu popupMenu = new PopupMenu(getActivity(), nothingFound);
        popupMenu.inflate(R.menu.sort_tracks);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each case sorts tracksArray in place with Collections.sort, which is stable, so
                // tracks with equal keys keep their previous relative order. notifyDataSetChanged
                // then redraws every row, and returning true marks the item as handled.
                switch (item.getItemId()) {
                    case R.id.asc_title:
                         Collections.sort(tracksArray, new Comparator<SongFields>() {
                             @Override
                             public int compare(SongFields o1, SongFields o2) {
                                 // String.compareTo orders by character code, so capitalised
                                 // titles sort before lowercase ones; for example "Zoo" comes
                                 // before "apple".
                                 return o1.getTitle().compareTo(o2.getTitle());
                             }
                         });
                        tracksAdapter.notifyDataSetChanged();
                        return true;
                    case R.id.desc_title:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                return o2.getTitle().compareTo(o1.getTitle());
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        return true;
                    case R.id.asc_artist:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                return o1.getArtist().compareTo(o2.getArtist());
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        return true;
                    case R.id.desc_artist:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                return o2.getArtist().compareTo(o1.getArtist());
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        return true;
                    case R.id.asc_date:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                // Both values are boxed with Integer.valueOf and o2 is compared
                                // against o1, so larger date values come first.
                                return Integer.valueOf(o2.getDate()).compareTo(Integer.valueOf(o1.getDate()));
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        return true;
                    case R.id.desc_date:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                // Here o1 is compared against o2, so smaller date values come
                                // first.
                                return Integer.valueOf(o1.getDate()).compareTo(Integer.valueOf(o2.getDate()));
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        return true;
                    case R.id.asc_duration:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                return Integer.valueOf(o1.getDuration()).compareTo(Integer.valueOf(o2.getDuration()));
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        return true;
                    case R.id.desc_duration:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                return Integer.valueOf(o2.getDuration()).compareTo(Integer.valueOf(o1.getDuration()));
                            }
                        });
                        tracksAdapter.notifyDataSetChanged();
                        return true;
                }
                // Unknown item ids return false, so the click is not treated as consumed.
                return false;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });

        popupMenu.show();
    }

    private void loadTracks(){
        try {
            int short_audio = 0;
            // The preference defaults to true, so unless it is turned off the threshold is 60000
            // ms and a 45-second track (45000) fails DURATION > 60000. With it off the bound is 0,
            // which still drops zero-length entries.
            if (pref.getBoolean(SettingsConstants.PLAYING_DONT_SHOW_SHORT_AUDIO, true))
                short_audio = 60000;
            String selection = MediaStore.Audio.Media.DURATION
                    + " > ?";
            // The adapter is set before the query, so the sort menu has it even if loading fails.
            tracksAdapter = new SongAdapter(tracksArray, getContext(), 0);
            rvTracks.setAdapter(tracksAdapter);
            // A null projection returns every column, and the bound is passed as a string argument
            // for the ? placeholder. Rows arrive ordered by title, ascending.
            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    selection,
                    new String[] {String.valueOf(short_audio)},
                    MediaStore.Audio.Media.TITLE + " ASC");
            // Column indexes are looked up again for each row. Each row becomes one SongFields
            // built from its id, data path, an empty string, title, artist, album, album id,
            // artist id, duration, year and modification date, in that order.
            while (cursor.moveToNext()) {
                tracksArray.add(new SongFields(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                        "",
                        cursor.getString(cursor.getColumnIndex( MediaStore.Audio.Media.TITLE)),
                        cursor.getString(cursor.getColumnIndex( MediaStore.Audio.Media.ARTIST)),
                        cursor.getString(cursor.getColumnIndex( MediaStore.Audio.Media.ALBUM)),
                        cursor.getInt(cursor.getColumnIndex( MediaStore.Audio.Media.ALBUM_ID)),
                        cursor.getInt(cursor.getColumnIndex( MediaStore.Audio.Media.ARTIST_ID)),
                        cursor.getInt(cursor.getColumnIndex( MediaStore.Audio.Media.DURATION)),
                        cursor.getString(cursor.getColumnIndex( MediaStore.Audio.Media.YEAR)),
                        cursor.getInt(cursor.getColumnIndex( MediaStore.Audio.Media.DATE_MODIFIED))));
            }
            cursor.close();
            // nothingFound is only ever hidden here, never shown, so with no rows it keeps the
            // visibility set by the layout.
            if(tracksArray.size() > 0){
                nothingFound.setVisibility(View.GONE);
            }
        } catch (Exception e){
            // Any failure in the query or the reading loop is logged under the tag Home, and
            // tracksArray keeps whatever rows were added before the failure.
            Log.i("Home", e.toString());
        }
    }
}
