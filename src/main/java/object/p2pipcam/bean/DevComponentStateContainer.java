/*
 * Keeps per-device component state (temperature, video input, battery, GPS, mobile and WiFi
 * signal, charging, storage, keys, lights, indicator, magnetic reading, MUX channel,
 * temperature-humidity, recording status) parsed from JSON replies, and shows it in Android views.
 * addOrUpdateDevComponentState is the entry point. A reply holding a "list" array makes it send
 * one query per entry. Otherwise each prototype in mDevComponentBaseList reads the array stored
 * under its class_name, and each element either updates the same-named entry in mDevComponentList
 * or is cloned into it. Views show data only after a component's initUI or setter has bound them,
 * and automatic refresh after an update needs setContext to have supplied an Activity. The operate
 * methods and IndicaEnable(boolean) send "set" commands through NativeCaller, using the did of the
 * CameraParamsBean given to the constructor.
 */
package object.p2pipcam.bean;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

import fenzhi.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inner component classes are non-static, so each one reaches this container's mCameraParamsBean
 * and TAG, and each can only be created through a container instance.
 */
public class DevComponentStateContainer {
    private static final String TAG = "DevCompo";
    /**
     * Live components, one per distinct name reported by the device. Adds in
     * addOrUpdateDevComponentState and the walk in updateUI both synchronize on this list, so
     * other code that changes it should lock it too.
     */
    public List<DevComponentBase> mDevComponentList = new ArrayList<>();
    /**
     * Last indicator enable flag. It is read from the top-level "IndicaEnable" key whenever the
     * Indicator prototype is processed, falls back to true when that key is missing, and is also
     * set by IndicaEnable(boolean).
     */
    public boolean  IndicaEnable = true;
    /**
     * One prototype per supported class_name, and their order here is the order in which
     * addOrUpdateDevComponentState reads the reply's arrays. Each prototype is overwritten by
     * every element it parses and is then cloned, so it is never placed in mDevComponentList
     * itself.
     */
    public DevComponentBase[] mDevComponentBaseList={new TempInfo(),
            new VideoSource(),
            new BatteryInfo(),
            new GpsInfo(),
            new DevMobileNetInfo(),
            new DevCompWiFiInfo(),
            new ChargeInfo(),
            new DevComponDiskInfo(),
            new KeyInfo(),
            new LightInfo(),
            new IndicatorInfo(),
            new Magnetic(),
            new MUXInfo(),
            new TmpHumInfo(),
            new RecStatus(),
            };
    /**
     * Supplies the device id used by every "set" command sent from this container and its
     * components.
     */
    private CameraParamsBean mCameraParamsBean;
    public Activity mActivity;
    /**
     * The Activity stored here is used to post updateUI to the UI thread; while it is null,
     * updates still change component fields but nothing repaints.
     */
    public void setContext(Activity activity){
        mActivity = activity;
    }
    /**
     * Package-private constructor: the bean must be non-null before any operate or IndicaEnable
     * call, because those calls read its did.
     */
    DevComponentStateContainer(CameraParamsBean bean){
        mCameraParamsBean=bean;
    }

