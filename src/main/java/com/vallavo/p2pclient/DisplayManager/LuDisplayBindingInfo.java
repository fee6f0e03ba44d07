package com.vallavo.p2pclient.DisplayManager;

import object.p2pipcam.bean.CameraParamsBean;

/**
 * Which device and which of its video inputs a LuDisplayView shows.
 */
public class LuDisplayBindingInfo {
    public CameraParamsBean camModel;
    public int videoIndex;

    public LuDisplayBindingInfo(CameraParamsBean camModel, int videoIndex) {
        this.camModel = camModel;
        this.videoIndex = videoIndex;
    }
}
