/*
 * Shows one album's tracks in a full-screen bottom sheet and hands them to the music service for
 * playback. setupDialog binds the service, inflates the sheet, loads matching tracks from the
 * media store into tracksArray and wires the clicks; onDismiss unbinds. Tapping a track or the
 * play control passes that same list and a start position to the service, then opens the player
 * screen and closes the sheet. Sliding the sheet fades the top bar and status-bar strip, and
 * hiding it dismisses the fragment.
 */
package com.synolix.livemusic.BottomSheets;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.synolix.livemusic.Adapters.SongAdapter.SongAdapter;
import com.synolix.livemusic.Adapters.SongAdapter.SongFields;
import com.synolix.livemusic.PlayerActivity;
import com.synolix.livemusic.R;
import com.synolix.livemusic.Services.MusicService;
import com.synolix.livemusic.Utils.RecyclerItemClickListener;

import java.io.File;
import java.util.ArrayList;

public class AlbumView extends BottomSheetDialogFragment implements View.OnClickListener{

    RecyclerView rvTracks;

    /**
     * Backs tracksAdapter, and the same list is passed to the service on play, so a row's adapter
     * position is also that track's index in what is passed.
     */
    ArrayList<SongFields> tracksArray = new ArrayList<>();

    TextView cancel, title, artist;
    FloatingActionButton play;
    ImageView cover;

    LinearLayout playButton;

    LinearLayoutManager layoutManager;

    MusicService MS;
    /**
     * Set true on connect and false on disconnect; the play controls check it before touching MS.
     */
    boolean musicBound;

    LinearLayout topBar;
    FrameLayout statusBar;

    BottomSheetBehavior bottomSheetBehavior;
    SongAdapter tracksAdapter;