  /**
   * Looks for a live component with this name among all types, since only name is compared and
   * class is not. On a match with a non-null JSON object, it parses the object into that component
   * and, if an Activity is set, repaints every component on the UI thread. It returns true on any
   * match, so callers skip creating a duplicate; a null jsonObject turns this into a pure
   * existence check.
   */
  public boolean isDevComponentExisted(String name,JSONObject jsonObject){
      for (DevComponentBase devComponentBase: mDevComponentList){
              if (devComponentBase.name.contentEquals(name)) {
                  if (jsonObject!=null) {
                      devComponentBase.parseJson(jsonObject);
                      if (mActivity != null) {
                          // parseJson runs on the caller's thread, but views may only be touched
                          // on the UI thread, so the repaint is posted.
                          mActivity.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  updateUI();
                              }
                          });
                      }
                  }
                  return true;
              }
          }
      return false;
  }
    /**
     * Linear search of the prototypes by exact class_name, for example "GPS" returns the GpsInfo
     * prototype. It returns null when nothing matches and throws if componentBase is null. The
     * result is the shared prototype, not a live component.
     */
    public DevComponentBase getDevComponentBase(String componentBase){
      for (DevComponentBase base: mDevComponentBaseList){
          if (componentBase.contentEquals(base.class_name)) {
              return base;
          }
      }
      return null;
    }
 /**
  * The reply is handled in one of two modes. If it carries a "list" array, each entry is queried
  * separately and the method returns. Otherwise component arrays are merged into
  * mDevComponentList. Malformed JSON is logged and ignored, leaving all state unchanged.
  */
 public  void addOrUpdateDevComponentState(String did,String str){

     JSONObject jsonObject ;
     try {
         jsonObject = new JSONObject(str);
     } catch (JSONException e) {
         e.printStackTrace();
         return;
     }
     try {
         // getJSONArray throws when "list" is absent or is not an array, which is what routes the
         // reply to the component-parsing branch.
         JSONArray jsonArray = jsonObject.getJSONArray("list");
         for (int i=0; i<jsonArray.length(); i++){
             // Each entry becomes its own query. For example, {"list":["Battery","GPS"]} sends
             // {"op":"list","Battery":[]} and then {"op":"list","GPS":[]}. The replies to those
             // queries come back through this method in component mode.
             final String str_temp= "{\"op\":\"list\",\""+jsonArray.getString(i)+"\":[]}";
             NativeCaller.IPCNetSendJsonCmd(did,1547,str_temp);
         }
         return;
     }catch (JSONException e){
         // not a list reply, parse the component states below
     }
     //设备控件 控制者
     for (DevComponentBase devComponentBase: mDevComponentBaseList){
         // A missing array for this class_name throws into the empty catch, so that type is
         // skipped. An element that is not an object also ends the loop for the remaining elements
         // of that type.
         try {
             JSONArray jsonArray = jsonObject.getJSONArray(devComponentBase.class_name);
             for (int i=0; i<jsonArray.length(); i++) {
                 JSONObject jsonObject_temp = jsonArray.getJSONObject(i);
                 // Parsing goes into the shared prototype first, so the clone below copies its
                 // fields. Keys missing from this element leave whatever the prototype held from
                 // an earlier element, unless that class's parseJson resets them.
                 devComponentBase.parseJson(jsonObject_temp);
                 Log.e(TAG,"dc name:"+devComponentBase.name+" class:"+devComponentBase.class_name);
                 // When the name already exists, the existing entry is re-parsed from the same
                 // object inside the check and repainted. Only new names are cloned and appended.
                 if (!isDevComponentExisted(devComponentBase.name,jsonObject_temp)) {
                     Object tempInfo =devComponentBase.Clone();
                     synchronized(mDevComponentList){
                         mDevComponentList.add((DevComponentBase)tempInfo);
                     }
                 }
             }
         } catch (JSONException e) {
         }
         // The indicator enable flag is a top-level key, not part of the Indicator array, so it is
         // read once per reply while handling the Indicator prototype, even when that reply has no
         // Indicator array.
         if (devComponentBase.class_name.contentEquals("Indicator")) {
             try {
                 IndicaEnable = jsonObject.getBoolean("IndicaEnable");
                 Log.e(TAG,"IndicaEnable:"+IndicaEnable);
             }catch (JSONException e){
                      IndicaEnable = true;
                 }
             }
         }
  }
    /**
     * Optional button whose background follows the indicator enable flag; it is only changed by
     * IndicaEnable(boolean).
     */
    public Button lightbtn ;
    /**
     * Updates the local flag and the button at once, without waiting for a reply, then sends the
     * new value. With flagTemp true it picks the indicator_off background and sends
     * {"op":"set","IndicaEnable":true}; with false it picks indicator_on and sends false.
     */
    public void IndicaEnable(boolean flagTemp){
        IndicaEnable = flagTemp;
        if(lightbtn != null){
            if (IndicaEnable == true) {
                lightbtn.setBackgroundResource(R.mipmap.indicator_off);
            } else {
               lightbtn.setBackgroundResource(R.mipmap.indicator_on);
            }
        }

        final String str_temp= "{\"op\":\"set\",\"IndicaEnable\":"+(flagTemp?"true":"false")+"}";
        NativeCaller.IPCNetSendJsonCmd(mCameraParamsBean.did,1547,str_temp);
    }
/**
 * Refreshes every live component while holding the list lock, so no component can be added during
 * the pass. It touches views, so it must run on the UI thread; isDevComponentExisted posts it
 * there.
 */
