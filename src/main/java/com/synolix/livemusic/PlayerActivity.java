/*
 * Full-screen now-playing screen that binds to MusicService and mirrors its state: track labels,
 * cover art, an optional blurred backdrop, elapsed and total time, the play-pause icon and the
 * current queue. The binding starts in onCreate. Once connected, the activity copies the service
 * queue into trackList, shows it in a RecyclerView and asks the service to announce its track and
 * play state again. Two broadcast receivers update the screen: one reloads artwork and labels for
 * each track item, and the other swaps the play icon and starts or stops durationTask, a runnable
 * that polls the position every 500 ms. User actions go back through direct calls on MS, through
 * AudioManager for volume and through SharedPreferences for the shuffle, repeat, blur and tip
 * flags.
 */
package com.synolix.livemusic;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.synolix.livemusic.Adapters.SongAdapter.SongAdapter;
import com.synolix.livemusic.Adapters.SongAdapter.SongFields;
import com.synolix.livemusic.BottomSheets.TrackInfo;
import com.synolix.livemusic.Services.MusicService;
import com.synolix.livemusic.Settings.SettingsConstants;
import com.synolix.livemusic.Utils.BroadcastConstants;
import com.synolix.livemusic.Utils.ImagePerformance;
import com.synolix.livemusic.Utils.Preferences;
import com.synolix.livemusic.Utils.RecyclerItemClickListener;
import com.synolix.livemusic.Utils.ServiceTags;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, OnTaskCompleted, View.OnTouchListener {

    /**
     * Default shared preferences, loaded first in onCreate; the shuffle, repeat, blur, status bar
     * and tip flags are all read from it and the toggles write back to it.
     */
    SharedPreferences pref;
    /**
     * Starts as an unbound instance created here. onServiceConnected replaces it with the bound
     * service, so calls made before binding completes reach this unbound object.
     */
    public MusicService MS = new MusicService();
    /**
     * Local copy of the service queue that backs songAdapter. Drag and swipe edits change it first
     * and then push the whole list to the service with updateList.
     */
    ArrayList<SongFields> trackList;
    SongAdapter songAdapter;
    RecyclerView currList;
    TextView artistView, titleView, currDur, dur;
    FrameLayout bg, blurView, promo;
    LinearLayout promo1, promo2;
    ImageView back;
    CircularImageView art;
    /**
     * Set from drawerLayout focus changes. While it is true, the track receiver skips
     * auto-scrolling the queue.
     */
    boolean navViewVisibility = false;
    ImageButton trackInfo, play, prev, next, shuffle, repeat, volumeDown, volumeUp, hide;
    LinearLayoutManager layoutManager;
    /**
     * Queue indexes of the previously and currently playing track. The value -1 means no track has
     * been seen yet, so the first broadcast only fills pos and leaves lastPos at -1.
     */
    int lastPos = -1, pos = -1;

    Handler handler = new Handler();
    SeekBar seekBar, volumeSeek;

    /**
     * All starts and stops of progress polling go through this handler, which runs durationTask on
     * the main thread.
     */
    Handler updateDuration = new Handler();
    /**
     * Created on the main thread with the activity, so runnables posted here, including the cover
     * decoding below, run on the main thread.
     */
    private Handler handlerArt = new Handler();
    private Handler handlerBack = new Handler();
    private Thread artThread = null;
    private Thread backThread = null;

    private AudioManager audio;


    /**
     * Step for the on-screen volume buttons, one fifteenth of the music stream maximum by integer
     * division. A maximum of 15 gives 1, and a maximum under 15 gives 0.
     */
    int changeVolume;
    BottomSheetBehavior bottomSheetBehavior;
    Button promo1ok, promo2ok;
    NavigationView navigationView;
    CoordinatorLayout promo_bottom_image;
    /**
     * Last track item received by the track receiver. The track info button builds its sheet from
     * these fields.
     */
    SongFields currItem;
    DrawerLayout drawerLayout;

    @Override
    public void onTaskCompleted() {
        // Only logs; nothing else happens when a task reports completion.
        Log.i("TAG", "FINISH");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(ServiceTags.TAG_ACTIVITY, this.getClass().getSimpleName() + " activity stoped");

        // Stops position polling while the screen is not visible; onStart schedules it again.
        updateDuration.removeCallbacks(durationTask);

    }

    private boolean musicBound;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the bindService and both registerReceiver calls made in onCreate, one for one.
        unbindService(musicConnection);

        unregisterReceiver(musicControlReceiver);
        unregisterReceiver(musicStatePlaying);

    }


    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Replaces the unbound instance with the bound service. From here on, every MS call
            // reaches the running service.
            MS = ((MusicService.MusicBinder)service).getService();
            musicBound = true;
            // Asks the service to announce the current track and play state again, so the two
            // receivers below can fill in a screen that has just opened.
            MS.sendMusicControlBroadcast();
            MS.sendStatePlaying();

            try {
                trackList.clear();
            } catch (Exception ignore){

            }

            // Rebuilds the queue from the service on every connection. The clear above keeps a
            // reconnection from appending the list twice.
            trackList.addAll(MS.getCurrList());
            songAdapter = new SongAdapter(trackList, getApplicationContext(), 1);
            currList.setAdapter(songAdapter);

            // With the set_play extra, playback starts only if it is not already running.
            // setPlaying acts as a toggle (the play button calls it and then reads getPlaying), so
            // the check keeps it from pausing a track that is already playing.
            if(getIntent().getBooleanExtra("set_play", false)){
                if(!MS.getPlaying())
                    MS.setPlaying();
            }




        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; MS keeps pointing at the last bound service.
            musicBound = false;
        }
    };
    private BroadcastReceiver musicStatePlaying = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The play state arrives as the StatePlaying boolean extra, false when absent. Playing
            // shows the pause icon and starts polling after 100 ms; paused shows the play icon and
            // cancels any pending poll.
            boolean playing = intent.getBooleanExtra(BroadcastConstants.STATE_PLAYING, false);
            if(playing){
                play.setImageResource(R.drawable.round_pause_light);
                updateDuration.postDelayed(durationTask, 100);
            }else {
                play.setImageResource(R.drawable.round_play_light);
                updateDuration.removeCallbacks(durationTask);
            }

        }
    };

    private BroadcastReceiver musicControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each track broadcast carries a full SongFields item. It is kept in currItem for the
            // track info sheet.
            final SongFields item = (SongFields) intent.getSerializableExtra(BroadcastConstants.TRACK_ITEM);
            currItem = item;
            // The thread only posts to the views, so the animation and text change run on the main
            // thread. Each label plays the reverse animation, then after 280 ms takes the new text
            // and plays the forward animation.
            Thread titleAnim = new Thread(new Runnable() {
                @Override
                public void run() {
                    titleView.post(new Runnable() {
                        @Override
                        public void run() {
                            titleView.clearAnimation();
                            titleView.setAnimation(imageAnimReverse());
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    titleView.setAnimation(imageAnim());
                                    titleView.setText(item.getTitle());
                                }
                            }, 280);


                        }
                    });

                    artistView.post(new Runnable() {
                        @Override
                        public void run() {
                            artistView.clearAnimation();
                            artistView.setAnimation(imageAnimReverse());
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    artistView.setAnimation(imageAnim());
                                    artistView.setText(item.getArtist());
                                }
                            }, 280);
                        }
                    });

                }
            });

            titleAnim.start();

            // Total time as m:ss from whole seconds. For 125000 ms, sec is 125, 125 / 60 is 2 and
            // 125 % 60 is 5, which is 9 or less, so the padded branch gives 2:05. Math.round
            // receives an int that is already divided, so minutes are truncated, not rounded.
            int millSec = MS.getDuration();
            int sec = millSec / 1000;
            if (sec % 60 > 9) {
                dur.setText(String.valueOf(Math.round(sec / 60) + ":" + sec % 60));
            } else {
                dur.setText(String.valueOf(Math.round(sec / 60) + ":0" + sec % 60));
            }
            // The seek bar works in milliseconds: its maximum is the track duration and its
            // progress is the current position, so a drag maps directly to seekTo.
            seekBar.setProgress(0);
            seekBar.setMax(MS.getDuration());

            // Elapsed time uses the same m:ss formatting. A screen opened mid-track shows the
            // right position at once instead of waiting for durationTask.
            sec = MS.getCurrDuration() / 1000;
            if (sec % 60 > 9) {
                currDur.setText(String.valueOf(Math.round(sec / 60) + ":" + sec % 60));
            } else {
                currDur.setText(String.valueOf(Math.round(sec / 60) + ":0" + sec % 60));
            }
            seekBar.setProgress(MS.getCurrDuration());
            final String uri = item.getUri();

            // Interrupts loader threads left over from the previous track. Both fields are null
            // before the first track, and the catch blocks absorb and log that case.
            try {
                if (artThread.isAlive()){
                    artThread.interrupt();
                }
            }catch (Exception e){
                Log.e(ServiceTags.TAG_ACTIVITY, this.getClass().getSimpleName() + " " + e.toString());
            }

            try {
                if (backThread.isAlive()){
                    backThread.interrupt();
                }
            }catch (Exception e){
                Log.e(ServiceTags.TAG_ACTIVITY, this.getClass().getSimpleName() + " " + e.toString());
            }






            // Cover loading asks ImagePerformance for a 350 by 350 bitmap of the track uri,
            // passing note_max as its drawable argument, on this thread; a newer track interrupts
            // it and its bitmap is dropped. The cover then gets the same swap as the labels:
            // reverse animation, 280 ms pause, new bitmap, forward animation.
            artThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = new ImagePerformance(
                            new WeakReference<>(getApplicationContext()),
                            uri, 350, 350, R.drawable.note_max
                    ).get();
                    if (Thread.currentThread().isInterrupted()) return;
                    handlerArt.post(new Runnable() {
                        @Override
                        public void run() {
                            art.clearAnimation();
                            art.setAnimation(imageAnimReverse());
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    art.setImageBitmap(bitmap);
                                    art.setAnimation(imageAnim());
                                }
                            }, 280);
                        }
                    });
                }
            });

            // The blurred backdrop is built only when playback_screen_blur_enabled is on, which is
            // the default. Otherwise backThread keeps whatever it held before.
            if (pref.getBoolean(SettingsConstants.PLAYBACK_SCREEN_BLUR_ENABLED, true)) {
                backThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The decode size shrinks as the blur level rises. At the default
                        // level 10, size is (40 - 10) * 5 * 2 = 300, so the bitmap is 380
                        // by 380; at level 40 it is only 80 by 80.
                        int size = (40 - pref.getInt(SettingsConstants.PLAYBACK_SCREEN_BLUR_LEVEL, 10)) * 5 * 2;
                        final Bitmap bitmap = new ImagePerformance(
                                new WeakReference<>(getApplicationContext()),
                                uri, size + 80, size + 80, 0
                        ).getBlur(1, pref.getInt(SettingsConstants.PLAYBACK_SCREEN_BLUR_LEVEL, 10));
                        if (Thread.currentThread().isInterrupted()) return;
                        handlerBack.post(new Runnable() {
                            @Override
                            public void run() {
                                back.clearAnimation();
                                back.setAnimation(imageAnimReverse());
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        back.setImageBitmap(bitmap);
                                        back.setAnimation(imageAnim());
                                    }
                                }, 280);
                            }
                        });

                    }
                });
            }








            // backThread.start is wrapped because backThread can be null when blur is off and no
            // earlier thread exists, or can still hold a thread started for an earlier track. The
            // empty catch swallows either exception.
            artThread.start();
            try {
                backThread.start();
            }catch (Exception e){}
            // Unless the drawer is open, the queue scrolls so that the row two places above the
            // current track sits at the top, 2 px below the edge.
            if (!navViewVisibility){
                layoutManager.scrollToPositionWithOffset(MS.getPos() - 2, 2);
            }
            // pos and lastPos shift one step per track. For tracks at 4 and then 7, the first
            // broadcast sets pos to 4; the second moves 4 into lastPos and sets pos to 7, and
            // changeState then redraws rows 4 and 7.
            if(pos == -1){
                pos = MS.getPos();
            }else {
                lastPos = pos;
                pos = MS.getPos();
            }
            changeState(lastPos, pos);

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded before anything else because the status bar color below and
        // checkPrefs read them.
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        overridePendingTransition( R.anim.enter, R.anim.enter);
        setContentView(R.layout.activity_player);
        trackList = new ArrayList<SongFields>();

        Window window = getWindow();
        View decorView = window.getDecorView();
        // Lays the content out behind the status bar. The bar color then comes from
        // playback_screen_trans_bar: status100 when on (the default) and status50 when off.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (pref.getBoolean(SettingsConstants.PLAYBACK_SCREEN_TRANS_BAR, true)) {
            window.setStatusBarColor(getResources().getColor(R.color.status100));
        } else {
            window.setStatusBarColor(getResources().getColor(R.color.status50));
        }

        // Views must exist before binding and registering, because the connection callback and
        // both receivers write to them.
        initView();
        bindService(new Intent(getApplicationContext(), MusicService.class), musicConnection, Context.BIND_AUTO_CREATE);

        registerReceiver(musicControlReceiver, new IntentFilter(BroadcastConstants.BROADCAST_MUSIC_CONTROL));
        registerReceiver(musicStatePlaying, new IntentFilter(BroadcastConstants.BROADCAST_STATE_PLAYING));

        checkPrefs();

    }




    private void initView(){

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // The seek bar only acts when a drag ends; progress changes during a drag do nothing.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling pauses while the thumb is held, so durationTask does not pull it back to
                // the playing position.
                updateDuration.removeCallbacks(durationTask);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the service seeks to the chosen millisecond and polling resumes
                // after 20 ms.
                MS.seekTo(seekBar.getProgress());
                updateDuration.postDelayed(durationTask, 20);
            }
        });
        titleView = (TextView) findViewById(R.id.title);
        artistView = (TextView) findViewById(R.id.artist);
        currDur = (TextView) findViewById(R.id.currDur);
        dur = (TextView) findViewById(R.id.dur);
        bg = (FrameLayout) findViewById(R.id.bg);
        bg.setOnClickListener(this);
        // bg starts unclickable. The bottom sheet callback makes it clickable only when the sheet
        // is expanded, and a tap on it then collapses the sheet.
        bg.setClickable(false);
        back = (ImageView) findViewById(R.id.back);
        volumeSeek = (SeekBar) findViewById(R.id.volumeLine);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_player);
        drawerLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus is treated as the navigation drawer being shown, which turns off
                // queue auto-scrolling.
                if(hasFocus){
                    navViewVisibility = false;
                }else {
                    navViewVisibility = true;
                }

            }
        });



        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED: {
                        bg.setClickable(true);
                    }
                    break;
                    default: {
                        bg.setClickable(false);
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                Log.i("BottomSheet", "" + slideOffset);
                try {
                    // bg fades with the sheet: slideOffset runs from 0 when collapsed to 1 when
                    // expanded and is used directly as alpha.
                    bg.setAlpha(slideOffset);
                } catch (Exception ignored) {
                }
            }
        });


        promo = (FrameLayout) findViewById(R.id.promo);
        promo1 = (LinearLayout) findViewById(R.id.promo1);
        promo2 = (LinearLayout) findViewById(R.id.promo2);
        promo1ok = (Button) findViewById(R.id.promo1ok);
        promo2ok = (Button) findViewById(R.id.promo2ok);
        promo_bottom_image = (CoordinatorLayout) findViewById(R.id.promo_bottom_image);


        play = (ImageButton) findViewById(R.id.play);
        prev = (ImageButton) findViewById(R.id.prev);
        next = (ImageButton) findViewById(R.id.next);
        shuffle = (ImageButton) findViewById(R.id.shuffle);
        repeat = (ImageButton) findViewById(R.id.repeat);
        hide = (ImageButton) findViewById(R.id.hide);

        volumeUp = (ImageButton) findViewById(R.id.volumeUp);
        volumeDown = (ImageButton) findViewById(R.id.volumeDown);
        trackInfo = (ImageButton) findViewById(R.id.track_info);

        play.setOnClickListener(this);
        prev.setOnClickListener(this);
        next.setOnClickListener(this);
        repeat.setOnClickListener(this);
        shuffle.setOnClickListener(this);
        volumeDown.setOnClickListener(this);
        volumeUp.setOnClickListener(this);
        hide.setOnClickListener(this);
        trackInfo.setOnClickListener(this);

        blurView = (FrameLayout) findViewById(R.id.blurView);
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The volume bar spans 0 to the music stream maximum, so its progress is the stream volume
        // index itself.
        volumeSeek.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        changeVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 15;





        layoutManager = new LinearLayoutManager(getApplicationContext());
        currList = (RecyclerView) findViewById(R.id.currList);
        currList.setLayoutManager(layoutManager);
        currList.setItemAnimator(null);
        currList.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), currList,
                new RecyclerItemClickListener.RecyclerViewClickListener() {
                    @Override
                    public void onClick(View view, int position) {

                        // Only the tapped adapter position is passed on; what plays next is
                        // decided by the service.
                        MS.setPos(position);


                    }
                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));


        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change sets the music stream volume, whether it comes from the
                // user or from setProgress calls elsewhere in this class. Flag 0 shows no system
                // volume UI.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });



        art = (CircularImageView) findViewById(R.id.art);
        ViewTreeObserver observer = art.getViewTreeObserver();
        // keep the cover square: width follows the measured height
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed on its first call, so the width is set only once, from
                // the first measured height.
                art.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                final int height = art.getMeasuredHeight();
                art.getLayoutParams().width = height;
            }
        });


        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(helperCallback());
        itemTouchHelper.attachToRecyclerView(currList);




    }




    /**
     * Loads the same image_view animation as imageAnim; it is used for the play button icon swap.
     */
    public Animation changeAnim(){
        return AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_view);
    }


    private ItemTouchHelper.Callback helperCallback(){
        // Dragging up or down reorders the queue, and swiping left or right removes a track. Each
        // edit changes trackList first and then sends the whole list to the service.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // After a move, the service gets the new order and is asked to recompute its
                // current index. pos takes that value so the next track broadcast redraws the
                // right row.
                moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                MS.updateList(trackList);
                MS.updatePos();
                pos = MS.getPos();
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // A swipe removes the row and sends the shorter list; as after a move, the service
                // recomputes its current index and pos takes it.
                removeItem(viewHolder.getAdapterPosition());
                MS.updateList(trackList);
                MS.updatePos();
                pos = MS.getPos();
            }
        };
        return simpleCallback;

    }

    /**
     * Remove-then-insert keeps the other items in order. Moving 0 to 2 in [A, B, C] gives [B, C]
     * and then [B, C, A], which matches notifyItemMoved(0, 2).
     */
    private void moveItem(int oldPos, int newPos) {
        SongFields item = trackList.get(oldPos);

        trackList.remove(oldPos);
        trackList.add(newPos, item);
        songAdapter.notifyItemMoved(oldPos, newPos);

    }

    /**
     * The parameter shadows the pos field; only the list and the adapter change.
     */
    private void removeItem(int pos) {

        trackList.remove(pos);
        songAdapter.notifyItemRemoved(pos);
    }




    @Override
    protected void onStart() {
        super.onStart();
        // Recomputes the button step and syncs the volume bar with the current stream volume on
        // every return. Setting the bar also runs the volume listener, which writes the same value
        // back.
        changeVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 15;
        volumeSeek.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Restarts polling after 80 ms, undoing the removal in onStop.
        updateDuration.postDelayed(durationTask, 80);

    }

    /**
     * Shows shuffle and repeat at full alpha when on and at 0.2 when off. Then it runs a two-step
     * tip overlay: promo1 shows until its button is tapped, which stores promo1 and brings up
     * promo2 with its bottom image; tapping promo2ok stores promo2 and hides the whole overlay.
     */
    private void checkPrefs(){
        if(pref.getBoolean(Preferences.SHUFFLE_PREF, false)){
            shuffle.setAlpha(1.0f);
        }else {
            shuffle.setAlpha(0.2f);
        }
        if(pref.getBoolean(Preferences.REPEAT_PREF, false)){
            repeat.setAlpha(1.0f);
        }else {
            repeat.setAlpha(0.2f);
        }

        if(!pref.getBoolean("promo1", false)){
            promo.setVisibility(View.VISIBLE);
            promo1.setVisibility(View.VISIBLE);
            promo2.setVisibility(View.GONE);
            promo_bottom_image.setVisibility(View.GONE);
            promo1ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promo1.setVisibility(View.GONE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("promo1", true);
                    editor.apply();
                    promo2.setVisibility(View.VISIBLE);
                    promo_bottom_image.setVisibility(View.VISIBLE);
                    promo2ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            promo2.setVisibility(View.GONE);
                            promo.setVisibility(View.GONE);
                            promo_bottom_image.setVisibility(View.GONE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean("promo2", true);
                            editor.apply();

                        }
                    });

                }
            });

        }
        // Resumes the tips at step two when promo1 is stored and promo2 is not, as on a screen
        // reopened after only the first tip was acknowledged.
        if(!pref.getBoolean("promo2", false) & pref.getBoolean("promo1", false)){
            promo.setVisibility(View.VISIBLE);
            promo1.setVisibility(View.GONE);
            promo_bottom_image.setVisibility(View.VISIBLE);
            promo2.setVisibility(View.VISIBLE);
            promo2ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promo2.setVisibility(View.GONE);
                    promo.setVisibility(View.GONE);
                    promo_bottom_image.setVisibility(View.GONE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("promo2", true);
                    editor.apply();

                }
            });

        }
    }

    public Animation imageAnim(){
        return AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_view);
    }
    public Animation imageAnimReverse(){
        return AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_view_reverse);
    }


    /**
     * Called by the track receiver with the previous and the new queue index; lastPosition is -1
     * for the first track.
     */
    private void changeState(int lastPosition, int currentPosition) {


        // mark the new current playing track
        this.songAdapter.setCurrPlaying(currentPosition);
        // redraw both the old and the new current playing rows
        this.songAdapter.notifyItemChanged(lastPosition);
        this.songAdapter.notifyItemChanged(currentPosition);
    }


    /**
     * Updates the elapsed label and the seek bar from the service, then reposts itself every 500
     * ms. The chain stops only through removeCallbacks in onStop, in the pause branches and during
     * a seek drag.
     */
    public Runnable durationTask = new Runnable() {
        @Override
        public void run() {
            int millSec = MS.getCurrDuration();
            int sec = millSec / 1000;
            if (sec % 60 > 9) {
                currDur.setText(String.valueOf(Math.round(sec / 60) + ":" + sec % 60));
            } else {
                currDur.setText(String.valueOf(Math.round(sec / 60) + ":0" + sec % 60));
            }
            seekBar.setProgress(MS.getCurrDuration());

            updateDuration.postDelayed(this, 500);
        }
    };

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; the explicit call also goes through
        // the finish override below.
        super.onBackPressed();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // The closing transition uses image_view_reverse for both the entering and the exiting
        // window, mirroring the enter animation that onCreate applies on opening.
        overridePendingTransition(R.anim.image_view_reverse, R.anim.image_view_reverse);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bg: {
                // Tapping the dimmed background collapses the sheet; bg only receives taps while
                // the sheet is expanded.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            break;

            case R.id.hide: {
                finish();
            }
            break;

            case R.id.repeat: {
                // Flips the stored repeat flag and mirrors it in the button alpha, using the same
                // values as checkPrefs: 1.0 for on and 0.2 for off.
                if (pref.getBoolean(Preferences.REPEAT_PREF, false)) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(Preferences.REPEAT_PREF, false);
                    editor.apply();
                    repeat.setAlpha(0.2f);
                } else {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(Preferences.REPEAT_PREF, true);
                    editor.apply();
                    repeat.setAlpha(1.0f);
                }
            }
            break;

            case R.id.prev: {

                MS.prevTrack();
            }
            break;

            case R.id.play: {

                // setPlaying toggles the state, and getPlaying is read afterwards to pick the icon
                // and to start or stop polling. The play state receiver can set the icon again
                // when its broadcast arrives.
                MS.setPlaying();
                play.clearAnimation();
                if (MS.getPlaying()) {
                    updateDuration.postDelayed(durationTask, 20);
                    play.setImageResource(R.drawable.round_pause_light);
                } else {
                    updateDuration.removeCallbacks(durationTask);
                    play.setImageResource(R.drawable.round_play_light);
                }
                play.setAnimation(changeAnim());


            }
            break;

            case R.id.next: {

                MS.nextTrack();
            }
            break;

            case R.id.shuffle: {
                if (pref.getBoolean(Preferences.SHUFFLE_PREF, false)) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(Preferences.SHUFFLE_PREF, false);
                    editor.apply();
                    shuffle.setAlpha(0.2f);
                } else {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(Preferences.SHUFFLE_PREF, true);
                    editor.apply();
                    shuffle.setAlpha(1.0f);
                }
            }
            break;

            case R.id.volumeDown: {
                // Moves the stream by changeVolume, then sets the bar from the volume AudioManager
                // reports rather than from the requested value.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) - changeVolume, 0);
                volumeSeek.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
            break;

            case R.id.volumeUp: {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + changeVolume, 0);
                volumeSeek.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
            break;

            case R.id.track_info: {
                // Collapses the sheet first, then opens the track info sheet 400 ms later from
                // currItem's fields and the total time label. It relies on a track broadcast
                // having already set currItem.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TrackInfo myBottomSheet = TrackInfo.newInstance(currItem.getAlbum_id(), currItem.getId(), currItem.getArtist_id(), currItem.getAlbum(), currItem.getArtist(), currItem.getTitle(), currItem.getUri(), "", currItem.getYear(), dur.getText().toString());
                        myBottomSheet.show(getSupportFragmentManager(), myBottomSheet.getTag());
                    }
                }, 400);

            }
            break;

        }

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys adjust the music stream without sound or vibration and resync the bar, and
        // back finishes the activity. These keys return true; every other key goes to super.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                volumeSeek.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                volumeSeek.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;

            case KeyEvent.KEYCODE_BACK:
                finish();
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only logs move coordinates, and returns true for every event, which consumes it.
        float currX = event.getX();
        float currY = event.getY();



        switch (event.getAction()){
            case MotionEvent.ACTION_MOVE: {
                Log.i("TOUCH", "Move: " + currX + "," + currY);

            }
            break;

        }
        return true;
    }

    private class CoverLoad extends AsyncTask<String, Void, Bitmap> {

        public CoverLoad() {


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
        }
    }
}
