/*
 * Takes preview frames from either the phone camera (through LuCamera2) or a USB UVC camera and
 * passes each frame to two LuAvcEncoder objects. Channel 0 uses the preview or camera size, and
 * channel 1 is a fixed 640x360. openCamera chooses the path by camera type. The Camera2 path waits
 * for the TextureView surface and creates the encoders once the camera reports it is open. The UVC
 * path runs a chain of callbacks (attach, permission, connect, open) and then picks a supported
 * size before creating the encoders. The camera callbacks, stopCameraEncoder and the recording
 * methods all share avcCodecArr.
 */
package object.p2pipcam.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import com.lgh.uvccamera.UVCCameraProxy;
import com.lgh.uvccamera.bean.PicturePath;
import com.lgh.uvccamera.callback.ConnectCallback;
import com.lgh.uvccamera.callback.PreviewCallback;
import com.serenegiant.usb.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LuCameraEncoder {
    private static final String TAG = "CameraEncoder";
    private Context mActivityContext;
    TextureView mTextureView;

    LuCamera2 mCamera2;

    /**
     * Stays null for any type other than 4, 5 or 6.
     */
    public String mUID; //给avcencoder使用

    /**
     * The requested preview size. The UVC path uses it as the upper bound for the channel 0
     * encoder size.
     */
    int mPreviewWidth =1920,mPreviewHeight = 1080;
    int framerate = 15;
    /**
     * Computed once from the initial size at 0.1 bit a pixel: 1920 * 1080 * 15 * 0.1, about
     * 3.1 Mbit/s. Later changes to the preview size do not update it.
     */
    int biterate = (int)(mPreviewWidth * mPreviewHeight * framerate * 0.1);

    /**
     * Only 6 selects the UVC path in openCamera. Every other value goes to Camera2.
     */
    private int mCameraType;

    private UVCCameraProxy mUVCCamera;

    /**
     * The index is the channel number: 0 is the full-size stream and 1 is 640x360. Both slots are
     * null until a camera reports it is open, and again after stopCameraEncoder.
     */
    private LuAvcEncoder[] avcCodecArr = new LuAvcEncoder[2];

    public LuCameraEncoder(Context context, int type, TextureView textureView) {
        mActivityContext = context;
        mCameraType = type;
        mTextureView = textureView;

        // 4: 前置摄像头, 5: 后置摄像头, 6: USB UVC摄像头
        if(4 ==type)
        {
            mUID = "LOCAL_FRONT_CAMERA";
        }
        else if(5==type)
        {
            mUID = "LOCAL_BACK_CAMERA";
        }
        else if(6==type)
        {
            mUID = "LOCAL_UVC_CAMERA";
        }
    }
    public View getSurfaceview()
    {
        return mTextureView;
    }

    public void openCamera()
    {
        if(mCameraType == 6)
            openUVC(mPreviewWidth,mPreviewHeight);
        else
            openMobileCamera(mPreviewWidth,mPreviewHeight);
    }

    /**
     * ch must not be negative. The length check only guards the upper bound. For ch 0 or 1, this
     * is true once that channel's encoder has been created.
     */
    public boolean isEncoding(int ch) {
        return (avcCodecArr != null &&  avcCodecArr.length > ch  && avcCodecArr[ch] != null);
    }

    public void updateOrientation() {

    }

    /**
     * Shuts down the cameras first and then the encoders. Both camera fields are cleared so that
     * openMobileCamera or openUVC can run again without hitting their "already initialized" check.
     */
    public void stopCameraEncoder() {
        if (mUVCCamera != null) {
            // The UVC preview callback is detached before the preview is stopped and the camera
            // closed.
            mUVCCamera.setPreviewCallback(null);
            mUVCCamera.stopPreview();
            mUVCCamera.closeCamera();
            mUVCCamera = null;
        }
        if (mCamera2 != null) {
            mCamera2.closeCamera();
            mCamera2 = null;
        }

        // Clearing each slot makes isEncoding report false for that channel.
        if (avcCodecArr[0] != null) {
            avcCodecArr[0].StopThread();
            avcCodecArr[0] = null;
        }

        if (avcCodecArr[1] != null) {
            avcCodecArr[1].StopThread();
            avcCodecArr[1] = null;
        }

    }

    /**
     * The camera cannot be opened until the TextureView has a SurfaceTexture, so the open is done
     * inside the surface listener.
     */
    private void openMobileCamera(int width,int height)
    {
        final int desiredWidth = width;
        final int desiredHeight = height;
        mPreviewWidth = desiredWidth;
        mPreviewHeight = desiredHeight;
        // mCamera2 is only assigned inside onSurfaceTextureAvailable. A second call before the
        // surface exists passes this check and replaces the listener.
        if (mCamera2 != null)
            throw new RuntimeException("camera already initialized");
        Log.d(TAG,"desiredWidth:"+desiredWidth+" desiredHeight:"+desiredHeight);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                // 0 equals CameraCharacteristics.LENS_FACING_FRONT, so every type except 5 asks
                // for the front lens.
                int cameraFacing = 0;
                if(mCameraType == 5)
                {
                    cameraFacing =CameraCharacteristics.LENS_FACING_BACK;
                }
                mCamera2 = new LuCamera2(mActivityContext);
                mCamera2.openCamera(cameraFacing, desiredWidth, desiredHeight, new LuCameraEventsCallback() {
                    @Override
                    public void onCameraOpened(LuCameraAttribute para) {
                        // The encoders are created only here, after the camera has opened. Until
                        // then onPreviewFrame finds null slots and drops the frame.
                        mCamera2.startPreview(surfaceTexture);

                        avcCodecArr[0] = new LuAvcEncoder(mPreviewWidth, mPreviewHeight, framerate, biterate,0);  //非量化格式的数据做h264编码
                        avcCodecArr[0].mUID = mUID;
                        avcCodecArr[0].mCh = 0;
                        avcCodecArr[0].StartEncoderThread();

                        // Channel 1 has a fixed 640x360 size but gets the same biterate as channel
                        // 0.
                        avcCodecArr[1] = new LuAvcEncoder(640, 360, framerate, biterate,0);  //非量化格式的数据做h264编码
                        avcCodecArr[1].mUID = mUID;
                        avcCodecArr[1].mCh = 1;
                        avcCodecArr[1].StartEncoderThread();
                    }

                    @Override
                    public void onPreviewFrame(byte[] data) {
                        // Both channels get the same buffer tagged with the full preview size,
                        // including the 640x360 channel.
                        if(avcCodecArr[0] != null)
                            avcCodecArr[0].putYUVData(data, mPreviewWidth, mPreviewHeight);
                        if(avcCodecArr[1] != null)
                            avcCodecArr[1].putYUVData(data, mPreviewWidth, mPreviewHeight);
                    }

                    @Override
                    public void onCameraClosed() {

                    }

                    @Override
                    public void onCameraError() {

                    }
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                if (mCamera2 != null) {
                    mCamera2.closeCamera();
                }
                if (avcCodecArr[0] != null) {
                    avcCodecArr[0].StopThread();
                }
                if (avcCodecArr[1] != null) {
                    avcCodecArr[1].StopThread();
                }
                // Returning false means the TextureView does not release the SurfaceTexture
                // itself. That is left to the listener side.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }
    /**
     * The desired size is only a target. The actual preview size is chosen in onCameraOpened from
     * what the device supports.
     */
    private void openUVC(int width,int height){
        final int desiredWidth = width;
        final int desiredHeight = height;

        if (mUVCCamera != null)
            throw new RuntimeException("camera already initialized");

        mUVCCamera = new UVCCameraProxy(mActivityContext);
        mUVCCamera.getConfig().isDebug(true)
                .setPicturePath(PicturePath.APPCACHE)
                .setDirName("uvccamera")
                .setProductId(0)
                .setVendorId(0);
        Log.d(TAG, "open UVCCameraProxy");
		/* camera get sz*/
        List<com.serenegiant.usb.Size> listsize = mUVCCamera.getSupportedPreviewSizes();
        Log.e(TAG, "listsize:"+ listsize.size() );
        // This loop only logs. Finding the desired size here does not change which size is chosen
        // later.
        for(Size sz : listsize){
            Log.e(TAG, "---sz:"+ sz.width +"x"+sz.height );
            if(sz.width == desiredWidth && sz.height == desiredHeight)
            {
                Log.e(TAG, "got desire size");
            }
        }
        mUVCCamera.setConnectCallback(new ConnectCallback() {
            // These start as the desired size and are overwritten when onCameraOpened finds a
            // supported size.
            public int mCameraPreviewWidth = desiredWidth;
            public int mCameraPreviewHeight =desiredHeight;
            @Override
            public void onAttached(UsbDevice device) {
                Log.d(TAG, "will request permission...");
                if(null != mUVCCamera)
                    mUVCCamera.requestPermission(device);
            }

            @Override
            public void onGranted(UsbDevice usbDevice, boolean granted) {
                Log.d(TAG, "-----onGranted:" + granted);
                if (granted) {
                    Log.d(TAG, "-----onGranted will connect device...");
                    mUVCCamera.connectDevice(usbDevice);
                }

            }

            @Override
            public void onConnected(UsbDevice usbDevice) {
                Log.d(TAG, "-----onConnected will open camera...");
                mUVCCamera.openCamera();
            }

            @Override
            public void onCameraOpened() {
                Log.d(TAG, "-----onCameraOpened will start preview...");

				/* camera get sz*/
                List<com.serenegiant.usb.Size> listsize = mUVCCamera.getSupportedPreviewSizes();
                //按宽度降序排序
                Collections.sort(listsize, new Comparator<Size>() {
                    @Override
                    public int compare(final Size o1, final Size o2) {
                        // Sorts by width alone, widest first. Height is ignored, so sizes with
                        // equal widths keep their relative order.
                        return o2.width - o1.width;
                    }
                });
                Log.e(TAG, "listsize: "+ listsize );
                //选择满足需求的最小的size
                Size nearSize = null;
                // Walks down from the widest size and keeps the last one that is still at least
                // desiredWidth, which is the narrowest size wide enough. For example, with a
                // desired width of 1920 and sizes 2592, 1920, 1280, it breaks at 1280 and keeps
                // 1920.
                for(Size sz : listsize){
                    if(sz.width < desiredWidth){
                        break;
                    }
                    nearSize = sz;
                }
                //如果没有合适的尺寸 ，使用最大的
                if (nearSize == null && listsize.size() > 0) {
                    nearSize = listsize.get(0);
                }

                Log.e(TAG, "nearSize: "+ nearSize );
                // An empty list leaves the desired size in place.
                if(nearSize != null){
                    mCameraPreviewWidth =  nearSize.width;
                    mCameraPreviewHeight =  nearSize.height;
                }

                mUVCCamera.setPreviewCallback(new PreviewCallback() {
                    // These fields shadow the outer mPreviewWidth and mPreviewHeight. They fix the
                    // frame size at the chosen camera size when the callback is registered.
                    public int mPreviewWidth = mCameraPreviewWidth;
                    public int mPreviewHeight =mCameraPreviewHeight;

                    @Override
                    public void onPreviewFrame(byte[] nv21Yuv) {
                        Log.e(TAG, "onPreviewFrame:" + mPreviewWidth + "x" + mPreviewHeight);
                        if (avcCodecArr!= null) {
                            if(avcCodecArr[0] != null)
                                avcCodecArr[0].putYUVData(nv21Yuv, mPreviewWidth, mPreviewHeight);
                            if(avcCodecArr[1] != null)
                                avcCodecArr[1].putYUVData(nv21Yuv, mPreviewWidth, mPreviewHeight);
                        }
                    }
                });
                mUVCCamera.setPreviewSize(mCameraPreviewWidth,mCameraPreviewHeight);

                mUVCCamera.startPreview();


                // Channel 0 uses the outer preview size unless the camera is narrower. In that
                // case it uses the camera size, with 640x360 as the minimum. Examples: camera
                // 2592x1944 gives 1920x1080, camera 1280x720 gives 1280x720, and camera 320x240
                // gives 640x360.
                int encoderwidth = mPreviewWidth;
                int encoderHeight = mPreviewHeight;
                if(mCameraPreviewWidth < mPreviewWidth) {
                    encoderwidth = mCameraPreviewWidth;
                    if(encoderwidth < 640) {
                        encoderwidth = 640;
                        encoderHeight = 360;
                    }
                    else
                        encoderHeight = mCameraPreviewHeight;
                }

                // Any encoders already in the slots are stopped before they are replaced, so a
                // repeated open does not leave their threads running.
                if (avcCodecArr[0] != null)
                    avcCodecArr[0].StopThread();
                if (avcCodecArr[1] != null)
                    avcCodecArr[1].StopThread();
                avcCodecArr[0] = new LuAvcEncoder(encoderwidth, encoderHeight, framerate, biterate, 0);  //非量化格式的数据做h264编码
                avcCodecArr[0].mUID = mUID;
                avcCodecArr[0].mCh = 0;
                avcCodecArr[0].StartEncoderThread();

                avcCodecArr[1] = new LuAvcEncoder(640, 360, framerate, biterate, 0);  //非量化格式的数据做h264编码
                avcCodecArr[1].mUID = mUID;
                avcCodecArr[1].mCh = 1;
                avcCodecArr[1].StartEncoderThread();
            }

            @Override
            public void onDetached(UsbDevice usbDevice) {
              Log.d(TAG, "-----onDetached will close camera...");
                // The proxy is copied into a local, so the new thread closes this instance even if
                // mUVCCamera is reassigned. The close runs on that thread rather than the
                // callback's.
                final UVCCameraProxy camera = mUVCCamera;
                if (camera != null) {
                    new Thread(new Runnable() {
						
						@Override
						public void run() {
							camera.closeCamera();
                            
						}
					}).start();
                }
            }
        });
        // The UVC preview draws into the same TextureView that getSurfaceview returns.
        mUVCCamera.setPreviewTexture(mTextureView);
    }

    /**
     * ch must be 0 or 1 and that channel's encoder must exist (isEncoding true). Otherwise the
     * array access or the call fails.
     */
    public void startRecordVideo(String fileName, int ch) {
        avcCodecArr[ch].startRecordVideo(fileName);
    }

    public void stopRecordVideo(int ch) {
        avcCodecArr[ch].stopRecordVideo();
    }
}
