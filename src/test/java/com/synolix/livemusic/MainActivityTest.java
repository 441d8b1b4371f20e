/*
 * Robolectric tests of the main screen: the tab headers and icons, the buttons and drawer that
 * launch other screens, the sort menu, and the mini player that drives the music service. Each
 * test fills the stubbed library through Library.load, Host.start or Host.addTrack before
 * Library.main builds the activity, so the activity starts with those tracks. Robolectric's clock
 * is moved on with idle and idleFor. Where views move by animation, Library.waitFor repeats a
 * check and drawFrame draws frames so scrolls and drawer slides can finish. Launches are read back
 * one at a time through started.
 */
package com.synolix.livemusic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.synolix.livemusic.CustomTab.TabLayout;
import com.synolix.livemusic.Services.MusicService;
import com.synolix.livemusic.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import static com.synolix.livemusic.Library.idle;
import static com.synolix.livemusic.Library.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One frame of the window, which lets its scrolls and slides move on.
     */
    private static void drawFrame(MainActivity activity) {
        // The bitmap takes the decor view's own size, so the whole window is drawn into an
        // off-screen canvas.
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static String started(MainActivity activity) {
        // Takes the oldest launch the shadow recorded, so calls in a row check launches in the
        // order the buttons made them. With no launch the intent is null and this line throws, so
        // the empty-library test reads the shadow directly to check for none.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    @Test
    public void tabsShowTheirCountsAndTheSelectedIcon() throws InterruptedException {
        Library.load();
        // A folder whose only track is short is left out of the count, as the Folders tab leaves it out.
        Host.addTrack("/music/Intro/intro.mp3", "Intro", "Bravo", "Loud", 20000, "2010", 1);
        MainActivity activity = Library.main();
        TextView count = (TextView) activity.findViewById(R.id.count);
        final TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabLayout);
        // Tab 0 is selected at start, so the header shows the track count and the other tabs'
        // icons sit at the dimmed alpha of 55, checked here on tab 1.
        assertEquals("4 tracks", count.getText().toString());
        assertEquals(4, tabs.getTabCount());
        assertEquals(55, tabs.getTabAt(1).getIcon().getAlpha());

        String[] headers = {"4 tracks", "3 albums", "3 artists", "2 folders"};
        // With the order 2, 1, 3, 0, every step changes the header and the loop ends back on the
        // first tab. headers is indexed by tab number, so tab 3 expects "2 folders".
        for (int tab : new int[]{2, 1, 3, 0}) {
            tabs.getTabAt(tab).select();
            // One second of clock lets the selection reach the header before it is read.
            idleFor(1000);
            assertEquals(headers[tab], count.getText().toString());
            final int shown = tab;
            // Robolectric draws no frames by itself; drawing them lets the pager's scroll settle.
            Library.waitFor(() -> {
                drawFrame(activity);
                for (int other = 0; other < 4; other++) {
                    // Only the shown tab's icon may be at full alpha 255. The wait ends once all
                    // four match; for tab 2 the alphas must be 55, 55, 255, 55.
                    if (tabs.getTabAt(other).getIcon().getAlpha() != (other == shown ? 255 : 55)) {
                        return false;
                    }
                }
                return true;
            });
            // Once the icons have settled, the pager's page must equal the selected tab.
            assertEquals(tab, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        }
    }

    @Test
    public void buttonsAndDrawerOpenTheirScreens() {
        Library.load();
        MainActivity activity = Library.main();
        // Search's launch is read at once, while playing, settings and about are read after 250 ms
        // of clock, so anything they post has run.
        activity.findViewById(R.id.search).performClick();
        assertEquals(SearchActivity.class.getName(), started(activity));
        activity.findViewById(R.id.playing).performClick();
        idleFor(250);
        assertEquals(PlayerActivity.class.getName(), started(activity));
        activity.findViewById(R.id.settings).performClick();
        idleFor(250);
        assertEquals(SettingsActivity.class.getName(), started(activity));
        activity.findViewById(R.id.about).performClick();
        idleFor(250);
        assertEquals(About.class.getName(), started(activity));
    }

    @Test
    public void emptyLibraryTakesTapsAndNowPlayingSaysSo() throws InterruptedException {
        // Only Host.start runs here and no tracks are added, so the service has nothing to play.
        Host.start();
        MainActivity activity = Library.main();
        // With nothing queued the mini player stays hidden; a finger's taps still reach the top bar.
        Library.tap(activity.findViewById(R.id.search));
        assertEquals(SearchActivity.class.getName(), started(activity));
        Library.tap(activity.findViewById(R.id.menu));
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.activity_main_drawer);
        // The drawer opens by animation, so frames are drawn until the left drawer reports itself
        // open.
        Library.waitFor(() -> {
            drawFrame(activity);
            return drawer.isDrawerOpen(Gravity.LEFT);
        });
        Library.tap(activity.findViewById(R.id.playing));
        idleFor(250);
        // With an empty queue the playing button shows this toast, and the next line confirms that
        // no screen was launched.
        assertEquals(activity.getString(R.string.nothing_to_play), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sortOpensTheShownTabsMenuAndLongPressExplains() {
        Library.load();
        // Turned once: the first screen's tabs let go of the service and of the sort broadcast.
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        turned.recreate();
        idle();
        MainActivity activity = turned.get();
        // After the turn there are five bound connections and four receivers for broadcast_tab.
        // Bindings or receivers left over from the destroyed screen would raise these counts.
        assertEquals(5, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        assertEquals(4, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("broadcast_tab")).size());
        activity.findViewById(R.id.sort).performClick();
        idle();
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
        // On the first tab the sort menu has eight entries.
        assertEquals(8, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());

        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(3).select();
        idle();
        activity.findViewById(R.id.sort).performClick();
        idle();
        // With tab 3 shown, the same button opens a menu of four entries, so the menu depends on
        // the current tab.
        assertEquals(4, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());

        // A long press shows the sorting hint as a toast.
        activity.findViewById(R.id.sort).performLongClick();
        assertEquals(activity.getString(R.string.sorting), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void miniPlayerShowsTheTrackAndDrivesTheService() throws Exception {
        MusicService service = Library.load();
        // Makes the tracks list long. The titles run from More 10 (i = 0) to More 29 (i = 19).
        for (int i = 0; i < 20; i++) {
            Host.addTrack("/music/More/" + i + ".mp3", "More " + (10 + i), "Delta", "Many", 120000, "2020", i);
        }
        // The first track's file can't be read: its cover is the placeholder and the app goes on.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/Rock/anthem.mp3"), new IllegalArgumentException("No such file"));
        final MainActivity[] started = new MainActivity[1];
        // A lambda can only capture effectively final locals, so the one-element array carries the
        // activity out. The null check on Library.uncaught is how the test confirms that starting
        // with the unreadable file went through.
        assertNull(Library.uncaught(() -> started[0] = Library.main()));
        MainActivity activity = started[0];
        // The tabs' sheets reuse the mini player's ids, so it is found by its place in the layout.
        View mini = ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.activity_main_drawer)).getChildAt(0)).getChildAt(2);
        TextView title = (TextView) mini.findViewById(R.id.title);
        ImageButton play = (ImageButton) mini.findViewById(R.id.play);
        assertEquals("Anthem", title.getText().toString());

        // The first tap starts playback and swaps the icon to pause. The later tap stops playback
        // and swaps it back to play.
        play.performClick();
        assertTrue(service.getPlaying());
        assertEquals(R.drawable.pause_dark, shadowOf(play.getDrawable()).getCreatedFromResId());
        mini.findViewById(R.id.next).performClick();
        idle();
        assertEquals("Bridge", title.getText().toString());
        // From Bridge, the first prev returns to Anthem and the second lands on More 29, the track
        // added with i = 19.
        mini.findViewById(R.id.prev).performClick();
        mini.findViewById(R.id.prev).performClick();
        idle();
        assertEquals("More 29", title.getText().toString());
        play.performClick();
        assertFalse(service.getPlaying());
        assertEquals(R.drawable.play_dark, shadowOf(play.getDrawable()).getCreatedFromResId());

        BottomSheetBehavior sheet = BottomSheetBehavior.from(mini);
        RecyclerView tracks = (RecyclerView) Library.tab(activity, 0).getView().findViewById(R.id.rv_tracks);
        // Scrolling the list down 300 pixels hides the mini player. Scrolling back up 100 brings
        // it back collapsed, not expanded.
        tracks.scrollBy(0, 300);
        idle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        tracks.scrollBy(0, -100);
        idle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        idle();
        // With the sheet expanded, a tap on the bg view collapses it.
        Library.tap(activity.findViewById(R.id.bg));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        // The cover opens the full player screen.
        mini.findViewById(R.id.cover).performClick();
        assertEquals(PlayerActivity.class.getName(), started(activity));
    }
}