    /**
     * MS stays null until the bind completes, so clicks before then do nothing; the track click
     * catches this, the play button waits for musicBound.
     */
    private ServiceConnection musicConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder)service;
            //get service
            MS = binder.getService();
            musicBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicBound = false;
        }
    };


    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        // Swiping the sheet fully down hides it. Dismissing here runs onDismiss, which unbinds the
        // service.
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if(newState == BottomSheetBehavior.STATE_HIDDEN)
                dismiss();
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // slideOffset reaches 1 when the sheet is fully expanded, so the bars are fully opaque
            // there and fade as the sheet is dragged down.
            statusBar.setAlpha(slideOffset);
            topBar.setAlpha(slideOffset);
        }
    };


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getActivity().unbindService(musicConnection);
        Log.i("AlbumView", "Dialog destroyed");
    }

    /**
     * Gives the sheet's container a height equal to the screen so it can expand to full screen,
     * and hooks the callback that fades the bars and dismisses on hide. v must already be in the
     * dialog, since both steps go through its parent.
     */
    private void setFullScreen(View v) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View)v.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if( behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
        View parent = (View) v.getParent();
        parent.setFitsSystemWindows(false);
        BottomSheetBehavior.from(parent);
        v.measure(0,0);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;

        if(params.getBehavior() instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) params.getBehavior()).setBottomSheetCallback(mBottomSheetBehaviorCallback);

        }
        // Full display height in pixels, for example 1920 on a 1080x1920 screen, set on the
        // container's layout params.
        params.height = screenHeight;
        parent.setLayoutParams(params);
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // BIND_AUTO_CREATE creates the service if it isn't running; MS arrives later through
        // musicConnection.
        getActivity().bindService(new Intent(getActivity(), MusicService.class), musicConnection, Context.BIND_AUTO_CREATE);
        View v = View.inflate(getContext(), R.layout.album_view, null);

        rvTracks = (RecyclerView) v.findViewById(R.id.rv_tracks);
        title = (TextView) v.findViewById(R.id.title);
        artist = (TextView) v.findViewById(R.id.artist);
        cancel = (TextView) v.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        cover = (ImageView) v.findViewById(R.id.cover);

        statusBar = (FrameLayout) v.findViewById(R.id.statusBar);
        topBar = (LinearLayout) v.findViewById(R.id.top_bar);

        play = (FloatingActionButton) v.findViewById(R.id.play);
        playButton = (LinearLayout) v.findViewById(R.id.play_button);
        play.setOnClickListener(this);
        playButton.setOnClickListener(this);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvTracks.setLayoutManager(layoutManager);
        // The id comes from newInstance's arguments and is matched against idColumn().
        loadTracks(getArguments().getInt("id"));

        // setContentView must come before the next steps. Only then does v have the sheet
        // container as its parent, which BottomSheetBehavior.from and setFullScreen read.
        dialog.setContentView(v);
        // Lets content draw under the status bar, where the statusBar view fades in and out with
        // the slide.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        bottomSheetBehavior = BottomSheetBehavior.from((View) v.getParent());

        setFullScreen(v);

        // A null cover path skips Picasso and leaves cover with whatever image the layout gives
        // it.
        if(getArguments().getString("cover") != null)
            Picasso.with(getActivity()).load(new File(getArguments().getString("cover"))).placeholder(R.drawable.album_mini).into(cover);
        title.setText(getArguments().getString("title"));
        artist.setText(getArguments().getString("artist"));

        rvTracks.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), rvTracks,
                new RecyclerItemClickListener.RecyclerViewClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        try {
                            // If the service hasn't connected yet, MS is null and this throws; the
                            // catch logs it and the sheet stays open.
                            MS.bindPlaylist(tracksArray);
                            MS.setPos(position);
                            startActivity(new Intent(getActivity(), PlayerActivity.class).putExtra("set_play", true));
                            dismiss();
                        } catch (Exception e){
                            Log.i("AlbumView", e.toString());
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                    }
                }));
    }

    /**
     * Fills tracksArray with the external-storage songs whose idColumn() equals id, sorted by
     * title, then attaches the adapter. Any failure, such as a null cursor, is logged and leaves
     * the list empty or partly filled. If the failure comes before the adapter step, no adapter is
     * set.
     */
    private void loadTracks(int id) {
        try {
            ContentResolver cr = getActivity().getContentResolver();
            final Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            final String selection = idColumn() + " = ?";
            final String[] selectionArgs = { String.valueOf(id) };
            final String sortOrder = "TITLE ASC";
            Cursor cur = cr.query(uri, null, selection, selectionArgs, sortOrder);
            while(cur.moveToNext()) {
                // Columns are looked up by name on every row; the second argument is the file path
                // from the DATA column.
                tracksArray.add(new SongFields(cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media._ID)),
                        cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA)),
                        "",
                        cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                        cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                        cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                        cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                        cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                        cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.DURATION)),
                        cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.YEAR)),
                        cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED))));
            }
            cur.close();
            tracksAdapter = new SongAdapter(tracksArray, getContext(), 0);
            rvTracks.setAdapter(tracksAdapter);
        } catch (Exception e){
            Log.i("Home", e.toString() + " id = " + id);
        }
    }

    /**
     * The track column that the sheet's id is matched against.
     */
    protected String idColumn() {
        // Overriding this changes which tracks loadTracks selects; here tracks are matched by
        // album id.
        return MediaStore.Audio.AudioColumns.ALBUM_ID;
    }

    /**
     * Puts the four values into the arguments bundle under the keys setupDialog reads back; cover
     * may be null.
     */
    public static AlbumView newInstance(int id, String title, String artist, String cover) {
        AlbumView albumView = new AlbumView();

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putString("artist", artist);
        args.putString("cover", cover);
        albumView.setArguments(args);

        return albumView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.play:
            case R.id.play_button:
                // Before the service connects this does nothing, so the sheet stays open.
                if (!musicBound) break;
                MS.bindPlaylist(tracksArray);
                // Starts from the first track, which is the first row in title order.
                MS.setPos(0);
                startActivity(new Intent(getActivity(), PlayerActivity.class).putExtra("set_play", true));
                dismiss();
                break;
        }
    }
}
