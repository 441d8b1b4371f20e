/*
 * Stand-in for the phone's media session service, which Robolectric does not have: the metadata
 * that a MediaSession is given reaches the MediaControllers of that session, as on a phone.
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package com.synolix.livemusic.stubs;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;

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

    @RealObject
    MediaSession session;

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        synchronized (METADATA) {
            METADATA.put(session.getSessionToken(), metadata);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (METADATA) {
            METADATA.clear();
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
}
