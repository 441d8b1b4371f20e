/*
 * Lists artists in a RecyclerView grid, binding only the artist name to each row. Cover cells get
 * their height from a screen width stored in default shared preferences. That width is split
 * across the column count, with 8dp per column taken off, the same way as the album grid.
 */
package com.synolix.livemusic.Adapters.ArtistAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolix.livemusic.R;
import com.synolix.livemusic.Settings.SettingsConstants;

import java.util.ArrayList;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ViewHolder> {

    ArrayList<ArtistFields> objects;
    Context ctx;
    int cols, width, px;
    SharedPreferences pref;

    public ArtistAdapter(Context ctx, ArrayList<ArtistFields> objects, int cols) {
        this.ctx = ctx;
        this.objects = objects;
        this.cols = cols;
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        px = (int) (8 * (ctx.getResources().getDisplayMetrics().densityDpi / 160f)) * cols;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.artist, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // Runs after the ViewHolder constructor, so this height replaces the one set there. For
        // example, width 1080, 3 columns at 160 dpi gives px = 24 and height 360 - 8 = 352.
        vh.cover.getLayoutParams().height = (pref.getInt(SettingsConstants.SCREEN_WIDTH, 0)/cols)-(px/cols);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.artist.setText(objects.get(position).getArtist());
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView artist;
        public ImageView cover;
        public ViewHolder(View v) {
            super(v);
            artist = (TextView) v.findViewById(R.id.artist);
            cover = (ImageView) v.findViewById(R.id.cover);
            // Copies the layout's width into its height; onCreateViewHolder overwrites the height
            // right after construction.
            cover.getLayoutParams().height = cover.getLayoutParams().width;
        }
    }
}
