/*
 * Stand-in for com.lgh.uvccamera.callback.ConnectCallback of the UVC camera library (not served by
 * Maven Central): the steps of bringing up a USB camera, in the order UVCCameraProxy reports them.
 */
package com.lgh.uvccamera.callback;

import android.hardware.usb.UsbDevice;

public interface ConnectCallback {
    void onAttached(UsbDevice usbDevice);

    void onGranted(UsbDevice usbDevice, boolean granted);

    void onConnected(UsbDevice usbDevice);

    void onCameraOpened();

    void onDetached(UsbDevice usbDevice);
}
