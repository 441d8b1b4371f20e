/*
 * Robolectric tests for the albums tab of MainActivity. Each test fills the shared library with
 * Library.load, opens the tab through showTab, and then checks the grid, its covers, the album
 * sheet and the sort menus, reading rows as the adapter binds them. NATIVE graphics mode gives
 * bitmaps real pixels for the cover checks to read. The artist and folder tests reuse showTab and
 * text.
 */
package com.synolix.livemusic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.synolix.livemusic.CustomTab.TabLayout;
import com.synolix.livemusic.Services.MusicService;
import com.synolix.livemusic.stubs.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static com.synolix.livemusic.Library.rows;
import static com.synolix.livemusic.PlayerActivityTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumsFragmentTest {

    /**
     * Selecting the tab and then idling the main looper lets the fragment's queued work run before
     * the caller looks at its views; in these tests tab 1 is albums, 2 artists and 3 folders.
     */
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
        // The preferences are written before main() so that the fragments read them when they are
        // created; 6 is above the four-column limit, while 3 is within it.
        pref.edit().putInt("main_screen_albums_cols", 6).putInt("main_screen_artists_cols", 3).commit();
        MainActivity activity = Library.main();
        View albums = Library.tab(activity, 1).getView(), artists = Library.tab(activity, 2).getView();
        // A stored 6 gives four album columns, and the next check shows that the stored value
        // itself was brought down to 4.
        assertEquals(4, ((GridLayoutManager) ((RecyclerView) albums.findViewById(R.id.rv_albums)).getLayoutManager()).getSpanCount());
        assertEquals(4, pref.getInt("main_screen_albums_cols", 0));
        assertEquals(3, ((GridLayoutManager) ((RecyclerView) artists.findViewById(R.id.rv_artists)).getLayoutManager()).getSpanCount());
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns 0 when the cover is not a bitmap drawable, so a colour comparison fails instead of
     * throwing.
     */
    private static int cover(View view) {
        Drawable drawable = ((ImageView) view.findViewById(R.id.cover)).getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void albumTapOpensItsSheetWhoseTracksSortAndPlay() throws Exception {
        MusicService service = Library.load();
        // A listing gives the album Sunny a cover, a picture of one colour; the other albums have none.
        Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        // Every pixel has the one colour, so the centre pixel keeps it after any scaling, and
        // cover() can recognise it.
        picture.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(folder.newFile("sunny.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Path listing = folder.newFile("listing.tsv").toPath();
        Files.write(listing, "/music/Sun/ray.mp3\tRay\tDelta\tSunny\t120000\t2020\t600\tsunny.png\n".getBytes(StandardCharsets.UTF_8));
        Host.load(listing);
        MainActivity activity = showTab(1);
        View page = Library.tab(activity, 1).getView();
        final RecyclerView albums = (RecyclerView) page.findViewById(R.id.rv_albums);
        // Albums are listed in title order: Loud, Quiet and Solo from Library.load, then Sunny
        // from the listing.
        assertEquals(Arrays.asList("Loud", "Quiet", "Solo", "Sunny"), rows(albums));
        // The cover is loaded off the main thread, so waitFor keeps idling until the centre pixel
        // of Sunny's cell turns the test colour.
        Library.waitFor(() -> cover(albums.findViewHolderForAdapterPosition(3).itemView) == 0xFF3366CC);
        // Quiet has no picture, so its cell shows the album_mini placeholder.
        assertEquals(R.drawable.album_mini, image(albums.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cover)));
        // A cell bound again, as in a fast scroll, before its first cover arrives shows only the album it holds now.
        RecyclerView.ViewHolder cell = albums.getAdapter().createViewHolder(albums, 0);
        // Binding position 3 (Sunny) and then 1 (Quiet) on one holder imitates a recycled cell;
        // the loop then gives Sunny's late cover up to 1.5 seconds (150 rounds of 10 ms) to land
        // on it.
        albums.getAdapter().bindViewHolder(cell, 3);
        albums.getAdapter().bindViewHolder(cell, 1);
        for (int i = 0; i < 150 && cover(cell.itemView) != 0xFF3366CC; i++) {
            Thread.sleep(10);
            Library.idleFor(10);
        }
        // The cell must still show Quiet's placeholder, so a load started for the cell's earlier
        // album must not overwrite it.
        assertEquals(R.drawable.album_mini, image(cell.itemView.findViewById(R.id.cover)));

        View sheetView = page.findViewById(R.id.bottomSheetLayout);
        Library.tap(albums, 3);
        // Sunny's cover is checked with no wait, so the sheet must get it at once, likely from the
        // cover already loaded for the grid.
        assertEquals(0xFF3366CC, cover(sheetView));
        Library.tap(albums, 1);
        BottomSheetBehavior sheet = BottomSheetBehavior.from(sheetView);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertEquals(R.drawable.album_mini, image(sheetView.findViewById(R.id.cover)));
        assertEquals("Quiet", text(sheetView, R.id.title));
        assertEquals("Alpha", text(sheetView, R.id.artist));
        // Quiet holds Bridge and Cool from Library.load, both by Alpha, so the count reads "2
        // tracks".
        assertEquals("2 tracks", text(sheetView, R.id.count));
        RecyclerView tracks = (RecyclerView) page.findViewById(R.id.rv_tracks);
        // The sheet's tracks start in ascending title order.
        assertEquals(Arrays.asList("Bridge", "Cool"), rows(tracks));

        page.findViewById(R.id.sort_tracks).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // This sort menu is a framework PopupMenu, so the test calls its click listener directly
        // with the desc_title item instead of tapping the menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.desc_title));
        assertEquals(Arrays.asList("Cool", "Bridge"), rows(tracks));

        Library.tap(tracks, 0);
        // Playing from the sheet gives the service the sheet's list in its shown order, two
        // tracks, with the position on the tapped Cool.
        assertEquals("Cool", service.getCurrList().get(service.getPos()).getTitle());
        assertEquals(2, service.getCurrList().size());
        Intent player = shadowOf(activity).getNextStartedActivity();
        // The player activity is started with set_play set to true.
        assertTrue(player.getBooleanExtra("set_play", false));
        Library.idleFor(1000);
        // After a second of looper time, the sheet has hidden itself.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
    }

    /**
     * The grid's sort uses a support-library popup, picked by title through Library.pickFromPopup;
     * Artist, A to Z orders by artist, giving Quiet (Alpha), Loud (Bravo) and then Solo (Charlie).
     */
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
