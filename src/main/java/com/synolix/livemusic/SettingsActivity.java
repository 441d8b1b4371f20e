/*
 * Binds each setting to a widget. onCreate loads the default SharedPreferences once into pref;
 * bindInt then ties a seek bar and its label to an int key, and bindBoolean ties a check box to a
 * boolean key. Each widget starts from the stored value and writes every change straight back with
 * apply, so the screen has no save step.
 */
package com.synolix.livemusic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synolix.livemusic.Settings.SettingsConstants;

/**
 * Shows and changes the settings that the app reads, each under its SettingsConstants key with the
 * type and default that its readers use.
 */
public class SettingsActivity extends AppCompatActivity {

    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The application context's default preferences are the store that PreferenceManager hands
        // to other parts of the app too, so readers see a change as soon as it is applied.
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Columns run from 1 to 4 with a default of 2. A stored value above max, such as 6, puts
        // the bar's thumb at its end (progress 3), while the label, written before the listener
        // exists, shows the stored 6.
        bindInt(R.id.albums_cols, R.id.albums_cols_label, R.string.albums_cols, SettingsConstants.MAIN_SCREEN_ALBUMS_COLS, 2, 4);
        bindInt(R.id.artists_cols, R.id.artists_cols_label, R.string.artists_cols, SettingsConstants.MAIN_SCREEN_ARTISTS_COLS, 2, 4);
        bindBoolean(R.id.blur_enabled, SettingsConstants.PLAYBACK_SCREEN_BLUR_ENABLED);
        // The blur level runs from 1 to 40, with 10 when the key was never written.
        bindInt(R.id.blur_level, R.id.blur_level_label, R.string.blur_level, SettingsConstants.PLAYBACK_SCREEN_BLUR_LEVEL, 10, 40);
        bindBoolean(R.id.trans_bar, SettingsConstants.PLAYBACK_SCREEN_TRANS_BAR);
        bindBoolean(R.id.dont_show_short_audio, SettingsConstants.PLAYING_DONT_SHOW_SHORT_AUDIO);
    }

    /**
     * A check box for a setting whose readers default to true.
     */
    private void bindBoolean(int id, final String key) {
        CheckBox box = (CheckBox) findViewById(id);
        // The box is checked before the listener is attached, so loading the screen does not write
        // the stored state back as a change.
        box.setChecked(pref.getBoolean(key, true));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pref.edit().putBoolean(key, isChecked).apply();
            }
        });
    }

    /**
     * A seek bar for a setting from 1 to max, its label showing the value.
     */
    private void bindInt(int id, int labelId, final int name, final String key, int def, int max) {
        SeekBar bar = (SeekBar) findViewById(id);
        final TextView label = (TextView) findViewById(labelId);
        int value = pref.getInt(key, def);
        label.setText(getString(name) + ": " + value);
        // Progress starts at 0, so the range 0..max-1 maps to values 1..max by adding 1: with max
        // 4, progress 0 to 3 means 1 to 4, and a value below 1 cannot be chosen.
        bar.setMax(max - 1);
        // This is set before the listener exists, so opening the screen writes nothing back.
        bar.setProgress(value - 1);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every step is saved, including each step during a drag; apply writes in the
                // background so the UI thread does not wait for the disk.
                pref.edit().putInt(key, progress + 1).apply();
                label.setText(getString(name) + ": " + (progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
