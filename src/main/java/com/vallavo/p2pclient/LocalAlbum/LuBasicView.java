package com.vallavo.p2pclient.LocalAlbum;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Base of the compound views that inflate their own layout into themselves (attachToRoot true)
 * and look their children up with findViewById.
 */
public class LuBasicView extends RelativeLayout {

    public LuBasicView(Context context) {
        super(context);
    }

    public LuBasicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LuBasicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
