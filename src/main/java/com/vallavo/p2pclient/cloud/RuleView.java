/*
 * Draws a horizontal one-day timeline: recorded segments as colored bars, tick marks, time labels
 * and a fixed center line. Placement comes from the public fields offset (pixels; minute zero of
 * the day sits at mViewWidth / 2 + offset), hSpace (pixels per tick) and minutesPerSpace (minutes
 * per tick). Each onDraw first caches the canvas and view size in initData. doDraw then paints the
 * record bars passed to setRecordInfoArr, labels every 30th tick, and draws ticks either from the
 * center (isScale) or from the day start. It draws the center and border lines last.
 */
package com.vallavo.p2pclient.cloud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.utils.ScreenUtils;

public class RuleView extends View {

	private Paint mPaint;
	private static final String _line_color = "#969696";
	private static final float _line_width = 2;
	/**
	 * Number of ticks between labeled major lines; with minutesPerSpace 24 that span is 30 × 24 =
	 * 720 minutes.
	 */
	private static final float _max_line_base_space_num = 30;
	private static final float _middle_line_base_space_num = 5;

	/**
	 * Base heights for a 1280-pixel-tall screen, rescaled in the constructor.
	 */
	private float _min_line_height = 14;
	private float _middle_line_height = 19;
	private float _max_line_height = 25;
	private float _day_line_height = 40;

	/**
	 * Pixel gap between ticks; at the initial 5, one day of 1440 / 24 = 60 ticks is 300 px wide.
	 */
	public float hSpace = _middle_line_base_space_num;
	/**
	 * Horizontal shift in pixels; a negative value moves later times of the day toward the center
	 * line.
	 */
	public float offset = 0;

	public boolean isScale = false;
	public int offsetIndex = 0;
	public int mViewHeight;
	public int mViewWidth;

	public int minutesPerSpace = 24;

	private List<LuCloudTimeInfoModel> recordInfoArr = new ArrayList<LuCloudTimeInfoModel>();
	
	private Canvas mCanvas;
	private int screenHeight;
	
	public static final int _minutes_for_one_day = 24 * 60;

	private Paint m_clearPaint;
	private int m_middleLineResource;
	private int m_RuleDegResource;
	
	public RuleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		screenHeight = ScreenUtils.getScreenHeight(context);
		
		// Scales to screen height, e.g. on a 1920-pixel-tall screen the 14 px minor tick becomes
		// 21 px.
		_min_line_height = _min_line_height * screenHeight / 1280f;
		_middle_line_height = _middle_line_height * screenHeight / 1280f;
		_max_line_height = _max_line_height * screenHeight / 1280f;
		_day_line_height = _day_line_height * screenHeight / 1280f;
		
		m_clearPaint = new Paint();
		m_clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
		
