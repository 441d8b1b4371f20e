/*
 * Lists the device's audio folders, built by grouping MediaStore tracks by their parent directory.
 * Tapping a folder queries MediaStore again and fills a bottom sheet with the tracks in exactly
 * that directory. Tapping a track passes the list and its index to the bound MusicService and
 * opens PlayerActivity. folderArray and tracksArray are each one list object that loading and the
 * sort menus change in place, and their adapters are then notified. Scrolling and bottom-sheet
 * state changes are broadcast to the host as 0 or 1, and a tab broadcast opens the folder sort
 * menu.
 */
package com.synolix.livemusic.MainActivityFragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.synolix.livemusic.Adapters.FolderAdapter.FolderAdapter;
import com.synolix.livemusic.Adapters.FolderAdapter.FolderFields;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Also acts as the click listener for the sort and hide buttons inside the bottom sheet,
 * dispatched by view id in onClick.
 */
public class FolderFragment extends Fragment implements View.OnClickListener {
    RecyclerView rvFolders, rvTracks;
    FolderAdapter folderAdapter;
    SongAdapter tracksAdapter;
    LinearLayoutManager layoutManager, layoutManagerTracks;
    TextView nothingFound, title, countTV;
    /**
     * One entry per distinct parent directory, filled by loadFolders and reordered in place by
     * showMenuSortFolders; its indices must match rvFolders adapter positions, because the folder
     * tap handler looks entries up by position.
     */
    ArrayList<FolderFields> folderArray;
    /**
     * Tracks of the most recently tapped folder; the same list object is given to tracksAdapter
     * and, on a track tap, to MS.bindPlaylist, so any re-sort also changes which track a position
     * refers to.
     */
    ArrayList<SongFields> tracksArray;
    ImageButton sort, hide;
    CircularImageView cover;
    BottomSheetBehavior bottomSheetBehavior;
    int sortPos;
    SharedPreferences pref;
    /**
     * Replaced by the bound service's own instance once onServiceConnected runs; the track tap
     * handler calls whatever instance this field holds at that moment.
     */
    public MusicService MS = new MusicService();
    private boolean musicBound;

