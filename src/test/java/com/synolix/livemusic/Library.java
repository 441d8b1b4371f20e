package com.synolix.livemusic;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.livemusic.Services.MusicService;
import com.synolix.livemusic.stubs.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library that the tests share, in the MediaStore stand-in: five tracks in two folders, three
 * albums and three artists; Drift is shorter than a minute. Also the user's gestures.
 */
public class Library {

    public static MusicService load() {
        MusicService service = Host.start();
        Host.addTrack("/music/Rock/anthem.mp3", "Anthem", "Bravo", "Loud", 200000, "2010", 300);
        Host.addTrack("/music/Rock/bridge.mp3", "Bridge", "Alpha", "Quiet", 150000, "2012", 100);
        Host.addTrack("/music/Jazz/cool.mp3", "Cool", "Alpha", "Quiet", 250000, "2012", 200);
        Host.addTrack("/music/Jazz/drift.mp3", "Drift", "Bravo", "Loud", 30000, "2010", 400);
        Host.addTrack("/music/Jazz/echo.mp3", "Echo", "Charlie", "Solo", 90000, "2015", 500);
        return service;
    }

    public static MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T tab(MainActivity activity, int tab) {
        return (T) activity.getSupportFragmentManager().getFragments().get(tab);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets time pass until the condition holds, for work that other threads hand back.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleFor(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public interface Steps {
        void run() throws Exception;
    }

    /**
     * Runs the steps, lets the threads that they start finish, and returns what a thread threw
     * uncaught (on a phone that stops the app), or null.
     */
    public static Throwable uncaught(Steps steps) throws Exception {
        final Throwable[] thrown = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        try {
            steps.run();
            Thread.sleep(300);
            idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return thrown[0];
    }

    /**
     * A finger's tap on the row at position.
     */
    public static void tap(RecyclerView list, int position) {
        idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        touch(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
    }

    /**
     * A finger's tap on the middle of a view, given to its window, so that whatever lies on top takes it.
     */
    public static void tap(View view) {
        idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    private static void touch(View target, float x, float y) {
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The first text of each row, as the list shows it.
     */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(firstText(holder.itemView));
        }
        return rows;
    }

    public static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /**
     * Picks the item with this title in the open support-library popup menu.
     */
    public static void pickFromPopup(String title) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }
}
