/*
 * Shows a full-screen search over the device's music library with three result tabs: tracks,
 * artists and albums. onCreate wires the views and calls loadArrays, which reads every track,
 * album and artist from MediaStore into in-memory lists once. Each text change calls searchTracks,
 * which refills the three "Found" lists by case-insensitive substring match, builds new adapters
 * over them, and lets changeBox decide whether the current tab shows its list or the shared
 * no-results text. The field pos (0 tracks, 1 artists, 2 albums) is shared by the tab buttons,
 * onStart and changeBox. A tapped track hands the filtered list to the bound MusicService and
 * opens the player. The screen opens and closes with a circular reveal anchored at its top-right
 * corner.
 */
package com.synolix.livemusic;

import android.animation.Animator;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synolix.livemusic.Adapters.AlbumAdapter.AlbumAdapter;
import com.synolix.livemusic.Adapters.AlbumAdapter.AlbumFields;
import com.synolix.livemusic.Adapters.ArtistAdapter.ArtistAdapter;
import com.synolix.livemusic.Adapters.ArtistAdapter.ArtistFields;
import com.synolix.livemusic.Adapters.SongAdapter.SongAdapter;
import com.synolix.livemusic.Adapters.SongAdapter.SongFields;
import com.synolix.livemusic.BottomSheets.AlbumView;
import com.synolix.livemusic.BottomSheets.ArtistView;
import com.synolix.livemusic.Services.MusicService;
import com.synolix.livemusic.Settings.SettingsConstants;
import com.synolix.livemusic.Utils.RecyclerItemClickListener;
import com.synolix.livemusic.Utils.ServiceTags;

import java.util.ArrayList;

/**
 * Holds the loaded library, the filtered results and the selected tab for one visit to the search
 * screen.
 */
public class SearchActivity extends AppCompatActivity {
    RecyclerView recyclerViewTracks, recyclerViewAlbums, recyclerViewArtists;
    LinearLayoutManager layoutManagerTracks;
    GridLayoutManager layoutManagerAlbums,layoutManagerArtists;
    /**
     * Grid column counts, read from preferences in onCreate and passed both to the grid managers
     * and to the album and artist adapters.
     */
    int albums_cols, artists_cols;
    SongAdapter tracksAdapter;
    AlbumAdapter albumsAdapter;
    ArtistAdapter artistsAdapter;
    ImageButton tracks, artists, albums, back;
    TextView noresults;
    CoordinatorLayout block;

    TextInputEditText searchEditText;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    Handler handler = new Handler();
    /**
     * Full library lists, filled once by loadArrays and only read by searchTracks afterwards.
     */
    ArrayList<SongFields> arrayTracks = new ArrayList<>();
    ArrayList<AlbumFields> arrayAlbums = new ArrayList<>();
    ArrayList<ArtistFields> arrayArtists = new ArrayList<>();
    /**
     * Results of the latest search; the adapters and the click handlers index these same list
     * objects, so a tapped position maps to the item shown.
     */
    ArrayList<SongFields> arrayTracksFound = new ArrayList<>();
    ArrayList<AlbumFields> arrayAlbumsFound = new ArrayList<>();
    ArrayList<ArtistFields> arrayArtistsFound = new ArrayList<>();
    /**
     * Selected tab: 0 tracks, 1 artists, 2 albums. It starts on tracks and is not saved across
     * recreation.
     */
    int pos = 0;

LinearLayout activity_search;
    /**
     * Replaced with the service's own instance when the binding connects; track clicks call
     * bindPlaylist and setPos on whatever instance MS holds at that moment.
     */
    public MusicService MS  = new MusicService();

    SharedPreferences pref;


