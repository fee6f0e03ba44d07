package object.p2pipcam.adapter;

/**
 * Row tap callback of a drop-down list: the row position and the text shown in it.
 */
public interface AdapterItemClick {
    void itemClick(int position, String text);
}
