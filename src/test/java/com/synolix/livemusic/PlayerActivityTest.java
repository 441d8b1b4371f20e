/*
 * Robolectric tests of the full player screen. Each test starts from openPlayer, which loads the
 * library, taps the first row of the Tracks tab and builds PlayerActivity from the intent that tap
 * launched. The tests check the playing track's text and times against the shared MusicService,
 * along with the play, skip, shuffle, repeat and volume controls. They also cover the queue list's
 * tap, drag and swipe, the track info sheet, the one-time tips, and the cover, backdrop and status
 * bar that follow the settings. Native graphics mode gives decoded bitmaps real sizes and pixels.
 */
package com.synolix.livemusic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synolix.livemusic.BottomSheets.TrackInfo;
import com.synolix.livemusic.Services.MusicService;
import com.synolix.livemusic.stubs.EmbeddedPictures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import static com.synolix.livemusic.AlbumsFragmentTest.text;
import static com.synolix.livemusic.Library.idleFor;
import static com.synolix.livemusic.Library.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerActivityTest {

    /**
     * Set by openPlayer from Library.load, so it is null until openPlayer has run.
     */
    MusicService service;

    /**
     * Opens the player as a tap on the first row of the Tracks tab does.
     */
    private PlayerActivity openPlayer() {
        service = Library.load();
        MainActivity main = Library.main();
        // Row 0 of the tracks list is Anthem, so the player opens on that track with playback
        // started.
        Library.tap((RecyclerView) Library.tab(main, 0).getView().findViewById(R.id.rv_tracks), 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The launch intent is passed on, so the player gets the same extras the tap put in it.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // 300 ms of clock lets posted work in the new screen run before the tests read its views.
        idleFor(300);
        return player;
    }

    static int image(View button) {
        // Returns the drawable resource id the view's image was created from, so icons can be
        // compared with R.drawable values.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsThePlayingTrackItsTimesAndSeeks() {
        PlayerActivity player = openPlayer();
        assertTrue(service.getPlaying());
        assertEquals("Anthem", text(player.getWindow().getDecorView(), R.id.title));
        assertEquals("Bravo", text(player.getWindow().getDecorView(), R.id.artist));
        // Anthem lasts 200000 ms, shown as 3:20 (200 s is 3 min 20 s).
        assertEquals("3:20", text(player.getWindow().getDecorView(), R.id.dur));
        assertEquals(R.drawable.round_pause_light, image(player.findViewById(R.id.play)));
        // Opening the screens takes some of Robolectric's clock, so the count starts again from 0;
        // the shown time follows within half a second.
        service.seekTo(0);
        // 65600 ms of clock from position 0 shows as 1:05, which is 65 whole seconds.
        idleFor(65600);
        assertEquals("1:05", text(player.getWindow().getDecorView(), R.id.currDur));

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar);
        // The bar's range equals the track's length in milliseconds.
        assertEquals(200000, seekBar.getMax());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The drag is replayed through the listener: start tracking, move to 150000, then stop,
        // which seeks the service. 150000 ms shows as 2:30.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(150000);
        listener.onStopTrackingTouch(seekBar);
        idleFor(600);
        assertEquals("2:30", text(player.getWindow().getDecorView(), R.id.currDur));
    }

    @Test
    public void buttonsAndKeysDriveThePlayback() {
        PlayerActivity player = openPlayer();
        // The first tap pauses the playing track and turns the icon to round_play_light.
        player.findViewById(R.id.play).performClick();
        assertFalse(service.getPlaying());
        assertEquals(R.drawable.round_play_light, image(player.findViewById(R.id.play)));
        // The queue is Anthem, Bridge, Cool, Echo. Prev on Anthem gives Echo, the last, and two
        // nexts from Echo pass Anthem and land on Bridge.
        player.findViewById(R.id.prev).performClick();
        idleFor(300);
        assertEquals("Echo", text(player.getWindow().getDecorView(), R.id.title));
        player.findViewById(R.id.next).performClick();
        player.findViewById(R.id.next).performClick();
        idleFor(300);
        assertEquals("Bridge", text(player.getWindow().getDecorView(), R.id.title));

        android.content.SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(player);
        ImageButton shuffle = (ImageButton) player.findViewById(R.id.shuffle), repeat = (ImageButton) player.findViewById(R.id.repeat);
        // Shuffle starts off and shows at alpha 0.2. Once turned on, it shows at 1.
        assertEquals(0.2f, shuffle.getAlpha(), 0.01f);
        // Each toggle writes its own boolean preference, and a second tap on repeat turns it off
        // again.
        shuffle.performClick();
        repeat.performClick();
        assertTrue(pref.getBoolean("shuffle", false) && pref.getBoolean("repeat", false));
        assertEquals(1f, shuffle.getAlpha(), 0.01f);
        repeat.performClick();
        assertFalse(pref.getBoolean("repeat", false));
        assertEquals(0.2f, repeat.getAlpha(), 0.01f);

        AudioManager audio = (AudioManager) player.getSystemService(AudioManager.class);
        SeekBar volume = (SeekBar) player.findViewById(R.id.volumeLine);
        // Volume starts at 5. The down button makes it 4, the volume-up key makes it 5, and the up
        // button makes it 6, which is start + 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int start = 5;
        player.findViewById(R.id.volumeDown).performClick();
        assertEquals(start - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The player takes the volume key itself, so the system doesn't step again; other keys go on.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(player.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        player.findViewById(R.id.volumeUp).performClick();
        assertEquals(start + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The volume bar follows the stream volume, and moving the bar sets the stream volume:
        // progress 3 gives 3.
        assertEquals(start + 1, volume.getProgress());
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Hide finishes the player.
        player.findViewById(R.id.hide).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void queueTapPlaysDragReordersAndSwipeRemoves() throws Exception {
        PlayerActivity player = openPlayer();
        RecyclerView queue = (RecyclerView) player.findViewById(R.id.currList);
        // The queue opened from the Tracks tab holds these four tracks in this order.
        assertEquals(Arrays.asList("Anthem", "Bridge", "Cool", "Echo"), rows(queue));
        Library.tap(queue, 2);
        // Tapping row 2 plays Cool, at position 2.
        assertEquals(2, service.getPos());

        // The helper that the player attaches for drag and swipe hands these gestures to its callback.
        Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        decorations.setAccessible(true);
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(((java.util.List<?>) decorations.get(queue)).get(0));
        // Moving row 0 to row 3 sends Anthem to the end. The playing Cool shifts from position 2
        // to 1, and the service's position follows it.
        callback.onMove(queue, queue.findViewHolderForAdapterPosition(0), queue.findViewHolderForAdapterPosition(3));
        assertEquals(Arrays.asList("Bridge", "Cool", "Echo", "Anthem"), rows(queue));
        assertEquals("Cool", service.getCurrList().get(service.getPos()).getTitle());
        assertEquals("Anthem", service.getCurrList().get(3).getTitle());

        idleFor(300);
        // A row above the playing track goes: the service keeps the playing track and next plays the one after it.
        callback.onSwiped(queue.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Removing Bridge leaves three rows, and Cool, still playing, moves to position 0.
        assertEquals(Arrays.asList("Cool", "Echo", "Anthem"), rows(queue));
        assertEquals(3, service.getCurrList().size());
        assertEquals("Cool", service.getCurrList().get(service.getPos()).getTitle());
        // Next from Cool plays Echo, so both the title and the service use the shortened queue.
        player.findViewById(R.id.next).performClick();
        idleFor(300);
        assertEquals("Echo", text(player.getWindow().getDecorView(), R.id.title));
        assertEquals("Echo", service.getCurrList().get(service.getPos()).getTitle());
    }

    @Test
    public void trackInfoShowsTheTrack() {
        PlayerActivity player = openPlayer();
        // The info sheet is looked for after 500 ms of clock.
        player.findViewById(R.id.track_info).performClick();
        idleFor(500);
        View info = null;
        // The loop keeps the last TrackInfo among the fragments. If there is none, info stays
        // null.
        for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TrackInfo) {
                info = fragment.getView();
            }
        }
        assertEquals("Anthem", text(info, R.id.title));
        assertEquals("Bravo", text(info, R.id.artist));
        assertEquals("Loud", text(info, R.id.album));
        assertEquals("2010", text(info, R.id.year));
        assertEquals("3:20", text(info, R.id.duration));
        // The file row shows the track's full path.
        assertEquals("/music/Rock/anthem.mp3", text(info, R.id.file));
    }

    @Test
    public void tipsShowInTwoStepsOnlyOnce() {
        PlayerActivity player = openPlayer();
        View promo = player.findViewById(R.id.promo), promo1 = player.findViewById(R.id.promo1), promo2 = player.findViewById(R.id.promo2);
        // At first the tip box shows step one and hides step two.
        assertEquals(View.VISIBLE, promo.getVisibility());
        assertEquals(View.VISIBLE, promo1.getVisibility());
        assertEquals(View.GONE, promo2.getVisibility());
        // Step one's ok button swaps to step two, and step two's ok hides the whole box.
        player.findViewById(R.id.promo1ok).performClick();
        assertEquals(View.GONE, promo1.getVisibility());
        assertEquals(View.VISIBLE, promo2.getVisibility());
        player.findViewById(R.id.promo2ok).performClick();
        assertEquals(View.GONE, promo.getVisibility());

        // A new player built without an intent starts with the tips hidden, so their dismissal
        // outlives the first activity.
        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.promo).getVisibility());
    }

    @Test
    public void coverBackdropAndStatusBarFollowTheSettings() throws Exception {
        // A 400 by 400 picture of one colour is compressed to PNG and stored as the embedded
        // picture of Anthem's file, so the cover can be checked by size and colour.
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        EmbeddedPictures.add("/music/Rock/anthem.mp3", png.toByteArray());

        final PlayerActivity player = openPlayer();
        // Cover and backdrop are decoded off the main thread.
        Library.waitFor(() -> ((ImageView) player.findViewById(R.id.back)).getDrawable() != null
                && ((BitmapDrawable) ((ImageView) player.findViewById(R.id.art)).getDrawable()).getBitmap().getWidth() == 350);
        // The wait ends only when the backdrop is set and the cover's bitmap is 350 wide, so both
        // decodes have finished.
        Bitmap cover = ((BitmapDrawable) ((ImageView) player.findViewById(R.id.art)).getDrawable()).getBitmap();
        assertEquals(350, cover.getWidth());
        // The centre pixel of the 350-wide cover, at 175, 175, keeps the picture's colour after
        // scaling down from 400.
        assertEquals(0xFF3366CC, cover.getPixel(175, 175));
        Bitmap backdrop = ((BitmapDrawable) ((ImageView) player.findViewById(R.id.back)).getDrawable()).getBitmap();
        // The expected backdrop width works out as 30 * 10 + 80 = 380.
        assertEquals((40 - 10) * 10 + 80, backdrop.getWidth());
        // With the default settings the status bar takes status100.
        assertEquals(player.getResources().getColor(R.color.status100), player.getWindow().getStatusBarColor());

        // commit writes both settings synchronously, so the player built next reads them at
        // creation. With blur off the backdrop stays empty, and with the transparent bar off the
        // status bar takes status50.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("playback_screen_blur_enabled", false).putBoolean("playback_screen_trans_bar", false).commit();
        PlayerActivity plain = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idleFor(300);
        assertNull(((ImageView) plain.findViewById(R.id.back)).getDrawable());
        assertEquals(player.getResources().getColor(R.color.status50), plain.getWindow().getStatusBarColor());
    }
}
