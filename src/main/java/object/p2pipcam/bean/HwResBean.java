package object.p2pipcam.bean;

import java.io.Serializable;

/**
 * A hardware resource of a camera, found by its own index (CameraParamsBean.getHwRes).
 */
public class HwResBean implements Serializable {
    public int index;
}
