package object.p2pipcam.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

/**
 * Message boxes built the same way as the inline dialogs of the screens: a translucent dialog with
 * the shared OK (r_okdialogview) or OK/Cancel-with-checkbox (r_okcanceleditpwddialogview) content.
 */
public class MessageDialog {

    public static void showCustomMessageOKNoTitle(Context context, int msgResId) {
        if (context == null) {
            return;
        }
        showCustomMessageOKNoTitle(context, context.getString(msgResId));
    }

    /**
     * A message and an OK button that closes the box. Nothing is shown without a live context.
     */
    public static void showCustomMessageOKNoTitle(Context context, String message) {
        if (!canShow(context)) {
            return;
        }
        final Dialog lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lDialog.setContentView(R.layout.r_okdialogview);
        lDialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);
        TextView messageView = (TextView) lDialog.findViewById(R.id.dialog_message);
        messageView.setText(message);
        Button ok = (Button) lDialog.findViewById(R.id.ok);
        ok.setText(R.string.str_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * A message with a checkbox (text checkTextResId, first state checked) and OK/Cancel. The
     * checkbox reports through onCheck; each button closes the box and then calls its listener.
     */
    public static void showCustomMessage(Context context, int msgResId, boolean checked, int checkTextResId,
                                         CompoundButton.OnCheckedChangeListener onCheck,
                                         final View.OnClickListener onOk, final View.OnClickListener onCancel) {
        if (!canShow(context)) {
            return;
        }
        final Dialog lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);
        lDialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);
        TextView message = (TextView) lDialog.findViewById(R.id.dialog_message);
        message.setText(msgResId);

        lDialog.findViewById(R.id.new_pwd_et).setVisibility(View.GONE);
        lDialog.findViewById(R.id.new_pwd_confirm_et).setVisibility(View.GONE);
        lDialog.findViewById(R.id.old_pwd_et).setVisibility(View.GONE);

        CheckBox cb = (CheckBox) lDialog.findViewById(R.id.dev_show_passwd_cb);
        cb.setText(checkTextResId);
        cb.setChecked(checked);
        cb.setOnCheckedChangeListener(onCheck);

        Button ok = (Button) lDialog.findViewById(R.id.ok);
        ok.setText(R.string.str_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lDialog.dismiss();
                if (onOk != null) {
                    onOk.onClick(v);
                }
            }
        });
        Button cancel = (Button) lDialog.findViewById(R.id.cancel);
        cancel.setText(R.string.str_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lDialog.dismiss();
                if (onCancel != null) {
                    onCancel.onClick(v);
                }
            }
        });
        lDialog.show();
    }

    private static boolean canShow(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return false;
        }
        return true;
    }
}
