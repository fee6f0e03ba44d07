/*
 * Wraps a LuRockerView joystick, inflated from yj_view_lu_ptz_control, and turns its events into
 * LuPTZControlViewCallback calls. Up and down become codes 8 and 4. Each direction event first
 * reports the previous code as stopped and then reports the new code as started. Release reports
 * the last code as stopped. Every rocker move passes the rocker's pulley distance to onMove, and
 * press and release swap the rocker background image.
 */
package com.ixsavo.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.vallavo.p2pclient.LocalAlbum.LuBasicView;
import com.vallavo.p2pclient.R;

public class YjPTZControlView   extends LuBasicView implements View.OnClickListener{

    private Context m_context = null;

    private ImageView bgImgView;

    private boolean isLandscape = false;
    public YjPTZControlView(Context context) {
        super(context);
        Init(context);
    }

    public YjPTZControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);

        Init(context);
    }

    public YjPTZControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
        Init(context);
    }

    public YjPTZControlView(Context context,boolean isLandscape) {
        super(context);
        this.isLandscape = isLandscape;
        Init(context);
    }

    LuRockerView rockerView;
    /**
     * Every constructor ends here; this binds the rocker and attaches shakeListener, which all
     * callbacks come from.
     */
    private void Init(Context context){
        m_context = context;
        LayoutInflater.from(context).inflate(R.layout.yj_view_lu_ptz_control, this, true);
        rockerView = (LuRockerView) this.findViewById(R.id.rocker_view);
        rockerView.setCallBackMode(LuRockerView
                .CallBackMode.CALL_BACK_MODE_STATE_CHANGE);
        rockerView.setOnShakeListener(LuRockerView.DirectionMode
                .DIRECTION_4_ROTATE_45, shakeListener);
    }

    /**综合滚轮滚动距离*/
    public int getPulleyDistance(){
        int moveDistanceY=rockerView.getPulleyDistance();
        return moveDistanceY;
    }

    /**控制界面的回调协议*/
    public interface LuPTZControlViewCallback{
        /**
         * 准备开始PTZ
         * @param isMoveding 是否还在持续移动
         * */
        void willStartPTZ(boolean isMoveding,int direction);
        void onMove(int disTime);
    };
   /**
    * Stays null until setInterface is called; every call checks it, so events are dropped while no
    * callback is set.
    */
   private LuPTZControlViewCallback  mInterface= null;
    public void setInterface(LuPTZControlViewCallback anInterface) {
        this.mInterface = anInterface;
    }



    final LuRockerView.OnShakeListener shakeListener = new LuRockerView.OnShakeListener() {
        // Starts at 0, so the first direction event reports willStartPTZ(false, 0) before any real
        // code.
        private int lastDirect = 0;
        @Override
        public void onStart() {
            rockerView.setRockerBackground(getResources().getDrawable(R.mipmap.yj_ic_pulley_operate_press));
        }

        @Override
        public void direction(LuRockerView.Direction direction) {
            // Runs for every direction. Left and right, for example, send only this stop call and
            // leave lastDirect as it was.
            if(mInterface!=null) {
                mInterface.willStartPTZ(false,lastDirect);
            }
            // 8：向上，4：向下
            if (direction == LuRockerView.Direction.DIRECTION_UP) {
                lastDirect = 8;
                Log.e("TAG","摇杆up");
                if(mInterface!=null) {
                    mInterface.willStartPTZ(true,8);
                }

            } else if (direction == LuRockerView.Direction.DIRECTION_DOWN) {
                lastDirect=4;
                Log.e("TAG","摇杆down");
                if(mInterface!=null) {
                    mInterface.willStartPTZ(true,4);
                }

            }
        }

        @Override
        public void onFinish() {
            rockerView.setRockerBackground(getResources().getDrawable(R.mipmap.yj_ic_pulley_operate));
            // On release the last up or down code is reported as stopped. lastDirect is not reset,
            // so the next gesture again opens with a stop for it.
            if(mInterface!=null) {
                mInterface.willStartPTZ(false,lastDirect);
            }
        }

        @Override
        public void onMove() {
           // Reads the current distance from the rocker instead of taking it from the event.
           int moveDistanceY =rockerView.getPulleyDistance();
            if(mInterface!=null) {
                mInterface.onMove(moveDistanceY);
            }
        }
    };

    @Override
    public void onClick(View v) {

    }

    private void initAttrs(Context context, AttributeSet attrs) {

    }


}
