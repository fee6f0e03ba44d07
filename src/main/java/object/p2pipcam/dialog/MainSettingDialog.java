package object.p2pipcam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.vallavo.p2pclient.R;

/**
 * Full-screen per-device menu: the device menu rows of r_devsettingdialogview over a dimmed
 * backdrop whose id is root. Taps on the backdrop and on the rows go to the host's listener
 * (DeviceFragmentPage dismisses the dialog for root); cancel closes it.
 */
public class MainSettingDialog extends Dialog {

    public MainSettingDialog(Context context, View.OnClickListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lu_main_setting_dialog);
        ViewGroup content = (ViewGroup) findViewById(R.id.lu_main_setting_content);
        LayoutInflater.from(context).inflate(R.layout.r_devsettingdialogview, content, true);
        findViewById(R.id.root).setOnClickListener(listener);
        findViewById(R.id.modify_camera_layout).setOnClickListener(listener);
        findViewById(R.id.delete_camera_layout).setOnClickListener(listener);
        findViewById(R.id.config_wifi_layout).setOnClickListener(listener);
        findViewById(R.id.more_camera_setting_layout).setOnClickListener(listener);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
