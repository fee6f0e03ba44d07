package object.p2pipcam.adapter;

/**
 * One row of a LuSettingAdapter list. celltype picks the row layout (0 general, 1 separator,
 * 2 switcher, 4 centred text, 5 check, 6 cloud order) and cellid tells the host which row it is.
 */
public class LuSettingItem {
    public int celltype;
    public String cellid;
    public boolean bHasBottomLine;

    /**
     * The bottom line is shown by default.
     */
    public LuSettingItem(int celltype, String cellid) {
        this(celltype, cellid, true);
    }

    public LuSettingItem(int celltype, String cellid, boolean bHasBottomLine) {
        this.celltype = celltype;
        this.cellid = cellid;
        this.bHasBottomLine = bHasBottomLine;
    }
}