public void updateUI(){
    synchronized(mDevComponentList){
    for (DevComponentBase devComponentBase: mDevComponentList){
        devComponentBase.updateUI();
    }
    }
    }

    // converts dp to pixels
    public int dip2px(Context context, float dpValue){
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: 5 dp
        // at density 1.5 gives 7.5 + 0.5 = 8.0, so 8 px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

/**
 * Holds a target and an ambient temperature and shows both in one white text line inside a
 * horizontal layout built by initUI.
 */
public class  TempInfo extends DevComponentBase{
        public float targetTemp;
        public float envTemp;
    public TextView tv;

    /**
     * Every component constructor sets class_name, which is the key of its array in device
     * replies.
     */
    TempInfo(){ class_name="Temp";}

        /**
         * Each Clone copies the parsed fields but no view references, so a fresh clone shows
         * nothing until its own initUI or setter binds views.
         */
        @Override
        public Object Clone() {
            TempInfo devComponentBase = new TempInfo();
            devComponentBase.name = this.name;
            devComponentBase.targetTemp = this.targetTemp;
            devComponentBase.envTemp = this.envTemp;
            return devComponentBase;
        }
        @Override
        public void updateUI(){
            if (tv != null){
                // Both values are floats, so they print with a decimal part, for example 25.0.
                tv.setText("环境温度:"+envTemp+"℃"+" 目标温度:"+targetTemp+"℃");
            }
        }
    @Override
    public View initUI(Context context) {
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        mActivity = (Activity) context;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(5, 5, 5, 5);
        linearLayout.setGravity(Gravity.LEFT);
        TextView tv = new TextView(context);
        tv.setTextSize(12f);

        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(15, 5, 5, 5);
        tv.setLayoutParams(params);
        this.tv = tv;
        linearLayout.addView(tv);
        // Fills the new text view from the current fields right away, so it does not stay blank
        // until the next reply.
        updateUI();
        return linearLayout;
    }
    @Override
    public boolean parseJson(JSONObject jsonObject) {
        try {
            name = jsonObject.getString("name");
        }catch (JSONException e){
            e.printStackTrace();
        }
        try {
            targetTemp = jsonObject.getInt("target");
        }catch (JSONException e){
            e.printStackTrace();
        }
        try {
            envTemp = jsonObject.getInt("env");
        }catch (JSONException e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
}

    /**
     * Describes the video input format, resolution and frame rate as one short text label.
     */
    public class  VideoSource extends DevComponentBase{
        public String inputFormat;
        public int width;
        public int height;
        public int fps;
        private TextView tv;

        @Override
        public void updateUI() {
            if (tv!= null) {
                // The width becomes a digit: 1280 gives 1 and 1920 gives 2, and any other width
                // gives 0. The height is not used for the label.
                int bitV=0;
                if(width==1280)
                    bitV=1;
                else if(width==1920)
                    bitV=2;

                String hz="";
                // A frame rate of exactly 25 gives the suffix "P" and any other rate gives "N".
                // For example fmt "X", width 1920 and fps 25 show "X - 2P".
                if(fps==25){
                    hz="P";
                }else{
                    hz="N";
                }

                tv.setText(inputFormat + " - "+bitV+hz);
            }
        }

        @Override
        public View initUI(Context context) {
            mActivity = (Activity) context;
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setPadding(5, 5, 5, 5);
            linearLayout.setGravity(Gravity.LEFT);
            TextView tv = new TextView(context);
            tv.setTextSize(18f);

            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(15, 5, 5, 5);
            tv.setLayoutParams(params);
            this.tv = tv;
            linearLayout.addView(tv);
            updateUI();
            return linearLayout;
        }

        @Override
        public Object Clone() {
            VideoSource devComponentBase = new VideoSource();
            devComponentBase.name = this.name;
            devComponentBase.width = this.width;
            devComponentBase.height = this.height;
            devComponentBase.fps = this.fps;
            devComponentBase.inputFormat = this.inputFormat;
            return devComponentBase;
        }

        VideoSource(){ class_name="VideoSource";}
        @Override
        public boolean parseJson(JSONObject jsonObject) {
            try {
                name = jsonObject.getString("name");
                inputFormat = jsonObject.getString("fmt");
                width = jsonObject.getInt("width");
                height = jsonObject.getInt("height");
                fps = jsonObject.getInt("fps");
            }catch (JSONException e){
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Drives two existing views in the Activity layout, a capacity text and a charging icon,
     * instead of building its own.
     */
    public class  BatteryInfo extends DevComponentBase{
        public int volt;
        public int capacity;
        public int remain;
        public int level;
        public boolean charging;
        private TextView bat_cap_tv;
        private View charging_iv;

        @Override
        public void updateUI() {
            // The charging icon is shown only while the last parsed "charging" value was 1.
            if(charging_iv != null)
                charging_iv.setVisibility(charging?View.VISIBLE:View.GONE);

            if(bat_cap_tv == null) return;
            // The -1 defaults written by parseJson for missing keys hide the capacity text. With
            // remain 0 and level -1 neither branch below runs, so the view is shown with its
            // previous text and background.
            if(remain<0 && level<0){
                bat_cap_tv.setVisibility(View.GONE);
            }else{
                bat_cap_tv.setVisibility(View.VISIBLE);
                // A positive remain wins over level. For example remain 73 shows "73" on the
                // dian_00 background, while remain -1 with level 3 shows no text on dian_3.
                if(remain>0) {
                    bat_cap_tv.setText(remain + "");
                    bat_cap_tv.setBackgroundResource(R.drawable.dian_00);
                }else if(level >= 0) {
                    bat_cap_tv.setText("");
                    switch (level) {
                        case 0:
                            bat_cap_tv.setBackgroundResource(R.drawable.dian_0);
                            break;
                        case 1:
                            bat_cap_tv.setBackgroundResource(R.drawable.dian_1);
                            break;
                        case 2:
                            bat_cap_tv.setBackgroundResource(R.drawable.dian_2);
                            break;
                        case 3:
                            bat_cap_tv.setBackgroundResource(R.drawable.dian_3);
                            break;
                        case 4:
                            bat_cap_tv.setBackgroundResource(R.drawable.dian_4);
                            break;
                        case 5:
                            bat_cap_tv.setBackgroundResource(R.drawable.dian_5);
                            break;
                        // Levels above 5 use the same background as level 5.
                        default:
                            bat_cap_tv.setBackgroundResource(R.drawable.dian_5);
                    }

                }
            }
        }

        @Override
        public View initUI(Context context) {
            mActivity = (Activity) context;
            // findViewById returns null when the layout has no such view, and updateUI already
            // checks both references for null.
            bat_cap_tv = (TextView)mActivity.findViewById(R.id.bat_cap_tv);
            charging_iv = (View) mActivity.findViewById(R.id.charging_iv);
            updateUI();
            // Returning null tells the caller there is no separate view to add; the component only
            // drives views already in the Activity.
            return null;
        }
        @Override
        public Object Clone() {
            BatteryInfo devComponentBase = new BatteryInfo();
            devComponentBase.capacity = this.capacity;
            devComponentBase.remain = this.remain;
            devComponentBase.name = this.name;
            devComponentBase.volt = this.volt;
            devComponentBase.level = this.level;
            devComponentBase.charging = this.charging;
            return devComponentBase;
        }
        BatteryInfo(){ class_name="Battery";}
        @Override
        public boolean parseJson(JSONObject jsonObject) {
            try {
                capacity = jsonObject.getInt("capacity");
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                remain = jsonObject.getInt("remain");
            }catch (JSONException e){
                e.printStackTrace();
                remain = -1;
            }
            try {
                level = jsonObject.getInt("level");
            }catch (JSONException e){
                e.printStackTrace();
                level = -1;
            }
            try {
                name = jsonObject.getString("name");
            }catch (JSONException e){
                e.printStackTrace();
                return false;
            }
            try {
                volt = jsonObject.getInt("volt");
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                // Only the value 1 counts as charging; any other number, such as 2, is treated as
                // not charging.
                charging = jsonObject.getInt("charging")==1?true:false;
            }catch (JSONException e){
                e.printStackTrace();
                charging = false;
            }
            return true;
        }
    }

    /**
     * Holds position strings, a time string and a status, shown as a three-line text.
     */
    public class  GpsInfo extends DevComponentBase{
        public String Latitude;
        public String Longitude;
        public String ts = "";
        public String status;
        /**
         * ts starts as an empty string so the label never prints null for it before a time
         * arrives.
         */
        GpsInfo(){ class_name="GPS";}
        public TextView tv;
        @Override
        public Object Clone() {
            GpsInfo devComponentBase = new GpsInfo();
            devComponentBase.name = this.name;
            devComponentBase.Latitude = this.Latitude;
            devComponentBase.Longitude = this.Longitude;
            devComponentBase.ts = this.ts;
            devComponentBase.status = this.status;
            return devComponentBase;
        }
        @Override
        public void updateUI(){
            if (tv!=null){
                tv.setText("模块名:"+name+" 状态:"+status+"\nGPS时间:"+ts+"\n"+Latitude+"-"+Longitude);
            }
        }
        @Override
        public View initUI(Context context) {
            mActivity = (Activity) context;
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setPadding(5, 5, 5, 5);
            linearLayout.setGravity(Gravity.LEFT);
            TextView tv = new TextView(context);
            tv.setTextSize(12f);
            tv.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(15, 5, 5, 5);
            tv.setLayoutParams(params);
            this.tv=tv;
            linearLayout.addView(tv);
            updateUI();
            return linearLayout;
        }

        @Override
        public boolean parseJson(JSONObject jsonObject){
            try {
                name = jsonObject.getString("name");
            }catch (JSONException  e){
                e.printStackTrace();
                name = "gps";
            }
                try{
                    ts = jsonObject.getString("ts");
                }catch (JSONException e){
                    e.printStackTrace();
                    }
                try {
                    Latitude = jsonObject.getString("Latitude");
                }catch (JSONException e){
                    e.printStackTrace();
                }
                try {
                    Longitude = jsonObject.getString("Longitude");
                }catch (JSONException e){
                    e.printStackTrace();
                }
                try {
                    status = jsonObject.getString("status");
                }catch (JSONException e){
                    e.printStackTrace();
                }
            return true;
        }
    }

    /**
     * Maps the mobile network signal onto an icon view that already exists in the Activity layout.
     */
    public class  DevMobileNetInfo extends DevComponentBase{
        public int status;
        public int signal;
        private ImageView mobile_signal_iv;

        @Override
        public void updateUI(){
            if(mobile_signal_iv == null) return;
            // The signal is split into five bands: above 80, above 60, above 40, above 20, and the
            // rest. For example 65 selects singal_4g_4 and 20 selects singal_4g_1.
            if (signal >= 0) {
                int rid = signal > 80 ? R.drawable.singal_4g_5 :
                        signal > 60 ? R.drawable.singal_4g_4 :
                                signal > 40 ? R.drawable.singal_4g_3 :
                                        signal > 20 ? R.drawable.singal_4g_2 : R.drawable.singal_4g_1;
                mobile_signal_iv.setBackgroundResource(rid);
            } else{
                // Only initUI sets the view visible, so after a negative signal hides it, a later
                // non-negative value changes the icon but the view stays hidden.
                mobile_signal_iv.setVisibility(View.GONE);
            }
        }

        @Override
        public View initUI(Context context) {
            mActivity = (Activity) context;
            if (mActivity != null) {
                mobile_signal_iv = (ImageView) mActivity.findViewById(R.id.mobile_signal_iv);
                // This assumes the layout contains mobile_signal_iv; a null result here throws
                // before updateUI can run.
                mobile_signal_iv.setVisibility(View.VISIBLE);
            }
            updateUI();
            return null;
        }
        @Override
        public Object Clone() {
            DevMobileNetInfo devComponentBase = new DevMobileNetInfo();
            devComponentBase.name = this.name;
            devComponentBase.signal = this.signal;
            devComponentBase.status = this.status;
            return devComponentBase;
        }
        DevMobileNetInfo(){ class_name="MobileNet";}
        @Override
        public boolean parseJson(JSONObject jsonObject) {
            try {
                name = jsonObject.getString("name");

            }catch (JSONException e){
                e.printStackTrace();
                return false;
            }
            try {
                status = jsonObject.getInt("status");

            }catch (JSONException e){
                e.printStackTrace();
                return false;
            }
            try {
                signal = jsonObject.getInt("signal");

            }catch (JSONException e){
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Maps the WiFi signal onto an icon view that already exists in the Activity layout, using the
     * same five bands as the mobile signal.
     */
    public class  DevCompWiFiInfo extends DevComponentBase{
        public String mode;
        public String ssid;
        public int signal;
        private ImageView wifi_signal_iv;

        @Override
        public void updateUI(){
            if(wifi_signal_iv == null) return;
            if (signal >= 0) {
                // The bands match DevMobileNetInfo: 81 or more selects wifi_5 and 0 to 20 selects
                // wifi_1.
                int rid = signal > 80 ? R.drawable.wifi_5 :
                        signal > 60 ? R.drawable.wifi_4 :
                                signal > 40 ? R.drawable.wifi_3 :
                                        signal > 20 ? R.drawable.wifi_2 : R.drawable.wifi_1;
                wifi_signal_iv.setBackgroundResource(rid);
            } else{
                // As with the mobile icon, only initUI makes this view visible again after it has
                // been hidden.
                wifi_signal_iv.setVisibility(View.GONE);
            }
        }

        @Override
        public View initUI(Context context) {
            mActivity = (Activity) context;
            if(mActivity != null) {
                wifi_signal_iv = (ImageView) mActivity.findViewById(R.id.wifi_signal_iv);
                wifi_signal_iv.setVisibility(View.VISIBLE);
            }
            updateUI();
            return null;
        }
        @Override
        public Object Clone() {
            DevCompWiFiInfo devComponentBase = new DevCompWiFiInfo();
            devComponentBase.mode = this.mode;
            devComponentBase.name = this.name;
            devComponentBase.ssid = this.ssid;
            devComponentBase.signal = this.signal;
            return devComponentBase;
        }
        DevCompWiFiInfo(){ class_name="WiFi";}
        @Override
        public boolean parseJson(JSONObject jsonObject) {
            try {
                mode = jsonObject.getString("mode");
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                name = jsonObject.getString("name");
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                ssid = jsonObject.getString("ssid");
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                signal = jsonObject.getInt("signal");
            }catch (JSONException e){
                e.printStackTrace();
                signal = -1;
            }
            return true;
        }
    }

    /**
     * Shows the charging state and voltage in one text line.
     */
    public class  ChargeInfo extends DevComponentBase{
        public int state;
        public int volt;
        private TextView tv;

        @Override
        public void updateUI(){
            if (tv != null){
                // State 0, 1 and 2 each select a label followed by the voltage in mV. Any other
                // state shows a single error label without the voltage.
                if(state == 0){
                    tv.setText("未充电"+" 电压:"+volt+"mV");
                }else if (state == 1) {
                    tv.setText("正在充电"+" 电压:"+volt+"mV");
                }else if (state == 2) {
                    tv.setText("电量已满"+" 电压:"+volt+"mV");
                }
                else{
                    tv.setText("充电未知错误");
                }
            }
        }

        @Override
        public View initUI(Context context) {
            mActivity = (Activity) context;
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setPadding(5, 5, 5, 5);
            linearLayout.setGravity(Gravity.LEFT);
            TextView tv = new TextView(context);
            tv.setTextSize(12f);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(15, 5, 5, 5);
            tv.setLayoutParams(params);
            this.tv = tv;
            linearLayout.addView(tv);
            updateUI();
            return linearLayout;
        }
        @Override
        public Object Clone() {
            ChargeInfo devComponentBase = new ChargeInfo();
            devComponentBase.state = this.state;
            devComponentBase.volt = this.volt;
            devComponentBase.name = this.name;
            return devComponentBase;
        }
        ChargeInfo(){ class_name="Charge";}
        @Override
        public boolean parseJson(JSONObject jsonObject) {
            try {
                state = jsonObject.getInt("state");
            }catch (JSONException e){
                e.printStackTrace();
                return false;
            }
            try {
                name = jsonObject.getString("name");
            }catch (JSONException e){
                e.printStackTrace();
                return false;
            }
            try {
                volt = jsonObject.getInt("volt");
            }catch (JSONException e){
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Shows storage presence, type, capacity and remaining space as one text line.
     */
    public class  DevComponDiskInfo extends DevComponentBase{
		public int state;
        public long capacity;
        public long remain;
        private String type;
        private TextView tv;

        @Override
        public void updateUI(){
            if (tv != null){
                // State 0 shows a no-storage label, state 1 shows type, capacity and remaining
                // space with no unit added, and every other state shows a storage error label.
                if(state == 0){
                    tv.setText("无存储器");
                }else if (state == 1) {
                    tv.setText(type+" 容量"+ capacity +" 剩余:"+ remain);
                }
                else{
                    tv.setText("存储卡错误");
                }
            }
        }

        @Override
        public View initUI(Context context) {
            mActivity = (Activity) context;
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setPadding(5, 5, 5, 5);
            linearLayout.setGravity(Gravity.LEFT);
            TextView tv = new TextView(context);
            tv.setTextSize(12f);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(15, 5, 5, 5);
            tv.setLayoutParams(params);
            this.tv = tv;
            linearLayout.addView(tv);
            updateUI();
            return linearLayout;
        }
        @Override
        public Object Clone() {
            DevComponDiskInfo devComponentBase = new DevComponDiskInfo();
			devComponentBase.state = this.state;
            devComponentBase.capacity = this.capacity;
            devComponentBase.remain = this.remain;
            devComponentBase.type = this.type;
            devComponentBase.name = this.name;
            return devComponentBase;
        }
        DevComponDiskInfo(){ class_name="Disk";}
        @Override
        public boolean parseJson(JSONObject jsonObject) {
            try {
                state = jsonObject.getInt("state");
            }catch (JSONException e){
                e.printStackTrace();
                return false;
            }
            try {
                name = jsonObject.getString("name");
            }catch (JSONException e){
                e.printStackTrace();
                return false;
            }
            try {
                capacity = jsonObject.getInt("capacity");
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                type = jsonObject.getString("type");
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                remain = jsonObject.getInt("remain");
            }catch (JSONException e){
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Shows a key's name and whether it is pressed.
     */
    public class  KeyInfo extends DevComponentBase{
        public int state;
        private TextView tv;

        @Override
        public void updateUI(){
            if (tv != null) {
                // Only state 0 means released; any other value, for example 2, shows pressed.
                tv.setText(name + ":" + ((state == 0) ? "released" : "pressed"));
            }
        }

        @Override
        public View initUI(Context context) {
            mActivity = (Activity) context;
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setPadding(5, 5, 5, 5);
            linearLayout.setGravity(Gravity.LEFT);
            TextView tv = new TextView(context);
            tv.setTextSize(12f);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(15, 5, 5, 5);
            tv.setLayoutParams(params);
            this.tv = tv;
            linearLayout.addView(tv);
            updateUI();
            return linearLayout;
        }

        @Override
        public Object Clone() {
            KeyInfo devComponentBase = new KeyInfo();
            devComponentBase.name = this.name;
            devComponentBase.state = this.state;
            return devComponentBase;
        }

        KeyInfo(){ class_name="Key";}
        @Override
        public boolean parseJson(JSONObject jsonObject) {
            try {
                name = jsonObject.getString("name");
            }catch (JSONException e){
                e.printStackTrace();
                return false;
            }
            try {
                state = jsonObject.getInt("state");
            }catch (JSONException e){
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * A switchable light reported by the device. Its view is a Button given through setLightbtn,
     * because initUI builds nothing.
     */
    public class LightInfo extends DevComponentBase {
        public int onoff;
        public TextView tv;
        public Button lightbtn ;

        /**
         * Each call toggles the light: the state sent is 1 when the last reported onoff was 0, and
         * 0 otherwise. For a light named L1 with onoff 0 it sends
         * {"op":"set","Light":[{"name":"L1","state":1}]}. The local onoff only changes when the
         * device's next reply is parsed.
         */
        public void operate(boolean on_off){

            final String str_temp= "{\"op\":\"set\",\""+class_name+"\":[{\"name\":\""+name+"\",\"state\":"+(onoff==0?1:0)+"}]}";
            NativeCaller.IPCNetSendJsonCmd(mCameraParamsBean.did,1547,str_temp);
        }

        @Override
        public void updateUI(){
            Log.d(TAG, ""+class_name +" "+ name + "updateUI");
            if (tv != null) {
                // Only 0 counts as off; any other onoff shows the lit label and the light_on
                // background.
                tv.setText(name + ":" + ((onoff == 0) ? "灭" : "亮"));
            }
            if(lightbtn != null){
                lightbtn.setBackgroundResource(onoff==0?R.drawable.light_off:R.drawable.light_on);
            }
        }

        /**
         * Returns null without storing the context, so binding the light's views is left to
         * setLightbtn.
         */
        @Override
        public View initUI(Context context) {
            return null;
        }

        public void setLightbtn(Button lightbtn) {
            this.lightbtn = lightbtn;
        }

        @Override
        public Object Clone() {
            LightInfo devComponentBase = new LightInfo();
            devComponentBase.name = this.name;
            devComponentBase.onoff = this.onoff;
            return devComponentBase;
        }
        LightInfo(){ class_name="Light";}
        @Override
        public boolean parseJson(JSONObject jsonObject) {
            try {
                name = jsonObject.getString("name");
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                onoff = jsonObject.getInt("state");
            }catch (JSONException e){
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * The device status indicator. It reuses LightInfo parsing and toggling, but is stored under
     * the "Indicator" array and shows mipmap icons instead of drawables.
     */
    public class IndicatorInfo extends LightInfo{
        @Override
        public Object Clone() {
            IndicatorInfo devComponentBase = new IndicatorInfo();
            devComponentBase.name = this.name;
            devComponentBase.onoff = this.onoff;
            return devComponentBase;
        }

        /**
         * Changing class_name after super() makes this prototype read and send the "Indicator"
         * array instead of "Light".
         */
        IndicatorInfo(){
            super();
            class_name="Indicator";
        }

        @Override
        public void operate(boolean on_off){
            final String str_temp= "{\"op\":\"set\",\"IndicaEnable\":"+(on_off?"true":"false")+",\""+class_name+"\":[{\"name\":\""+name+"\",\"state\":"+(onoff==0?1:0)+"}]}";
            NativeCaller.IPCNetSendJsonCmd(mCameraParamsBean.did,1547,str_temp);
        }

        @Override
        public void updateUI(){
            Log.d(TAG, ""+class_name +" "+ name + "updateUI");
            if (this.tv != null) {
                tv.setText(name + ":" + ((onoff == 0) ? "灭" : "亮"));
            }
            if(lightbtn != null){
                lightbtn.setBackgroundResource(onoff==0?R.mipmap.indicator_off:R.mipmap.indicator_on);
            }
        }
    }

    /**
     * Shows one integer reading, adc, as a text line.
     */
    public class  Magnetic extends DevComponentBase{
        public int adc;
        public TextView tv;

        @Override
        public Object Clone() {
            Magnetic devComponentBase = new Magnetic();
            devComponentBase.name = this.name;
            devComponentBase.adc = this.adc;
            return devComponentBase;
        }
        @Override
        public void updateUI(){
            if (tv != null){
                tv.setText("磁场强度:"+adc);
            }
        }
        @Override
        public View initUI(Context context) {
            mActivity = (Activity) context;
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setPadding(5, 5, 5, 5);
            linearLayout.setGravity(Gravity.LEFT);
            TextView tv = new TextView(context);
            tv.setTextSize(12f);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(15, 5, 5, 5);
            tv.setLayoutParams(params);
            this.tv=tv;
            linearLayout.addView(tv);
            updateUI();
            return linearLayout;
        }
        Magnetic(){ class_name="Magnetic";}
        @Override
        public boolean parseJson(JSONObject jsonObject) {
            try {
                name = jsonObject.getString("name");
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                adc = jsonObject.getInt("adc");
            }catch (JSONException e){
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * A selector with state_num positions, of which index is the current zero-based one. Its views
     * are given through setCtrlUI, because initUI builds nothing.
     */
    public class MUXInfo extends DevComponentBase {
        public int index;
        public int state_num;
        private TextView muxStateTv;
        private Button muxbtn ;

        MUXInfo() {
            class_name = "MUX";
            index = 0;
            state_num = 0;
        }

        @Override
        public Object Clone() {
            MUXInfo devComponentBase = new MUXInfo();
            devComponentBase.name = this.name;
            devComponentBase.index = this.index;
            devComponentBase.state_num = this.state_num;
            return devComponentBase;
        }

        /**
         * Binds the button and status text. Only the text is written by updateUI.
         */
        public void setCtrlUI(Button muxbtn ,TextView muxStateTv) {
            this.muxStateTv =muxStateTv;
            this.muxbtn = muxbtn;
        }

        @Override
        public void updateUI(){
            Log.d(TAG, ""+class_name +" "+ name + "updateUI");
            if (this.muxStateTv != null) {
                // index is zero-based but is shown from 1, so index 0 reads as channel 1. When no
                // Activity is known, the plain "ch" prefix replaces the string resource.
                if(mActivity != null)
                    muxStateTv.setText(mActivity.getResources().getString(R.string.setting_channel)+(index+1));
                else muxStateTv.setText("ch"+(index+1));
            }
        }

        @Override
        public View initUI(Context context) {
            // Stores the Activity only so updateUI can read the channel label resource, and
            // returns no view.
            mActivity = (Activity) context;
            return null;
        }

        @Override
        public boolean parseJson(JSONObject jsonObject) {
            try {
                name = jsonObject.getString("name");
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                index = jsonObject.getInt("index");
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                state_num = jsonObject.getInt("state_num");
            }catch (JSONException e){
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Any index at or above state_num is logged and dropped before anything is sent. With
         * state_num 4, next_idx 2 sends {"op":"set","MUX":[{"name":"<name>","index":2}]}, while
         * next_idx 4 sends nothing. Before state_num has been parsed it is 0, so every call with a
         * non-negative index is dropped.
         */
        public void operate(int next_idx){
            if(next_idx >= state_num){
                Log.e(TAG,"param invalid! idx("+next_idx+")>= state_num("+state_num+")");
                return;
            }
            final String str_temp= "{\"op\":\"set\",\""+class_name+"\":[{\"name\":\""+name+"\",\"index\":"+next_idx+"}]}";
            NativeCaller.IPCNetSendJsonCmd(mCameraParamsBean.did,1547,str_temp);
        }

    }


    /**
     * Shows a named temperature-humidity reading, with its status, as one text line.
     */
    public class  TmpHumInfo extends DevComponentBase{
        public float temp;
        public float hum;
        /**
         * Starts as "off" so the label has a status before the first reply sets one.
         */
        public String status = "off";
        TmpHumInfo(){ class_name="TmpHum";}
        public TextView tv;
        @Override
        public Object Clone() {
            TmpHumInfo devComponentBase = new TmpHumInfo();
            devComponentBase.name = this.name;
            devComponentBase.temp = this.temp;
            devComponentBase.hum = this.hum;
            devComponentBase.status = this.status;
            return devComponentBase;
        }
        @Override
        public void updateUI(){
            if (tv!=null){
                tv.setText(name+":"+status+"　温度:"+temp+"℃  湿度:"+hum+"%RH");
            }
        }
        @Override
        public View initUI(Context context) {
            mActivity = (Activity) context;
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setPadding(5, 5, 5, 5);
            linearLayout.setGravity(Gravity.LEFT);
            TextView tv = new TextView(context);
            tv.setTextSize(12f);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(15, 5, 5, 5);
            tv.setLayoutParams(params);
            this.tv=tv;
            linearLayout.addView(tv);
            updateUI();
            return linearLayout;
        }

        @Override
        public boolean parseJson(JSONObject jsonObject) {
            try {
                name = jsonObject.getString("name");
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                hum = (float) jsonObject.getDouble("hum");
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                status  = jsonObject.getString("status");
            }catch (JSONException e){
                e.printStackTrace();
            }

            try {
                temp  = (float) jsonObject.getDouble("temp");
            }catch (JSONException e){
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Keeps recording status for other code to read; it has no view, so updateUI does nothing and
     * initUI returns null.
     */
    public class  RecStatus extends DevComponentBase{
        public int status=0;
        public int vi;
        RecStatus(){ class_name="RecStatus";}
        @Override
        public Object Clone(){
            RecStatus devComponentBase = new RecStatus();
            devComponentBase.name = this.name;
            devComponentBase.vi=this.vi;
            devComponentBase.status=status;
            return devComponentBase;
        }

        @Override
        public boolean parseJson(JSONObject jsonObject){
            try {
                name = jsonObject.getString("name");
            }catch (JSONException e){
                e.printStackTrace();
            }
            try {
                status  = jsonObject.getInt("status");
            }catch (JSONException e){
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void updateUI(){}

        @Override
        public View initUI(Context context) {
            return null;
        }
    }
}
