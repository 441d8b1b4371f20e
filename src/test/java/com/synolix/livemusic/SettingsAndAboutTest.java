/*
 * Robolectric tests of the settings and About screens, run with native graphics so that drawn
 * views give real pixels. The first test reads SettingsActivity's defaults, changes its seek bars
 * and boxes, and checks the labels and stored preferences. It then draws an unticked box from a
 * freshly opened screen, and finally opens MainActivity to see the album grid and track list
 * follow the new values.
 */
package com.synolix.livemusic;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.synolix.livemusic.Settings.SettingsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.synolix.livemusic.AlbumsFragmentTest.text;
import static com.synolix.livemusic.Library.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAndAboutTest {

    @Test
    public void changedSettingsShowOnTheScreensThatReadThem() {
        Library.load();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("Album columns: 2", text(settings.getWindow().getDecorView(), R.id.albums_cols_label));
        assertEquals("Blur level: 10", text(settings.getWindow().getDecorView(), R.id.blur_level_label));
        CheckBox shortAudio = (CheckBox) settings.findViewById(R.id.dont_show_short_audio);
        assertTrue(shortAudio.isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.blur_enabled)).isChecked());

        ((SeekBar) settings.findViewById(R.id.albums_cols)).setProgress(2);
        ((SeekBar) settings.findViewById(R.id.artists_cols)).setProgress(0);
        ((SeekBar) settings.findViewById(R.id.blur_level)).setProgress(39);
        shortAudio.performClick();
        settings.findViewById(R.id.blur_enabled).performClick();
        settings.findViewById(R.id.trans_bar).performClick();
        // Progress is shown and stored one higher than the seek bar holds: 2 shows 3 album
        // columns, 0 stores 1 artist column and 39 stores blur level 40.
        assertEquals("Album columns: 3", text(settings.getWindow().getDecorView(), R.id.albums_cols_label));
        assertEquals(1, pref.getInt(SettingsConstants.MAIN_SCREEN_ARTISTS_COLS, 2));
        assertEquals(40, pref.getInt(SettingsConstants.PLAYBACK_SCREEN_BLUR_LEVEL, 10));
        assertFalse(pref.getBoolean(SettingsConstants.PLAYBACK_SCREEN_BLUR_ENABLED, true));
        assertFalse(pref.getBoolean(SettingsConstants.PLAYBACK_SCREEN_TRANS_BAR, true));

        // Reopened with the box unticked, the box still shows dark on the white screen, to be ticked again.
        CheckBox box = (CheckBox) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.blur_enabled);
        // The bitmap spans only the compound padding left of the label, where the box itself is
        // drawn, on a white ground.
        Bitmap picture = Bitmap.createBitmap(box.getCompoundPaddingLeft(), box.getHeight(), Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        box.draw(new Canvas(picture));
        // The smallest red channel over all pixels starts at white's 255; a value under 128 means
        // some part of the box is dark.
        int darkest = 255;
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                darkest = Math.min(darkest, Color.red(picture.getPixel(x, y)));
            }
        }
        assertTrue(darkest < 128);

        MainActivity main = Library.main();
        RecyclerView albums = (RecyclerView) Library.tab(main, 1).getView().findViewById(R.id.rv_albums);
        assertEquals(3, ((GridLayoutManager) albums.getLayoutManager()).getSpanCount());
        // Drift shows because the short-audio box was unticked above; with the box ticked, the
        // tracks tab leaves Drift out.
        assertTrue(rows((RecyclerView) Library.tab(main, 0).getView().findViewById(R.id.rv_tracks)).contains("Drift"));
    }

    @Test
    public void aboutShowsTheVersion() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("Version 1.0", text(about.getWindow().getDecorView(), R.id.version));
    }
}