    /**
     * Receives the binder from bindService in onStart and takes the MusicService instance out of
     * it.
     */
    private ServiceConnection musicConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder)service;

            MS = binder.getService();

            musicBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicBound = false;
        }
    };
    private boolean musicBound =false;

    /**
     * Pairs with bindService in onStart, so the activity is bound only while it is started.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unbindService(musicConnection);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(getApplicationContext(), MusicService.class);
        bindService(intent, musicConnection, Context.BIND_AUTO_CREATE);
        // Sets the tab icons to the tab that pos shows each time the activity starts.
        tracks.setImageAlpha(pos == 0 ? 254 : 55);
        artists.setImageAlpha(pos == 1 ? 254 : 55);
        albums.setImageAlpha(pos == 2 ? 254 : 55);
    }

    /**
     * Grows a circle from the top-right corner (cx is the full width, cy is 0) outward over 1150
     * ms. The radius is 1.5 times the larger side: for a 1080 by 1920 view that is max(1620, 2880)
     * = 2880, more than the 2203 px diagonal to the far corner, so the whole view is covered. It
     * needs API 21 and a laid-out view, since width and height are 0 before layout.
     */
    private void circularRevealActivity() {

        int cx = activity_search.getWidth() ;
        int cy = 0 ;

        float finalRadius = Math.max(activity_search.getWidth() * 1.5f, activity_search.getHeight() * 1.5f);

        Animator circularReveal = ViewAnimationUtils.createCircularReveal(activity_search, cx, cy, 0, finalRadius);

        circularReveal.setDuration(1150);

        // Made visible just before the animation starts, so the layout stays hidden until the
        // reveal can draw it.
        activity_search.setVisibility(View.VISIBLE);
        circularReveal.start();


    }
    /**
     * Runs the opening reveal in reverse, shrinking from the full radius to 0 at the same
     * top-right corner.
     */
    private void circularRevealActivityClose() {

        int cx = activity_search.getWidth() ;
        int cy = 0 ;

        float finalRadius = Math.max(activity_search.getWidth() * 1.5f, activity_search.getHeight() * 1.5f);

        Animator circularReveal = ViewAnimationUtils.createCircularReveal(activity_search, cx, cy, finalRadius,0);
        circularReveal.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                activity_search.setVisibility(View.INVISIBLE);
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        circularReveal.setDuration(1150);

        circularReveal.start();
    }
    /**
     * The back button in the toolbar routes here too, so both exits use the closing animation on
     * API 21 and later and the default finish on older devices.
     */
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            circularRevealActivityClose();
        } else {
            super.onBackPressed();
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Turns off the system's opening animation so only the circular reveal is seen.
        overridePendingTransition(R.anim.do_not_move,R.anim.do_not_move);
         setContentView(R.layout.activity_search);


        activity_search = (LinearLayout)findViewById(R.id.activity_search);

        // Waits for the first global layout because the reveal needs the view's measured size.
        ViewTreeObserver viewTreeObserver = activity_search.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself after the first call, so the reveal runs once
                    // and not on every later layout. The reveal needs API 21; older devices just
                    // show the screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        circularRevealActivity();
                    } else {
                        activity_search.setVisibility(View.VISIBLE);
                    }
                    // removeOnGlobalLayoutListener exists from API 16; earlier releases only offer
                    // the older removeGlobalOnLayoutListener name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        activity_search.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        activity_search.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                }
            });
        }

        tracks = (ImageButton)findViewById(R.id.tracks);
        artists = (ImageButton)findViewById(R.id.artists);
        albums = (ImageButton)findViewById(R.id.albums);
        // Each tab button highlights itself with alpha 254, dims the other two to 55, shows only
        // its own list, then stores pos. changeBox runs last and may hide the list again and show
        // the no-results text if that tab's results are empty.
        tracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracks.setImageAlpha(254);
                artists.setImageAlpha(55);
                albums.setImageAlpha(55);
                recyclerViewTracks.setVisibility(View.VISIBLE);
                recyclerViewAlbums.setVisibility(View.GONE);
                recyclerViewArtists.setVisibility(View.GONE);
                pos = 0;
                changeBox();
            }
        });
        artists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracks.setImageAlpha(55);
                artists.setImageAlpha(254);
                albums.setImageAlpha(55);
                recyclerViewTracks.setVisibility(View.GONE);
                recyclerViewAlbums.setVisibility(View.GONE);
                recyclerViewArtists.setVisibility(View.VISIBLE);
                pos = 1;
                changeBox();
            }
        });
        albums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracks.setImageAlpha(55);
                artists.setImageAlpha(55);
                albums.setImageAlpha(254);
                recyclerViewTracks.setVisibility(View.GONE);
                recyclerViewAlbums.setVisibility(View.VISIBLE);
                recyclerViewArtists.setVisibility(View.GONE);
                pos = 2;
                changeBox();
            }
        });
        back = (ImageButton)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        recyclerViewTracks = (RecyclerView) findViewById(R.id.rvFoundTracks);
        recyclerViewAlbums = (RecyclerView) findViewById(R.id.rvFoundAlbums);
        recyclerViewArtists = (RecyclerView) findViewById(R.id.rvFoundArtists);

        layoutManagerTracks = new LinearLayoutManager(getApplicationContext(),LinearLayoutManager.VERTICAL,false);
        // Both counts default to 2 when the preference has never been set.
        albums_cols = pref.getInt(SettingsConstants.MAIN_SCREEN_ALBUMS_COLS, 2);
        artists_cols = pref.getInt(SettingsConstants.MAIN_SCREEN_ARTISTS_COLS, 2);
        layoutManagerAlbums = new GridLayoutManager(getApplicationContext(), albums_cols);
        layoutManagerArtists = new GridLayoutManager(getApplicationContext(), artists_cols);
        recyclerViewTracks.setLayoutManager(layoutManagerTracks);
        recyclerViewAlbums.setLayoutManager(layoutManagerAlbums);
        recyclerViewArtists.setLayoutManager(layoutManagerArtists);

        // Playing a track passes the whole filtered list as the playlist and the tapped index as
        // the start, so next and previous move through the search results, not the full library.
        // The player is asked to start playing through the set_play extra, and the search screen
        // closes.
        recyclerViewTracks.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), recyclerViewTracks ,new RecyclerItemClickListener.RecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                MS.bindPlaylist(arrayTracksFound);
                MS.setPos(position);

                startActivity(new Intent(SearchActivity.this, PlayerActivity.class).putExtra("set_play", true));

                finish();
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        // Opens the album's bottom sheet with its id, title, artist and cover. Any exception while
        // reading the item or showing the sheet is caught and ignored, leaving the screen
        // unchanged.
        recyclerViewAlbums.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), recyclerViewAlbums ,new RecyclerItemClickListener.RecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {


                    AlbumView myBottomSheet = AlbumView.newInstance(arrayAlbumsFound.get(position).getId(), arrayAlbumsFound.get(position).getTitle(), arrayAlbumsFound.get(position).getArtist(), arrayAlbumsFound.get(position).getCover());

                    myBottomSheet.show(getSupportFragmentManager(), myBottomSheet.getTag());
                }catch (Exception ex){

                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Same pattern as albums: opens the artist's bottom sheet with its id and name, ignoring
        // any exception.
        recyclerViewArtists.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), recyclerViewArtists ,new RecyclerItemClickListener.RecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {


                    ArtistView myBottomSheet = ArtistView.newInstance(arrayArtistsFound.get(position).getId(), arrayArtistsFound.get(position).getArtist());

                    myBottomSheet.show(getSupportFragmentManager(), myBottomSheet.getTag());
                }catch (Exception ex){

                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        noresults = (TextView)findViewById(R.id.noresults);
        block = (CoordinatorLayout)findViewById(R.id.block);

        searchEditText = (TextInputEditText) findViewById(R.id.searchEditText);
        // Only onTextChanged acts; every change, including deleting the last character, starts a
        // new full search with the current text.
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                Log.i(ServiceTags.TAG_ACTIVITY,s.toString());
                searchTracks(s.toString());
            }
        });
