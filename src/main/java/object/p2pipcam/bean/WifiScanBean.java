package object.p2pipcam.bean;

/**
 * One Wi-Fi network seen by the camera, with the camera's IP settings when it is the connected
 * one. Flag 0 means the address came from DHCP. The address strings are never null.
 */
public class WifiScanBean {
    private String ssid = "";
    private String security = "";
    private int dbm0;
    public boolean connected;
    public boolean dhcp;
    public int Flag;
    public String IP = "";
    public String Netmask = "";
    public String Getway = "";
    public String DNS1 = "";
    public String DNS2 = "";

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    /**
     * Signal strength, 0 to 100.
     */
    public int getDbm0() {
        return dbm0;
    }

    public void setDbm0(int dbm0) {
        this.dbm0 = dbm0;
    }
}
