/*
 * Reports camera open, close and error events, plus raw preview frames.
 */
package object.p2pipcam.camera;

public interface  LuCameraEventsCallback{
    void onCameraOpened(LuCameraAttribute para);
    void onCameraClosed();
    void onCameraError();
    void onPreviewFrame(byte data[]);
}
