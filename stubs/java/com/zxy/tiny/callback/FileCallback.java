/*
 * Stand-in for the Tiny image compression library's file callback (com.zxy.tiny.callback); the
 * library is not served by Maven Central here. See com.zxy.tiny.Tiny.
 */
package com.zxy.tiny.callback;

public interface FileCallback {
    void callback(boolean isSuccess, String outfile, Throwable t);
}
