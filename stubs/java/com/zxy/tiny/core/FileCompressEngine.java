/*
 * Stand-in for the Tiny image compression library's file engine (com.zxy.tiny.core); the library
 * is not served by Maven Central here. It really compresses: decode the source (sampled), scale it
 * down to fit the options' width/height, write a JPEG of the options' quality, and call back on
 * the main thread with the written file's path.
 */
package com.zxy.tiny.core;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zxy.tiny.Tiny;
import com.zxy.tiny.callback.FileCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileCompressEngine extends CompressEngine {

    /** Longest side of the result when the options give no width or height. */
    private static final int DEFAULT_MAX_SIDE = 1280;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "tiny-compress");
        thread.setDaemon(true);
        return thread;
    });

    private Tiny.FileCompressOptions options;

    FileCompressEngine(Uri source) {
        super(source);
    }

    public FileCompressEngine withOptions(Tiny.FileCompressOptions options) {
        this.options = options;
        return this;
    }

    public void compress(final FileCallback callback) {
        final Tiny.FileCompressOptions opts = options != null ? options : new Tiny.FileCompressOptions();
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            String outfile = null;
            Throwable error = null;
            try {
                outfile = compressNow(opts);
            } catch (Throwable t) {
                error = t;
            }
            final boolean ok = error == null;
            final String path = outfile;
            final Throwable t = error;
            if (callback != null) main.post(() -> callback.callback(ok, path, t));
        });
    }

    private String compressNow(Tiny.FileCompressOptions opts) throws IOException {
        if (source == null) throw new FileNotFoundException("no source");
        Context context = application();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(context)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new IOException("not an image: " + source);

        // Size of the result: fit inside width x height (a side that is 0 is free), never larger
        int maxW = opts.width > 0 ? opts.width : (opts.height > 0 ? Integer.MAX_VALUE : DEFAULT_MAX_SIDE);
        int maxH = opts.height > 0 ? opts.height : (opts.width > 0 ? Integer.MAX_VALUE : DEFAULT_MAX_SIDE);
        double scale = Math.min(1.0, Math.min((double) maxW / bounds.outWidth, (double) maxH / bounds.outHeight));
        int targetW = Math.max(1, (int) Math.round(bounds.outWidth * scale));
        int targetH = Math.max(1, (int) Math.round(bounds.outHeight * scale));

        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inPreferredConfig = opts.config != null ? opts.config : Bitmap.Config.ARGB_8888;
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= targetW && bounds.outHeight / (sample * 2) >= targetH)
            sample *= 2;
        decode.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = open(context)) {
            bitmap = BitmapFactory.decodeStream(in, null, decode);
        }
        if (bitmap == null) throw new IOException("could not decode " + source);
        if (bitmap.getWidth() != targetW || bitmap.getHeight() != targetH) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }

        File out;
        if (opts.outfile != null && !opts.outfile.isEmpty()) {
            out = new File(opts.outfile);
        } else {
            File dir = new File(context != null ? context.getCacheDir()
                    : new File(System.getProperty("java.io.tmpdir")), "tiny");
            out = new File(dir, "tiny-" + System.currentTimeMillis() + "-" + System.nanoTime() % 1000000 + ".jpg");
        }
        File parent = out.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs())
            throw new IOException("cannot create " + parent);
        int quality = Math.max(0, Math.min(100, opts.quality));
        try (OutputStream os = new FileOutputStream(out)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os))
                throw new IOException("could not write " + out);
        } finally {
            bitmap.recycle();
        }
        return out.getAbsolutePath();
    }

    private InputStream open(Context context) throws IOException {
        String scheme = source.getScheme();
        if (scheme == null || "file".equals(scheme)) return new FileInputStream(source.getPath());
        if (context == null) throw new FileNotFoundException("no context to open " + source);
        InputStream in = context.getContentResolver().openInputStream(source);
        if (in == null) throw new FileNotFoundException(source.toString());
        return in;
    }

    /**
     * The app never calls the library's init(Application), so the application is found the way
     * the framework itself keeps it (needed for content: sources and the cache dir).
     */
    private static Context application() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Application) app;
        } catch (Exception e) {
            return null;
        }
    }
}
