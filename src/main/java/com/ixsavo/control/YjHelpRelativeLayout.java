/*
 * Provides a help overlay that pages through two help fragments in a pager, with a radio group
 * acting as the page indicator. The constructor inflates the layout and builds the fragment list
 * for the current orientation. setFragmentManager must then be called to create the pager adapter,
 * which reads pages back through the adapter callbacks. Page changes and radio checks are mirrored
 * both ways. Tapping the acknowledge text hides the overlay and rewinds it to the first page.
 */
package com.ixsavo.control;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.vallavo.p2pclient.LocalAlbum.LuViewPager;
import com.vallavo.p2pclient.R;

import java.util.ArrayList;

import object.p2pipcam.adapter.LuFragmentPagerAdapter;

public class YjHelpRelativeLayout extends RelativeLayout implements View.OnClickListener, LuFragmentPagerAdapter.LuFragmentPagerAdapterCallback, ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener{

    private View view;
    private RadioButton rb_help_one,rb_help_two;
    private TextView tv_know;
    private LuViewPager vp_help;
    private ArrayList<Fragment> arrayList;
    private RadioGroup rg_help;
    /**
     * These values are passed to YjHelpOneFragment as page numbers, so they must match its
     * constants.
     */
    public final static int helpFragmentOne_portrait = 1;
    public final static int helpFragmentOne_landscape = 2;
    public final static int helpFragmentTwo_portrait = 3;
    public final static int helpFragmentTwo_landscape = 4;
    public YjHelpRelativeLayout(Context context) {
        this(context,null);
    }

    public YjHelpRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a root and attachToRoot set to true, inflate returns the root, so view is this
        // layout itself, and hiding it hides the whole overlay.
        view = LayoutInflater.from(context).inflate(R.layout.yj_view_help, this,true);
        rb_help_one = view.findViewById(R.id.rb_help_one);
        rb_help_two = view.findViewById(R.id.rb_help_two);
        tv_know = view.findViewById(R.id.tv_know);
        rg_help = view.findViewById(R.id.rg_help);
        rg_help.setOnCheckedChangeListener(this);
        tv_know.setOnClickListener(this);
        arrayList = new ArrayList<>();
        // Orientation is read only once, at construction. Any value other than landscape or
        // portrait leaves the list empty, so the pager gets zero pages.
        int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            arrayList.add(new YjHelpOneFragment(helpFragmentOne_landscape));
            arrayList.add(new YjHelpOneFragment(helpFragmentTwo_landscape));
        }else   if(orientation == Configuration.ORIENTATION_PORTRAIT){
            arrayList.add(new YjHelpOneFragment(helpFragmentOne_portrait));
            arrayList.add(new YjHelpOneFragment(helpFragmentTwo_portrait));
        }

    }

    /**
     * 为ViewPager绑定帮助页面
     *
     * @param fragmentManager
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        // The adapter asks this object for its pages through willGetItem and willGetCount,
        // registered on the next line.
        LuFragmentPagerAdapter luFragmentPagerAdapter = new LuFragmentPagerAdapter(
                fragmentManager, 1);
        luFragmentPagerAdapter.setInterface(this);
        // vp_help is assigned only here, while onClick and onCheckedChanged use it. This method
        // therefore has to run before the user can tap or switch pages.
        vp_help = (LuViewPager) findViewById(R.id.vp_help);
        vp_help.setAdapter(luFragmentPagerAdapter);
        vp_help.setCurrentItem(0);
        vp_help.addOnPageChangeListener(this);
    }
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_know){
            view.setVisibility(GONE);
            // Rewinding means the next time the overlay is shown it starts on page one. The
            // resulting page change also re-checks rb_help_one.
            vp_help.setCurrentItem(0);
        }
    }

    @Override
    public Fragment willGetItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public int willGetCount() {
        // Returns 0 when the list is null rather than failing.
        int size = arrayList == null ? 0 : arrayList.size();
        return size;
    }

    @Override
    public void willInstantiateItem(Object object, int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // For example, swiping to page 1 checks rb_help_two. That fires onCheckedChanged, which
        // asks for page 1, the page already showing.
        switch (position) {
            case 0:
                rg_help.check(R.id.rb_help_one);
                break;
            case 1:
                rg_help.check(R.id.rb_help_two);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // i is the id of the newly checked button, which is mapped back to its page index.
        switch (i) {
            case R.id.rb_help_one:
                vp_help.setCurrentItem(0);
                break;
            case R.id.rb_help_two:
                vp_help.setCurrentItem(1);
                break;
            default:
                break;
        }
    }
}
