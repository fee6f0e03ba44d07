/*
 * Builds a centered, cancelable dialog that shows a price and lets the user pick one pay type from
 * alipay, weixin and paypal rows. Builder.create inflates the layout and registers the Builder
 * itself as the click listener of each row. onClick then records the choice in mPaytype and
 * re-marks the rows so that only the chosen one is selected. The static BridgeService.paytype
 * decides whether any rows are shown.
 */
package com.vallavo.p2pclient.cloud;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

public class LuSelectPayTypeDialog extends Dialog {

	public LuSelectPayTypeDialog(Context context) {
		super(context);
		// Aligns the window to the right at construction; create() later sets the window gravity
		// to center, which replaces this for dialogs built through the Builder.
		WindowManager.LayoutParams para =  this.getWindow().getAttributes();
		  para.gravity = Gravity.RIGHT;
	}

	public LuSelectPayTypeDialog(Context context, int theme) {
		super(context, theme);
		WindowManager.LayoutParams para =  this.getWindow().getAttributes();
		  para.gravity = Gravity.RIGHT;
	}
	
	
	
	public interface LuSelectPayTypeDialogCallback{
		public void willPayWithType(int paytype);
	}

	public static class Builder implements View.OnClickListener{
		private Context m_context;
		private String mPrice = "";
		private LinearLayout mAlipayLayout = null;
		private LinearLayout mWeixinLayout = null;
		private LinearLayout mPaypalLayout = null;
		private ImageButton mAlipayCheckBtn = null;
		private ImageButton mWeixinCheckBtn = null;
		private ImageButton mPaypalCheckBtn = null;
		/**
		 * The chosen pay type, one of the LuPayType_ constants; it starts at alipay, so that row
		 * is marked selected when the dialog first appears.
		 */
		private int mPaytype = LuPayType_alipay;
		private LuSelectPayTypeDialogCallback mInterface = null;

		public Builder(Context context) {
			this.m_context = context;
		}

		/**
		 * The price is shown as given in the price text view; with the one-argument constructor it
		 * stays empty and the callback stays null.
		 */
		public Builder(Context context, String price , LuSelectPayTypeDialogCallback mInterface ) {
			this.m_context = context;
			this.mInterface = mInterface;
			this.mPrice = price;
		}

		public LuSelectPayTypeDialog create() {
			LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final LuSelectPayTypeDialog dialog = new LuSelectPayTypeDialog(m_context, R.style.MyDialogStyle);
			// inflate the dialog layout
			View layout = inflater.inflate(R.layout.view_lu_check_result_dialog_view, null);
			TextView price_textview =  ((TextView) layout.findViewById(R.id.price_textview));
			price_textview.setText(mPrice);
			
			
			// These fields are set only here, so onClick depends on create() having run; the click
			// listeners are attached below, which keeps onClick from seeing null layouts.
			mAlipayLayout = (LinearLayout) layout.findViewById(R.id.alipay_layout);
			mWeixinLayout = (LinearLayout) layout.findViewById(R.id.weixin_layout);
			mPaypalLayout = (LinearLayout) layout.findViewById(R.id.paypal_layout);	

			// 支付方式为3时隐藏全部支付方式按钮
			if (BridgeService.paytype == 3){
				mAlipayLayout.setVisibility(View.GONE);
				mWeixinLayout.setVisibility(View.GONE);
				mPaypalLayout.setVisibility(View.GONE);	
				
			}else {
				mAlipayLayout.setOnClickListener(this);
				mWeixinLayout.setOnClickListener(this);
				mPaypalLayout.setOnClickListener(this);
				// mark the selected pay type
				mAlipayLayout.setSelected( mPaytype == LuPayType_alipay );
				mWeixinLayout.setSelected( mPaytype == LuPayType_weixin);
				mPaypalLayout.setSelected( mPaytype == LuPayType_paypal);

				// The paypal row is wired and marked like the others but then hidden, leaving only
				// alipay and weixin selectable.
				mPaypalLayout.setVisibility(View.GONE);
			}

			
			// set the cancel button
			layout.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// add a content view
			dialog.addContentView(layout, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
			dialog.setContentView(layout);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			// set window params
			Window window = dialog.getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// Replaces the right gravity set in the dialog constructor.
			window.setGravity(Gravity.CENTER);
			window.setAttributes(params);
			return dialog;
		}


		@Override
		public void onClick(View v) {
			// Any other view leaves mPaytype unchanged; the three setSelected calls then mark
			// exactly one row, e.g. clicking the weixin row sets mPaytype to 2 and only that row
			// is selected.
			if (v == mAlipayLayout ){
				mPaytype = LuPayType_alipay ;
			}else if (v == mWeixinLayout ){
				mPaytype = LuPayType_weixin ;
			}else if (v == mPaypalLayout ){
				mPaytype = LuPayType_paypal ;
			}
			
			mAlipayLayout.setSelected( mPaytype == LuPayType_alipay );
			mWeixinLayout.setSelected( mPaytype == LuPayType_weixin );
			mPaypalLayout.setSelected( mPaytype == LuPayType_paypal );

		}

        public Builder setContentView(View v) {
			return this;
		}

	}
	
	
	/**
	 * Pay type codes; the Builder never sets the apple code 4.
	 */
	public static final int LuPayType_alipay = 1;
	public static final int LuPayType_weixin = 2;
	public static final int LuPayType_paypal = 3;
    public static final int LuPayType_apple = 4;// 苹果支付
	
}
