/*
 * Main screen of the music player. On creation it queries MediaStore for the filtered tracks and
 * for album, artist and folder counts, builds a four-page ViewPager linked to a custom TabLayout,
 * and binds to MusicService, handing it the track list once the binding connects. A bottom sheet
 * acts as a mini-player, and broadcasts drive it: list scroll state hides or collapses it, a track
 * change fills in title, artist and cover art, and playing-state changes swap the play icon and
 * start or stop durationTask. Worker threads here never touch views directly; they post back
 * through handler. A navigation drawer and the header buttons open search, settings, about and the
 * player screen, while the sort button broadcasts the selected tab.
 */
package com.synolix.livemusic;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.synolix.livemusic.Adapters.FolderAdapter.FolderFields;
import com.synolix.livemusic.Adapters.SongAdapter.SongFields;
import com.synolix.livemusic.CustomTab.TabLayout;
import com.synolix.livemusic.MainActivityFragments.AlbumsFragment;
import com.synolix.livemusic.MainActivityFragments.ArtistFragment;
import com.synolix.livemusic.MainActivityFragments.FolderFragment;
import com.synolix.livemusic.MainActivityFragments.TracksFragment;
import com.synolix.livemusic.Services.MusicService;
import com.synolix.livemusic.Settings.SettingsConstants;
import com.synolix.livemusic.Utils.BroadcastConstants;
import com.synolix.livemusic.Utils.MainActionsConstants;
import com.synolix.livemusic.Utils.ServiceTags;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Collapsed cover size in pixels, read once from the cover's layout height in initView;
     * onSlide always scales from this base, so repeated slides do not compound.
     */
    int artPx;
    float offset;

    CollapsingToolbarLayout collapsingToolbarLayout;

    TabLayout tabLayout;
    ViewPagerAdapter adapter;
    ViewPager viewPager;

    private DrawerLayout drawerLayout;
    CoordinatorLayout bottomSheetLayout;
    BottomSheetBehavior bottomControl;
    LinearLayout bottomBlock;

    ImageButton search;
    ImageButton sort;
    ImageButton menu;
    ImageButton play, prev, next;
    boolean musicBound;
    CircularImageView cover;
    Toolbar toolbar;
    TextView count;

    View bg;

    TextView title, artist;

    LinearLayout topOptions, playing, settings, about;

    /**
     * Reassigned to the instance returned by the binder in onServiceConnected; the button handlers
     * call through whatever instance this holds at click time.
     */
    MusicService MS = new MusicService();

    SharedPreferences pref;
    int position;

    /**
     * Created while the activity is constructed on the main thread, so worker threads post view
     * updates through it.
     */
    Handler handler = new Handler();

    ArrayList<SongFields> tracksArray = new ArrayList<>();

    /**
     * Schedules durationTask; the loop is started and stopped by musicStatePlaying, the play
     * button and onDestroy.
     */
    Handler updateDuration = new Handler();

    /**
     * Counts shown in the header, indexed like the tabs: 0 tracks, 1 albums, 2 artists, 3 folders;
     * filled by loadCount.
     */
    int[] countArray = new int[]{0, 0, 0, 0};
    /**
     * Tab icons in the same order as the fragments added in initView, indexed by tab position.
     */
    int[] icons = new int[]{R.drawable.music, R.drawable.album_dark,
            R.drawable.artist_dark, R.drawable.folder_dark};
    String[] textArray = {"clouds", "mark", "techcrunch", "times"};

    private BroadcastReceiver recyclerViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("SCROLL", intent.getIntExtra(BroadcastConstants.RECYCLER_VIEW_SCROLL_STATE, 0) + "");

            // A scroll state of 0, or a missing extra, hides the sheet; hideable is turned on
            // first so the behavior accepts STATE_HIDDEN.
            if (intent.getIntExtra(BroadcastConstants.RECYCLER_VIEW_SCROLL_STATE, 0) == 0) {
                if (bottomControl.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    bottomControl.setHideable(true);
                    bottomControl.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            } else {
                // Any other scroll state brings the sheet back collapsed, unless it is already
                // collapsed or expanded, and turns hideable off so a swipe cannot dismiss it.
                if (bottomControl.getState() != BottomSheetBehavior.STATE_COLLAPSED & bottomControl.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    bottomControl.setHideable(false);
                    bottomControl.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        }
    };

    private BroadcastReceiver musicControlReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose TRACK_ERROR extra is 0 or absent update the sheet; any other
            // value is ignored.
            if (intent.getIntExtra(BroadcastConstants.TRACK_ERROR, 0) == 0) {

                final SongFields item = (SongFields) intent.getSerializableExtra(BroadcastConstants.TRACK_ITEM);
                title.setText(item.getTitle());
                artist.setText(item.getArtist());

                // Cover art is decoded on a worker thread because Glide's get() blocks until the
                // bitmap is ready; the result reaches the view through handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final MediaMetadataRetriever mData = new MediaMetadataRetriever();

                        try {
                            mData.setDataSource(item.getUri());
                            // The embedded picture bytes are decoded and scaled to 150 by 150
                            // pixels.
                            final Bitmap bitmap = Glide.with(getApplicationContext())
                                    .load(mData.getEmbeddedPicture())
                                    .asBitmap()
                                    .into(150, 150)
                                    .get();

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    cover.setImageBitmap(bitmap);
                                }
                            });
                        } catch (Exception ex) {
                            // Any exception while reading the file or decoding its picture shows
                            // the default note image instead.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Glide.with(getApplicationContext())
                                            .load(R.drawable.note_mini)
                                            .into(cover);
                                }
                            });
                        } finally {
                            // The retriever is released whether or not loading succeeded; an
                            // exception from release itself is swallowed.
                            try {
                                mData.release();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }).start();

                // A new track reveals the sheet if it was hidden, in the collapsed state and not
                // swipe-dismissable.
                if (bottomControl.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                    bottomControl.setHideable(false);
                    bottomControl.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        }
    };

    private BroadcastReceiver musicStatePlaying = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as paused, which shows the play icon and stops the duration
            // loop.
            boolean playing = intent.getBooleanExtra(BroadcastConstants.STATE_PLAYING, false);

            if (playing) {
                play.setImageResource(R.drawable.pause_dark);
                updateDuration.postDelayed(durationTask, 100);
            } else {
                play.setImageResource(R.drawable.play_dark);
                updateDuration.removeCallbacks(durationTask);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    //connect to the service
    private ServiceConnection musicConnection = new ServiceConnection() {

        // Binding callbacks arrive on the main thread after onCreate returns, so loadCount has
        // already filled tracksArray here. A non-empty list becomes the service playlist starting
        // at index 0; with no tracks the whole bottom sheet is removed from layout.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            MS = binder.getService();
            musicBound = true;

            if (tracksArray.size() > 0) {
                MS.bindPlaylist(tracksArray);
                MS.setPos(0);
            } else {
                bottomSheetLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; MS keeps pointing at the last bound instance.
            musicBound = false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes exactly what onCreate set up; unregistering a receiver that was never registered
        // throws, so this list must stay in step with the registrations there.
        updateDuration.removeCallbacks(durationTask);
        unbindService(musicConnection);
        unregisterReceiver(musicControlReceiver);
        unregisterReceiver(recyclerViewReceiver);
        unregisterReceiver(musicStatePlaying);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Screen width is measured only once and cached; a stored 0, the default, means it has not
        // been saved yet. getRealMetrics gives the full display width, not reduced by system bars.
        if (pref.getInt(SettingsConstants.SCREEN_WIDTH, 0) == 0) {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            int w = realMetrics.widthPixels;
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(SettingsConstants.SCREEN_WIDTH, w);
            editor.apply();
        }

        setContentView(R.layout.activity_main);

        // Binding and receivers are set up before the views exist, but their callbacks run on the
        // main thread after onCreate finishes, by which time initView has assigned every view they
        // touch.
        Intent playIntent = new Intent(getApplicationContext(), MusicService.class);
        bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(musicControlReceiver,
                new IntentFilter(BroadcastConstants.BROADCAST_MUSIC_CONTROL));
        registerReceiver(recyclerViewReceiver,
                new IntentFilter(BroadcastConstants.RECYCLER_VIEW_SCROLL));
        registerReceiver(musicStatePlaying,
                new IntentFilter(BroadcastConstants.BROADCAST_STATE_PLAYING));

        initView();

        loadCount();

        // count is looked up in initView, so this must follow it; the first header text uses the
        // plain tracks_count string while tab changes later use the plural form.
        count.setText(String.valueOf(countArray[0]) + " " +
                getString(R.string.tracks_count));

    }

    /**
     * Runs its MediaStore queries synchronously on the calling thread; it appends to tracksArray,
     * so a second call would duplicate every track.
     */
    private void loadCount() {
        int minimum = 0;

        // With the short-audio setting on, which is the default, minimum becomes 60000 ms and the
        // strict DURATION > ? filter drops every track of one minute or less; with it off, only
        // entries with a duration of 0 or less are dropped.
        if (pref.getBoolean(SettingsConstants.PLAYING_DONT_SHOW_SHORT_AUDIO, true)) {
            minimum = 60000;
        }

        //Tracks
        ContentResolver contentResolver = getContentResolver();

        //Tracks
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = contentResolver.query(contentUri, null,
                MediaStore.Audio.Media.DURATION + " > ?",
                new String[]{String.valueOf(minimum)},
                MediaStore.Audio.Media.TITLE + " " +
                        "asc");
        // The filtered row count, so it matches the number of tracks added to tracksArray below.
        countArray[0] = cursor.getCount();

        while (cursor.moveToNext()) {

            // Each row becomes a SongFields in ascending title order; the third argument is always
            // passed as an empty string.
            tracksArray.add(
                    new SongFields(
                            cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)),             //ID Трека
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),            //Путь
                            "",
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),          //Название
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),          //Исполнитель
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),           //Альбом
                            cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),           //ID Альбома
                            cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),          //ID Артиста
                            cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)),            //Продолжительность
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR)),            //Год
                            cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED))));   //Дата изменения
        }
        cursor.close();

        //Albums
        contentResolver = getContentResolver();
        contentUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        // Albums and artists are counted unfiltered, so the short-audio setting does not change
        // these two counts.
        cursor = contentResolver.query(contentUri, null, null, null, null);

        countArray[1] = cursor.getCount();

        cursor.close();

        //Artist
        contentResolver = getContentResolver();
        contentUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        cursor = contentResolver.query(contentUri, null, null, null, null);

        countArray[2] = cursor.getCount();

        cursor.close();

        //Folders
        ArrayList<FolderFields> folderArray = new ArrayList<>();

        ContentResolver theFolder = getContentResolver();
        Uri data = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // Folders come from a second query with the same duration filter, grouped by each track's
        // parent directory. Example: /m/a/1.mp3, /m/a/2.mp3 and /m/b/3.mp3 give folder a with
        // count 2 and folder b with count 1, so countArray[3] becomes 2.
        Cursor curs = theFolder.query(data, null, MediaStore.Audio.Media.DURATION + " > ?",
                new String[]{String.valueOf(minimum)}, MediaStore.Audio.Media.TITLE + " ASC");
        while (curs.moveToNext()) {
            boolean add = false;
            int pos = -1;
            if (folderArray.size() > 0) {
                // The scan has no break; paths in the list are unique, so at most one entry
                // matches and pos ends on it.
                for (int x = 0; x < folderArray.size(); x++) {
                    if (folderArray.get(x).getPath().equals(new File(curs.getString(curs.getColumnIndex(MediaStore.Audio.Media.DATA))).getParent())) {
                        add = true;
                        pos = x;
                    }
                }

                if (!add) {
                    folderArray.add(new FolderFields(new File(curs.getString(curs.getColumnIndex(MediaStore.Audio.Media.DATA))).getParent(), new File(curs.getString(curs.getColumnIndex(MediaStore.Audio.Media.DATA))).getParentFile().getName(), 1));
                }
                if (add) {
                    folderArray.get(pos).changeCount(folderArray.get(pos).getCount() + 1);
                }
            } else {
                // The first track always starts a new folder entry with count 1.
                folderArray.add(new FolderFields(new File(curs.getString(curs.getColumnIndex(MediaStore.Audio.Media.DATA))).getParent(), new File(curs.getString(curs.getColumnIndex(MediaStore.Audio.Media.DATA))).getParentFile().getName(), 1));
            }
        }

        countArray[3] = folderArray.size();

        curs.close();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 600 ms after the activity pauses the sheet is set to collapsed, which also brings back a
        // sheet that was hidden.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomControl.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }, 600);
    }//onPause

    public Runnable durationTask = new Runnable() {

        public void run() {
            // Reschedules itself every 500 ms until removeCallbacks on updateDuration ends the
            // loop.
            updateDuration.postDelayed(this, 500);
        }
    };

    private void initView() {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        count = (TextView) findViewById(R.id.count);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // A limit of 6 exceeds the four pages, so every fragment stays alive and keeps its state
        // while the user swipes.
        viewPager.setOffscreenPageLimit(6);

        drawerLayout = (DrawerLayout) findViewById(R.id.activity_main_drawer);
        menu = (ImageButton) findViewById(R.id.menu);

        bottomSheetLayout = (CoordinatorLayout) findViewById(R.id.bottomSheetLayout);

        topOptions = (LinearLayout) findViewById(R.id.top_options);
        playing = (LinearLayout) findViewById(R.id.playing);
        settings = (LinearLayout) findViewById(R.id.settings);
        about = (LinearLayout) findViewById(R.id.about);

        search = (ImageButton) findViewById(R.id.search);
        sort = (ImageButton) findViewById(R.id.sort);

        cover = (CircularImageView) findViewById(R.id.cover);
        cover.setOnClickListener(this);

        sort.setOnClickListener(this);
        sort.setOnLongClickListener(this);

        artPx = cover.getLayoutParams().height;

        bg = findViewById(R.id.bg);
        bg.setOnClickListener(this);
        // The backdrop only takes taps while the sheet is expanded, as set in onStateChanged
        // below.
        bg.setClickable(false);

        bottomControl = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
        // The sheet is hidden before the callback is registered, and bottomBlock is only looked up
        // further down in this method, so the callback's use of bottomBlock relies on this order.
        bottomControl.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomControl.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Only the fully expanded state enables the backdrop, bottomBlock and sort;
                // dragging, settling, collapsed and hidden all disable them.
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED: {
                        bg.setClickable(true);
                        bottomBlock.setClickable(true);
                        sort.setClickable(true);
                    }
                    break;
                    default: {
                        sort.setClickable(false);
                        bg.setClickable(false);
                        bottomBlock.setClickable(false);
                    }
                    break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, final float slideOffset) {
                Log.i("BottomSheet", "" + slideOffset);

                try {
                    // slideOffset runs from 0 collapsed to 1 expanded, and the cover grows by up
                    // to 42 dp: at density 2 and offset 0.5 it becomes artPx + 42 px. The resize
                    // is applied on the main thread through handler.
                    final float scale = getResources().getDisplayMetrics().density;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ViewGroup.LayoutParams params = cover.getLayoutParams();
                                    params.width = artPx + (int) (slideOffset * 42 * scale);
                                    params.height = artPx + (int) (slideOffset * 42 * scale);
                                    cover.setLayoutParams(params);
                                }
                            });
                        }
                    }).start();

                    // These three views fade with the slide, transparent when collapsed and opaque
                    // when expanded; any exception during the slide is swallowed.
                    topOptions.setAlpha(slideOffset);
                    bg.setAlpha(slideOffset);
                    bottomBlock.setAlpha(slideOffset);
                } catch (Exception ex) {

                }

            }
        });

        search.setOnClickListener(this);
        settings.setOnClickListener(this);
        playing.setOnClickListener(this);
        about.setOnClickListener(this);
        menu.setOnClickListener(this);

        bottomBlock = (LinearLayout) findViewById(R.id.block);
        title = (TextView) findViewById(R.id.title);
        artist = (TextView) findViewById(R.id.artist);

        play = (ImageButton) findViewById(R.id.play);
        prev = (ImageButton) findViewById(R.id.prev);
        next = (ImageButton) findViewById(R.id.next);

        play.setOnClickListener(this);
        prev.setOnClickListener(this);
        next.setOnClickListener(this);

        // Page order must match icons and countArray: tracks, albums, artists, folders. Titles are
        // empty, so the tabs show icons only.
        adapter.addFragment(new TracksFragment(), "");
        adapter.addFragment(new AlbumsFragment(), "");
        adapter.addFragment(new ArtistFragment(), "");
        adapter.addFragment(new FolderFragment(), "");
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setOnClickListener(this);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setIcon(icons[i]);

            tabLayout.getTabAt(i).setIcon(icons[i]);
            // Every tab except the first starts dimmed to alpha 55 of 255, marking tab 0 as the
            // selected one.
            if (i != 0) {
                tabLayout.getTabAt(i).getIcon().setAlpha(55);
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting or reselecting a tab collapses the sheet, which also reveals it if it
                // was hidden.
                bottomControl.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                bottomControl.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The current tab fades out as the next fades in, both driven by twice the rounded
                // percentage: at offset 0.5 the step is 100, giving alphas 155 and 155; near 1
                // they reach 55 and 255. Exceptions from either tab lookup are ignored.
                if (position == tabLayout.getSelectedTabPosition()) {
                    try {
                        tabLayout.getTabAt(position).getIcon().setAlpha(255 - (Math.round(positionOffset * 100) * 2));
                        tabLayout.getTabAt(position + 1).getIcon().setAlpha((Math.round(positionOffset * 100) * 2) + 55);
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        tabLayout.getTabAt(position).getIcon().setAlpha(255 - (Math.round(positionOffset * 100) * 2));
                        tabLayout.getTabAt(position + 1).getIcon().setAlpha((Math.round(positionOffset * 100) * 2) + 55);
                    } catch (Exception ex) {
                    }
                }

            }

            @Override
            public void onPageSelected(int position) {
                // The header shows countArray at the selected index; only the tracks page uses a
                // plural resource.
                switch (position) {
                    case 0: {
                        count.setText(String.valueOf(getResources().getQuantityString(R.plurals.tracks_count, countArray[position], countArray[position])));
                        Log.i(ServiceTags.TAG_MAIN_ACTIVITY_TAB_LAYOUT, "First tab selected");
                    }
                    break;
                    case 1: {
                        count.setText(String.valueOf(countArray[position]) + " " + getString(R.string.albums_count));
                        Log.i(ServiceTags.TAG_MAIN_ACTIVITY_TAB_LAYOUT, "Second tab selected");
                    }
                    break;
                    case 2: {
                        count.setText(String.valueOf(countArray[position]) + " " + getString(R.string.artists_count));
                        Log.i(ServiceTags.TAG_MAIN_ACTIVITY_TAB_LAYOUT, "Third tab selected");
                    }
                    break;
                    case 3: {
                        count.setText(String.valueOf(countArray[position]) + " " + getString(R.string.folders_count));
                        Log.i(ServiceTags.TAG_MAIN_ACTIVITY_TAB_LAYOUT, "Fourth tab selected");
                    }
                    break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // When scrolling stops, every non-current tab is reset to alpha 55, clearing
                    // intermediate values left by onPageScrolled; the reset runs on the main
                    // thread through handler.
                    case ViewPager.SCROLL_STATE_IDLE: {
                        Log.i(ServiceTags.TAG_MAIN_ACTIVITY_TAB_LAYOUT, "IDLE");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                            if (viewPager.getCurrentItem() != i) {
                                                tabLayout.getTabAt(i).getIcon().setAlpha(55);
                                            }
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                    break;
                    case ViewPager.SCROLL_STATE_DRAGGING: {
                        Log.i(ServiceTags.TAG_MAIN_ACTIVITY_TAB_LAYOUT, "DRAGGING");
                    }
                    break;
                    case ViewPager.SCROLL_STATE_SETTLING: {
                        Log.i(ServiceTags.TAG_MAIN_ACTIVITY_TAB_LAYOUT, "SETTLING");
                    }
                    break;
                }

            }
        });
    }

    /**
     * Broadcasts an action code with a tab index, so whichever receiver listens for BROADCAST_TAB
     * can act on that page.
     */
    private void sendBroadcastTab(int action, int tab) {
        Intent intent = new Intent(BroadcastConstants.BROADCAST_TAB);
        intent.putExtra(BroadcastConstants.TAB_SELECTED, tab);
        intent.putExtra(BroadcastConstants.TAB_OPTIONS, action);
        sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search: {
                // FLAG_ACTIVITY_NO_HISTORY keeps the search screen off the back stack once the
                // user leaves it.
                startActivity(new Intent(this, SearchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
            }
            break;

            case R.id.menu: {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
            break;

            case R.id.bg: {
                bottomControl.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            break;

            case R.id.sort: {
                // Sorting targets the page of the currently selected tab.
                sendBroadcastTab(MainActionsConstants.ACTION_SORT, tabLayout.getSelectedTabPosition());
            }
            break;

            case R.id.prev: {
                MS.prevTrack();
            }
            break;

            case R.id.play: {
                MS.setPlaying();
                // After setPlaying, getPlaying is read back to choose the icon and to start or
                // stop the duration loop.
                if (MS.getPlaying()) {
                    updateDuration.postDelayed(durationTask, 20);
                    play.setImageResource(R.drawable.pause_dark);
                } else {
                    updateDuration.removeCallbacks(durationTask);
                    play.setImageResource(R.drawable.play_dark);
                }
            }
            break;

            case R.id.next: {
                MS.nextTrack();
            }
            break;

            case R.id.cover: {
                startActivity(new Intent(this, PlayerActivity.class));
            }
            break;

            case R.id.playing: {
                // The player opens only when the service has a current list; the start waits 200
                // ms so the drawer begins closing first.
                if (MS.getCurrList().size() != 0) {
                    drawerLayout.closeDrawers();
                    drawerLayout.closeDrawers();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(MainActivity.this, PlayerActivity.class));
                        }
                    }, 200);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.nothing_to_play), Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.settings: {
                drawerLayout.closeDrawers();
                drawerLayout.closeDrawers();
                // Settings opens the same way after 200 ms, whatever the playback state.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    }
                }, 200);
            }
            break;

            case R.id.about: {
                drawerLayout.closeDrawers();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // About also uses NO_HISTORY, so it is dropped from the back stack once
                        // left.
                        startActivity(new Intent(MainActivity.this, About.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                    }
                }, 200);
            }
            break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.sort: {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.sorting), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            break;
        }
        // Returning false leaves the long press unconsumed, so releasing it can still deliver
        // onClick for sort.
        return false;
    }

    /**
     * Serves fragments created up front, kept in two parallel lists indexed by page; addFragment
     * and deleteFragment keep both lists the same length.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_UNCHANGED tells the pager to keep its existing pages when
            // notifyDataSetChanged is called.
            return POSITION_UNCHANGED;
        }

        public void deleteFragment() {
            // Clears both lists together, after which getCount returns 0.
            mFragmentList.clear();
            mFragmentTitleList.clear();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }//ViewPagerAdapter
}
