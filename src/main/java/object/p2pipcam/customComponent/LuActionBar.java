package object.p2pipcam.customComponent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

/**
 * Title bar of a screen: back button, title and an optional text button on the right. The back
 * button calls willReturnBack; the right button calls willEnterEditMode(true), the same callback
 * names as the album bar's.
 */
public class LuActionBar extends RelativeLayout {

    public interface LuActionBarCallback {
        void willReturnBack();

        void willEnterEditMode(boolean isEdit);
    }

    private TextView mTitleTextView;
    private TextView mRightBtn;
    private LuActionBarCallback mInterface = null;

    public LuActionBar(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.lu_action_bar, this, true);
        mTitleTextView = (TextView) findViewById(R.id.lu_action_bar_title);
        mRightBtn = (TextView) findViewById(R.id.lu_action_bar_right_btn);
        findViewById(R.id.lu_action_bar_back_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) {
                    mInterface.willReturnBack();
                }
            }
        });
        mRightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) {
                    mInterface.willEnterEditMode(true);
                }
            }
        });
    }

    public void setInterface(LuActionBarCallback callback) {
        mInterface = callback;
    }

    public void setNormalTitle(String title) {
        mTitleTextView.setText(title);
    }

    /**
     * The right button shows only once it has a text.
     */
    public void setNormalRightBtnText(String text) {
        mRightBtn.setText(text);
        mRightBtn.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
