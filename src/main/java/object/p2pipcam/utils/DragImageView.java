package object.p2pipcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Image view for software-decoded video (YjLiveStreamVideoView.mVideoViewSoft).
 */
public class DragImageView extends ImageView {

    public DragImageView(Context context) {
        super(context);
    }

    /**
     * May be called from any thread; the picture is set on the UI thread.
     */
    public void setImage(final Bitmap bmp) {
        post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(bmp);
            }
        });
    }
}
