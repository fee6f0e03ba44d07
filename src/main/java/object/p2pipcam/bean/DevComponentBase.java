/*
 * Abstract base for one device component, identified by class_name and name, with fixed names for
 * component kinds such as Disk, Light, WiFi, Battery and GPS. Subclasses read their state from a
 * JSON object, build an Android View for it, refresh that view, and return a copy of themselves.
 */
package object.p2pipcam.bean;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public abstract class DevComponentBase {
    final static public String CLASS_NAME_DISK = "Disk";
    final static public String CLASS_NAME_LIGHT = "Light";
    final static public String CLASS_NAME_VIDEO_SOURCE = "VideoSource";
    final static public String CLASS_NAME_WIFI = "WiFi";
    final static public String CLASS_NAME_TEMP = "Temp";
    final static public String CLASS_NAME_MUX = "MUX";
    final static public String CLASS_NAME_CHARGER = "Charger";
    final static public String CLASS_NAME_BATTERY = "Battery";
    final static public String CLASS_NAME_MOBILE_NET = "MobileNet";
    final static public String CLASS_NAME_SWITCH = "Switch";
    final static public String CLASS_NAME_GPS = "GPS";
    final static public String CLASS_NAME_INDICATOR = "Indicator";
    public String class_name;
    public String name;

    public abstract boolean parseJson(JSONObject jsonObject);

    public abstract void updateUI();

    public abstract Object Clone();

    public abstract View initUI(Context context);
}
