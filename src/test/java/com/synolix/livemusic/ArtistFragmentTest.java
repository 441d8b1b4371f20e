/*
 * Robolectric tests for the artists tab. With the shared library loaded, they check the artist
 * grid's order, that tapping an artist expands a sheet listing that artist's tracks, that tapping
 * a track starts playback in the service and opens PlayerActivity, and that the sort popup
 * reverses the grid.
 */
package com.synolix.livemusic;

import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.synolix.livemusic.Services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.synolix.livemusic.AlbumsFragmentTest.showTab;
import static com.synolix.livemusic.AlbumsFragmentTest.text;
import static com.synolix.livemusic.Library.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtistFragmentTest {

    @Test
    public void artistTapOpensItsSheetAndATrackPlays() {
        MusicService service = Library.load();
        MainActivity activity = showTab(2);
        View page = Library.tab(activity, 2).getView();
        RecyclerView artists = (RecyclerView) page.findViewById(R.id.rv_artists);
        // Library.load adds three artists, listed in name order.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rows(artists));

        Library.tap(artists, 0);
        View sheet = page.findViewById(R.id.bottomSheetLayout);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        assertEquals("Alpha", text(sheet, R.id.title));
        // Alpha's tracks are Bridge and Cool, so the count reads "2 tracks".
        assertEquals("2 tracks", text(sheet, R.id.count));
        RecyclerView tracks = (RecyclerView) sheet.findViewById(R.id.rv_tracks);
        assertEquals(Arrays.asList("Bridge", "Cool"), rows(tracks));

        // Position 1 is Cool in the sheet's title order, and the service's current track must be
        // that one.
        Library.tap(tracks, 1);
        assertEquals("Cool", service.getCurrList().get(service.getPos()).getTitle());
        // Only the class of the started activity is checked here, not its extras.
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sortButtonOrdersTheArtistGrid() {
        Library.load();
        MainActivity activity = showTab(2);
        activity.findViewById(R.id.sort).performClick();
        Library.idle();
        // Name, Z to A reverses the three names.
        Library.pickFromPopup("Name, Z to A");
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"),
                rows((RecyclerView) Library.tab(activity, 2).getView().findViewById(R.id.rv_artists)));
    }
}
