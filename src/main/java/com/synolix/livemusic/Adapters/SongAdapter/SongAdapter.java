/*
 * Lists songs in a RecyclerView, binding title, artist, a minutes:seconds duration and a marker
 * icon for the row set as currently playing. Artwork comes from a background task that reads the
 * picture embedded in each song file and decodes it through Glide, falling back to a note
 * placeholder. The playing position is held in the adapter and read at bind time, so callers set
 * it with setCurrPlaying and must rebind rows to show the change.
 */
package com.synolix.livemusic.Adapters.SongAdapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.synolix.livemusic.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder>{

    ArrayList<SongFields> objects;
    Context ctx;

    Handler handler = new Handler();
    /**
     * Position of the playing row; -1 means no row shows the state icon.
     */
    int pos = -1;
    int posHolder;
    int flag = 0;
    ViewHolder holder;

    public SongAdapter(ArrayList<SongFields> objects, Context ctx, int flag) {
        this.objects = objects;
        this.ctx = ctx;
        this.flag = flag;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CircularImageView art;
        public TextView title, duration, artist;
        public ImageView state;
        public CoordinatorLayout item;
        AsyncTask load;

        public ViewHolder (View v) {
            super(v);
            art = (CircularImageView) v.findViewById(R.id.art);
            title = (TextView) v.findViewById(R.id.title);
            artist = (TextView) v.findViewById(R.id.artist);
            duration = (TextView) v.findViewById(R.id.duration);
            state = (ImageView) v.findViewById(R.id.state);
            item = (CoordinatorLayout) v.findViewById(R.id.item);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.song, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only the row matching pos shows the icon. The else branch hides it again on a recycled
        // holder that showed it before.
        if (position == pos) {
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
        // A recycled holder's earlier load is cancelled, so only this row's art reaches it.
        if (holder.load != null) holder.load.cancel(true);
        holder.load = new LoadArt(new WeakReference<>(holder.art))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objects.get(position).getUri());
        int millSec = objects.get(position).getDuration();
        // Whole seconds, dropping the remainder; for example, 185400 ms gives 185 s.
        int sec = millSec / 1000;
        // Seconds from 10 to 59 print as they are, and 0 to 9 get a leading zero: 185 s shows
        // 3:05, 130 s shows 2:10. sec / 60 is already integer division, so minutes are truncated.
        if (sec % 60 > 9 ){
            holder.duration.setText(String.valueOf(Math.round(sec / 60) + ":" +  sec % 60));
        } else {
            holder.duration.setText(String.valueOf(Math.round(sec / 60) + ":0" +  sec % 60));
        }
        holder.title.setText(objects.get(position).getTitle());
        holder.artist.setText(objects.get(position).getArtist());
    }

    /**
     * Only stores the position. No notify call happens here, so rows show it once they are bound
     * again.
     */
    public void setCurrPlaying(int pos) {
        this.pos = pos;
    }

    public int getCurrPlaying() {
        return pos;
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    private class LoadArt extends AsyncTask<String, Void, Bitmap> {

        WeakReference<ImageView> imageView;

        public LoadArt(WeakReference<ImageView> imageView) {
            this.imageView = imageView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Reads tags from the file path given as the song URI; an unreadable path throws
            // inside the try and gives the placeholder.
            MediaMetadataRetriever mData = new MediaMetadataRetriever();
            Bitmap bitmap=null;
            try {
                // getEmbeddedPicture gives the raw image bytes, which Glide decodes to 120x120.
                // get() blocks, so this must stay off the main thread.
                mData.setDataSource(params[0]);
                bitmap = Glide.with(ctx)
                        .load(mData.getEmbeddedPicture())
                        .asBitmap()
                        .into(120, 120)
                        .get();
            } catch (Exception e) {
            } finally {
                // release has its own try so that a failure while freeing the retriever doesn't
                // escape the task. The retriever is freed whether or not reading succeeded.
                try {
                    mData.release();
                } catch (Exception ignored) {
                }
            }
            return bitmap;
        }

        public Animation imageAnim(){
            return AnimationUtils.loadAnimation(ctx, R.anim.image_view);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // If the view was collected, view is null and the setters throw inside their try
            // blocks, so the result is dropped.
            ImageView view = imageView.get();
            if(bitmap != null) {
                try {
                    view.setImageBitmap(bitmap);
                } catch (Exception e) {
                }
            }else {
                try {
                    view.setImageResource(R.drawable.note_mini);
                } catch (Exception e) {
                }
            }
            super.onPostExecute(bitmap);
        }
    }

}
