/*
 * Shows albums in a RecyclerView grid, binding each row's artist and title text and loading its
 * cover art in the background. Cover cells are sized once per holder from a screen width stored in
 * default shared preferences, split across the column count. Each bind starts a LoadArt task on
 * the thread pool. The task decodes the cover file through Glide and hands the bitmap back through
 * a weak reference to the holder's ImageView, falling back to a placeholder drawable.
 */
package com.synolix.livemusic.Adapters.AlbumAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.synolix.livemusic.R;
import com.synolix.livemusic.Settings.SettingsConstants;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {

    ArrayList<AlbumFields> objects;
    Context ctx;
    int cols;
    int width = -1;
    int px = 0;
    SharedPreferences pref;

    public AlbumAdapter(Context ctx, ArrayList<AlbumFields> objects, int cols) {
        this.ctx = ctx;
        this.objects = objects;
        this.cols = cols;
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Total horizontal margin in pixels: 8dp per column, converted with densityDpi/160. At 480
        // dpi with 2 columns, 8*3 = 24, so px = 48.
        px = (int) (8 * (ctx.getResources().getDisplayMetrics().densityDpi / 160f)) * cols;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.album, parent, false);
        ViewHolder vh = new ViewHolder(v);
        Log.i("PARENT", parent.getWidth() + " " + cols + " " + px);
        // Each cell gets the screen width divided across the columns, minus 8dp. With a stored
        // width of 1080, 2 columns and px = 48, height = 540 - 24 = 516. A missing stored width
        // reads as 0.
        vh.cover.getLayoutParams().height = (pref.getInt(SettingsConstants.SCREEN_WIDTH, 0)/cols)-(px/cols);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.artist.setText(objects.get(position).getArtist());
        holder.title.setText(objects.get(position).getTitle());
        // Each bind starts a new load and cancels the holder's earlier one, so a late result from
        // an earlier bind never reaches the recycled holder.
        if (holder.load != null) holder.load.cancel(true);
        // The thread pool lets several covers decode at once instead of one after another on
        // AsyncTask's default serial executor.
        holder.load = new LoadArt(new WeakReference<ImageView>(holder.cover))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objects.get(position).getCover());
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView cover;
        TextView artist, title, year;
        CardView cl;
        AsyncTask load;

        public ViewHolder(View v) {
            super(v);
            cover = (ImageView) v.findViewById(R.id.cover);
            artist = (TextView) v.findViewById(R.id.artist);
            title = (TextView) v.findViewById(R.id.title);
            cl = (CardView) v.findViewById(R.id.cl);
        }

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
            Bitmap bitmap=null;
            try {
                // get() blocks until Glide finishes, so this has to stay in doInBackground. A null
                // path makes new File throw, and any failure leaves bitmap null.
                bitmap = Glide.with(ctx)
                        .load(new File(params[0]))
                        .asBitmap()
                        .into(150, 150)
                        .get();
            } catch (Exception e) {
            }
            return bitmap;
        }

        public Animation imageAnim(){
            return AnimationUtils.loadAnimation(ctx, R.anim.image_view);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The weak reference may have been cleared by now. A null view then throws inside the
            // try blocks, and the result is dropped.
            ImageView view = imageView.get();
            if(bitmap != null) {
                try {
                    view.setImageBitmap(bitmap);
                } catch (Exception e) {
                }
            }else {
                try {
                    view.setImageResource(R.drawable.album_mini);
                } catch (Exception e) {
                }
            }
            super.onPostExecute(bitmap);
        }
    }

}
