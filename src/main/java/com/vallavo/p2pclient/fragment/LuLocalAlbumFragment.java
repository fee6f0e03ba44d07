package com.vallavo.p2pclient.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.LocalAlbum.LuAlbumActionBar;
import com.vallavo.p2pclient.LocalAlbum.LuAlbumToolView;
import com.vallavo.p2pclient.R;
import com.xujiaji.happybubble.BubbleDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import object.p2pipcam.adapter.ListViewItems.LuCenterTextItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.customComponent.ExtendedViewPager;
import object.p2pipcam.customComponent.TouchImageView;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.FzFragment;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;

/**
 * Album tab: the snapshots and recordings saved on the phone for one device, from the media table
 * (types "picture" and "video"). The action bar's segment switches between pictures and
 * recordings; a picture opens in a zoomable viewer, a recording in the phone's video player. In
 * edit mode the selected files are shared (pictures) or deleted, file and database row.
 */
public class LuLocalAlbumFragment extends FzFragment implements LuAlbumActionBar.LuAlbumActionBarCallback, LuAlbumToolView.LuAlbumToolViewCallback {
    private final String TAG = "LuLocalAlbumFragment";
    private Context m_context;
    private View mView;
    private GridView mGridView;
    private TextView tvNoFile;
    private AlbumAdapter mAdapter;
    private LuAlbumActionBar mAlbumActionBar = null;
    private LuAlbumToolView mToolview = null;
    private TextView mDevidTextview;
    private BubbleDialog mBubbleDialog;
    private BroadcastReceiver mMediaChangeReceiver = null;

    /*Connect device filter*/
    private CameraParamsBean mDevice;
    /**
     * Segment of the action bar: 0 pictures, 1 recordings.
     */
    private int mSegmentIndex = 0;
    private ArrayList<AlbumFile> dataArr = new ArrayList<>();

    /**
     * One row of the media table.
     */
    static class AlbumFile {
        String did;
        String filePath;
        String dateStr;
        boolean isVideo;
    }

