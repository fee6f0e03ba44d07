package com.ixsavo.control;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

import com.wang.avi.Indicator;

import java.util.ArrayList;

/**
 * Loading animation of four balls that circle the centre while drawing in and out. Made by
 * class name, so the ball colours are static and must be set before the indicator is made.
 */
public class LuFourBallIndicator extends Indicator {

    /**
     * Colour of each ball; a ball left at 0 takes the indicator colour.
     */
    public static int ball1Color, ball2Color, ball3Color, ball4Color;

    private float degrees = 0;
    /**
     * Share of the full orbit radius, from 0.4 (drawn in) to 1.
     */
    private float spread = 1.0f;

    public LuFourBallIndicator() {
        super();
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        int indicatorColor = paint.getColor();
        int[] colors = {ball1Color, ball2Color, ball3Color, ball4Color};
        float size = Math.min(getWidth(), getHeight());
        float ballRadius = size / 10;
        float orbit = (size / 2 - ballRadius) * spread;
        float cx = getBounds().exactCenterX();
        float cy = getBounds().exactCenterY();
        for (int i = 0; i < colors.length; i++) {
            double angle = Math.toRadians(degrees + i * 90);
            paint.setColor(colors[i] != 0 ? colors[i] : indicatorColor);
            canvas.drawCircle(cx + (float) (orbit * Math.cos(angle)), cy + (float) (orbit * Math.sin(angle)), ballRadius, paint);
        }
        paint.setColor(indicatorColor);
    }

    @Override
    public ArrayList<ValueAnimator> onCreateAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();

        ValueAnimator rotateAnim = ValueAnimator.ofFloat(0, 360);
        rotateAnim.setDuration(1000);
        rotateAnim.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnim.setInterpolator(new LinearInterpolator());
        rotateAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                degrees = (float) animation.getAnimatedValue();
            }
        });
        animators.add(rotateAnim);

        ValueAnimator spreadAnim = ValueAnimator.ofFloat(1.0f, 0.4f, 1.0f);
        spreadAnim.setDuration(1000);
        spreadAnim.setRepeatCount(ValueAnimator.INFINITE);
        spreadAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                spread = (float) animation.getAnimatedValue();
            }
        });
        animators.add(spreadAnim);
        return animators;
    }
}
