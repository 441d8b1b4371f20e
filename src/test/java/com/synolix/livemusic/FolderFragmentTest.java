/*
 * Robolectric tests for the folders tab. They check that folders list with their track counts and
 * sort under each menu option, that a folder tap expands a sheet with its tracks and icon and that
 * a track tap plays, and that the hint about folder icons shows only on the first opening of the
 * tab. NATIVE graphics mode gives the loaded icon a real width, which the tap test reads.
 */
package com.synolix.livemusic;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.synolix.livemusic.Adapters.FolderAdapter.FolderAdapter;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static com.synolix.livemusic.AlbumsFragmentTest.showTab;
import static com.synolix.livemusic.AlbumsFragmentTest.text;
import static com.synolix.livemusic.Library.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Binds a fresh holder at the given position and reads its count text, since rows() returns
     * only each row's first text, the title.
     */
    private static String count(RecyclerView folders, int position) {
        FolderAdapter.ViewHolder holder = (FolderAdapter.ViewHolder) folders.getAdapter().createViewHolder(folders, 0);
        folders.getAdapter().bindViewHolder(holder, position);
        return holder.count.getText().toString();
    }

    @Test
    public void foldersListTheirTracksCountAndSort() {
        Library.load();
        // Turning off the short-audio filter keeps Drift (30 seconds) in Jazz, so Jazz counts 3
        // tracks instead of 2.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("playing_dont_show_short_audio", false).commit();
        MainActivity activity = showTab(3);
        RecyclerView folders = (RecyclerView) Library.tab(activity, 3).getView().findViewById(R.id.rv_folders);
        assertEquals(Arrays.asList("Rock", "Jazz"), rows(folders));
        assertEquals("2 tracks", count(folders, 0));
        assertEquals("3 tracks", count(folders, 1));

        activity.findViewById(R.id.sort).performClick();
        Library.idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Each step picks a menu item and lists the order it must give: by title A to Z, Jazz
        // before Rock; by count ascending, Rock (2) before Jazz (3); by count descending, the
        // reverse; and by title Z to A, Rock first.
        Object[][] steps = {{R.id.asc_title, "Jazz", "Rock"}, {R.id.asc_files_count, "Rock", "Jazz"},
                {R.id.desc_files_count, "Jazz", "Rock"}, {R.id.desc_title, "Rock", "Jazz"}};
        for (Object[] step : steps) {
            // The listener must return true, which means it handled the item.
            assertTrue(shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem((Integer) step[0])));
            assertEquals(Arrays.asList(step).subList(1, 3), rows(folders));
        }
    }

    @Test
    public void folderTapShowsItsTracksAndIconAndATrackPlays() throws Exception {
        MusicService service = Library.load();
        String path = folder.getRoot().getPath();
        // A track in the temporary directory makes a third folder, named after that directory, and
        // the 300x300 icon.png written beside it becomes its icon.
        Host.addTrack(path + "/zulu.mp3", "Zulu", "Delta", "Far", 100000, "2001", 1);
        Bitmap icon = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "icon.png"))) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = showTab(3);
        View page = Library.tab(activity, 3).getView();
        RecyclerView folders = (RecyclerView) page.findViewById(R.id.rv_folders);
        assertEquals(Arrays.asList("Rock", "Jazz", folder.getRoot().getName()), rows(folders));

        Library.tap(folders, 1);
        View sheet = page.findViewById(R.id.bottomSheetLayout);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        assertEquals("Jazz", text(sheet, R.id.title));
        assertEquals("2 tracks", text(sheet, R.id.count));
        ImageView cover = (ImageView) sheet.findViewById(R.id.cover);
        // Jazz has no icon file, so the sheet shows the folder_mini drawable, checked by its
        // resource id.
        assertEquals(R.drawable.folder_mini, shadowOf(cover.getDrawable()).getCreatedFromResId());
        RecyclerView tracks = (RecyclerView) sheet.findViewById(R.id.rv_tracks);
        // The filter is on by default in this test, so Drift, shorter than a minute, is hidden and
        // Jazz's sheet lists only Cool and Echo.
        assertEquals(Arrays.asList("Cool", "Echo"), rows(tracks));
        Library.tap(tracks, 1);
        assertEquals("Echo", service.getCurrList().get(service.getPos()).getTitle());

        Library.tap(folders, 2);
        // Tapping the new folder replaces the sheet's list with Zulu alone.
        assertEquals(Arrays.asList("Zulu"), rows(tracks));
        // The icon loads off the main thread; a bitmap 150 pixels wide, rather than the resource
        // placeholder, shows that icon.png was read and scaled.
        Library.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 150);
    }

    @Test
    public void folderIconHintShowsOnce() {
        Library.load();
        showTab(3);
        // Opening the tab for the first time shows a dialog whose message is the
        // promo_can_set_folder_icon string.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.promo_can_set_folder_icon),
                ((TextView) hint.findViewById(android.R.id.message)).getText().toString());
        hint.dismiss();
        // reset clears Robolectric's record of dialogs, so a null latest dialog after the tab
        // opens again means the hint was not shown a second time.
        ShadowDialog.reset();
        showTab(3);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
