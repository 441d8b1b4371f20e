package com.synolix.livemusic.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Loads the picture embedded in an audio file at about the asked size, with a placeholder drawable
 * when the file holds none, and can blur it for a backdrop.
 */
public class ImagePerformance {

    WeakReference<Context> ctx;
    String uri;
    int width, height, placeholder;

    public ImagePerformance(WeakReference<Context> ctx, String uri, int width, int height, int placeholder) {
        this.ctx = ctx;
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.placeholder = placeholder;
    }

    /**
     * The embedded picture scaled to width by height, else the placeholder at that size, or null
     * where the placeholder is 0.
     */
    public Bitmap get() {
        Bitmap bitmap = null;
        MediaMetadataRetriever mData = new MediaMetadataRetriever();
        try {
            mData.setDataSource(uri);
            byte[] picture = mData.getEmbeddedPicture();
            if (picture != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
                options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
            }
        } catch (Exception e) {
            Log.i(ServiceTags.TAG_IMAGEPERFORMANCE, "No embedded picture in " + uri + ": " + e);
        } finally {
            try {
                mData.release();
            } catch (Exception ignored) {
            }
        }
        if (bitmap == null && placeholder != 0 && ctx.get() != null) {
            bitmap = BitmapFactory.decodeResource(ctx.get().getResources(), placeholder);
        }
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * get() shrunk by scale and blurred with a box blur of the given radius in pixels.
     */
    public Bitmap getBlur(int scale, int radius) {
        Bitmap bitmap = get();
        if (bitmap == null) {
            return null;
        }
        int w = Math.max(1, width / Math.max(1, scale));
        int h = Math.max(1, height / Math.max(1, scale));
        bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        pixels = blurPass(pixels, w, h, radius);
        pixels = blurPass(pixels, h, w, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        Log.i(ServiceTags.TAG_IMAGEPERFORMANCE, "Blurred " + w + "x" + h + " with radius " + radius);
        return bitmap;
    }

    /**
     * Averages each pixel with its neighbours along a row and writes the result transposed, so two
     * passes blur rows and then columns.
     */
    private static int[] blurPass(int[] in, int w, int h, int radius) {
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int i = Math.max(0, x - radius); i <= Math.min(w - 1, x + radius); i++) {
                    int c = in[y * w + i];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[x * h + y] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