// Runs after the text listener is attached; the field starts empty, so the library is loaded
// before any search can use it.
loadArrays();
    }
    /**
     * Reads the three MediaStore audio tables in turn, each sorted ascending by its name column,
     * and appends one object per row to arrayTracks, arrayAlbums and arrayArtists. Columns are
     * looked up by name for each row. Each cursor is closed once its rows are read.
     */
    private void loadArrays(){

        ContentResolver musicResolver = getContentResolver();
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = musicResolver.query(musicUri, null, null, null, "TITLE ASC");
        Log.i(ServiceTags.TAG_ACTIVITY,musicCursor.getCount() + " CURSOR SIZE");


        while (musicCursor.moveToNext()) {

            // The third SongFields argument is always the empty string here; every other value
            // comes from the row.
            arrayTracks.add(new SongFields(musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID)),
                    musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                    "",
                    musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                    musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                    musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                    musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                    musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                    musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)),
                    musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.YEAR)),
                    musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED))
            ));
        }
        musicCursor.close();

        // Album rows carry art path, artist, key and first and last year alongside id and title.
        ContentResolver musicResolverAlbum = getContentResolver();
        Uri musicUriAlbum = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        Cursor musicCursorAlbum = musicResolverAlbum.query(musicUriAlbum, null, null, null, "ALBUM ASC");


        while (musicCursorAlbum.moveToNext()) {
            arrayAlbums.add(new AlbumFields(musicCursorAlbum.getInt(musicCursorAlbum.getColumnIndex(MediaStore.Audio.Albums._ID)),
                    musicCursorAlbum.getString(musicCursorAlbum.getColumnIndex(MediaStore.Audio.Albums.ALBUM)),
                    musicCursorAlbum.getString(musicCursorAlbum.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART)),
                    musicCursorAlbum.getString(musicCursorAlbum.getColumnIndex(MediaStore.Audio.Albums.ARTIST)),
                    musicCursorAlbum.getString(musicCursorAlbum.getColumnIndex(MediaStore.Audio.Albums.ALBUM_KEY)),
                    musicCursorAlbum.getString(musicCursorAlbum.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR)),
                    musicCursorAlbum.getString(musicCursorAlbum.getColumnIndex(MediaStore.Audio.Albums.LAST_YEAR))));
        }
        musicCursorAlbum.close();

        // Artist rows supply only id, key and name.
        ContentResolver musicResolverArtists = getContentResolver();
        Uri musicUriArtist = android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        Cursor musicCursorArtist = musicResolverArtists.query(musicUriArtist, null, null, null, "ARTIST ASC");


        while (musicCursorArtist.moveToNext()) {
            arrayArtists.add(new ArtistFields(musicCursorArtist.getInt(musicCursorArtist.getColumnIndex(MediaStore.Audio.Artists._ID)),
                    musicCursorArtist.getString(musicCursorArtist.getColumnIndex(MediaStore.Audio.Artists.ARTIST_KEY)),
                    musicCursorArtist.getString(musicCursorArtist.getColumnIndex(MediaStore.Audio.Artists.ARTIST))));
        }
        musicCursorArtist.close();
    }
    
    
    /**
     * The new thread does no matching itself; it only posts the work to the main-thread handler,
     * so filtering, adapter changes and changeBox all run on the main thread in posting order.
     * Each call replaces the previous results wholesale.
     */
    private void searchTracks(final String request){

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // Clearing first means an empty request leaves all three lists empty, so
                        // changeBox shows the no-results text.
                        arrayTracksFound.clear();
                        arrayAlbumsFound.clear();
                        arrayArtistsFound.clear();

                        if (request.length() != 0) {
                            //TRACK SEARCH
                            for (int i = 0; i < arrayTracks.size(); i++) {
                                // Matching is a lowercase substring test: request "bea" matches
                                // the title "The Beatles Medley". A track matches on title or
                                // artist; the non-short-circuit | evaluates both tests every time.
                                boolean found_title = arrayTracks.get(i).getTitle().toLowerCase().contains(request.toLowerCase());
                                boolean found_artist = arrayTracks.get(i).getArtist().toLowerCase().contains(request.toLowerCase());
                                if(found_title | found_artist){
                                    Log.i(ServiceTags.TAG_ACTIVITY,"found");
                                    arrayTracksFound.add(arrayTracks.get(i));
                                }


                            }

                            // Albums match on title only, not on the album artist.
                            for (int i = 0; i < arrayAlbums.size(); i++) {
                                boolean found_title = arrayAlbums.get(i).getTitle().toLowerCase().contains(request.toLowerCase());

                                if(found_title ){
                                    Log.i(ServiceTags.TAG_ACTIVITY,"found");
                                    arrayAlbumsFound.add(arrayAlbums.get(i));
                                }


                            }

                            // Artists match on their name only.
                            for (int i = 0; i < arrayArtists.size(); i++) {
                                boolean found_title = arrayArtists.get(i).getArtist().toLowerCase().contains(request.toLowerCase());

                                if(found_title ){
                                    Log.i(ServiceTags.TAG_ACTIVITY,"found");
                                    arrayArtistsFound.add(arrayArtists.get(i));
                                }


                            }



                        }

                        Log.i(ServiceTags.TAG_ACTIVITY,"Artists "+arrayArtistsFound.size()+" Tracks "+arrayTracksFound.size()+" Albums "+arrayAlbumsFound.size());

                        // New adapters are built over the same Found lists on every search instead
                        // of notifying the old ones; the track adapter gets 0 as its third
                        // argument and the grids get their column counts.
                        tracksAdapter = new SongAdapter(arrayTracksFound, getApplicationContext(),0);
                        albumsAdapter = new AlbumAdapter(getApplicationContext(),arrayAlbumsFound, albums_cols);
                        artistsAdapter = new ArtistAdapter(getApplicationContext(),arrayArtistsFound, artists_cols);


                        recyclerViewTracks.setAdapter(tracksAdapter);
                        recyclerViewAlbums.setAdapter(albumsAdapter);
                        recyclerViewArtists.setAdapter(artistsAdapter);

                        // Run after the adapters are set so the visible tab reflects the new
                        // result counts.
                        changeBox();


                    }
                });
            }
        }).start();



    }

    /**
     * Only the list of the selected tab is shown or hidden; the other two keep whatever visibility
     * the tab buttons gave them. The single noresults view is shared, so it always reflects the
     * current tab. For example, with pos 2 and no album matches, the album list is hidden and the
     * message shown even if tracks matched.
     */
    private void changeBox(){
        if(pos == 1){
            if(arrayArtistsFound.size() == 0){
                noresults.setVisibility(View.VISIBLE);
                recyclerViewArtists.setVisibility(View.GONE);
            }else{
                noresults.setVisibility(View.GONE);
                recyclerViewArtists.setVisibility(View.VISIBLE);
            }
        }

        if(pos == 0){
            if(arrayTracksFound.size() == 0){
                noresults.setVisibility(View.VISIBLE);
                recyclerViewTracks.setVisibility(View.GONE);
            }else{
                noresults.setVisibility(View.GONE);
                recyclerViewTracks.setVisibility(View.VISIBLE);
            }
        }

        if(pos == 2){
            if(arrayAlbumsFound.size() == 0){
                noresults.setVisibility(View.VISIBLE);
                recyclerViewAlbums.setVisibility(View.GONE);
            }else{
                noresults.setVisibility(View.GONE);
                recyclerViewAlbums.setVisibility(View.VISIBLE);
            }
        }

    }
}
