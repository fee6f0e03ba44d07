package com.ixsavo.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vallavo.p2pclient.R;

/**
 * Rocker: a knob that follows the finger inside a round area and springs back to the centre on
 * release. It reports the start and end of a touch, the direction of the knob (as chosen by
 * DirectionMode), every knob move, and the knob's vertical distance from the centre.
 */
public class LuRockerView extends View {

    /**
     * CALL_BACK_MODE_MOVE reports the direction on every move; CALL_BACK_MODE_STATE_CHANGE only
     * when it changes.
     */
    public enum CallBackMode {
        CALL_BACK_MODE_MOVE,
        CALL_BACK_MODE_STATE_CHANGE
    }

    /**
     * Which directions are told apart: left/right, up/down, the four diagonals (ROTATE_0), the
     * four axes (ROTATE_45), or all eight.
     */
    public enum DirectionMode {
        DIRECTION_2_HORIZONTAL,
        DIRECTION_2_VERTICAL,
        DIRECTION_4_ROTATE_0,
        DIRECTION_4_ROTATE_45,
        DIRECTION_8
    }

    public enum Direction {
        DIRECTION_LEFT,
        DIRECTION_RIGHT,
        DIRECTION_UP,
        DIRECTION_DOWN,
        DIRECTION_UP_LEFT,
        DIRECTION_UP_RIGHT,
        DIRECTION_DOWN_LEFT,
        DIRECTION_DOWN_RIGHT,
        DIRECTION_CENTER
    }

    public interface OnShakeListener {
        /** 手指按下 */
        void onStart();

        void direction(Direction direction);

        /** 手指抬起 */
        void onFinish();

        /** 摇杆每次移动 */
        void onMove();
    }

    private CallBackMode mCallBackMode = CallBackMode.CALL_BACK_MODE_MOVE;
    private DirectionMode mDirectionMode = DirectionMode.DIRECTION_8;
    private OnShakeListener mOnShakeListener = null;
    private Direction mLastDirection = Direction.DIRECTION_CENTER;

    private Drawable mAreaBackground;
    private Drawable mRockerBackground;
    private int mRockerRadius = 0;
    private final Paint mAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRockerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 摇杆中心相对于区域中心的偏移 */
    private float mRockerOffsetX = 0, mRockerOffsetY = 0;

