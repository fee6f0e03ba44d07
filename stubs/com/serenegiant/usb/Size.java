/*
 * Stand-in for com.serenegiant.usb.Size of the UVC camera library (not served by Maven Central):
 * one preview size of a USB camera, as UVCCameraProxy.getSupportedPreviewSizes lists them.
 */
package com.serenegiant.usb;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
