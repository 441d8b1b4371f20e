/*
 * Robolectric tests of the search screen. Typing a query fills the tracks, albums and artists
 * lists, and the three tab buttons switch which list, or the no-results view, shows. Taps on a
 * result queue tracks in the MusicService and launch the player. open builds the activity and sets
 * the search field the helpers read, so it must run first. type then replaces the query and waits
 * for a new tracks adapter, and sheet finds the album or artist sheet a tap has added.
 */
package com.synolix.livemusic;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.synolix.livemusic.BottomSheets.AlbumView;
import com.synolix.livemusic.BottomSheets.ArtistView;
import com.synolix.livemusic.Services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.synolix.livemusic.AlbumsFragmentTest.text;
import static com.synolix.livemusic.Library.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Set by open and read by every helper, so the helpers only work after open.
     */
    SearchActivity search;

    private RecyclerView list(int id) {
        return (RecyclerView) search.findViewById(id);
    }

    /**
     * Types the query and waits for the search to hand back its lists.
     */
    private void type(String query) throws InterruptedException {
        // The adapter is compared by identity, so the wait ends only when the search sets a new
        // adapter, even if the results are the same.
        final RecyclerView.Adapter before = list(R.id.rvFoundTracks).getAdapter();
        ((EditText) search.findViewById(R.id.searchEditText)).setText(query);
        Library.waitFor(() -> list(R.id.rvFoundTracks).getAdapter() != before);
    }

    private void open() {
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        Library.idle();
    }

    private <T extends DialogFragment> Dialog sheet(Class<T> type) {
        // Returns the dialog of the first fragment of that type. When there is none, the test
        // fails with the type's name.
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return ((DialogFragment) fragment).getDialog();
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " shown");
    }

    @Test
    public void findsTracksByTitleOrArtistAlbumsByTitleAndArtistsByName() throws Exception {
        Library.load();
        open();
        // "al" matches Bridge and Cool through their artist Alpha. It matches no album title and
        // matches the artist Alpha.
        type("al");
        assertEquals(Arrays.asList("Bridge", "Cool"), rows(list(R.id.rvFoundTracks)));
        assertEquals(View.VISIBLE, list(R.id.rvFoundTracks).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.noresults).getVisibility());
        // The tab buttons change the shown list without a new search. The albums tab has nothing
        // for "al", so noresults shows.
        search.findViewById(R.id.albums).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.noresults).getVisibility());
        search.findViewById(R.id.artists).performClick();
        assertEquals(Collections.singletonList("Alpha"), rows(list(R.id.rvFoundArtists)));
        assertEquals(View.VISIBLE, list(R.id.rvFoundArtists).getVisibility());

        // While the artists tab is still shown, noresults appears. Albums find Loud despite the
        // case, while tracks, matched only by title or artist, find none.
        type("LOUD");
        assertEquals(View.VISIBLE, search.findViewById(R.id.noresults).getVisibility());
        search.findViewById(R.id.albums).performClick();
        assertEquals(Collections.singletonList("Loud"), rows(list(R.id.rvFoundAlbums)));
        search.findViewById(R.id.tracks).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.noresults).getVisibility());
    }

    @Test
    public void trackTapPlaysTheFoundList() throws Exception {
        MusicService service = Library.load();
        open();
        // "o" hits Anthem and Drift through their artist Bravo, and Cool and Echo through their
        // titles.
        type("o");
        assertEquals(Arrays.asList("Anthem", "Cool", "Drift", "Echo"), rows(list(R.id.rvFoundTracks)));
        // Tapping row 1 queues all four found tracks with Cool current, launches the player with
        // set_play true and closes search.
        Library.tap(list(R.id.rvFoundTracks), 1);
        assertEquals(4, service.getCurrList().size());
        assertEquals("Cool", service.getCurrList().get(service.getPos()).getTitle());
        Intent player = shadowOf(search).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("set_play", false));
        assertTrue(search.isFinishing());
    }

    @Test
    public void albumTapOpensItsSheetWhosePlayButtonPlaysFromTheFirst() throws Exception {
        MusicService service = Library.load();
        open();
        type("qu");
        // Play tapped before the sheet's service connection arrives does nothing.
        AlbumView early = AlbumView.newInstance(2, "Quiet", "Alpha", null);
        early.show(search.getSupportFragmentManager(), null);
        search.getSupportFragmentManager().executePendingTransactions();
        early.getDialog().findViewById(R.id.play).performClick();
        assertEquals(0, service.getCurrList().size());
        // The early sheet is dismissed and the clock run, so it is gone before the albums tab tap.
        early.dismiss();
        Library.idle();

        search.findViewById(R.id.albums).performClick();
        // Tapping the first album opens its sheet with the album's title, artist and tracks.
        Library.tap(list(R.id.rvFoundAlbums), 0);
        Dialog sheet = sheet(AlbumView.class);
        assertEquals("Quiet", text(sheet.getWindow().getDecorView(), R.id.title));
        assertEquals("Alpha", text(sheet.getWindow().getDecorView(), R.id.artist));
        assertEquals(Arrays.asList("Bridge", "Cool"), rows((RecyclerView) sheet.findViewById(R.id.rv_tracks)));

        // Play queues the album's tracks from position 0 and launches the player with set_play.
        sheet.findViewById(R.id.play).performClick();
        Library.idle();
        assertEquals(Arrays.asList("Bridge", "Cool"), Arrays.asList(service.getCurrList().get(0).getTitle(), service.getCurrList().get(1).getTitle()));
        assertEquals(0, service.getPos());
        assertTrue(shadowOf(search).getNextStartedActivity().getBooleanExtra("set_play", false));
    }

    @Test
    public void artistTapOpensItsSheetWhereATrackTapPlays() throws Exception {
        MusicService service = Library.load();
        open();
        // "bra" finds the artist Bravo, whose sheet lists Anthem and Drift.
        type("bra");
        search.findViewById(R.id.artists).performClick();
        Library.tap(list(R.id.rvFoundArtists), 0);
        Dialog sheet = sheet(ArtistView.class);
        assertEquals("Bravo", text(sheet.getWindow().getDecorView(), R.id.title));
        RecyclerView tracks = (RecyclerView) sheet.findViewById(R.id.rv_tracks);
        assertEquals(Arrays.asList("Anthem", "Drift"), rows(tracks));

        // Tapping Drift queues only the artist's two tracks, with Drift current, and launches the
        // player.
        Library.tap(tracks, 1);
        assertEquals("Drift", service.getCurrList().get(service.getPos()).getTitle());
        assertEquals(2, service.getCurrList().size());
        assertEquals(PlayerActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }
}
