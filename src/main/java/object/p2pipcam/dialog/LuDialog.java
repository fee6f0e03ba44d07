package object.p2pipcam.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

/**
 * The app-wide loading overlay shown around network calls. One dialog at most is showing; a new
 * showLoading replaces it, and close() from any screen takes it away. Use on the UI thread.
 */
public class LuDialog {

    private static LuDialog mSelf = null;

    private Dialog mLoadingDialog = null;

    private LuDialog() {
    }

    public static synchronized LuDialog getInstance() {
        if (mSelf == null) {
            mSelf = new LuDialog();
        }
        return mSelf;
    }

    /**
     * A null message shows the spinner alone. Nothing is shown for an activity that is finishing.
     */
    public void showLoading(Context context, String message) {
        close();
        if (context == null) {
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
        View layout = LayoutInflater.from(context).inflate(R.layout.lu_loading_dialog, null);
        TextView messageTextView = (TextView) layout.findViewById(R.id.lu_loading_message);
        if (message == null || message.length() == 0) {
            messageTextView.setVisibility(View.GONE);
        } else {
            messageTextView.setText(message);
        }
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
            mLoadingDialog = dialog;
        } catch (Exception e) {
            // The window of the activity is already gone.
            e.printStackTrace();
        }
    }

    /**
     * Safe to call when nothing is showing, and more than once.
     */
    public void close() {
        if (mLoadingDialog == null) {
            return;
        }
        try {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        } catch (Exception e) {
            // The activity that owned the dialog has been destroyed.
            e.printStackTrace();
        }
        mLoadingDialog = null;
    }
}
