/*
 * A generic RecyclerView adapter that leaves layout setup, binding and clicks to an
 * OnRecyclerViewCallBack. It runs in one of two modes. In single-layout mode a layout id other
 * than -1 serves as both view type and layout, and the row count is mDataSize. In list mode each
 * BasicRecyclerDataModel's itemType picks a layout through the ItemType map. ViewHolder caches
 * child views by id and sends clicks on the root, and on any child registered with
 * setClickListener, to the callback with the row position.
 */
package com.vallavo.p2pclient.Playback;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * 封装的 RecyclerViewAdapter
 */
public class BasicRecyclerViewAdapter extends RecyclerView.Adapter<BasicRecyclerViewAdapter.ViewHolder> {

    /**
     * 更新页面 回调接口
     */
    public interface OnRecyclerViewCallBack {
        /**
         * 初始化 item布局
         */
        void initHolder(ViewHolder holder, int viewType);

        /**
         * 更新item布局
         */
        void updateHolder(int position, ViewHolder holder);

        /**
         * 监听view的点击事件
         */
        void RecyclerOnClickListener(int position, View view);
    }

    private ArrayList<BasicRecyclerDataModel> mDatas = new ArrayList<>();

    // 根据 viewType 获取布局 id
    public int getLayoutId(int viewType) {
        // In single-layout mode the view type is the layout resource id itself, so it is returned
        // as is.
        if (mOnlyLayoutId == viewType) {
            return viewType;
        }
        // In list mode the layout comes from the map keyed by item type; the cast unboxes the
        // value, so every item type used in the list needs an entry.
        return (int) ItemType.getItemType().get(viewType);
    }

    private OnRecyclerViewCallBack mInterface;

    /**
     *  只需要添加一个item 类型时
     */
    private int mDataSize;
    /**
     * -1 selects list mode; any other value makes getItemViewType and getItemCount ignore mDatas.
     */
    private int mOnlyLayoutId = -1;

    /**
     * For example, (5, someLayout) shows five rows, all inflated from someLayout, with the
     * callback supplying their content by position.
     */
    public BasicRecyclerViewAdapter(int childSize, int onlyLayoutId) {
        super();
        mDataSize = childSize;
        mOnlyLayoutId = onlyLayoutId;
    }

    /**
     * 一般adapter
     */
    public BasicRecyclerViewAdapter(ArrayList<BasicRecyclerDataModel> lists) {
        super();
        // The caller's list is kept by reference, so later edits to it show up only after
        // updaterAdapter or a notify call.
        this.mDatas = lists;
    }

    @Override
    public int getItemViewType(int position) {
        if (mOnlyLayoutId != -1)
            return mOnlyLayoutId;
        BasicRecyclerDataModel obj = mDatas.get(position);
        return obj.getItemType();
    }

    /**
     * Only the row count changes, and only single-layout mode reads it; notifyDataSetChanged
     * rebinds every visible row.
     */
    public void updaterOnlyAdapter(int mDataSize){
        this.mDataSize = mDataSize;
        notifyDataSetChanged();
    }

    public void updaterAdapter(ArrayList<BasicRecyclerDataModel> lists){
        this.mDatas = lists;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (mOnlyLayoutId != -1)
            return mDataSize;

        return mDatas.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with the parent but attachToRoot false applies the parent's layout params and
        // lets RecyclerView attach the view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(getLayoutId(i), viewGroup, false);
        ViewHolder holder = new ViewHolder(view);
        // Call setInterface before the first layout: initHolder runs once per created holder, so
        // one-time setup such as setClickListener belongs there, while updateHolder runs on every
        // bind.
        if (mInterface != null) {
            mInterface.initHolder(holder, i);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        if (mInterface != null) {
            mInterface.updateHolder(i, viewHolder);
        }
    }

    /**
     * 设置接口
     */
    public void setInterface(OnRecyclerViewCallBack mInterface) {
        this.mInterface = mInterface;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * item 根 view 及 view 缓存
         **/
        private View mItemView;
        /**
         * Keyed by view resource id, so each id is looked up in the row tree at most once while it
         * is found.
         */
        private SparseArray<View> mViews;

        public ViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            mViews = new SparseArray<>();
            mItemView.setOnClickListener(this);
        }

        /**
         * 通过id 获取view
         *
         * @param viewId view中资源id
         * @param <T>    view类型
         * @return 具体view 对象
         */
        @SuppressWarnings("unchecked")
        public <T extends View> T getView(int viewId) {
            View view = mViews.get(viewId);
            // A missing id stores null, so later calls for it search the tree again.
            if (view == null) {
                view = mItemView.findViewById(viewId);
                mViews.put(viewId, view);
            }
            // The unchecked cast moves the type check to the caller's assignment; a wrong target
            // type throws ClassCastException there.
            return (T) view;
        }

        /**
         * 设置 view 的 tag
         */
        public void setTag(int viewId, Object object) {
            View view = getView(viewId);
            view.setTag(object);
        }

        public void setText(int viewId, String text) {
            TextView textView = getView(viewId);
            textView.setText(text);
        }


        public void setEdit(int viewId, String text) {
            EditText editText = getView(viewId);
            editText.setText(text);
        }

        public void setImageResource(int viewId, int resId) {
            ImageView imageView = getView(viewId);
            imageView.setImageResource(resId);
        }

        public void setRelativeRadius(int viewId, int resId) {
            RelativeLayout layout = (RelativeLayout) getView(viewId);
            layout.setBackgroundResource(resId);
        }

        /**
         * 设置 view 是否被选中
         */
        public void setViewSelected(int viewId, boolean isSelected){
            // Any exception, including a view that isn't in this row, is swallowed, so the call
            // silently does nothing.
            try {
                View view = getView(viewId);
                view.setSelected(isSelected);
            }catch (Exception e){
            }
        }

        public void setRadioBtnChecked(int viewId, boolean isChecked) {
            RadioButton button = getView(viewId);
            button.setChecked(isChecked);
        }

        public void setSwitchChecked(int viewId, boolean isChecked) {
            Switch button = getView(viewId);
            button.setChecked(isChecked);
        }

        /**
         * 设置visibility
         */
        public void setViewVisibility(int viewId, int visibility) {
            View view = getView(viewId);
            // -1 is the model's unset value and leaves the current visibility as is.
            if (visibility != -1){
                view.setVisibility(visibility);
            }
        }
        /**
         * 设置 View 点击事件
         */
        public void setClickListener(int viewId) {
            // This bypasses the cache; the child then shares onClick with the root, and the
            // callback can tell them apart by the view passed in.
            View view = mItemView.findViewById(viewId);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mInterface != null) {
                // getLayoutPosition gives the row as laid out in the latest pass, which is the
                // position the user tapped.
                mInterface.RecyclerOnClickListener(getLayoutPosition(), v);
            }
        }
    }
}
