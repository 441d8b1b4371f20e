/*
 * The app's start under Robolectric, which stands in for the phone: it loads a track listing
 * (-Dlisting=FILE) into the MediaStore stand-in, starts MainActivity as the launcher does, prints
 * what the main screen shows (the header count and the rows of each tab) and writes a PNG of the
 * window (-Dpng=FILE, default target/main-screen.png). Run it with the README's start command.
 */
package com.synolix.livemusic.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synolix.livemusic.MainActivity;
import com.synolix.livemusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    private static final int[] LISTS = {R.id.rv_tracks, R.id.rv_albums, R.id.rv_artists, R.id.rv_folders};
    private static final String[] TABS = {"Tracks", "Albums", "Artists", "Folders"};

    @Test
    public void start() throws Exception {
        String listing = System.getProperty("listing", "stubs/sample-tracks.tsv");
        Host.start();
        // The report is printed in one piece at the end, after Robolectric's own log lines.
        StringBuilder report = new StringBuilder("Loaded " + Host.load(Paths.get(listing)) + " tracks from " + listing + "\n");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        TextView count = (TextView) activity.findViewById(R.id.count);
        for (int tab = 0; tab < TABS.length; tab++) {
            pager.setCurrentItem(tab, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            report.append("== ").append(TABS[tab]).append(" tab, header: ").append(count.getText()).append('\n');
            Fragment fragment = activity.getSupportFragmentManager().getFragments().get(tab);
            RecyclerView list = (RecyclerView) fragment.getView().findViewById(LISTS[tab]);
            RecyclerView.Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                report.append("  ").append(texts(holder.itemView)).append('\n');
            }
        }
        pager.setCurrentItem(0, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(report.append("Main screen written to ").append(png));
    }

    /**
     * The texts that a row shows, joined with " | ".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) {
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }
}
