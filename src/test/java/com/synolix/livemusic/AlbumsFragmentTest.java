package com.synolix.livemusic;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.synolix.livemusic.CustomTab.TabLayout;
import com.synolix.livemusic.Services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

import static com.synolix.livemusic.Library.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumsFragmentTest {

    static MainActivity showTab(int tab) {
        MainActivity activity = Library.main();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        Library.idle();
        return activity;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void columnsComeFromSettingsCappedAtFour() {
        Library.load();
        android.content.SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        pref.edit().putInt("main_screen_albums_cols", 6).putInt("main_screen_artists_cols", 3).commit();
        MainActivity activity = Library.main();
        View albums = Library.tab(activity, 1).getView(), artists = Library.tab(activity, 2).getView();
        assertEquals(4, ((GridLayoutManager) ((RecyclerView) albums.findViewById(R.id.rv_albums)).getLayoutManager()).getSpanCount());
        assertEquals(4, pref.getInt("main_screen_albums_cols", 0));
        assertEquals(3, ((GridLayoutManager) ((RecyclerView) artists.findViewById(R.id.rv_artists)).getLayoutManager()).getSpanCount());
    }

    @Test
    public void albumTapOpensItsSheetWhoseTracksSortAndPlay() {
        MusicService service = Library.load();
        MainActivity activity = showTab(1);
        View page = Library.tab(activity, 1).getView();
        RecyclerView albums = (RecyclerView) page.findViewById(R.id.rv_albums);
        assertEquals(Arrays.asList("Loud", "Quiet", "Solo"), rows(albums));

        Library.tap(albums, 1);
        View sheetView = page.findViewById(R.id.bottomSheetLayout);
        BottomSheetBehavior sheet = BottomSheetBehavior.from(sheetView);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertEquals("Quiet", text(sheetView, R.id.title));
        assertEquals("Alpha", text(sheetView, R.id.artist));
        assertEquals("2 tracks", text(sheetView, R.id.count));
        RecyclerView tracks = (RecyclerView) page.findViewById(R.id.rv_tracks);
        assertEquals(Arrays.asList("Bridge", "Cool"), rows(tracks));

        page.findViewById(R.id.sort_tracks).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.desc_title));
        assertEquals(Arrays.asList("Cool", "Bridge"), rows(tracks));

        Library.tap(tracks, 0);
        assertEquals("Cool", service.getCurrList().get(service.getPos()).getTitle());
        assertEquals(2, service.getCurrList().size());
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertTrue(player.getBooleanExtra("set_play", false));
        Library.idleFor(1000);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
    }

    @Test
    public void sortButtonOrdersTheAlbumGrid() {
        Library.load();
        MainActivity activity = showTab(1);
        RecyclerView albums = (RecyclerView) Library.tab(activity, 1).getView().findViewById(R.id.rv_albums);
        activity.findViewById(R.id.sort).performClick();
        Library.idle();
        Library.pickFromPopup("Title, Z to A");
        assertEquals(Arrays.asList("Solo", "Quiet", "Loud"), rows(albums));
        activity.findViewById(R.id.sort).performClick();
        Library.idle();
        Library.pickFromPopup("Artist, A to Z");
        assertEquals(Arrays.asList("Quiet", "Loud", "Solo"), rows(albums));
    }
}
