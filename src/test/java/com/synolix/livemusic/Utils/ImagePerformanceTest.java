package com.synolix.livemusic.Utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.synolix.livemusic.R;
import com.synolix.livemusic.stubs.EmbeddedPictures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePerformanceTest {

    private static ImagePerformance image(String path, int size, int placeholder) {
        return new ImagePerformance(new WeakReference<>(RuntimeEnvironment.getApplication()), path, size, size, placeholder);
    }

    /**
     * A cover whose left half is black and right half white.
     */
    private static void embedHalves(String path) {
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 400; y++) {
                picture.setPixel(x, y, Color.BLACK);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the halves stay pure black and white for the exact pixel checks.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        EmbeddedPictures.add(path, png.toByteArray());
    }

    @Test
    public void givesTheEmbeddedPictureElseThePlaceholderAtTheAskedSize() {
        embedHalves("/music/cover.mp3");
        Bitmap cover = image("/music/cover.mp3", 100, R.drawable.note_mini).get();
        assertEquals(100, cover.getWidth());
        // Scaled from 400 to 100 wide, x 10 lies in the black half and x 90 in the white.
        assertEquals(Color.BLACK, cover.getPixel(10, 50));
        assertEquals(Color.WHITE, cover.getPixel(90, 50));

        Bitmap placeholder = image("/music/none.mp3", 120, R.drawable.note_mini).get();
        assertEquals(120, placeholder.getHeight());
        assertEquals(0xFF5C6BC0, placeholder.getPixel(60, 60));
        // With no embedded picture and placeholder 0, both get() and getBlur give null.
        assertNull(image("/music/none.mp3", 120, 0).get());
        assertNull(image("/music/none.mp3", 120, 0).getBlur(1, 10));
    }

    @Test
    public void blurMixesNeighboursWithinTheRadius() {
        embedHalves("/music/cover.mp3");
        Bitmap blurred = image("/music/cover.mp3", 40, 0).getBlur(1, 4);
        assertEquals(40, blurred.getWidth());
        assertEquals(Color.BLACK, blurred.getPixel(5, 20));
        assertEquals(Color.WHITE, blurred.getPixel(35, 20));
        // At x 20, on the boundary, the blur mixes black and white, so red falls between the two.
        int edge = Color.red(blurred.getPixel(20, 20));
        assertTrue("edge " + edge, edge > 60 && edge < 200);
        // A first argument of 2 gives a picture 20 wide, half the 40 asked, where 1 kept the full
        // 40.
        assertEquals(20, image("/music/cover.mp3", 40, 0).getBlur(2, 4).getWidth());
    }
}
