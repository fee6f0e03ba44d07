/*
 * Stand-in for com.lgh.uvccamera.UVCCameraProxy of the UVC camera library (not served by Maven
 * Central), which drives a USB (UVC) camera. It is not that library: it finds a USB video-class
 * device through UsbManager and goes through the library's steps with it (attached, permission,
 * connected, camera opened, detached), and the camera behind it is simulated: startPreview delivers
 * NV21 frames of the chosen preview size (a grey ramp with a bar crossing once every 4 seconds) to
 * the PreviewCallback about 15 times a second, and draws them into the preview TextureView when it
 * has a surface. Only the members the app calls exist.
 */
package com.lgh.uvccamera;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.lgh.uvccamera.bean.PicturePath;
import com.lgh.uvccamera.callback.ConnectCallback;
import com.lgh.uvccamera.callback.PreviewCallback;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.List;

public class UVCCameraProxy {
    private static final String ACTION_USB_PERMISSION = "com.lgh.uvccamera.USB_PERMISSION";
    /** The sizes the simulated camera offers. */
    private static final int[][] SIZES = {{1920, 1080}, {1280, 720}, {640, 480}};
    private static final int FRAME_MS = 66;

    /** Settings of the library; the stand-in takes them without keeping them. */
    public static class Config {
        public Config isDebug(boolean debug) {
            return this;
        }

        public Config setPicturePath(PicturePath picturePath) {
            return this;
        }

        public Config setDirName(String dirName) {
            return this;
        }

        public Config setProductId(int productId) {
            return this;
        }

        public Config setVendorId(int vendorId) {
            return this;
        }
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Config mConfig = new Config();
    private ConnectCallback mConnectCallback;
    private volatile PreviewCallback mPreviewCallback;
    private TextureView mTextureView;
    private UsbDevice mDevice;
    private boolean mOpened = false;
    private int mPreviewWidth = 1280, mPreviewHeight = 720;
    private volatile Thread mPreviewThread;
    private BroadcastReceiver mUsbReceiver;

    public UVCCameraProxy(Context context) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public Config getConfig() {
        return mConfig;
    }

    public List<Size> getSupportedPreviewSizes() {
        List<Size> list = new ArrayList<Size>();
        for (int[] s : SIZES) {
            list.add(new Size(s[0], s[1]));
        }
        return list;
    }

    /**
     * A USB camera already plugged in is reported as attached right after the caller's set-up;
     * later ones when they are plugged in.
     */
    public void setConnectCallback(ConnectCallback callback) {
        mConnectCallback = callback;
        if (mUsbReceiver == null) {
            mUsbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    String action = intent.getAction();
                    if (device == null || action == null || mConnectCallback == null) {
                        return;
                    }
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) && isCamera(device)) {
                        mConnectCallback.onAttached(device);
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && device.equals(mDevice)) {
                        stopPreview();
                        mConnectCallback.onDetached(device);
                    } else if (ACTION_USB_PERMISSION.equals(action)) {
                        mConnectCallback.onGranted(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(ACTION_USB_PERMISSION);
            mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mUsbManager == null || mConnectCallback == null) {
                    return;
                }
                for (UsbDevice device : mUsbManager.getDeviceList().values()) {
                    if (isCamera(device)) {
                        mConnectCallback.onAttached(device);
                        return;
                    }
                }
            }
        });
    }

    public void requestPermission(UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            mConnectCallback.onGranted(device, true);
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE);
        mUsbManager.requestPermission(device, pi);
    }

    public void connectDevice(UsbDevice device) {
        mDevice = device;
        if (mConnectCallback != null) {
            mConnectCallback.onConnected(device);
        }
    }

    public void openCamera() {
        if (mDevice == null || mOpened) {
            return;
        }
        mOpened = true;
        if (mConnectCallback != null) {
            mConnectCallback.onCameraOpened();
        }
    }

    public void closeCamera() {
        stopPreview();
        mOpened = false;
        if (mUsbReceiver != null) {
            try {
                mContext.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mUsbReceiver = null;
        }
    }

    public void setPreviewCallback(PreviewCallback callback) {
        mPreviewCallback = callback;
    }

    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public void setPreviewTexture(TextureView textureView) {
        mTextureView = textureView;
    }

    public void startPreview() {
        if (!mOpened || mPreviewThread != null) {
            return;
        }
        final int w = mPreviewWidth & ~1, h = mPreviewHeight & ~1;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] nv21 = new byte[w * h * 3 / 2];
                Bitmap shown = null;
                long start = System.currentTimeMillis();
                while (mPreviewThread == Thread.currentThread()) {
                    long t = System.currentTimeMillis() - start;
                    int bar = (int) (t % 4000 * w / 4000);
                    fillFrame(nv21, w, h, bar);
                    PreviewCallback callback = mPreviewCallback;
                    if (callback != null) {
                        callback.onPreviewFrame(nv21.clone());
                    }
                    TextureView tv = mTextureView;
                    if (tv != null && tv.isAvailable()) {
                        if (shown == null) {
                            shown = Bitmap.createBitmap(Math.max(1, w / 8), Math.max(1, h / 8), Bitmap.Config.ARGB_8888);
                        }
                        drawPreview(tv, shown, bar * shown.getWidth() / w);
                    }
                    try {
                        Thread.sleep(FRAME_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "uvc-preview");
        mPreviewThread = thread;
        thread.start();
    }

    public void stopPreview() {
        Thread thread = mPreviewThread;
        mPreviewThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private static boolean isCamera(UsbDevice device) {
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    /** Luma ramps left to right with a white bar at x = bar; chroma is neutral. */
    private static void fillFrame(byte[] nv21, int w, int h, int bar) {
        for (int x = 0; x < w; x++) {
            nv21[x] = (byte) (Math.abs(x - bar) < w / 40 ? 235 : 16 + x * 200 / w);
        }
        for (int row = 1; row < h; row++) {
            System.arraycopy(nv21, 0, nv21, row * w, w);
        }
        for (int i = w * h; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
    }

    private static void drawPreview(TextureView tv, Bitmap bmp, int bar) {
        int bw = bmp.getWidth();
        for (int x = 0; x < bw; x++) {
            int v = Math.abs(x - bar) < Math.max(1, bw / 40) ? 235 : 16 + x * 200 / bw;
            for (int y = 0; y < bmp.getHeight(); y++) {
                bmp.setPixel(x, y, Color.rgb(v, v, v));
            }
        }
        Canvas canvas = tv.lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawBitmap(bmp, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        tv.unlockCanvasAndPost(canvas);
    }
}
