package object.p2pipcam.bean;

/**
 * Receives each device found by the LAN search (BridgeService.startSearch).
 */
public interface SearchResultHandler {
    void setSearchResultData(int cameraType, String strMac, String strName, String strDeviceID, String strIpAddr, int port, int videoChannel);
}