    public LuRockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LuRockerView);
            mAreaBackground = typedArray.getDrawable(R.styleable.LuRockerView_areaBackground);
            mRockerBackground = typedArray.getDrawable(R.styleable.LuRockerView_rockerBackground);
            mRockerRadius = typedArray.getDimensionPixelSize(R.styleable.LuRockerView_rockerRadius, 0);
            typedArray.recycle();
        }
        mAreaPaint.setColor(0x33FFFFFF);
        mRockerPaint.setColor(0xFFCCCCCC);
    }

    public void setCallBackMode(CallBackMode mode) {
        mCallBackMode = mode;
    }

    public void setOnShakeListener(DirectionMode directionMode, OnShakeListener listener) {
        mDirectionMode = directionMode;
        mOnShakeListener = listener;
    }

    public void setRockerBackground(Drawable drawable) {
        mRockerBackground = drawable;
        invalidate();
    }

    /**
     * Vertical distance of the knob from the centre in pixels: negative above, positive below,
     * 0 at rest.
     */
    public int getPulleyDistance() {
        return Math.round(mRockerOffsetY);
    }

    private float areaRadius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    private float rockerRadius() {
        // Without a set radius the knob takes a third of the area.
        return mRockerRadius > 0 ? mRockerRadius : areaRadius() / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) (100 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float area = areaRadius();
        if (mAreaBackground != null) {
            mAreaBackground.setBounds(Math.round(cx - area), Math.round(cy - area), Math.round(cx + area), Math.round(cy + area));
            mAreaBackground.draw(canvas);
        } else {
            canvas.drawCircle(cx, cy, area, mAreaPaint);
        }
        float r = rockerRadius();
        float rx = cx + mRockerOffsetX;
        float ry = cy + mRockerOffsetY;
        if (mRockerBackground != null) {
            mRockerBackground.setBounds(Math.round(rx - r), Math.round(ry - r), Math.round(rx + r), Math.round(ry + r));
            mRockerBackground.draw(canvas);
        } else {
            canvas.drawCircle(rx, ry, r, mRockerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mLastDirection = Direction.DIRECTION_CENTER;
                if (mOnShakeListener != null) {
                    mOnShakeListener.onStart();
                }
                moveRocker(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                moveRocker(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The knob is back at the centre before onFinish, so the distance then reads 0.
                mRockerOffsetX = 0;
                mRockerOffsetY = 0;
                invalidate();
                if (mOnShakeListener != null) {
                    mOnShakeListener.onFinish();
                }
                break;
        }
        return true;
    }

    /**
     * Puts the knob under the finger, held inside the area, then reports direction and move.
     */
    private void moveRocker(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        double distance = Math.hypot(dx, dy);
        float maxDistance = Math.max(0, areaRadius() - rockerRadius());
        if (distance > maxDistance && distance > 0) {
            dx = (float) (dx * maxDistance / distance);
            dy = (float) (dy * maxDistance / distance);
            distance = maxDistance;
        }
        mRockerOffsetX = dx;
        mRockerOffsetY = dy;
        invalidate();

        if (mOnShakeListener == null) {
            return;
        }
        // Within half the knob's radius of the centre there is no direction.
        Direction direction = Direction.DIRECTION_CENTER;
        if (distance >= rockerRadius() / 2) {
            double angle = Math.toDegrees(Math.atan2(dy, dx));
            if (angle < 0) {
                angle += 360;
            }
            direction = getDirection(angle);
        }
        if (mCallBackMode == CallBackMode.CALL_BACK_MODE_MOVE || direction != mLastDirection) {
            mLastDirection = direction;
            mOnShakeListener.direction(direction);
        }
        mOnShakeListener.onMove();
    }

    /**
     * angle: 0 to 360 degrees, clockwise on screen from the right; 90 is down, 270 is up.
     */
    private Direction getDirection(double angle) {
        switch (mDirectionMode) {
            case DIRECTION_2_HORIZONTAL:
                return (angle >= 90 && angle < 270) ? Direction.DIRECTION_LEFT : Direction.DIRECTION_RIGHT;
            case DIRECTION_2_VERTICAL:
                return angle < 180 ? Direction.DIRECTION_DOWN : Direction.DIRECTION_UP;
            case DIRECTION_4_ROTATE_0:
                if (angle < 90) {
                    return Direction.DIRECTION_DOWN_RIGHT;
                } else if (angle < 180) {
                    return Direction.DIRECTION_DOWN_LEFT;
                } else if (angle < 270) {
                    return Direction.DIRECTION_UP_LEFT;
                }
                return Direction.DIRECTION_UP_RIGHT;
            case DIRECTION_4_ROTATE_45:
                if (angle >= 45 && angle < 135) {
                    return Direction.DIRECTION_DOWN;
                } else if (angle >= 135 && angle < 225) {
                    return Direction.DIRECTION_LEFT;
                } else if (angle >= 225 && angle < 315) {
                    return Direction.DIRECTION_UP;
                }
                return Direction.DIRECTION_RIGHT;
            case DIRECTION_8:
            default:
                Direction[] eight = {Direction.DIRECTION_RIGHT, Direction.DIRECTION_DOWN_RIGHT, Direction.DIRECTION_DOWN,
                        Direction.DIRECTION_DOWN_LEFT, Direction.DIRECTION_LEFT, Direction.DIRECTION_UP_LEFT,
                        Direction.DIRECTION_UP, Direction.DIRECTION_UP_RIGHT};
                return eight[(int) (((angle + 22.5) % 360) / 45)];
        }
    }
}
