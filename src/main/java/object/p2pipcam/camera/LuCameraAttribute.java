/*
 * Holds the capabilities of one camera read once from its characteristics: lens facing, sensor
 * orientation, YUV_420_888 output sizes, sizes for SurfaceHolder targets and whether a flash is
 * present.
 */
package object.p2pipcam.camera;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.SurfaceHolder;

import java.util.Arrays;

public class LuCameraAttribute {

    public int facing;

    public Size[] photoSizes;
    public Size[] previewSize;
    public int sensorOrientation;
    public boolean flashSupported;

    public LuCameraAttribute(CameraCharacteristics cc, int facing) {
        this.facing = facing;
        this.sensorOrientation = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
        StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        photoSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        previewSize = map.getOutputSizes(SurfaceHolder.class);
        flashSupported = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // Logs only the auto-exposure target FPS ranges the camera supports; LuCamera2 asks for 10
        // to 15 without checking them.
        Log.d("FPS", "SYNC_MAX_LATENCY_PER_FRAME_CONTROL: " + Arrays.toString((Range<Integer>[]) cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)));
    }

}
