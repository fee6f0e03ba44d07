/*
 * Drives one camera through the camera2 API and turns its frames into NV21 byte arrays for a
 * callback. openCamera picks the first camera whose lens facing matches and opens it
 * asynchronously; its open callback builds a LuCameraAttribute and an ImageReader at the requested
 * size, then reports onCameraOpened. startPreview must follow, with a SurfaceTexture. Each reader
 * image is posted to the shared LuCameraHandler, repacked into NV21 and passed to onPreviewFrame.
 * A one-permit semaphore spans the whole asynchronous open, so closeCamera waits until opening has
 * finished or failed.
 */
package object.p2pipcam.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class LuCamera2 {
    final static String TAG = "LuCamera2";

    /**
     * These are compared directly against LENS_FACING values, so 0 and 1 line up with camera2's
     * LENS_FACING_FRONT and LENS_FACING_BACK.
     */
    public final static int LuCameraFacing_Front = 0;
    public final static int LuCameraFacing_Back = 1;

    CameraManager mCameraManager = null;
    int mFacing = CameraCharacteristics.LENS_FACING_FRONT;
    String mCameraId = null;
    CameraDevice mCameraDevice;
    LuCameraAttribute mCameraAttribute;
    public CameraCharacteristics mCameraCharracter = null;

    CameraCaptureSession mCaptureSession;
    CaptureRequest.Builder mPreviewRequestBuilder;

    LuCameraHandler mCameraHandler = LuCameraHandler.getInstance();

    ImageReader mImageReader;

    Context m_context;

    /**
     * Becomes true on the first completed capture and false in stopPreview; until it is true,
     * frame conversion returns null and no frame reaches the callback.
     */
    boolean previewStarted = false;
    LuCameraEventsCallback mCallback;

    public LuCamera2(Context context) {
        m_context = context;

        mCameraManager = (CameraManager) (m_context.getSystemService(Context.CAMERA_SERVICE));

    }

    public static boolean hasFrontFacingCamera(Context context) {
        return checkCameraWithFacing(context, CameraCharacteristics.LENS_FACING_FRONT);
    }

    public static boolean hasBackFacingCamera(Context context) {
        return checkCameraWithFacing(context, CameraCharacteristics.LENS_FACING_BACK);
    }

    /**
     * Stops at the first camera whose lens facing matches; any CameraAccessException makes the
     * answer false.
     */
    private static boolean checkCameraWithFacing(Context context,
                                                 int cameraFacing) {
        boolean exist = false;
        try {
            CameraManager cm = (CameraManager) (context.getSystemService(Context.CAMERA_SERVICE));
            for (String cameraId : cm.getCameraIdList()) {
                Log.d(TAG, "------检查CameraId: " + cameraId);
                CameraCharacteristics cc = cm.getCameraCharacteristics(cameraId);
                int facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (facing == cameraFacing) {
                    exist = true;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            exist = false;
        }
        return exist;
    }


    // 相机打开/关闭的互斥锁
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * 打开相机，传入相机方向，预览宽度，预览高度和事件回调
     *
     * @param facing
     * @param width
     * @param height
     * @param callback
     * @return
     */
    public int openCamera(int facing, int width, int height, LuCameraEventsCallback callback) {
        // Returns 0 once the open has been requested and -1 on interruption, lookup failure or no
        // matching camera. The permit taken here is released on every early return, or later by
        // the device callback, so it is held across the asynchronous open.
        try {
            mCameraOpenCloseLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return -1;
        }

        mCallback = callback;

        mFacing = facing;
        // Cleared first so that a search finding nothing leaves null, which the check below turns
        // into -1.
        mCameraId = null;
        mCameraCharracter = null;

        // 根据要求方向，返回CameraId
        try {
            for (String cameraId : mCameraManager.getCameraIdList()) {
                Log.d(TAG, "------检查CameraId: " + cameraId);
                CameraCharacteristics cc = mCameraManager.getCameraCharacteristics(cameraId);
                int f = cc.get(CameraCharacteristics.LENS_FACING);
                if (f == mFacing) {
                    mCameraId = cameraId;
                    mCameraCharracter = cc;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            mCameraOpenCloseLock.release();
            return -1;
        }

        if (mCameraId == null) {
            Log.e(TAG, "未找到对应的CameraId");
            mCameraOpenCloseLock.release();
            return -1;
        }

        mCameraHandler = LuCameraHandler.getInstance();

        try {
            mCameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                // Records whether onOpened already returned the permit, so a later disconnect or
                // error does not release it a second time and let two permits exist.
                boolean mOpened = false;

                @Override
                public void onOpened(CameraDevice camera) {
                    mCameraAttribute = new LuCameraAttribute(mCameraCharracter, mFacing);
                    mCameraDevice = camera;
                    // The reader must exist before startPreview, which returns -1 while it is
                    // null; its size is the width and height given to openCamera.
                    setPhotoSize(new Size(width, height));
                    mOpened = true;
                    // Released before the callback so a close requested from inside onCameraOpened
                    // can take the permit.
                    mCameraOpenCloseLock.release();
                    if (mCallback != null) {
                        mCallback.onCameraOpened(mCameraAttribute);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    mCameraDevice = null;
                    mCaptureSession = null;
                    // Only a failure during opening still holds the permit from openCamera.
                    if (!mOpened) {
                        mCameraOpenCloseLock.release();
                    }
                    if (mCallback != null) {
                        mCallback.onCameraClosed();
                    }
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    mCameraDevice = null;
                    mCaptureSession = null;
                    if (!mOpened) {
                        mCameraOpenCloseLock.release();
                    }
                }
            }, mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            mCameraOpenCloseLock.release();
            return -1;
        }

        return 0;
    }

    public void closeCamera() {

        try {
            // Waits for any open in progress so the device and session fields are not torn down
            // while the open callback is still filling them in.
            mCameraOpenCloseLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Stops the repeating request before the device and session are closed below.
        stopPreview();

        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }

        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }

        mCameraAttribute = null;

        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }

        // Release is called on the shared handler, which stays null afterwards; openCamera fetches
        // the instance again before its next open.
        if (mCameraHandler != null) {
            mCameraHandler.release();
            mCameraHandler = null;
        }

        mCameraOpenCloseLock.release();

        if (mCallback != null) {
            mCallback.onCameraClosed();
        }

    }

    public void setPhotoSize(Size size) {
        // Holds at most two images at once; each ImageSaver closes its image so the reader can
        // deliver more.
        mImageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Conversion runs on the camera handler as a separate posted task rather than
                // inside the listener call.
                mCameraHandler.post(new ImageSaver(reader.acquireNextImage()));
            }
        }, mCameraHandler);
    }


    /**
     * Returns -1 without a device or reader, otherwise 0 as soon as session creation is requested;
     * the session is configured asynchronously and the repeating request starts in onConfigured.
     * An exception thrown during that setup is only printed.
     */
    public int startPreview(SurfaceTexture surfaceTexture) {

        if (this.mCameraDevice == null) {
            return -1;
        }

        if (mImageReader == null) {
            return -1;
        }

        final Surface surface = new Surface(surfaceTexture);

        try {
            // Both the preview surface and the reader surface are session outputs, and both are
            // targets of the request, so each preview frame also reaches the reader.
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader
                            .getSurface()), new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            mCaptureSession = cameraCaptureSession;
                            try {
                                CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                builder.addTarget(surface);
                                builder.addTarget(mImageReader.getSurface());
                                // Auto focus should be continuous for camera preview.
                                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                                // Auto mode.
                                builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

                                // Lets auto-exposure run between 10 and 15 frames per second.
                                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(10, 15));
                                mCaptureSession.setRepeatingRequest(builder.build(), captureCallback, mCameraHandler);
                                mPreviewRequestBuilder = builder;
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

                        }

                        @Override
                        public void onClosed(CameraCaptureSession session) {
                            super.onClosed(session);
                            // The Surface built from the texture is owned here and released when
                            // the session closes, or below if creation throws.
                            surface.release();
                        }
                    }, mCameraHandler
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
            surface.release();
        }

        return 0;
    }

    CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            // The first completed capture is what marks the preview as running.
            if (!previewStarted) {
                Log.e(TAG, "开启预览成功");
                previewStarted = true;
            }
        }
    };

    public void stopPreview() {
        // Does nothing unless a capture has completed since the last stop.
        if (!previewStarted) return;

        this.previewStarted = false;

        // The field is cleared before the session is stopped, so later calls see no session.
        CameraCaptureSession session = this.mCaptureSession;
        this.mCaptureSession = null;

        if (session != null) {
            try {
                session.stopRepeating();
                session.abortCaptures();
                session.close();

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

    }

    private class ImageSaver implements Runnable {
        private final Image mImage;

        ImageSaver(Image mImage) {
            this.mImage = mImage;
        }

        @Override
        public void run() {
            // Returns null while the preview is not marked started, in which case the frame is
            // dropped; the image is closed either way.
            byte[] data = YUV_420_888toNV21(mImage);
            if (data != null && mCallback != null) {
                mCallback.onPreviewFrame(data);
            }
            mImage.close();
        }

    }

    /**
     * Y rows come first, then interleaved V/U pairs, for width*height*3/2 bytes; at 640x480 that
     * is 307200 Y bytes plus 153600 VU bytes, 460800 in all.
     */
    private byte[] YUV_420_888toNV21(Image image) {
        if (!previewStarted) {
            return null;
        }

        int width = image.getWidth();
        int height = image.getHeight();

        ByteBuffer yBuffer = getBufferWithoutPadding(image.getPlanes()[0].getBuffer(), image.getWidth(), image.getPlanes()[0].getRowStride(), image.getHeight(), false);

        ByteBuffer uvBuffer;
        // A pixel stride of 1 means separate U and V planes that must be interleaved here; any
        // other stride is copied row by row from plane 2, whose bytes already alternate V and U.
        int pixelStrideUV = image.getPlanes()[2].getPixelStride();
        if (pixelStrideUV == 1) {
            uvBuffer = getuvBufferWithoutPaddingP(image.getPlanes()[1].getBuffer(), image.getPlanes()[2].getBuffer(), width, height, image.getPlanes()[1].getRowStride(), image.getPlanes()[1].getPixelStride());
        } else {
            // With height/2 chroma rows of width bytes each, plane 2 supplies V first in every
            // pair, as NV21 expects.
            uvBuffer = getBufferWithoutPadding(image.getPlanes()[2].getBuffer(), image.getWidth(), image.getPlanes()[2].getRowStride(), image.getHeight() / 2, true);
        }

        int yBufferRemind = yBuffer.remaining();
        int uvSizeRemind = uvBuffer.remaining();

        byte[] nv21 = new byte[width * height * 3 / 2];

        yBuffer.get(nv21, 0, yBufferRemind);
        uvBuffer.get(nv21, yBufferRemind, uvSizeRemind);

        // The row copy of plane 2 trims one byte from its last row, so the final NV21 byte is
        // taken from the last byte of plane 1's buffer.
        ByteBuffer planeUS = image.getPlanes()[1].getBuffer();
        byte lastByte = planeUS.get(planeUS.capacity() - 1);

        nv21[nv21.length - 1] = lastByte;
        return nv21;
    }

    /**
     * Builds one V byte then one U byte per chroma sample, over height/2 rows and width/2 columns;
     * at 640x480 that is 240*320*2 = 153600 bytes. Both planes are read at the same offset, so
     * they must share row and pixel stride.
     */
    private ByteBuffer getuvBufferWithoutPaddingP(ByteBuffer uBuffer, ByteBuffer vBuffer, int width, int height, int rowStride, int pixelStride) {
        byte[] buffer = new byte[width * height / 2];
        int bufferIndex = 0;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                buffer[bufferIndex++] = vBuffer.get(col * pixelStride + row * rowStride);
                buffer[bufferIndex++] = uBuffer.get(col * pixelStride + row * rowStride);
            }
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length);
        byteBuffer.put(buffer);
        // Flip makes position 0 and limit the length, so remaining() in the caller gives the exact
        // byte count.
        byteBuffer.flip();
        return byteBuffer;
    }

    private ByteBuffer getBufferWithoutPadding(ByteBuffer buffer, int width, int rowStride, int height, boolean isUV) {
        // With no row padding the plane's buffer is returned unchanged, with no copy.
        if (width == rowStride) return buffer;
        int currentRowStart = buffer.position();
        int numRow = height;
        // Copies only width bytes from each row, skipping the padding; with width 640 and
        // rowStride 704, each copy starts 704 bytes after the last and drops 64 bytes.
        byte[] bufferWithoutPaddings = new byte[width * numRow];
        int destPos = 0;

        for (int i = 0; i < numRow; ++i) {
            buffer.position(currentRowStart);
            int length;
            // The last row of the interleaved chroma plane is read one byte short, width - 1; that
            // missing byte is filled in from plane 1 in YUV_420_888toNV21.
            if (isUV && i == numRow - 1) {
                length = width - 1;
            } else {
                length = width;
            }
            buffer.get(bufferWithoutPaddings, destPos, length);
            destPos += length;
            currentRowStart += rowStride;
        }

        ByteBuffer nByteBuffer = ByteBuffer.allocate(bufferWithoutPaddings.length);
        nByteBuffer.put(bufferWithoutPaddings);
        nByteBuffer.flip();
        return nByteBuffer;
    }
}
