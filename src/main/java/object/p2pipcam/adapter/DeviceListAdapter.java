package object.p2pipcam.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.vallavo.p2pclient.R;
import com.vallavo.p2pclient.fragment.DeviceFragmentPage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;

/**
 * Device list of the home tab. Each row shows the device's last snapshot, name and connection
 * state, and a bar of buttons; every button calls the DeviceFragmentPage method its name gives.
 * A tap on the snapshot plays the device, a long press asks for the row's context menu.
 */
public class DeviceListAdapter extends BaseAdapter {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private Context context;
    private LayoutInflater listContainer;
    private DeviceFragmentPage mPage;
    /**
     * The list given to setDataList; it may change on other threads.
     */
    private ArrayList<CameraParamsBean> mSourceList = new ArrayList<>();
    /**
     * The rows shown: a copy of the source list taken on the UI thread at each refresh.
     */
    public ArrayList<CameraParamsBean> dataList = new ArrayList<>();

    public DeviceListAdapter(Context context, DeviceFragmentPage page) {
        this.context = context;
        this.mPage = page;
        listContainer = LayoutInflater.from(context);
    }

    public void setDataList(ArrayList<CameraParamsBean> list) {
        mSourceList = list == null ? new ArrayList<CameraParamsBean>() : list;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        dataList = new ArrayList<>(mSourceList);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DeviceListItem item;
        if (convertView == null) {
            convertView = listContainer.inflate(R.layout.lu_device_list_item, parent, false);
            item = new DeviceListItem();
            item.snapshot_iv = (ImageView) convertView.findViewById(R.id.lu_dev_snapshot_iv);
            item.name_tv = (TextView) convertView.findViewById(R.id.lu_dev_name_tv);
            item.status_tv = (TextView) convertView.findViewById(R.id.lu_dev_status_tv);
            item.playback_btn = convertView.findViewById(R.id.lu_dev_playback_btn);
            item.alarm_btn = (TextView) convertView.findViewById(R.id.lu_dev_alarm_btn);
            item.share_btn = convertView.findViewById(R.id.lu_dev_share_btn);
            item.cloud_btn = convertView.findViewById(R.id.lu_dev_cloud_btn);
            item.cloud_active_btn = convertView.findViewById(R.id.lu_dev_cloud_active_btn);
            item.doorbell_msg_btn = convertView.findViewById(R.id.lu_dev_doorbell_msg_btn);
            item.setting_btn = convertView.findViewById(R.id.lu_dev_setting_btn);
            item.more_btn = convertView.findViewById(R.id.lu_dev_more_btn);
            convertView.setTag(item);
        } else {
            item = (DeviceListItem) convertView.getTag();
        }
        final CameraParamsBean cpb = dataList.get(position);

        item.name_tv.setText(cpb.getName());
        int status = cpb.getStatus();
        if (status == 2) {
            item.status_tv.setText(R.string.lu_status_online);
        } else if (status == 0) {
            item.status_tv.setText(R.string.connecting);
        } else if (status == 9) {
            item.status_tv.setText(R.string.p2p_status_wrongpwd);
        } else {
            item.status_tv.setText(R.string.lu_status_offline);
        }
        item.status_tv.setSelected(status == 2);

        Bitmap snapshot = loadSnapshot(new File(context.getExternalFilesDir("ipcam/pic"), cpb.getDid() + ".jpg"));
        if (snapshot != null) {
            item.snapshot_iv.setImageBitmap(snapshot);
        } else {
            item.snapshot_iv.setImageResource(R.drawable.lu_dev_no_snapshot);
        }

        boolean isDoorbell = cpb.devType == CameraParamsBean.LuDeviceType_doorbell;
        item.playback_btn.setVisibility(isDoorbell ? View.GONE : View.VISIBLE);
        item.alarm_btn.setVisibility(isDoorbell ? View.GONE : View.VISIBLE);
        item.doorbell_msg_btn.setVisibility(isDoorbell ? View.VISIBLE : View.GONE);

        boolean armed = isArmed(cpb);
        item.alarm_btn.setSelected(armed);
        item.alarm_btn.setText(armed ? R.string.lu_dev_alarm_on : R.string.lu_dev_alarm_off);

        item.snapshot_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPage.willPlayDeviceVideo(cpb);
            }
        });
        item.snapshot_iv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mPage.showSettingContextMenu(position);
                return true;
            }
        });
        item.playback_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPage.showPlaybackPage(cpb);
            }
        });
        item.alarm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPage.showOneKeyAlarmPage(cpb);
            }
        });
        item.share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPage.showQrcodeAction(cpb);
            }
        });
        item.cloud_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPage.showCloudPage(cpb);
            }
        });
        item.cloud_active_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPage.showActiveCloudService(cpb);
            }
        });
        item.doorbell_msg_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPage.showDoorbellHistoryPage(cpb);
            }
        });
        item.setting_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPage.showSettingPage(cpb);
            }
        });
        item.more_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPage.showSettingPopWindow(cpb);
            }
        });
        return convertView;
    }

    /**
     * Armed when the cached motion alarm config is enabled; unknown counts as disarmed.
     */
    private boolean isArmed(CameraParamsBean cpb) {
        if (cpb.mMotionAlarmJson == null) {
            return false;
        }
        JSONStructProtocal.IPCNetMdAlarmCfg_st alarmCfg = new JSONStructProtocal().new IPCNetMdAlarmCfg_st();
        alarmCfg.parseJSON(cpb.mMotionAlarmJson);
        return alarmCfg.Enable;
    }

    /**
     * The snapshot saved for the device, scaled down for the row, or null when there is none yet.
     */
    private Bitmap loadSnapshot(File file) {
        if (!file.exists()) {
            return null;
        }
        String path = file.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / sample > 640) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * QR code of contents, width by width pixels, black on white.
     */
    public static Bitmap createQRCode(String contents, int width) throws WriterException {
        try {
            // The UTF-8 bytes are carried as ISO-8859-1 characters, QR's default byte encoding.
            String newStr = new String(contents.getBytes("UTF-8"), "ISO-8859-1");
            BitMatrix martix = new MultiFormatWriter().encode(newStr, BarcodeFormat.QR_CODE, width, width);
            int newWidth = martix.getWidth();
            int newHeight = martix.getHeight();
            int[] pixels = new int[newWidth * newHeight];
            for (int y = 0; y < newHeight; y++) {
                for (int x = 0; x < newWidth; x++) {
                    pixels[y * newWidth + x] = martix.get(x, y) ? BLACK : WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, newWidth, 0, 0, newWidth, newHeight);
            return bitmap;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final class DeviceListItem {
        public ImageView snapshot_iv;
        public TextView name_tv;
        public TextView status_tv;
        public View playback_btn;
        public TextView alarm_btn;
        public View share_btn;
        public View cloud_btn;
        public View cloud_active_btn;
        public View doorbell_msg_btn;
        public View setting_btn;
        public View more_btn;
    }
}
