/*
 * Plays a list of songs in the background with one MediaPlayer and exposes playback to bound
 * clients, notification buttons, headset events and media-button controls. Clients bind through
 * MusicBinder, load a list with bindPlaylist or updateList, then call setPos, which resets the
 * player, loads the song at pos and prepares it asynchronously; onPrepared broadcasts the track
 * and starts it only when the playing flag is set. nextTrack, prevTrack and onCompletion choose
 * the next index from the repeat and shuffle preferences, and each ends in setPos unless the list
 * is empty. setPlaying flips the playing flag and the player together. Every setPos and setPlaying
 * call rebuilds the session state and foreground notification on a new thread through
 * startNotification, whose buttons send broadcasts back to receivers registered in onCreate and
 * removed in onDestroy.
 */
package com.synolix.livemusic.Services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.synolix.livemusic.Adapters.SongAdapter.SongFields;
import com.synolix.livemusic.PlayerActivity;
import com.synolix.livemusic.R;
import com.synolix.livemusic.Utils.BroadcastConstants;
import com.synolix.livemusic.Utils.ImagePerformance;
import com.synolix.livemusic.Utils.Preferences;
import com.synolix.livemusic.Utils.ServiceTags;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String tag = "MusicService";
    MediaPlayer mediaPlayer;
    ArrayList<SongFields> songsArray;
    /**
     * Index into songsArray of the current track; nextTrack, prevTrack and updatePos move it, and
     * startNotification and changeMetaData return early while it is out of range.
     */
    int pos = 0;
    AsyncTask createNotification;
    /**
     * Id of the song last handed to the player, -1 until setPos first gets past setDataSource;
     * updatePos uses it to find that song again after the list changes.
     */
    int id = -1;
    Random random = new Random();
    /**
     * The toggle in setPlaying reads this flag, not the player's own state, so it must stay in
     * step with what the player is doing; onPrepared also reads it to decide whether a newly
     * loaded track starts.
     */
    boolean playing;
    ArrayList<Integer> randList = new ArrayList<>();
    MediaControllerCompat mediaControllerCompat;
    MediaSessionCompat mediaSessionCompat;
    MediaMetadataCompat mediaMetadataCompat;
    PlaybackStateCompat.Builder playbackStateCompat;
    /**
     * Default shared preferences, read on each track change for the repeat and shuffle settings,
     * so changes take effect on the next change without restarting the service.
     */
    SharedPreferences pref;
    private final IBinder musicBind = new MusicBinder();
    /**
     * Reacts only to headset plug events; the system puts 0 in the "state" extra when a headset is
     * unplugged and 1 when one is plugged in.
     */
    private BroadcastReceiver musicIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            if (i.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = i.getIntExtra("state", -1);
                Log.i(ServiceTags.TAG_ACTIVITY, ""+i.getIntExtra("state",-1));
                switch (state) {
                    case 0:
                        // Unplugging pauses through setPlaying so the flag, state broadcast and
                        // notification all change; if nothing is playing, the toggle is skipped so
                        // unplugging never starts playback.
                        if(playing){
                            setPlaying();
                        }
                        break;
                    case 1:
                        Log.d(ServiceTags.TAG_ACTIVITY, "Headset is plugged");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat takes priority over shuffle. With shuffle, the random index may equal the current
        // one, and unlike nextTrack it is used even on the last track. With neither set, nextTrack
        // wraps from the last index back to 0.
        if (songsArray.isEmpty()) return;
        if(pref.getBoolean(Preferences.REPEAT_PREF,false)){
            setPos(pos);
        }else if(pref.getBoolean(Preferences.SHUFFLE_PREF,false)){
            pos =random.nextInt(songsArray.size());
            setPos(pos);
        }else {
            nextTrack();
        }
    }

    public boolean getPlaying(){return playing;}

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The track broadcast goes out on every prepare, even while paused, so listeners learn of
        // a track change without playback starting.
        sendMusicControlBroadcast();

        if(playing){
            mediaPlayer.start();
        }
    }

    /**
     * Unlike getCurrDuration, any exception from the player reaches the caller here.
     */
    public int getDuration() {
        return mediaPlayer.getDuration();
    }


    /**
     * Copies the elements into the existing list instead of replacing the field, so a reference
     * taken earlier through getCurrList sees the new contents. pos is left unchanged.
     */
    public void bindPlaylist(ArrayList<SongFields> songsArray) {
        this.songsArray.clear();
        this.songsArray.addAll(songsArray);
        Log.i(tag, songsArray.size() + " SIZE");
    }


    /**
     * Order matters: pos is stored before the notification thread starts, because that thread
     * reads pos. The player is reset before setDataSource, since MediaPlayer accepts a new source
     * only in its idle state. An index outside the list or a bad source throws inside the try and
     * is swallowed, which leaves the player reset with nothing prepared, so onPrepared does not
     * fire.
     */
    public void setPos(int pos) {
       try {
           createNotification.cancel(true);
       }catch (Exception e){

       }
        Log.i(tag, pos + "");
        this.pos = pos;
        new Thread(new Runnable() {
            @Override
            public void run() {
                startNotification();
            }
        }).start();
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(songsArray.get(this.pos).getUri());
            // id is updated only after setDataSource succeeds, so it keeps naming the last song
            // the player actually accepted.
            id = songsArray.get(this.pos).getId();
            mediaPlayer.prepareAsync();

        } catch (Exception e) {

        }
    }

    public void rand() {

    }

    public void setTimer(int time) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        songsArray = new ArrayList<>();
        mediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());



        registerReceivers();


        // The session is given both flags so hardware media buttons and transport controls reach
        // the callback below; it starts as paused at position 0.
        mediaSessionCompat = new MediaSessionCompat(getApplicationContext(), getString(R.string.music_service_tag));
        mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS|MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        playbackStateCompat = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED,0,0)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        mediaSessionCompat.setPlaybackState(playbackStateCompat.build());


        mediaSessionCompat.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                // nextTrack starts the full notification refresh on its own thread; changeMetaData
                // updates title and album on this thread right away, and the later
                // startNotification replaces the metadata with art.
                nextTrack();
                changeMetaData();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                prevTrack();
                changeMetaData();
            }

            @Override
            public void onPlay() {
                super.onPlay();
                // The session state is set before setPlaying toggles the player; play and pause
                // toggle only when the flag is not already in the target state.
                mediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PLAYING, 0,0)
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                        .build());
                if (!playing) setPlaying();
            }

            @Override
            public void onStop() {
                // Stop has no handling beyond the base class, so playback continues.
                super.onStop();
            }

            @Override
            public void onPause() {
                // Once paused, only ACTION_PLAY is advertised, where the playing state advertises
                // ACTION_PLAY_PAUSE.
                super.onPause();
                mediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PAUSED, 0,0)
                        .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                        .build());
                if (playing) setPlaying();
            }
        });
    }

    /**
     * Broadcasts the playing flag's value at the time of the call; setPlaying calls it right after
     * each toggle.
     */
    public void sendStatePlaying(){
        Intent intent = new Intent(BroadcastConstants.BROADCAST_STATE_PLAYING);
        intent.putExtra(BroadcastConstants.STATE_PLAYING, playing);
        Log.i(ServiceTags.TAG_ACTIVITY,playing+" State");
        sendBroadcast(intent);
    }
    /**
     * The next, previous, play and close receivers are the targets of the notification's pending
     * intents, so notification buttons reach the same methods that bound clients call.
     */
    private BroadcastReceiver broadcastReceiverNext =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            nextTrack();
        }
    };

    private BroadcastReceiver broadcastReceiverPrev =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                prevTrack();
        }
    };
    private BroadcastReceiver broadcastReceiverPlaying =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Toggles on every broadcast, so the one notification button both pauses and resumes.
            setPlaying();

        }
    };
    private BroadcastReceiver broadcastReceiverClose =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                // The player is paused directly, not through setPlaying, so no state broadcast or
                // notification refresh follows from a close.
                mediaSessionCompat.setActive(false);
                if(mediaPlayer!=null){
                    mediaPlayer.pause();
                }
        }
    };

    /**
     * All five receivers registered here are unregistered one for one in onDestroy.
     */
    private void registerReceivers(){
        registerReceiver(broadcastReceiverPrev, new IntentFilter(BroadcastConstants.ACTION_PREVIOUS));
        registerReceiver(broadcastReceiverPlaying, new IntentFilter(BroadcastConstants.ACTION_PLAY));
        registerReceiver(broadcastReceiverNext, new IntentFilter(BroadcastConstants.ACTION_NEXT));
        registerReceiver(broadcastReceiverClose, new IntentFilter(BroadcastConstants.ACTION_CLOSE));
        registerReceiver(musicIntentReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not recreate the service on its own after killing
        // it.
        return Service.START_NOT_STICKY;
    }


    /**
     * When pos is out of range, songsArray.get throws before the track extra is added, so
     * listeners receive TRACK_ERROR 1 and no track item. For example, an empty list at pos 0 gives
     * that result.
     */
    public void sendMusicControlBroadcast() {
        Intent intent = new Intent(BroadcastConstants.BROADCAST_MUSIC_CONTROL);
        try {
            intent.putExtra(BroadcastConstants.TRACK_ITEM, songsArray.get(pos));
            intent.putExtra(BroadcastConstants.TRACK_ERROR, 0);
            sendBroadcast(intent);
        } catch (Exception e) {
            intent.putExtra(BroadcastConstants.TRACK_ERROR, 1);
            sendBroadcast(intent);
        }
    }

    /**
     * Calling this toggles the state; it does not set it to a given value. Callers that want a
     * fixed state check playing first, as the session callbacks and the headset receiver do.
     */
    public void setPlaying() {
        if (playing) {
            playing = false;
            mediaPlayer.pause();
        } else {
            playing = true;
            mediaPlayer.start();
        }
        sendStatePlaying();
        new Thread(new Runnable() {
            @Override
            public void run() {
                startNotification();

            }
        }).start();

    }
    private void createNotification(){

    }
/**
 * Finds the index whose song id matches the loaded song. For example, if the list is reordered and
 * id 42 moves to index 3, pos becomes 3. If no song matches, pos keeps its old value.
 */
public void updatePos(){
    for(int i =0;i<songsArray.size();i++){
        if(songsArray.get(i).getId()==getId()){
            pos=i;
            break;
        }
    }
}

    /**
     * Without shuffle, pos 2 in a list of 5 goes to 3, and pos 4 (the last) wraps to 0. With
     * shuffle, any index from 0 to size-1 can be chosen, but the last track still wraps to 0.
     */
    public void nextTrack() {
        if (songsArray.isEmpty()) return;
        if (pos != songsArray.size() - 1) {
            if(pref.getBoolean(Preferences.SHUFFLE_PREF,false)){
                pos =random.nextInt(songsArray.size());
                setPos(pos);
            }else {
                pos++;
                setPos(pos);
            }


        } else {
            pos = 0;
            setPos(pos);
        }
    }

    /**
     * Clears and refills the same list object, like bindPlaylist. pos is not adjusted; updatePos
     * can re-find the loaded song by id afterwards.
     */
    public void updateList(ArrayList<SongFields> updatedList) {
        if (songsArray != null) {
            songsArray.clear();
        }
        songsArray.addAll(updatedList);

    }

    /**
     * Mirror of nextTrack. Without shuffle, pos 3 goes to 2, and pos 0 in a list of 5 wraps to 4.
     * With shuffle, a random index is chosen, except that pos 0 still wraps to the last index.
     */
    public void prevTrack() {
        if (songsArray.isEmpty()) return;
        if (pos != 0) {
            if(pref.getBoolean(Preferences.SHUFFLE_PREF,false)){
                pos = random.nextInt(songsArray.size());
                setPos(pos);
            }else {
                pos--;
                setPos(pos);
            }

        } else {
            pos = songsArray.size() - 1;
            setPos(pos);
        }
    }

    /**
     * Returns the live list itself, so changes made by a caller change the playback list too.
     */
    public ArrayList<SongFields> getCurrList() {
        return songsArray;
    }

    /**
     * seek is in milliseconds, passed straight to MediaPlayer.
     */
    public void seekTo(int seek) {
        mediaPlayer.seekTo(seek);
    }

    /**
     * Returns 0 instead of throwing when the player cannot report a position, for example in a
     * state where getCurrentPosition is not allowed.
     */
    public int getCurrDuration() {
        int tm = 0;
        try {
            tm = mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
        }
        return tm;

    }

    public int getPos(){return pos;}
    public int getId(){
        return id;
    }



    @Override
    public void onDestroy() {
        // The player is stopped and released before the session is released and the five receivers
        // registered in registerReceivers are removed.
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaSessionCompat.setActive(false);
        mediaSessionCompat.release();
        unregisterReceiver(broadcastReceiverNext);
        unregisterReceiver(broadcastReceiverPlaying);
        unregisterReceiver(broadcastReceiverPrev);
        unregisterReceiver(broadcastReceiverClose);
        unregisterReceiver(musicIntentReceiver);
        Log.i(ServiceTags.TAG_ACTIVITY,"ServiceUnbind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind will not be called when a client binds again.
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    /**
     * Bound clients in the same process get the service object itself and call its public methods
     * directly.
     */
    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }
    /**
     * Rebuilds the session metadata, playback state and the foreground notification from the song
     * at pos. It runs on a background thread and does nothing while pos is not a valid index;
     * it and changeMetaData run one at a time, so the last to run shows the current track.
     */
    public synchronized void startNotification(){
        if (pos < 0 || pos >= songsArray.size()) return;
        int play_pause;
        Log.i(ServiceTags.TAG_ACTIVITY,"StartNotification");

        // The middle notification action shows a play icon while paused and a pause icon while
        // playing, and the session state is set to match.
        if(!playing){
            play_pause = R.drawable.play_light;
            playbackStateCompat.setState(PlaybackStateCompat.STATE_PAUSED,0,0);
        }else{
            play_pause = R.drawable.pause_light;
            playbackStateCompat.setState(PlaybackStateCompat.STATE_PLAYING,0,0);
        }

        // One decode serves the session's art and the notification's large icon.
        Bitmap art = new ImagePerformance(new WeakReference<Context>(getApplicationContext()),songsArray.get(pos).getUri(), 150, 150, R.drawable.note_mini).get();
        // The artist name is stored under the album key and the artist key is left empty;
        // changeMetaData and CreateNotification use the same layout.
        MediaMetadataCompat.Builder mediaMetadataBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, songsArray.get(pos).getArtist())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songsArray.get(pos).getTitle())
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART,art);

        mediaSessionCompat.setMetadata(mediaMetadataBuilder.build());
        mediaSessionCompat.setPlaybackState(playbackStateCompat.build());
        MediaControllerCompat mediaControllerCompat = mediaSessionCompat.getController();
        MediaMetadataCompat mediaMetadata = mediaControllerCompat.getMetadata();
        mediaMetadata.getDescription();

        // These actions match the IntentFilters in registerReceivers, so each button routes to
        // prevTrack, setPlaying or nextTrack, and dismissing the notification sends the close
        // action.
        Intent play = new Intent(BroadcastConstants.ACTION_PLAY);
        Intent player = new Intent(getApplicationContext(), PlayerActivity.class);
        player.putExtra("start",1);
        Intent prev = new Intent(BroadcastConstants.ACTION_PREVIOUS);
        Intent next = new Intent(BroadcastConstants.ACTION_NEXT);
        Intent intentclose = new Intent(BroadcastConstants.ACTION_CLOSE);
        // Each pending intent has its own request code, 1 to 5. With flags 0, an existing matching
        // pending intent is reused instead of created anew.
        PendingIntent pintentPrev = PendingIntent.getBroadcast(getBaseContext(), 1,
                prev, 0);
        PendingIntent pintentPlay = PendingIntent.getBroadcast(getBaseContext(), 2,
                play, 0);
        PendingIntent pintentNext = PendingIntent.getBroadcast(getBaseContext(), 3,
                next, 0);
        PendingIntent pintentclose = PendingIntent.getBroadcast(getBaseContext(), 4,
                intentclose, 0);
        PendingIntent playerIntent = PendingIntent.getActivity(getBaseContext(), 5,
                player, 0);
        // Activating the session lets the system route media buttons to the callbacks set in
        // onCreate.
        mediaSessionCompat.setActive(true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        // Actions are added as previous (0), play/pause (1) and next (2), so
        // setShowActionsInCompactView(1, 2) shows play/pause and next in the collapsed view.
        builder
                .setSmallIcon(R.drawable.play_dark38)
                .setContentTitle(songsArray.get(pos).getTitle())
                .setContentText(songsArray.get(pos).getArtist())
                .setShowWhen(false)
                .setDeleteIntent(pintentclose)
                .setLargeIcon(art)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(playerIntent)
                .addAction(new android.support.v4.app.NotificationCompat.Action(R.drawable.prev_light, "Previous", pintentPrev))
                .addAction(new android.support.v4.app.NotificationCompat.Action(play_pause, "Pause", pintentPlay))
                .addAction(new android.support.v4.app.NotificationCompat.Action(R.drawable.next_light, "Next", pintentNext))
                .setStyle(new android.support.v7.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(1, 2)
                        .setMediaSession(mediaSessionCompat.getSessionToken()));

        // The fixed id 1 makes each call replace the same notification instead of adding a new
        // one.
        startForeground(1, builder.build());
        // keep the notification but let it be dismissed while paused
        if(!playing)
            stopForeground(false);
    }

  /**
   * Builds the same session metadata and notification as startNotification, but takes its title,
   * artist and image source from execute arguments and does the final work on the main thread in
   * onPostExecute.
   */
  public class CreateNotification extends AsyncTask<String, Void, Bitmap> {

      String title,artist;
        WeakReference<Context> ctx;
        WeakReference<MediaPlayer> player;
        public CreateNotification(WeakReference<Context> ctx, WeakReference<MediaPlayer> player) {
            this.ctx = ctx;
            this.player = player;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i(ServiceTags.TAG_ACTIVITY, "Start asyncTask from MusicService");

        }

        @Override
        protected Bitmap doInBackground(String... args) {
            // Expects at least three arguments in the order title, artist, image source; fewer
            // make args[2] throw ArrayIndexOutOfBoundsException.
            title=args[0];
            artist=args[1];

            return new ImagePerformance(new WeakReference<Context>(getApplicationContext()), args[2], 150, 150, R.drawable.notemini_grey).get();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            Log.i(ServiceTags.TAG_ACTIVITY, "In process...");
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
        int play_pause;
            if(!playing){
                play_pause = R.drawable.play_light;
                playbackStateCompat.setState(PlaybackStateCompat.STATE_PAUSED,0,0);
            }else{
                play_pause = R.drawable.pause_light;
                playbackStateCompat.setState(PlaybackStateCompat.STATE_PLAYING,0,0);
            }

            MediaMetadataCompat.Builder mediaMetadataBuilder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "")
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, artist)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ART,bitmap);

            mediaSessionCompat.setMetadata(mediaMetadataBuilder.build());
            mediaSessionCompat.setPlaybackState(playbackStateCompat.build());
            MediaControllerCompat mediaControllerCompat = mediaSessionCompat.getController();
            MediaMetadataCompat mediaMetadata = mediaControllerCompat.getMetadata();
            mediaMetadata.getDescription();

            Intent play = new Intent(BroadcastConstants.ACTION_PLAY);
            Intent player = new Intent(getApplicationContext(), PlayerActivity.class);
            Intent prev = new Intent(BroadcastConstants.ACTION_PREVIOUS);
            Intent next = new Intent(BroadcastConstants.ACTION_NEXT);
            Intent intentclose = new Intent(BroadcastConstants.ACTION_CLOSE);
            PendingIntent pintentPrev = PendingIntent.getBroadcast(getBaseContext(), 1,
                    prev, 0);
            PendingIntent pintentPlay = PendingIntent.getBroadcast(getBaseContext(), 2,
                    play, 0);
            PendingIntent pintentNext = PendingIntent.getBroadcast(getBaseContext(), 3,
                    next, 0);
            PendingIntent pintentclose = PendingIntent.getBroadcast(getBaseContext(), 4,
                    intentclose, 0);
            PendingIntent playerIntent = PendingIntent.getActivity(getBaseContext(), 5,
                    player, 0);
            // A null bitmap is replaced with the grey note resource, so the large icon always has
            // an image while the session art keeps whatever was passed in.
            if(bitmap==null){

                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.notemini_grey);
            }

            mediaSessionCompat.setActive(true);
            // The builder uses the weakly held context, so it depends on that context still being
            // reachable when onPostExecute runs.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx.get());
            builder
                    .setSmallIcon(R.drawable.play_dark38)
                    .setContentTitle(title)
                    .setContentText(artist)
                    .setShowWhen(false)
                    .setLargeIcon(bitmap)
                    .setDeleteIntent(pintentclose)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(playerIntent)
                    .addAction(new android.support.v4.app.NotificationCompat.Action(R.drawable.prev_light, "Previous", pintentPrev))
                    .addAction(new android.support.v4.app.NotificationCompat.Action(play_pause, "Pause", pintentPlay))
                    .addAction(new android.support.v4.app.NotificationCompat.Action(R.drawable.next_light, "Next", pintentNext))
                    .setStyle(new android.support.v7.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(1, 2)
                            .setMediaSession(mediaSessionCompat.getSessionToken()));

            startForeground(1, builder.build());
            if(!playing)
                stopForeground(false);

            super.onPostExecute(bitmap);
        }

    }
 /**
  * A lighter update than startNotification: it sets only title and album, with no art, state or
  * notification. Being synchronized on the service, it waits while a startNotification is running.
  */
 private synchronized void changeMetaData(){
     if (pos < 0 || pos >= songsArray.size()) return;
     MediaMetadataCompat.Builder mediaMetadataBuilder = new MediaMetadataCompat.Builder()
             .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "")
             .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, songsArray.get(pos).getArtist())
             .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songsArray.get(pos).getTitle());

     mediaSessionCompat.setMetadata(mediaMetadataBuilder.build());
 }

}
