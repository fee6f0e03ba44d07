/*
 * Shows a set of alarm-log photos as swipeable, zoomable pages, and lets the user share or delete
 * the photo on screen. The photo list comes from the object BridgeService.mSelf holds for sharing,
 * and the start page comes from the launching Intent. That same list is handed to
 * TouchImageAdapter, so removing an entry here is what the pager counts next. A delete removes the
 * row through DatabaseUtil, records the bean in NoticeFragmentPage.didDeleteList and then drops it
 * from the list. Turning to landscape hides the toolbar, bottom bar and status-bar strip; back or
 * portrait restores them.
 */
package com.vallavo.p2pclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.vallavo.p2pclient.fragment.NoticeFragmentPage;

import java.util.ArrayList;

import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.customComponent.ExtendedViewPager;
import object.p2pipcam.customComponent.TouchImageView;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuUtil;

public class AlarmLogDetailsActivity extends BaseActivity implements View.OnClickListener {
    private ExtendedViewPager view_pager;
    private TouchImageAdapter mAdapter;
    ImageButton back;
    private Button share;
    private Button delete;
    private TextView no_log;
    private Button sum;
    private String did;
    private int position;

    private ArrayList<AlarmLogBean> arrayList;
    private RelativeLayout relativeLayout1;
    private LinearLayout del_bottom_layout;
    /**
     * True only while the landscape full-screen layout is shown; onBackPressed uses it to restore
     * the portrait layout instead of closing.
     */
    private boolean isFullSCreen = false;
    private View view;
    /**
     * Runs the delayed switch back to sensor orientation posted by onBackPressed.
     */
    Handler mScreenHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initview, because initview reads arrayList.size() for the counter label.
        getDataFromOther();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alarm_log_details);

        LuUtil.translucentStatusBar(this, true);

        initview();
        // Comes after initview because it needs view_pager to be already found.
        showAlarmPhoto();
    }

    private static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        // Looks up the platform "status_bar_height" dimension by name in the "android" package and
        // returns it in whole pixels.
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        int height = resources.getDimensionPixelOffset(resourceId);
        Log.e("TAG", resourceId + " -> " + height);
        return height;
    }

    private void getDataFromOther() {
        Intent data = getIntent();
        if (data != null) {
            did = data.getStringExtra("mUUID");
            position = data.getIntExtra("position", 0);
            // The list is taken by reference from the bridge service, not copied, so deletes made
            // here change that same list.
            arrayList = (ArrayList<AlarmLogBean>) BridgeService.mSelf.getShareObject();
        }
    }

    private void showAlarmPhoto() {

        mAdapter = new TouchImageAdapter(AlarmLogDetailsActivity.this, arrayList);


        view_pager.setAdapter(mAdapter);
        // Uses a 10x1 bitmap, created with all pixels transparent, as the gap drawable between
        // pages.
        view_pager.setPageMarginDrawable(new BitmapDrawable(getApplicationContext().getResources(), Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888)));
        view_pager.setCurrentItem(position);
        view_pager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Scales pages by distance from the centre: factor = 0.5*||position|-1| + 0.5. At
                // position 0 this gives 1 (full size), at ±1 it gives 0.5, and at 0.5 it gives
                // 0.5*0.5 + 0.5 = 0.75.
                float scaleFactor = 0.5f;
                float a = 1 - scaleFactor;
                float b = Math.abs(Math.abs(position) - 1);

                float factor = a * b + scaleFactor;
                page.setScaleX(factor);
                page.setScaleY(factor);
            }
        });
    }

    private void initview() {
        view_pager = findViewById(R.id.view_pager);
        back = findViewById(R.id.back_btn);
        share = findViewById(R.id.share);
        delete = findViewById(R.id.delete);
        sum = findViewById(R.id.sum);
        no_log = findViewById(R.id.no_log);
        TextView edname = findViewById(R.id.tv_camera_setting);
        edname.setText(R.string.move_alarm);
        del_bottom_layout = findViewById(R.id.del_bottom_layout);
        relativeLayout1 = findViewById(R.id.relativeLayout1);
        view = findViewById(R.id.status_bar_bg);
        // Label text is the list size, then "/", then the 1-based current page, e.g. "5/1" for
        // five photos on the first page.
        sum.setText(arrayList.size() + "/" + (view_pager.getCurrentItem() + 1));
        view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int index) {
                sum.setText(arrayList.size() + "/" + (index + 1));
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        back.setOnClickListener(this);
        share.setOnClickListener(this);
        delete.setOnClickListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape switches to a full-screen window and hides the title bar, bottom action bar
        // and status-bar background view.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //当设备横向显示的时候将actionbar和状态栏隐藏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            del_bottom_layout.setVisibility(View.GONE);
            relativeLayout1.setVisibility(View.GONE);
            view.setVisibility(View.GONE);

            // Re-selects the current page so the pager stays on the same photo while the layouts
            // around it change.
            view_pager.setCurrentItem(view_pager.getCurrentItem());

            isFullSCreen = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait undoes the landscape state: it clears FLAG_FULLSCREEN and
            // FLAG_LAYOUT_NO_LIMITS, then shows the hidden bars again.
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &=
                    (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            del_bottom_layout.setVisibility(View.VISIBLE);
            relativeLayout1.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);

            view_pager.setCurrentItem(view_pager.getCurrentItem());

            isFullSCreen = false;
        }

    }

    @Override
    public void onBackPressed() {
        if (isFullSCreen) {
            // Forces portrait so the user leaves full screen. After 1000 ms it goes back to sensor
            // orientation, so turning the device still works afterwards.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mScreenHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 1000);
            // Restores the portrait layout here directly, the same way onConfigurationChanged
            // does, so it does not wait for the orientation callback.
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &=
                    (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            del_bottom_layout.setVisibility(View.VISIBLE);
            relativeLayout1.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);

            view_pager.setCurrentItem(view_pager.getCurrentItem());

            isFullSCreen = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                this.finish();

                break;
            case R.id.share:

                sharepics(this);

                break;
            case R.id.delete:
                showDeletDialog();
                break;
        }
    }

    private void sharepics(Context context) {

        // Shares only the photo on screen. The local list shadows the field and holds that one
        // file path.
        int position = view_pager.getCurrentItem();
        AlarmLogBean bean = arrayList.get(position);
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(bean.picLocalPath);
        LuUtil.shareImages(context, arrayList, "");

    }

    private void showDeletDialog() {
        // Full-screen translucent dialog with no title, used for the delete confirmation.
        final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = lDialog.getWindow();
        // With a translucent status bar the dialog draws under it. A view of status-bar height in
        // the top-bar colour is added to the decor view to fill that band.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup winContent = (ViewGroup) window.getDecorView();
        View v = new View(this);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this)));
        v.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        winContent.addView(v);

        lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
        Button ok = (Button) lDialog.findViewById(R.id.ok);
        TextView tvtitile = lDialog.findViewById(R.id.dialog_message);
        tvtitile.setText(R.string.operation_delete_confirm_message);
        ok.setText(R.string.str_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Deletes from the database first, then records the bean for the notice page, then
                // removes it from the shared list. The index comes from the current page before
                // the adapter is notified.
                DatabaseUtil databaseUtil = new DatabaseUtil(AlarmLogDetailsActivity.this);
                databaseUtil.open();
                AlarmLogBean alarmLogBean = arrayList.get(view_pager.getCurrentItem());
                databaseUtil.deleteMessages(alarmLogBean);
                databaseUtil.close();
                NoticeFragmentPage.didDeleteList.add(alarmLogBean);
                arrayList.remove(view_pager.getCurrentItem());

                // Rebuilds the pages through the adapter override, so the pager shows the
                // shortened list.
                mAdapter.notifyDataSetChanged();

                sum.setText(arrayList.size() + "/" + (view_pager.getCurrentItem() + 1));

                // When the last photo is gone, the pager and bottom bar are hidden, the "no log"
                // text is shown and the label reads "0/0".
                if (arrayList.size() < 0 || arrayList.size() == 0) {

                    Log.i("arr", arrayList.size() + "");
                    no_log.setVisibility(View.VISIBLE);
                    view_pager.setVisibility(View.GONE);
                    sum.setText(arrayList.size() + "/0");
                    del_bottom_layout.setVisibility(View.GONE);

                }
                lDialog.dismiss();
            }
        });
        Button cancel = (Button) lDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Pager adapter that decodes each photo from its local file into a zoomable TouchImageView.
     */
    static class TouchImageAdapter extends PagerAdapter {
        private Context context;
        private ArrayList<AlarmLogBean> list;

        public TouchImageAdapter(Context context, ArrayList<AlarmLogBean> arrayList) {
            this.context = context;
            this.list = arrayList;
        }

        /**
         * How many more getItemPosition calls will answer POSITION_NONE after
         * notifyDataSetChanged. It counts down to zero.
         */
        private int mChildCount = 0;

        /**
         * The number of pages currently instantiated and not yet destroyed.
         */
        private int mLiveCount = 0;

        /**
         * Stores the number of live pages so the next getItemPosition() calls can force each
         * existing page to be recreated.
         */
        @Override
        public void notifyDataSetChanged() {
            mChildCount = mLiveCount;
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Each call while the count is positive uses up one, and its page is reported as gone
            // so ViewPager destroys it and makes it again. After that the base class decides.
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            // Reads the list shared with the activity, so deletes made there change the page
            // count.
            return list.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Counts the page as live before decoding, so it is counted even when the decode
            // returns null.
            mLiveCount++;
            // Decodes the whole file at full size. If BitmapFactory cannot read the path, no view
            // is added and null is returned.
            Bitmap bmp = BitmapFactory.decodeFile(list.get(position).picLocalPath);
            if (bmp == null)
                return null;
            TouchImageView imageView = new TouchImageView(container.getContext());
            imageView.setImageBitmap(bmp);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);//添加到container
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is the view itself, as returned by instantiateItem.
            return arg0 == arg1;
        }

        // 当要删除一个position的时候，就会调用此函数
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Keeps mLiveCount equal to the number of pages still attached, which
            // notifyDataSetChanged copies.
            mLiveCount--;
            container.removeView((View) object);

        }
    }

}