    /**
     * Passed to bindService in onCreateView and to unbindService in onDestroyView, so each created
     * view holds one binding.
     */
    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service to return a MusicService.MusicBinder from onBind,
            // otherwise it throws ClassCastException.
            MS = ((MusicService.MusicBinder) service).getService();
            musicBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicBound = false;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.folder_layout, container, false);
        // Read for the short-audio filter in both MediaStore queries and for the one-time folder
        // icon hint in setMenuVisibility.
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Binding here and registering the receiver below happen on every view creation;
        // onDestroyView unbinds and unregisters them.
        getActivity().bindService(new Intent(getActivity(), MusicService.class), musicConnection, Context.BIND_AUTO_CREATE);
        getActivity().registerReceiver(broadcastTab, new IntentFilter(BroadcastConstants.BROADCAST_TAB));

        rvFolders = rootView.findViewById(R.id.rv_folders);
        rvTracks = rootView.findViewById(R.id.rv_tracks);
        nothingFound = rootView.findViewById(R.id.nothing_found);
        sort = rootView.findViewById(R.id.sort_tracks);
        hide = rootView.findViewById(R.id.hide);
        cover = rootView.findViewById(R.id.cover);
        sort.setOnClickListener(this);
        hide.setOnClickListener(this);

        title = rootView.findViewById(R.id.title);
        countTV = rootView.findViewById(R.id.count);

        // Each RecyclerView gets its own LinearLayoutManager, because one layout manager cannot be
        // attached to two RecyclerViews.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        layoutManagerTracks = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rvFolders.setLayoutManager(layoutManager);
        rvTracks.setLayoutManager(layoutManagerTracks);

        folderArray = new ArrayList<>();
        tracksArray = new ArrayList<>();

        // Must run after rvFolders, nothingFound, folderArray and pref are assigned, since
        // loadFolders uses all of them.
        loadFolders();

        // Scrolling down (dy > 0) broadcasts 0 and scrolling up broadcasts 1; a call with dy == 0
        // broadcasts nothing.
        rvFolders.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    sendBroadcast(0);
                } else if (dy < 0) {
                    sendBroadcast(1);
                }
            }
        });

        rvFolders.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), rvFolders, new RecyclerItemClickListener.RecyclerViewClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        try {
                            // With the setting on, which is also the default when it was never
                            // saved, only tracks longer than 60000 ms are kept, so a track of
                            // exactly one minute is dropped because the selection uses a strict ">
                            // ?"; with it off, dur is 0 and only positive durations pass.
                            int dur = 0;
                            if (pref.getBoolean(SettingsConstants.PLAYING_DONT_SHOW_SHORT_AUDIO, true)) {
                                dur = 60000;
                            }

                            // The list is cleared rather than replaced, so every holder of this
                            // object, including a playlist bound earlier, sees the new contents.
                            tracksArray.clear();
                            // Queries all external audio and filters by directory in Java below;
                            // the TITLE ASC order is the initial order of the track list.
                            Cursor songCursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    null, MediaStore.Audio.Media.DURATION + " > ?", new String[]{String.valueOf(dur)}, MediaStore.Audio.Media.TITLE + " ASC");
                            while (songCursor.moveToNext()) {
                                File tempFile = new File(songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                                // Parent paths must match exactly, so /sdcard/Music/a.mp3 belongs
                                // to folder /sdcard/Music but not to /sdcard, and tracks in
                                // subdirectories are left out.
                                if (tempFile.getParent().equals(folderArray.get(position).getPath())) {
                                    tracksArray.add(new SongFields(songCursor.getInt(songCursor.getColumnIndex(MediaStore.Audio.Media._ID)),
                                            songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                                            "",
                                            songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                                            songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                                            songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                                            songCursor.getInt(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                                            songCursor.getInt(songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                                            songCursor.getInt(songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)),
                                            songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.YEAR)),
                                            songCursor.getInt(songCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED))));
                                }
                            }
                            songCursor.close();

                            // A new adapter is built on each tap; the old one is dropped when
                            // setAdapter swaps it.
                            tracksAdapter = new SongAdapter(tracksArray, getContext(), 0);
                            rvTracks.setAdapter(tracksAdapter);

                            title.setText(folderArray.get(position).getTitle());
                            // getQuantityString chooses the plural form by count and formats the
                            // count into it, e.g. 1 gives the singular entry and 5 the plural one.
                            countTV.setText(String.valueOf(getResources().getQuantityString(R.plurals.tracks_count, tracksArray.size(),
                                    tracksArray.size())));
                            // A folder may carry its own icon; jpg takes precedence over png
                            File coverPng = new File(folderArray.get(position).getPath() + "/icon.png");
                            File coverJpg = new File(folderArray.get(position).getPath() + "/icon.jpg");
                            if (coverJpg.exists()) {
                                // Picasso loads the image asynchronously, scaled to 150x150, and
                                // shows folder_mini until it arrives.
                                Picasso.with(getActivity()).load(coverJpg).resize(150, 150).placeholder(R.drawable.folder_mini).into(cover);
                            } else if (coverPng.exists()) {
                                Picasso.with(getActivity()).load(coverPng).resize(150, 150).placeholder(R.drawable.folder_mini).into(cover);
                            } else {
                                cover.setImageResource(R.drawable.folder_mini);
                            }
                        } catch (Exception e) {
                            Log.i("Home", e.toString());
                        } finally {
                            // Runs on success and on failure, so the sheet opens even when the
                            // folder yielded no tracks.
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));

        rvTracks.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), rvFolders, new RecyclerItemClickListener.RecyclerViewClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        try {
                            // The playlist is tracksArray in its current display order, so
                            // position indexes the row the user tapped, including after a sort.
                            MS.bindPlaylist(tracksArray);
                            MS.setPos(position);

                            Intent intent = new Intent(getActivity(), PlayerActivity.class);
                            // Extra read by PlayerActivity; the service already holds the playlist
                            // and position, set just above.
                            intent.putExtra("set_play", true);
                            startActivity(intent);

                            // Handler() uses the main thread's looper here, so the sheet is hidden
                            // 750 ms after the player activity is started, on the UI thread.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                }
                            }, 750);
                        } catch (Exception e) {
                            Log.i("Home", e.toString());
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));

        // Assigned after the click listeners are added but before the view is returned, so it is
        // set before any tap can reach the handlers that use it.
        bottomSheetBehavior = BottomSheetBehavior.from(rootView.findViewById(R.id.bottomSheetLayout));
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                // Only STATE_EXPANDED sends 0, the same value as scrolling down; collapsed,
                // dragging, settling and hidden all send 1.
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

        return rootView;
    }

    /**
     * Builds folderArray in one pass over the filtered MediaStore tracks: each track's parent path
     * is compared with every known folder, and the matching folder's count is incremented or a new
     * folder is appended with count 1. The cost grows with tracks times folders.
     */
    private void loadFolders() {
        try {
            int dur = 0;
            if (pref.getBoolean(SettingsConstants.PLAYING_DONT_SHOW_SHORT_AUDIO, true)) {
                dur = 60000;
            }

            // The adapter is set before the query, so the sort menu has it even if loading fails.
            folderAdapter = new FolderAdapter(getContext(), folderArray);
            rvFolders.setAdapter(folderAdapter);
            Cursor trackCursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.Media.DURATION + " > ?",
                    new String[]{String.valueOf(dur)}, MediaStore.Audio.Media.TITLE + " ASC");
            // The cursor is read in TITLE ASC order, so folders are appended in the order their
            // first track's title appears, not by folder name.
            while (trackCursor.moveToNext()) {
                boolean exist = false;
                int pos = -1;
                // With an empty list the loop below would find no match and add the folder anyway,
                // so both branches create the first folder the same way.
                if (folderArray.size() > 0) {
                    // The loop does not break early, but paths are unique because a folder is only
                    // added when none matched, so at most one index matches and pos is that index.
                    for (int i = 0; i < folderArray.size(); i++) {
                        if (folderArray.get(i).getPath().equals
                                (new File(trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.DATA))).getParent())) {
                            exist = true;
                            pos = i;
                        }
                    }
                    if (!exist) {
                        // E.g. /sdcard/Music/a.mp3 adds path /sdcard/Music, title Music and count
                        // 1; a file with no parent directory throws here and is caught below.
                        folderArray.add(new FolderFields((new File(trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.DATA))).getParent()),
                                new File(trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.DATA))).getParentFile().getName(), 1));
                    }
                    if (exist) {
                        // E.g. three qualifying tracks in /sdcard/Music leave that folder with
                        // count 3.
                        folderArray.get(pos).changeCount(folderArray.get(pos).getCount() + 1);
                    }

                } else {
                    folderArray.add(new FolderFields((new File(trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.DATA))).getParent()),
                            new File(trackCursor.getString(trackCursor.getColumnIndex(MediaStore.Audio.Media.DATA))).getParentFile().getName(), 1));
                }

            }
            trackCursor.close();
            // The view is only hidden here; its visibility with no folders comes from the layout.
            if (folderArray.size() > 0) {
                nothingFound.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.i("Home", e.toString());
        }
    }

    /**
     * The popup is anchored on nothingFound with Gravity.FILL; each choice sorts folderArray in
     * place and then notifies the adapter. Collections.sort is stable, so folders with equal
     * titles or counts keep their previous relative order.
     */
    private void showMenuSortFolders() {
        PopupMenu popupMenu = new PopupMenu(getActivity(), nothingFound, Gravity.FILL);
        popupMenu.inflate(R.menu.sort_folders);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.asc_title:
                        Collections.sort(folderArray, new Comparator<FolderFields>() {
                            @Override
                            public int compare(FolderFields o1, FolderFields o2) {
                                // String.compareTo compares UTF-16 code units and is
                                // case-sensitive, so "Zebra" sorts before "apple".
                                return o1.getTitle().compareTo(o2.getTitle());
                            }
                        });
                        folderAdapter.notifyDataSetChanged();
                        break;
                    case R.id.desc_title:
                        Collections.sort(folderArray, new Comparator<FolderFields>() {
                            @Override
                            public int compare(FolderFields o1, FolderFields o2) {
                                return o2.getTitle().compareTo(o1.getTitle());
                            }
                        });
                        folderAdapter.notifyDataSetChanged();
                        break;
                    case R.id.asc_files_count:
                        Collections.sort(folderArray, new Comparator<FolderFields>() {
                            @Override
                            public int compare(FolderFields o1, FolderFields o2) {
                                // Integer.compareTo avoids the overflow that subtracting two
                                // counts could cause.
                                return Integer.valueOf(o1.getCount()).compareTo(o2.getCount());
                            }
                        });
                        folderAdapter.notifyDataSetChanged();
                        break;
                    case R.id.desc_files_count:
                        Collections.sort(folderArray, new Comparator<FolderFields>() {
                            @Override
                            public int compare(FolderFields o1, FolderFields o2) {
                                return Integer.valueOf(o2.getCount()).compareTo(o1.getCount());
                            }
                        });
                        folderAdapter.notifyDataSetChanged();
                        break;
                    default:
                        // Returning false leaves unknown menu items unconsumed.
                        result = false;
                        break;
                }
                return result;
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
     * Anchored on the sort button that was clicked; every case sorts tracksArray in place and
     * notifies tracksAdapter, so the next track tap plays in the new order.
     */
    private void showMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.inflate(R.menu.sort_tracks);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.asc_title:
                        Collections.sort(tracksArray, new Comparator<SongFields>() {
                            @Override
                            public int compare(SongFields o1, SongFields o2) {
                                // Case-sensitive ordering, as in the folder title sort: "Zebra"
                                // comes before "apple".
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
                                // Durations are compared as Integer values, shortest first; the
                                // desc case swaps the operands.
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
                        result = false;
                        break;
                }
                return result;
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
     * Reacts only when TAB_SELECTED is 3 and TAB_OPTIONS equals ACTION_SORT; an absent extra reads
     * as 0 and is ignored.
     */
    private BroadcastReceiver broadcastTab = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            int tab_selected = intent.getIntExtra(BroadcastConstants.TAB_SELECTED, 0);
            int action = intent.getIntExtra(BroadcastConstants.TAB_OPTIONS, 0);
            if (tab_selected == 3) {
                if (action == MainActionsConstants.ACTION_SORT) {
                    showMenuSortFolders();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only logs; the binding and receiver are released in onDestroyView.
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

    /**
     * Used as a visibility signal: hiding the fragment hides the sheet; any other call, including
     * one before onCreateView when bottomSheetBehavior is still null, goes to the hint branch,
     * where a null pref throws and the empty catch ignores it.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if ((!menuVisible) & (bottomSheetBehavior != null)) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            try {
                // Show the folder icon hint only once
                if (!pref.getBoolean("promo_folder", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.promo_can_set_folder_icon)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                    SharedPreferences.Editor e = pref.edit();
                    e.putBoolean("promo_folder", true);
                    // apply saves to memory at once and writes to disk in the background, so a
                    // repeat call straight after already sees the flag.
                    e.apply();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends 0 or 1 under RECYCLER_VIEW_SCROLL_STATE; it needs the fragment to be attached, since
     * getActivity() is dereferenced.
     */
    private void sendBroadcast(int state) {
        Intent intent = new Intent(BroadcastConstants.RECYCLER_VIEW_SCROLL);
        intent.putExtra(BroadcastConstants.RECYCLER_VIEW_SCROLL_STATE, state);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onClick(View view) {
        // Views with other ids do nothing.
        switch (view.getId()) {
            case R.id.sort_tracks:
                showMenu(view);
                break;
            case R.id.hide:
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                break;
        }
    }
}