		m_middleLineResource = getResources().getColor(R.color.theamcolor);
		m_RuleDegResource = getResources().getColor(R.color.ruler_line_view);
	}

	/**
	 * 设置录像信息
	 */
	public void setRecordInfoArr(List<LuCloudTimeInfoModel> infoArr) {
		// The list is stored by reference; a null list would throw in the next draw's for-each
		// loop.
		this.recordInfoArr = infoArr;
		invalidate();
	}

	//清除画布
	private void clearView(Canvas canvas){
		canvas.drawPaint(m_clearPaint);
	}
	
	private void initData(Canvas canvas) {
		
		// doDraw and its helpers draw through this cached canvas and mPaint, so they only work
		// after this has run in the same onDraw pass.
		this.mCanvas = canvas;
		
		if (mPaint == null) {
			mPaint = new Paint();
		}

		if (mViewHeight != getHeight() || mViewWidth != getWidth()) {
			mViewHeight = getHeight();
			mViewWidth = getWidth();
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Order matters: record bars are painted first, then labels and ticks, and the center line
		// last so it stays on top.
		clearView(canvas);
		initData(canvas);
		doDraw();
		super.onDraw(canvas);
	}

	public void doDraw() {
		float space = _max_line_base_space_num;
		// Ticks across the view plus 50 extra; only every 30th index draws a label.
		int screenCount = (int) ((mViewWidth / hSpace) + 50);
		int count = screenCount;

		// 填充录像状态时间数据
		fillRecordStateInfo();

		for (int index = 0; index < count; index++) {

			if ((index % space == 0)) { // 最高线
				mPaint.setColor(Color.parseColor(_line_color));
				mPaint.setStrokeWidth(_line_width);
				// 绘制时间
				drawScrollTimeText(index);
			} 

		}

		if (isScale) {
			drawSplitLineFromCenter();
		} else {
			drawSplitLineFromBaseLine();
		}
		drawCenterBaseLine();
	}
	
	/**
	 * 填充录像状态时间数据
	 */
	private void fillRecordStateInfo(){
		// Despite its name this is pixels per second: with hSpace 5 and minutesPerSpace 24 it is 5
		// / 1440, so 86400 seconds span 300 px.
		float minuteWidth = hSpace / (minutesPerSpace * 60);// 每秒宽度
		for(LuCloudTimeInfoModel recordTimeInfo:recordInfoArr){
			float timeStartX = (offset + ((float)recordTimeInfo.startSecond * minuteWidth) + mViewWidth / 2);// 开始画录像的x点坐标
			int endSecond = recordTimeInfo.endSecond;
			// An end past 86400 or before the start is clamped to the end of the day.
			if (recordTimeInfo.endSecond > 86400 || recordTimeInfo.startSecond > recordTimeInfo.endSecond) {
				endSecond = 86400;
			}
			float timeWidth = ((float)(endSecond - recordTimeInfo.startSecond) * minuteWidth);
			//过滤不在可视区域的录像
			if(timeStartX +timeWidth < 0 ||timeStartX>mViewWidth){
				continue;
			}
			if(recordTimeInfo.recType == 1){
				mPaint.setColor(Color.parseColor("#FFFF00"));
			}else if (recordTimeInfo.recType == 3){
				mPaint.setColor(Color.parseColor("#FF0000"));
			}else{
				mPaint.setColor(Color.parseColor("#00FF00"));
			}
			// The bar is widened by 2 px on each side and spans the full view height.
			float left = timeStartX - 2;
			float top = 0;
			float right = timeStartX +	timeWidth + 2;
			float bottom = top + mViewHeight;
			mCanvas.drawRect(left, top, right, bottom, mPaint);
		
		}
	}
	
	private String drawScrollTimeText(int index) {
		String tmpTime = "";

		mPaint.getFontMetricsInt();

		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(18 * screenHeight / 1280);
		mPaint.setColor(Color.parseColor(_line_color));

		float war = hSpace * _max_line_base_space_num;// 整点间距
		float newOffset = Math.abs(offset) - mViewWidth / 2;// 起始位置中线位置偏移量
		int flagNum = (int) (newOffset / war);// 一屏幕内第一个整点

		// Trace with mViewWidth 600, hSpace 5, offset -200: war is 150, newOffset -100, flagNum 0
		// then -1, position -50; index 0 gives "12:00" at -50, which the range check skips, index
		// 30 gives "00:00" at 100 (the day start) and index 60 gives "12:00" at 250.
		float position;
		if (offset < 0) {
			// 左
			flagNum--;
			position = flagNum * war - newOffset;
		} else {
			// 右
			position = newOffset + mViewWidth - flagNum * war;

		}
		if (offset >= 0) {
			// 右

			tmpTime = timeStringFromIndex(0, -(flagNum+ index/ (int) _max_line_base_space_num));
			position = position - (index) * hSpace ;
		} else {
			// 左
			position = position + (index) * hSpace ;
			tmpTime = timeStringFromIndex(0, (flagNum+ index/ (int) _max_line_base_space_num));
		}
		// 超出可视区域时段的刻度不显示
		if (position < mViewWidth / 2 + offset || Math.abs(offset) + position > (mViewWidth / 2) + ((_minutes_for_one_day / minutesPerSpace) * hSpace) + 10 )/* 偏移量右侧时刻过多了 */{
			return tmpTime;
		}

		if (tmpTime.equals("00:00") && Math.abs(offset) > mViewWidth / 2) {
			tmpTime = "24:00";
		}

		Rect tmpTimeRect = new Rect();
		mPaint.getTextBounds(tmpTime, 0, 0, tmpTimeRect);
		mCanvas.drawText(tmpTime, position - tmpTimeRect.width() / 2, mViewHeight - _middle_line_height - 20,
				mPaint);

		// Day boundaries also get a tallest-height tick rising from the bottom edge.
		if (tmpTime.equals("00:00") || tmpTime.equals("24:00")) {
			mPaint.setColor(Color.parseColor(_line_color));
			mCanvas.drawLine(position - 2, mViewHeight, position - 2, mViewHeight - _max_line_height, mPaint);
		}

		return tmpTime;
	}

	private String timeStringFromIndex(int initIndex, int targetIndex) {

		// Adding a full day before the remainder, plus the negative fix below, keeps the result in
		// 0..1439; e.g. targetIndex -1 with minutesPerSpace 24 gives 1440 - 720 = 720, "12:00".
		int index = (_minutes_for_one_day + initIndex + targetIndex * (int) _max_line_base_space_num
				* minutesPerSpace) % _minutes_for_one_day;
		if (index < 0) {
			index += _minutes_for_one_day;
		}
		int hour = index / 60 % 60;
		int minus = index % 60;

		return String.format("%02d:%02d", hour, minus);
	}

	private void drawSplitLineFromCenter() {
		int delta_index = (int) (mViewWidth / hSpace);
		int count = delta_index;
		// 中线的水平位置
		int baseStartMinute = mViewWidth / 2;

		// offsetIndex is split into whole ticks (flagNum) and a fraction of a tick (linePercent)
		// that shifts every tick away from the center line.
		int flagNum = offsetIndex / minutesPerSpace;
		int percent = offsetIndex % minutesPerSpace;
		float linePercent = (float) Math.abs(percent);
		linePercent = linePercent / (float) minutesPerSpace;

		for (int index = 0; index < count; index++) {

			float rightPosition = baseStartMinute + (index + (linePercent > 0 && offset < 0 ? 1 - linePercent : linePercent)) * hSpace;
			float leftPosition = baseStartMinute - (index + linePercent) * hSpace;

			float position = (_minutes_for_one_day / minutesPerSpace) * hSpace;
			// 右边的刻度在可视区域内
			if (Math.abs(offset) + rightPosition <= position + mViewWidth / 2) {
				int tmpCurMinute = index + flagNum + (offsetIndex > 0 && Math.abs(offsetIndex) % minutesPerSpace != 0 ? 1 : 0);
				// Tick height: multiples of 30 get the tallest line, multiples of 5 the middle
				// one, all others the shortest.
				float top = (tmpCurMinute % _max_line_base_space_num == 0) ? _max_line_height
						: (tmpCurMinute % _middle_line_base_space_num == 0) ? _middle_line_height : _min_line_height;
				// Right-side ticks are drawn from both the top and the bottom edge; left-side
				// ticks only from the bottom.
				mCanvas.drawLine(rightPosition, 0, rightPosition, top, mPaint);
				mCanvas.drawLine(rightPosition, mViewHeight,
						rightPosition, mViewHeight - (tmpCurMinute % _max_line_base_space_num == 0 ? _max_line_height : tmpCurMinute % _middle_line_base_space_num == 0 ? _middle_line_height : _min_line_height),
						mPaint);
			}

			// 左边的刻度在可视区域内，在偏移量的时刻时间之内
			if (Math.abs(offset)/60 + leftPosition <= mViewWidth/2) {
				int tmpCurMinute = (int) (index + (_max_line_base_space_num - flagNum)
						+ (offsetIndex < 0 && Math.abs(offsetIndex) % minutesPerSpace != 0 ? 1 : 0));
				mCanvas.drawLine(leftPosition, mViewHeight,
						leftPosition,
						mViewHeight - (tmpCurMinute % _max_line_base_space_num == 0 ? _max_line_height
								: tmpCurMinute % _middle_line_base_space_num == 0 ? _middle_line_height
										: _min_line_height),
						mPaint);
			}

		}
	}

	/**
	 * 从基准线绘制两边的刻度
	 */
	private void drawSplitLineFromBaseLine() {
		int delta_index = (int) (mViewWidth / hSpace) + 50;
		int count = delta_index;

		// 水平起始位置
		int outBaseStartX = mViewWidth / 2;// 根据外部设置的offset获取的基准线位置
		// x position of minute zero of the day.
		float baseStartX = outBaseStartX + offset;// 真实基准线水平位置
		// 以整点间隔时刻对应的水平距离
		float space = _max_line_base_space_num;
		float hSapceFor1Hour = hSpace * space;

		// 根据基准线位置获取新的起始位置(第一条分割线)

		int flagNum = (int) (baseStartX / mViewWidth);
		// When the day start lies off either side of the view, it is moved toward the visible area
		// in steps based on the width of 30 ticks (hSapceFor1Hour), so the tick loop starts near
		// the screen.
		if (baseStartX > mViewWidth) {// 从可视区域的右侧开始画线
			float mod = baseStartX - mViewWidth;
			if (mod == 0) {
				baseStartX = 0;
			} else {
				if (mod > hSapceFor1Hour) {// 第一条分割线在右侧支点右方
					mod -= (int) (mod / hSapceFor1Hour) * hSapceFor1Hour;
					baseStartX = mViewWidth - (hSapceFor1Hour - mod);
					float extraDeltaW = baseStartX
							- (int) (baseStartX / hSapceFor1Hour) * hSapceFor1Hour;
					if (extraDeltaW < hSapceFor1Hour) {
						baseStartX = extraDeltaW - hSapceFor1Hour;
					}
				} else {// 第一条分割线在左侧支点右方
					baseStartX = mViewWidth - (hSapceFor1Hour - mod)
							/ (baseStartX > mViewWidth * 2 ? 2 : 1);
					float extraDeltaW = baseStartX
							- (int) (baseStartX / hSapceFor1Hour) * hSapceFor1Hour;
					if (extraDeltaW < hSapceFor1Hour) {
						baseStartX = extraDeltaW - hSapceFor1Hour;
					}
				}
			}
		} else if (baseStartX < 0) {// 从可视区域的左侧开始画线
			int multNum = Math.abs(flagNum);
			float mod = baseStartX;
			if (mod == 0) {
				baseStartX = mViewWidth;
			} else {
				if (Math.abs(mod) > hSapceFor1Hour) {
					baseStartX = mod + (int) (Math.abs(mod) / hSapceFor1Hour) * hSapceFor1Hour
							+ hSapceFor1Hour;
				} else {
					baseStartX = (mod + hSapceFor1Hour) / (multNum >= 1 ? 2 : 1);
				}
				baseStartX = mViewWidth - baseStartX;
				float extraDeltaW = baseStartX
						- (int) (baseStartX / hSapceFor1Hour) * hSapceFor1Hour;
				if (extraDeltaW < hSapceFor1Hour) {
					baseStartX = mViewWidth + hSapceFor1Hour - extraDeltaW;
				}
			}
		}

		// Trace with mViewWidth 600, hSpace 5, offset -200: baseStartX is 100 and needs no shift;
		// right ticks pass while 200 + rightPosition ≤ 600, i.e. index 0 to 60, one day of 60
		// ticks, with the tallest lines at 0, 30 and 60.
		for (int index = 0; index < count; index++) {
			// 右边的的刻度
			float rightPosition = baseStartX + index * hSpace;
			float leftPosition = baseStartX - index * hSpace;

			float position = (_minutes_for_one_day / minutesPerSpace) * hSpace;
			// 右边的刻度在可视区域内，在偏移量的时刻时间之内
			if (baseStartX < mViewWidth &&
					Math.abs(offset) + rightPosition <= position + mViewWidth / 2) {
				mCanvas.drawLine(rightPosition, mViewHeight,
						rightPosition,
						mViewHeight - (index % _max_line_base_space_num == 0 ? _max_line_height
								: index % _middle_line_base_space_num == 0 ? _middle_line_height
										: _min_line_height),
						mPaint);
			}

			// 左边的刻度
			float offSecond = -(((_minutes_for_one_day / minutesPerSpace * hSpace) - mViewWidth / 2));

			// offSecond is the offset at which the day end sits at the view's right edge; left
			// ticks also need offset below -mViewWidth / 2 and a position left of baseStartX.
			boolean isLeft = (offset >= offSecond || (hSpace * index > (baseStartX - mViewWidth + offSecond - offset))) ;
			boolean isRigth = (offset < -mViewWidth / 2 && leftPosition < baseStartX);

			// 左边的刻度在可视区域内，在偏移量的时刻时间之内
			if (isRigth && isLeft) {
				mCanvas.drawLine(leftPosition, mViewHeight,
						leftPosition,
						mViewHeight - (index % _max_line_base_space_num == 0 ? _max_line_height
								: index % _middle_line_base_space_num == 0 ? _middle_line_height
										: _min_line_height),
						mPaint);
			}

		}
	}

	/**
	 * 绘制时刻轴的中线支点线及上下边界线
	 */
	private void drawCenterBaseLine() {
		// 中线支点
		mPaint.setColor(m_middleLineResource);
		mPaint.setStrokeWidth(_line_width);
		// Center line in the theme color, drawn over the bars and ticks painted before it.
		mCanvas.drawLine(mViewWidth / 2, 0, mViewWidth / 2, mViewHeight, mPaint);
		mCanvas.save();
		// 顶部和底部边界线
		mPaint.setColor(m_RuleDegResource);
		mPaint.setStrokeWidth(_line_width);
		mCanvas.drawLine(0, 0, mViewWidth, 0, mPaint);
		mCanvas.drawLine(0, mViewHeight, mViewWidth, mViewHeight, mPaint);
		mCanvas.save();
	}

}
