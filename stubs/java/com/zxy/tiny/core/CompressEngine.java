/*
 * Stand-in for the Tiny image compression library's engine (com.zxy.tiny.core); the library is
 * not served by Maven Central here. See com.zxy.tiny.Tiny.
 */
package com.zxy.tiny.core;

import android.net.Uri;

public class CompressEngine {

    final Uri source;

    /** Made by Tiny.source(...). */
    public CompressEngine(Uri source) {
        this.source = source;
    }

    public FileCompressEngine asFile() {
        return new FileCompressEngine(source);
    }
}
