/*
 * Robolectric tests of MusicService. queued() binds a three-song playlist at position 0 to the
 * service that Library.load() gives. Each test then drives the service by direct calls, a headset
 * broadcast, the notification's pending intents or the session's transport controls, and checks
 * the position, playing state, notification and session metadata. Repeat and shuffle come from the
 * default SharedPreferences, which set() changes between track ends.
 */
package com.synolix.livemusic.Services;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.synolix.livemusic.Adapters.SongAdapter.SongFields;
import com.synolix.livemusic.Library;
import com.synolix.livemusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import static com.synolix.livemusic.Library.idle;
import static com.synolix.livemusic.Library.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /**
     * The positions the tests count on are 0 Anthem, 1 Bridge (id 2) and 2 Cool. The track-end
     * idles of 201000 and 151000 ms sit just past 200000 and 150000, the ninth values given for
     * Anthem and Bridge.
     */
    private static MusicService queued() {
        MusicService service = Library.load();
        service.bindPlaylist(new ArrayList<>(Arrays.asList(
                new SongFields(1, "/music/Rock/anthem.mp3", "", "Anthem", "Bravo", "Loud", 1, 2, 200000, "2010", 300),
                new SongFields(2, "/music/Rock/bridge.mp3", "", "Bridge", "Alpha", "Quiet", 2, 1, 150000, "2012", 100),
                new SongFields(3, "/music/Jazz/cool.mp3", "", "Cool", "Alpha", "Quiet", 2, 1, 250000, "2012", 200))));
        service.setPos(0);
        idle();
        return service;
    }

    private static void set(String key, boolean value) {
        // commit() writes synchronously, unlike apply(), so the value is in place before the next
        // idle lets a track end.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    @Test
    public void nextAndPreviousWrapAround() {
        MusicService service = queued();
        // From position 0, previous wraps to the last index, 2. Next from 2 wraps to 0, and one
        // more step reaches 1, whose song has id 2.
        service.prevTrack();
        assertEquals(2, service.getPos());
        service.nextTrack();
        assertEquals(0, service.getPos());
        service.nextTrack();
        assertEquals(1, service.getPos());
        assertEquals(2, service.getId());
    }

    @Test
    public void atATracksEndRepeatWinsOverShuffleWhichWinsOverNext() {
        MusicService service = queued();
        service.setPlaying();
        // 201000 ms of looper time runs past Anthem's 200000, so the service moves to position 1
        // and keeps playing.
        idleFor(201000);
        assertEquals(1, service.getPos());
        assertTrue(service.getPlaying());

        set("repeat", true);
        set("shuffle", true);
        // With repeat and shuffle both on, Bridge ends and the position stays at 1, so repeat is
        // checked first.
        idleFor(151000);
        assertEquals(1, service.getPos());

        set("repeat", false);
        // A seeded Random replaces the service's own, so a second Random with the same seed
        // foretells the shuffle pick; the bound 3 is the playlist's size.
        service.random = new Random(7);
        int expected = new Random(7).nextInt(3);
        idleFor(151000);
        assertEquals(expected, service.getPos());
    }

    @Test
    public void anEmptyPlaylistTakesPreviousNextAndPlay() throws Exception {
        MusicService service = Library.load();
        set("shuffle", true);
        // As on a phone, play on a player with no track reports an error rather than throwing.
        shadowOf(service.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The test expects Library.uncaught to give null for this block, in which previous, both
        // session skips and play run on an empty queue.
        assertNull(Library.uncaught(() -> {
            service.prevTrack();
            MediaControllerCompat.TransportControls session = service.mediaSessionCompat.getController().getTransportControls();
            session.skipToPrevious();
            session.skipToNext();
            service.setPlaying();
        }));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void unpluggingTheHeadsetPauses() {
        MusicService service = queued();
        service.setPlaying();
        // A headset broadcast with state 1 leaves playback running; state 0 pauses it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertTrue(service.getPlaying());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(service.getPlaying());
    }

    @Test
    public void notificationAndSessionShowTheTrackAndItsActionsWork() throws Exception {
        final MusicService service = queued();
        Library.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        service.setPlaying();
        // The middle action's icon turning to pause_light marks the notification rebuilt after
        // play started; the checks below read that one.
        Library.waitFor(() -> shadowOf(service).getLastForegroundNotification().actions[1].icon == R.drawable.pause_light);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Anthem", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bravo", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notification.getLargeIcon().getBitmap().getWidth() > 0);
        assertEquals("Anthem", service.mediaSessionCompat.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        // Each action builds the notification again on a thread of its own, so closing comes first,
        // while no such thread runs.
        notification.deleteIntent.send();
        idle();
        assertFalse(service.mediaPlayer.isPlaying());
        assertFalse(service.mediaSessionCompat.isActive());

        // Next moves position 0 to 1. The two previous steps then go from 1 to 0 and wrap to 2.
        notification.actions[2].actionIntent.send();
        idle();
        assertEquals(1, service.getPos());
        notification.actions[0].actionIntent.send();
        notification.actions[0].actionIntent.send();
        idle();
        assertEquals(2, service.getPos());
        notification.actions[1].actionIntent.send();
        idle();
        assertFalse(service.getPlaying());
        notification.actions[1].actionIntent.send();
        idle();
        assertTrue(service.getPlaying());

        MediaControllerCompat.TransportControls session = service.mediaSessionCompat.getController().getTransportControls();
        session.skipToNext();
        idle();
        assertEquals(0, service.getPos());
        assertEquals("Anthem", service.mediaSessionCompat.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        session.skipToPrevious();
        assertEquals(2, service.getPos());
        session.pause();
        assertFalse(service.getPlaying());
        session.play();
        assertTrue(service.getPlaying());
    }
}
