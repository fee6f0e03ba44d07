/*
 * Holds the display settings for one list row: item type, id string, background resource,
 * visibility and image resource. Each int field defaults to -1 and itemId to null, meaning "not
 * set", and each constructor fills a different subset.
 */
package com.vallavo.p2pclient.Playback;

import com.vallavo.p2pclient.R;

/**
 *  数据对象实体
 */
public class BasicRecyclerDataModel {

    public static final int RADIUS = R.drawable.t_setting_radius;

    public static final int RADIUS_TOP = R.drawable.t_setting_radius_top;

    public static final int RADIUS_BOTTOM = R.drawable.t_setting_radius_bottom;

    /**
     * Unlike the other three, this one is a color resource rather than a drawable; a background
     * set from a resource id accepts either kind.
     */
    public static final int RADIUS_NO = R.color.white;

    String itemId  =  null;

    int itemType = -1;

    int radiusType = -1;

    /**
     * -1 leaves the view untouched in BasicRecyclerViewAdapter.ViewHolder.setViewVisibility, so
     * rows built without a visibility keep their layout default.
     */
    int visibility = -1;

    int imgResid = -1;

    public BasicRecyclerDataModel(String itemId) {
        this.itemId = itemId;
    }

    public BasicRecyclerDataModel(int itemType) {
        this.itemType = itemType;
    }

    public BasicRecyclerDataModel(int itemType, String itemId, int radiusType) {
        this.itemType = itemType;
        this.itemId = itemId;
        this.radiusType = radiusType;
    }

    public BasicRecyclerDataModel(int itemType, int visibility)
    {
        this.itemType = itemType;
        this.visibility = visibility;
    }

    /**
     * The argument order is visibility before radiusType; callers must follow it, since both are
     * ints and a swap still compiles.
     */
    public BasicRecyclerDataModel(int itemType, String itemId, int visibility, int radiusType)
    {
        this.itemType = itemType;
        this.itemId = itemId;
        this.radiusType = radiusType;
        this.visibility = visibility;
    }

    /**
     * The image resource comes first here, ahead of the item type, so this overload differs from
     * the others by its leading int.
     */
    public BasicRecyclerDataModel(int imgResid, int itemType, String itemId, int visibility, int radiusType)
    {
        this.imgResid = imgResid;
        this.itemType = itemType;
        this.itemId = itemId;
        this.radiusType = radiusType;
        this.visibility = visibility;
    }

    public int getVisibility() {
        return visibility;
    }
    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }
    public String getItemId() {
        return itemId;
    }
    public int getRadiusType() {
        return radiusType;
    }
    public void setRadiusType(int radiusType) {
        this.radiusType = radiusType;
    }
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
    public int getItemType() {
        return itemType;
    }
    public int getImgResid() {
        return imgResid;
    }
}
