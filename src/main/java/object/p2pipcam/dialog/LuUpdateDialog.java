package object.p2pipcam.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

import org.json.JSONObject;

/**
 * Tells the user that a newer app version is out. Update opens the app's store page; Cancel
 * closes the prompt.
 */
public class LuUpdateDialog extends Dialog {

    public LuUpdateDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context m_context;
        private JSONObject mUpdateJson;

        /**
         * updateJson is the server's update description; its "ver" is the new version. mode is
         * the caller's check mode (2 = checked on request); the prompt is the same for each.
         */
        public Builder(Context context, JSONObject updateJson, int mode) {
            this.m_context = context;
            this.mUpdateJson = updateJson;
        }

        public LuUpdateDialog create() {
            final LuUpdateDialog dialog = new LuUpdateDialog(m_context, R.style.MyDialogStyle);
            View layout = LayoutInflater.from(m_context).inflate(R.layout.lu_update_dialog, null);

            String ver = mUpdateJson == null ? "" : mUpdateJson.optString("ver", "");
            ((TextView) layout.findViewById(R.id.lu_update_title)).setText(m_context.getString(R.string.lu_update_new_version, ver));

            layout.findViewById(R.id.lu_update_cancel_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            layout.findViewById(R.id.lu_update_ok_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    openStorePage();
                }
            });
            dialog.setContentView(layout);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        private void openStorePage() {
            String pkg = m_context.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                m_context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No store app: the store's web page instead.
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    m_context.startActivity(web);
                } catch (ActivityNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
