/*
 * Robolectric tests of the tracks tab, tab 0 of MainActivity, whose rv_tracks rows rows() reads as
 * titles. They cover which of Library.load()'s tracks show under the short-audio preference, the
 * sort popup's orders, and how tapping a row fills MusicService's queue and starts PlayerActivity.
 */
package com.synolix.livemusic;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;

import com.synolix.livemusic.Adapters.SongAdapter.SongFields;
import com.synolix.livemusic.Services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.synolix.livemusic.Library.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TracksFragmentTest {

    private static RecyclerView tracks(MainActivity activity) {
        return (RecyclerView) Library.tab(activity, 0).getView().findViewById(R.id.rv_tracks);
    }

    @Test
    public void shortTracksAreLeftOutUnlessTheSettingIsOff() throws Exception {
        Library.load();
        // A listed track whose file can't be read shows the placeholder art, and the app goes on.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/Jazz/cool.mp3"), new IllegalArgumentException("No such file"));
        // With the preference at its default, Drift is left out of the five tracks.
        assertNull(Library.uncaught(() -> assertEquals(Arrays.asList("Anthem", "Bridge", "Cool", "Echo"), rows(tracks(Library.main())))));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("playing_dont_show_short_audio", false).commit();
        // Library.main() opens a new activity, so the list is loaded again with the preference now
        // off.
        assertEquals(Arrays.asList("Anthem", "Bridge", "Cool", "Drift", "Echo"), rows(tracks(Library.main())));
    }

    @Test
    public void sortMenuOrdersByEachKeyBothWays() {
        Library.load();
        MainActivity activity = Library.main();
        activity.findViewById(R.id.sort).performClick();
        Library.idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Each step is a menu item id followed by the four titles expected after choosing it. The
        // steps run in order on one list, and the last one returns it to ascending title.
        Object[][] steps = {
                {R.id.desc_title, "Echo", "Cool", "Bridge", "Anthem"},
                {R.id.asc_artist, "Cool", "Bridge", "Anthem", "Echo"},
                {R.id.desc_artist, "Echo", "Anthem", "Cool", "Bridge"},
                {R.id.asc_date, "Echo", "Anthem", "Cool", "Bridge"},
                {R.id.desc_date, "Bridge", "Cool", "Anthem", "Echo"},
                {R.id.asc_duration, "Echo", "Bridge", "Anthem", "Cool"},
                {R.id.desc_duration, "Cool", "Anthem", "Bridge", "Echo"},
                {R.id.asc_title, "Anthem", "Bridge", "Cool", "Echo"},
        };
        for (Object[] step : steps) {
            // The listener returns true for each of these items, as it has handled the click.
            assertTrue(shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem((Integer) step[0])));
            // subList(1, 5) drops the item id and leaves the four expected titles.
            assertEquals(Arrays.asList(step).subList(1, 5), rows(tracks(activity)));
        }
    }

    @Test
    public void tappingATrackPlaysTheShownListFromIt() {
        MusicService service = Library.load();
        MainActivity activity = Library.main();
        activity.findViewById(R.id.sort).performClick();
        Library.idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Descending title order shows Echo, Cool, Bridge, Anthem, so row 1 is Cool.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.desc_title));

        Library.tap(tracks(activity), 1);
        List<String> queue = new ArrayList<>();
        for (SongFields song : service.getCurrList()) {
            queue.add(song.getTitle());
        }
        // The queue is the list in its shown, sorted order, and play starts at the tapped row's
        // index, 1.
        assertEquals(Arrays.asList("Echo", "Cool", "Bridge", "Anthem"), queue);
        assertEquals(1, service.getPos());
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("set_play", false));
    }
}
