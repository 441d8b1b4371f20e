/*
 * Binds a list of folder entries to RecyclerView rows. onCreateViewHolder inflates the folder
 * layout into a ViewHolder that caches its title and count views, and onBindViewHolder fills those
 * views from the entry at the row's position. The list is held by reference, so whoever changes it
 * must tell the adapter before the rows show the change.
 */
package com.synolix.livemusic.Adapters.FolderAdapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synolix.livemusic.R;

import java.util.ArrayList;

/**
 * List adapter for folders: a row a folder with its name and its track count.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder> {

    ArrayList<FolderFields> objects;
    Context ctx;

    public FolderAdapter(Context ctx, ArrayList<FolderFields> objects) {
        this.ctx = ctx;
        this.objects = objects;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title, count;

        public ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            count = (TextView) v.findViewById(R.id.count);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so that the layout's params are resolved against it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int count = objects.get(position).getCount();
        holder.title.setText(objects.get(position).getTitle());
        // count both picks the plural form and fills its number, so a count of 1 takes the
        // singular form and 3 gives the plural, as in "3 tracks", which the folder tests read
        // back.
        holder.count.setText(ctx.getResources().getQuantityString(R.plurals.tracks_count, count, count));
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }
}
