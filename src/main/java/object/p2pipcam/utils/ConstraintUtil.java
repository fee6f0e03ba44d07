package object.p2pipcam.utils;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

/**
 * Re-constrains children of a ConstraintLayout from code: begin() copies the layout's current
 * constraints, the ConstraintBegin calls change the copy, and commit() applies it. commit() may be
 * called more than once on the same begin(); each applies everything set so far.
 */
public class ConstraintUtil {

    private final ConstraintLayout mConstraintLayout;
    private final ConstraintSet mApplySet = new ConstraintSet();

    public ConstraintUtil(ConstraintLayout constraintLayout) {
        mConstraintLayout = constraintLayout;
    }

    public ConstraintBegin begin() {
        mApplySet.clone(mConstraintLayout);
        return new ConstraintBegin();
    }

    public class ConstraintBegin {

        /**
         * Removes every constraint of the view, so it is 0dp (match constraints) both ways until set again.
         */
        public ConstraintBegin clear(int viewId) {
            mApplySet.clear(viewId);
            return this;
        }

        public ConstraintBegin Start_toStartOf(int viewId, int anchorId) {
            mApplySet.connect(viewId, ConstraintSet.START, anchorId, ConstraintSet.START);
            return this;
        }

        public ConstraintBegin End_toEndOf(int viewId, int anchorId) {
            mApplySet.connect(viewId, ConstraintSet.END, anchorId, ConstraintSet.END);
            return this;
        }

        public ConstraintBegin Top_toTopOf(int viewId, int anchorId) {
            mApplySet.connect(viewId, ConstraintSet.TOP, anchorId, ConstraintSet.TOP);
            return this;
        }

        public ConstraintBegin Bottom_toBottomOf(int viewId, int anchorId) {
            mApplySet.connect(viewId, ConstraintSet.BOTTOM, anchorId, ConstraintSet.BOTTOM);
            return this;
        }

        public ConstraintBegin Top_toBottomOf(int viewId, int anchorId) {
            mApplySet.connect(viewId, ConstraintSet.TOP, anchorId, ConstraintSet.BOTTOM);
            return this;
        }

        /**
         * ratio as in layout_constraintDimensionRatio, e.g. "h,16:10".
         */
        public ConstraintBegin setDimensionRatio(int viewId, String ratio) {
            mApplySet.setDimensionRatio(viewId, ratio);
            return this;
        }

        public ConstraintBegin setHeight(int viewId, int height) {
            mApplySet.constrainHeight(viewId, height);
            return this;
        }

        public void commit() {
            mApplySet.applyTo(mConstraintLayout);
        }
    }
}
