/*
 * Stand-in for the phone's tag reader: Robolectric's MediaMetadataRetriever has no embedded
 * pictures, so this one returns the picture that was added for a file's path, as a phone reads it
 * from the file's tags. Registered for every Robolectric run in
 * src/test/resources/robolectric.properties.
 */
package com.synolix.livemusic.stubs;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class EmbeddedPictures extends ShadowMediaMetadataRetriever {

    private static final Map<DataSource, byte[]> PICTURES = new HashMap<>();

    private DataSource source;

    /**
     * The picture that the file at path holds in its tags.
     */
    public static synchronized void add(String path, byte[] picture) {
        PICTURES.put(DataSource.toDataSource(path), picture);
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        super.setDataSource(dataSource);
        source = dataSource;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        synchronized (EmbeddedPictures.class) {
            return PICTURES.get(source);
        }
    }

    @Resetter
    public static synchronized void reset() {
        PICTURES.clear();
        ShadowMediaMetadataRetriever.reset();
    }
}
