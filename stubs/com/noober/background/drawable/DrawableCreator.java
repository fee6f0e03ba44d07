/*
 * Stand-in for the unserved library class com.noober.background.drawable.DrawableCreator
 * (not on Maven Central). Only the members the project calls: a Builder for a rounded,
 * optionally stroked shape.
 */
package com.noober.background.drawable;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class DrawableCreator {

    public static class Builder {
        private float mCornersRadius = 0;
        private int mStrokeColor = Color.TRANSPARENT;
        private float mStrokeWidth = 0;

        public Builder setCornersRadius(float radius) {
            mCornersRadius = radius;
            return this;
        }

        public Builder setStrokeColor(int color) {
            mStrokeColor = color;
            return this;
        }

        public Builder setStrokeWidth(float width) {
            mStrokeWidth = width;
            return this;
        }

        /**
         * A rectangle with the given corner radius, no fill, and the stroke when a width is set.
         */
        public Drawable build() {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(Color.TRANSPARENT);
            drawable.setCornerRadius(mCornersRadius);
            if (mStrokeWidth > 0) {
                drawable.setStroke(Math.round(mStrokeWidth), mStrokeColor);
            }
            return drawable;
        }
    }
}
