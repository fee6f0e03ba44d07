/*
 * Stand-in for com.lgh.uvccamera.callback.PreviewCallback of the UVC camera library (not served by
 * Maven Central): receives each preview frame as NV21.
 */
package com.lgh.uvccamera.callback;

public interface PreviewCallback {
    void onPreviewFrame(byte[] nv21Yuv);
}