    public LuLocalAlbumFragment() {

    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        m_context = getActivity();

        // Snapshots and recordings made on other screens announce themselves with this broadcast.
        mMediaChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String cameraid = intent.getStringExtra("cameraid");
                Log.d(TAG, "camera_media_change " + cameraid);
                if (mView == null) return;
                if (mDevice == null || cameraid == null || cameraid.equals(mDevice.getDid())) {
                    selectDevice(mDevice == null ? cameraid : mDevice.getDid());
                }
            }
        };
        IntentFilter filter = new IntentFilter("camera_media_change");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            m_context.registerReceiver(mMediaChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_context.registerReceiver(mMediaChangeReceiver, filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {

        // As on the message tab, the view is kept and reused; the device is reselected and the
        // files reloaded on every call.
        if (this.mView == null) {
            mView = paramLayoutInflater.inflate(R.layout.lu_local_album_fragment, paramViewGroup, false);
            findView(mView);
        }
        selectDevice(LuDefaultSetting.getLastDevFileOperateDevid(m_context));
        return mView;
    }

    private void findView(View view) {
        mAlbumActionBar = view.findViewById(R.id.navigation_view);
        mAlbumActionBar.setInterface(this);
        mAlbumActionBar.showBackBtn(false);
        mAlbumActionBar.setNormalTitle(getString(R.string.record_and_picture_list));
        mAlbumActionBar.setSegmentTitles(getString(R.string.cloud_save_pic), getString(R.string.lu_album_segment_video));

        mToolview = view.findViewById(R.id.toolview);
        mToolview.setVisibility(View.GONE);
        mToolview.setInterface(this);
        mToolview.setToolViewType(LuAlbumToolView.LuToolViewType_picture);

        mDevidTextview = (TextView) view.findViewById(R.id.filter_devid_tv);
        tvNoFile = (TextView) view.findViewById(R.id.no_file);
        mGridView = (GridView) view.findViewById(R.id.album_gridview);
        mAdapter = new AlbumAdapter(m_context);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mAdapter.isEditing) {
                    mAdapter.toggle(position);
                    return;
                }
                AlbumFile file = mAdapter.getItem(position);
                if (!new File(file.filePath).exists()) {
                    Toast.makeText(m_context, getString(R.string.lu_album_file_missing), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (file.isVideo) {
                    playVideo(file);
                } else {
                    showPictures(position);
                }
            }
        });

        view.findViewById(R.id.filter_devid_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (initBubbleDialog(view) == true) {
                    mBubbleDialog.show();
                }
            }
        });
    }

    /**
     * A null or unknown id falls back to the first camera, as on the message tab, and the choice
     * is saved for both tabs.
     */
    private void selectDevice(String did) {

        if (did != null)
            mDevice = BridgeService.mSelf.getCamera(did);
        if (mDevice == null) {
            if (BridgeService.mSelf.getCameraList().size() > 0) {
                mDevice = BridgeService.mSelf.getCameraList().get(0);
            }
        }
        if (mDevice == null) {
            LuDefaultSetting.setLastDevFileOperateDevid(m_context, null);
            mDevidTextview.setText(getString(R.string.lu_album_filter_all));
        } else {
            LuDefaultSetting.setLastDevFileOperateDevid(m_context, mDevice.getDid());
            mDevidTextview.setText(mDevice.getName());
        }
        refreshAlbumData();
    }

    /**
     * Reloads the files of the selected device and segment, newest first.
     */
    private void refreshAlbumData() {
        dataArr.clear();
        if (mDevice != null) {
            boolean isVideo = mSegmentIndex == 1;
            DatabaseUtil dbUtil = new DatabaseUtil(m_context);
            dbUtil.open();
            Cursor cursor = isVideo ? dbUtil.queryAllVideo(mDevice.getDid()) : dbUtil.queryAllPicture(mDevice.getDid());
            if (cursor != null) {
                int pathIndex = cursor.getColumnIndex("filepath");
                int dateIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) {
                    AlbumFile file = new AlbumFile();
                    file.did = mDevice.getDid();
                    file.filePath = cursor.getString(pathIndex);
                    file.dateStr = cursor.getString(dateIndex);
                    file.isVideo = isVideo;
                    dataArr.add(file);
                }
                cursor.close();
            }
            dbUtil.close();
        }
        // The stored dates come in several forms ("yyyy-MM-dd_HH_mm_ss", "yyyy-MM-dd HH:mm:ss");
        // their digits alone sort by time.
        Collections.sort(dataArr, new Comparator<AlbumFile>() {
            @Override
            public int compare(AlbumFile a, AlbumFile b) {
                return digitsOf(b.dateStr).compareTo(digitsOf(a.dateStr));
            }
        });

        if (dataArr.size() > 0) {
            mGridView.setVisibility(View.VISIBLE);
            tvNoFile.setVisibility(View.GONE);
        } else {
            mGridView.setVisibility(View.GONE);
            tvNoFile.setVisibility(View.VISIBLE);
            // With nothing left to show, edit mode is turned off so the toolbar does not stay open.
            willEnterEditMode(false);
        }
        mAdapter.setData(dataArr);
    }

    private static String digitsOf(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private void playVideo(AlbumFile file) {
        // The app has no player of its own for the recordings on the phone; the phone's player
        // gets the file.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(LuUtil.getShareUri(m_context, new File(file.filePath)), "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(m_context, getString(R.string.lu_album_open_video_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Full-screen pager of the listed pictures, opened at position.
     */
    private void showPictures(int position) {
        final ArrayList<AlbumFile> pictures = new ArrayList<>(dataArr);
        final Dialog dialog = new Dialog(m_context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.lu_album_picture_viewer);
        final TextView countTextView = (TextView) dialog.findViewById(R.id.lu_album_viewer_count_tv);
        ExtendedViewPager pager = (ExtendedViewPager) dialog.findViewById(R.id.lu_album_viewer_pager);
        pager.setAdapter(new PictureAdapter(pictures));
        pager.setCurrentItem(position);
        countTextView.setText((position + 1) + "/" + pictures.size());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                countTextView.setText((index + 1) + "/" + pictures.size());
            }
        });
        dialog.findViewById(R.id.lu_album_viewer_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private boolean initBubbleDialog(View view) {

        if (BridgeService.mSelf.getCameraList().size() == 0) {
            return false;
        }

        View root = LayoutInflater.from(this.getActivity()).inflate(R.layout.dialog_device_sel, null);
        ListView deviceListView = (ListView) root.findViewById(R.id.device_sel_lv);

        final List<LuSettingItem> itemList = new ArrayList<>();
        for (CameraParamsBean model : BridgeService.mSelf.getCameraList()) {
            itemList.add(new LuSettingItem(4, model.did, true));
        }

        LuSettingAdapter adapter = new LuSettingAdapter(this.getActivity());
        adapter.setInterface(new LuSettingAdapter.LuSettingAdapterCallback() {
            @Override
            public Object createHolder(int row, View cell) {
                if (itemList.get(row).celltype == 4) {
                    return new LuCenterTextItemViewHolde(cell);
                }
                return null;
            }

            @Override
            public void updateHolder(int row, Object aHolder) {
                if (aHolder == null) return;
                LuSettingItem item = itemList.get(row);
                if (item == null) return;

                CameraParamsBean model = BridgeService.mSelf.getCamera(item.cellid);
                LuCenterTextItemViewHolde holder = (LuCenterTextItemViewHolde) aHolder;
                holder.showBottomLint(item.bHasBottomLine);
                holder.titleTextView.setText(model.getName());
            }
        });
        deviceListView.setAdapter(adapter);
        adapter.setDataList(itemList);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mBubbleDialog.dismiss();
                willEnterEditMode(false);
                selectDevice(itemList.get(position).cellid);
            }
        });
        int with = mView.getWidth();
        with = (int) (with * 4.2 / 9.0);
        int height = (int) (with * 1.2);

        mBubbleDialog = new BubbleDialog(this.getActivity())
                .setBubbleContentView(root)
                .setClickedView(view)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground()
                .setLayout(with, height, 0).calBar(true);
        return true;
    }

    @Override
    public void willEnterEditMode(boolean isEdit) {
        if (isEdit == mAlbumActionBar.isEdit()) return;
        mAlbumActionBar.setEdit(isEdit);
        mAdapter.setEditing(isEdit);
        mToolview.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        mToolview.setEnabled(true);
    }

    @Override
    public void willSelectAll(boolean isAll) {
        mAdapter.selectAll(isAll);
        mAlbumActionBar.setSelectAll(isAll);
        mToolview.setEnabled(true);
    }

    @Override
    public void willReturnBack() {

    }

    @Override
    public void willSelectSegmentIndex(int index) {
        if (index == mSegmentIndex) return;
        willEnterEditMode(false);
        mSegmentIndex = index;
        mToolview.setToolViewType(index == 1 ? LuAlbumToolView.LuToolViewType_video : LuAlbumToolView.LuToolViewType_picture);
        refreshAlbumData();
    }

    @Override
    public void willShareFiles() {
        ArrayList<AlbumFile> retList = mAdapter.selectedData();
        if (retList.size() == 0) {
            Toast.makeText(m_context, getString(R.string.str_select_one_notice), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        for (AlbumFile file : retList) {
            paths.add(file.filePath);
        }
        LuUtil.shareImages(m_context, paths, "");
    }

    @Override
    public void willSaveFiles() {

    }

    @Override
    public void willDeleteFiles() {
        final ArrayList<AlbumFile> retList = mAdapter.selectedData();
        if (retList.size() == 0) {
            Toast.makeText(m_context, getString(R.string.str_select_one_notice), Toast.LENGTH_SHORT).show();
            return;
        }
        LuUtil.showConfirmDialog(m_context, getString(R.string.str_notice), getString(R.string.operation_delete_confirm_message), new LuUtil.LuConfirmDialogInterface() {
            @Override
            public void didClickedOK() {

                DatabaseUtil dbUtil = new DatabaseUtil(m_context);
                dbUtil.open();
                for (AlbumFile file : retList) {
                    new File(file.filePath).delete();
                    dbUtil.deleteVideoOrPic(file.did, file.filePath);
                }
                dbUtil.close();
                // The device's picture and recording counts are read again from the table.
                if (mDevice != null) {
                    mDevice.updateCameraInfo(true);
                }
                mAlbumActionBar.setSelectAll(false);
                refreshAlbumData();
                Toast.makeText(m_context, getString(R.string.str_operate_delete_success), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaChangeReceiver != null) {
            m_context.unregisterReceiver(mMediaChangeReceiver);
            mMediaChangeReceiver = null;
        }
    }

    /**
     * Decodes the picture at path scaled down so that its longer side is about maxSide pixels.
     */
    private static Bitmap decodeScaled(String path, int maxSide) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int side = Math.max(opts.outWidth, opts.outHeight);
        if (side <= 0) return null;
        int sample = 1;
        while (side / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Grid of the album files. In edit mode each cell shows a selection mark and a tap toggles it.
     */
    static class AlbumAdapter extends BaseAdapter {
        private final LayoutInflater listContainer;
        private ArrayList<AlbumFile> mDataList = new ArrayList<>();
        private Set<String> mSelectedPaths = new HashSet<>();
        private LruCache<String, Bitmap> mThumbCache = new LruCache<>(60);
        boolean isEditing = false;

        AlbumAdapter(Context context) {
            listContainer = LayoutInflater.from(context);
        }

        /**
         * Replaces the cells with a copy of list; selected files that are gone are unselected.
         */
        void setData(ArrayList<AlbumFile> list) {
            mDataList = new ArrayList<>(list);
            Set<String> shown = new HashSet<>();
            for (AlbumFile file : mDataList) {
                shown.add(file.filePath);
            }
            mSelectedPaths.retainAll(shown);
            notifyDataSetChanged();
        }

        /**
         * Leaving edit mode clears the selection.
         */
        void setEditing(boolean editing) {
            isEditing = editing;
            if (!editing) {
                mSelectedPaths.clear();
            }
            notifyDataSetChanged();
        }

        void selectAll(boolean isAll) {
            mSelectedPaths.clear();
            if (isAll) {
                for (AlbumFile file : mDataList) {
                    mSelectedPaths.add(file.filePath);
                }
            }
            notifyDataSetChanged();
        }

        void toggle(int position) {
            String path = mDataList.get(position).filePath;
            if (!mSelectedPaths.remove(path)) {
                mSelectedPaths.add(path);
            }
            notifyDataSetChanged();
        }

        /**
         * Selected files in grid order.
         */
        ArrayList<AlbumFile> selectedData() {
            ArrayList<AlbumFile> ret = new ArrayList<>();
            for (AlbumFile file : mDataList) {
                if (mSelectedPaths.contains(file.filePath)) {
                    ret.add(file);
                }
            }
            return ret;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public AlbumFile getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = listContainer.inflate(R.layout.lu_album_grid_item, parent, false);
            }
            ImageView picImageView = (ImageView) convertView.findViewById(R.id.lu_album_item_iv);
            ImageView videoImageView = (ImageView) convertView.findViewById(R.id.lu_album_item_video_iv);
            ImageView selectImageView = (ImageView) convertView.findViewById(R.id.lu_album_item_select_iv);
            TextView timeTextView = (TextView) convertView.findViewById(R.id.lu_album_item_time_tv);

            AlbumFile file = mDataList.get(position);
            timeTextView.setText(file.dateStr);
            videoImageView.setVisibility(file.isVideo ? View.VISIBLE : View.GONE);
            Bitmap thumb = file.isVideo ? null : loadThumb(file.filePath);
            if (thumb != null) {
                picImageView.setImageBitmap(thumb);
            } else if (file.isVideo) {
                picImageView.setImageDrawable(null);
            } else {
                picImageView.setImageResource(R.drawable.lu_album_no_pic);
            }
            if (isEditing) {
                selectImageView.setVisibility(View.VISIBLE);
                selectImageView.setImageResource(mSelectedPaths.contains(file.filePath) ? R.drawable.dev_choose_pressed : R.drawable.dev_choose_normal);
            } else {
                selectImageView.setVisibility(View.GONE);
            }
            return convertView;
        }

        private Bitmap loadThumb(String path) {
            Bitmap bmp = mThumbCache.get(path);
            if (bmp == null && new File(path).exists()) {
                bmp = decodeScaled(path, 256);
                if (bmp != null) {
                    mThumbCache.put(path, bmp);
                }
            }
            return bmp;
        }
    }

    /**
     * Pages of the picture viewer, each a zoomable picture.
     */
    static class PictureAdapter extends PagerAdapter {
        private final ArrayList<AlbumFile> list;

        PictureAdapter(ArrayList<AlbumFile> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TouchImageView imageView = new TouchImageView(container.getContext());
            Bitmap bmp = decodeScaled(list.get(position).filePath, 2048);
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
            } else {
                imageView.setImageResource(R.drawable.lu_album_no_pic);
            }
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
