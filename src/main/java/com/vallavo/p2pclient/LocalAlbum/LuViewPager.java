package com.vallavo.p2pclient.LocalAlbum;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the guide and album pages.
 */
public class LuViewPager extends ViewPager {

    public LuViewPager(Context context) {
        super(context);
    }

    public LuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
