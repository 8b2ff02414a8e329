/*
 * Stand-in for the Tiny image compression library (com.zxy.tiny). The library is not served by
 * Maven Central here, so this does the same local work: it decodes the source image, scales it to
 * the options' width/height, writes it as a JPEG of the options' quality and calls back on the
 * main thread. Only the members the app calls.
 */
package com.zxy.tiny;

import android.graphics.Bitmap;
import android.net.Uri;

import com.zxy.tiny.core.CompressEngine;

public final class Tiny {

    private static final Tiny INSTANCE = new Tiny();

    public static Tiny getInstance() {
        return INSTANCE;
    }

    private Tiny() {
    }

    public CompressEngine source(Uri uri) {
        return new CompressEngine(uri);
    }

    public CompressEngine source(String filePath) {
        return new CompressEngine(filePath == null ? null : Uri.fromFile(new java.io.File(filePath)));
    }

    public static class BitmapCompressOptions {
        public Bitmap.Config config = Bitmap.Config.ARGB_8888;
        /** Largest width of the result in pixels (0 = not set). */
        public int width;
        /** Largest height of the result in pixels (0 = not set). */
        public int height;
    }

    public static class FileCompressOptions extends BitmapCompressOptions {
        /** JPEG quality, 0-100. */
        public int quality = 76;
        /** Where to write the result; when null a new file in the app's cache dir. */
        public String outfile;
    }
}
