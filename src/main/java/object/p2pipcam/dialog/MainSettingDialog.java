package object.p2pipcam.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * The per-device menu dialog of the device list.
 */
public class MainSettingDialog extends Dialog {

    public MainSettingDialog(Context context) {
        super(context);
    }
}
