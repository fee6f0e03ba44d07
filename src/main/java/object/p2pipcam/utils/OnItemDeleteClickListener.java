package object.p2pipcam.utils;

/**
 * Called when the delete button of a list row is tapped.
 */
public interface OnItemDeleteClickListener {
    void onClick(int position);
}
