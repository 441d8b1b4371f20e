/*
 * Stand-in for the phone's media session service, which Robolectric does not have: the metadata
 * that a MediaSession is given reaches the MediaControllers of that session, and a controller's
 * play, pause, next and previous reach the session's callback, as on a phone. Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package com.synolix.livemusic.stubs;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.HashMap;
import java.util.Map;

@Implements(MediaSession.class)
public class MediaSessionRelay extends ShadowMediaSession {

    static final Map<MediaSession.Token, MediaMetadata> METADATA = new HashMap<>();
    static final Map<MediaSession.Token, MediaSession.Callback> CALLBACKS = new HashMap<>();

    @RealObject
    MediaSession session;

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        synchronized (METADATA) {
            METADATA.put(session.getSessionToken(), metadata);
        }
    }

    /**
     * The handler is not kept: a controller's play, pause and skips run this callback at once on
     * the calling thread, where on a device they go through the session to the handler's thread.
     */
    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        synchronized (METADATA) {
            CALLBACKS.put(session.getSessionToken(), callback);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (METADATA) {
            METADATA.clear();
            CALLBACKS.clear();
        }
        ShadowMediaSession.reset();
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {

        @RealObject
        MediaController controller;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            synchronized (METADATA) {
                return METADATA.get(controller.getSessionToken());
            }
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport {

        @RealObject
        MediaController.TransportControls controls;

        /**
         * With no callback set, this gives null and the commands below throw NullPointerException,
         * where a device drops them.
         */
        private MediaSession.Callback callback() {
            try {
                java.lang.reflect.Field outer = MediaController.TransportControls.class.getDeclaredField("this$0");
                outer.setAccessible(true);
                synchronized (METADATA) {
                    return CALLBACKS.get(((MediaController) outer.get(controls)).getSessionToken());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void play() {
            callback().onPlay();
        }

        @Implementation
        protected void pause() {
            callback().onPause();
        }

        @Implementation
        protected void skipToNext() {
            callback().onSkipToNext();
        }

        @Implementation
        protected void skipToPrevious() {
            callback().onSkipToPrevious();
        }
    }
}
