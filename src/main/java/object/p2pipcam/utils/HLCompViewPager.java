package object.p2pipcam.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Page switcher of the main screen.
 */
public class HLCompViewPager extends ViewPager {

    public HLCompViewPager(Context context) {
        super(context);
    }

    public HLCompViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
