/*
 * Shows a settings list of a separator row and one push-notification switch row. onCreate builds
 * the adapter in initView, fills the two rows in reloadData, then asks BridgeService.mSelf in the
 * background whether push is on and redraws the list. The adapter calls createHolder and
 * updateHolder for each row. Tapping the switch asks the service for the opposite state and, on a
 * 200 result, stores it in isOpenedPush and redraws. isOpenedPush is the state that the background
 * calls and the row drawing share.
 */
package com.vallavo.p2pclient.More;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.ListViewItems.LuSwitcherItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.utils.LuUtil;

public class AppGeneralSettingActivity extends BaseActivity implements LuSettingAdapter.LuSettingAdapterCallback{

	/**
	 * Row ids; the push id also keys mTitleMap and serves as a case label in updateHolder, so it
	 * must stay a final field with a literal value.
	 */
	private final String g_push_state_cell = "g_push_state_cell";
	private final String g_general_split_cell = "g_general_split_cell";



	private final String TAG = "AppGeneralSettingActivity";

	private Context mContext = null;
	private LuSettingAdapter mListAdapter = null;
	private ListView mListView = null;
	private List<LuSettingItem> mDataList = new ArrayList<>();
	private Map<String, String> mTitleMap = new HashMap<>();

	/**
	 * Starts false, so the switch shows off until the check in onCreate returns; it is written by
	 * that check's background thread and by toggle results, and read when rows are drawn.
	 */
	private boolean isOpenedPush = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_app_general_setting);
		LuUtil.translucentStatusBar(this,true);

		// initView must come first: it creates mListAdapter, which reloadData hands the row list
		// to, and fills mTitleMap, which updateHolder reads.
		initView();

		reloadData();

		// The returned Integer is always null and unused; the task runs checkPushState off the UI
		// thread and then redraws the rows so the switch shows the fetched state.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				isOpenedPush = BridgeService.mSelf.checkPushState();
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				mListAdapter.notifyDataSetChanged();
			}
		}.execute();
	}

	private void initView() {
		TextView titleTextView = (TextView)findViewById(R.id.tv_camera_setting);
		titleTextView.setText(R.string.mine_setting);
		View v = findViewById(R.id.back_btn);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mListView = (ListView)findViewById(R.id.listview);
		mListAdapter = new LuSettingAdapter(mContext);
		mListAdapter.setInterface(this);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		initTitleMap();
	}

	public void initTitleMap() {
		mTitleMap.put(g_push_state_cell,getString(R.string.mine_setting_push));
	}

	public void reloadData() {
		synchronized (mDataList) {
			mDataList.clear();
			// 1: 分隔行, 2: 开关行
			mDataList.add(new LuSettingItem(1,g_general_split_cell,false));
			// Only this row gets a holder from createHolder; the separator row's holder is null.
			mDataList.add(new LuSettingItem(2,g_push_state_cell,false));
			mListAdapter.setDataList(mDataList);
		}
	}

	@Override
	public Object createHolder(int position,View baseView) {
		// Type 2 gets a switch holder with its tap listener attached here, once per holder; type 1
		// and any other type get null.
		LuSettingItem item = mDataList.get(position);
		int type = item.celltype;
		switch (type) {
			case 2: {
				LuSwitcherItemViewHolde holde = new LuSwitcherItemViewHolde(baseView);

				holde.setSwitcherOnClicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final boolean wantOpen = !isOpenedPush;
						new AsyncTask<Void, Void, Integer>() {
							@Override
							protected Integer doInBackground(Void... params) {
								// This asks for the opposite of the state at tap time. The local flag
								// takes the requested state only on a 200 result, so after a failed
								// call the refresh still shows the old state.
								return BridgeService.mSelf.setPushState(wantOpen);
							}

							@Override
							protected void onPostExecute(Integer result) {
								super.onPostExecute(result);
								if(result == 200){
									isOpenedPush = wantOpen;
									mListAdapter.notifyDataSetChanged();
								}
							}
						}.execute();
					}
				});

				return holde;
			}
			default:
				break;
		}
		return null;
	}

	@Override
	public void updateHolder(int position, Object holder) {
		// Null holders, which createHolder returns for the separator row, are skipped, so the cast
		// below only meets switch holders.
		if(null == holder) return;
		LuSettingItem item = mDataList.get(position);
		if(null == item) return;

		String cellidStr = item.cellid;

		LuSwitcherItemViewHolde tmp = (LuSwitcherItemViewHolde) holder;
		// Detail text is cleared first so that a row without a case in the switch below shows
		// none; only the push row sets it again.
		tmp.detailTextView.setText("");
		tmp.showBottomLint(item.bHasBottomLine);
		tmp.titleTextView.setText(mTitleMap.get(item.cellid));
		switch (cellidStr) {
			case g_push_state_cell: {
				tmp.detailTextView.setText(getString(R.string.mine_setting_push_tip1));
				tmp.openSwitcher(isOpenedPush);
			}
			break;
		}
	}

	public void itemClickedAction(int position) {
		LuSettingItem item = mDataList.get(position);
		if(null == item) return;
		String cellid = item.cellid;
		switch (cellid) {
		}


	}

}
