/*
 * Holds the row type constant and builds the item-type-to-layout map read by the adapter; each
 * call returns a new, empty map.
 */
package com.vallavo.p2pclient.Playback;

import java.util.HashMap;
import java.util.Map;

public class ItemType {

    /**
     *  显示播放行为历史记录类型
     */
    public static final int RECYCLER_ITEM_TYPE_ACTION_HISTORY    = 1001;

    public static Map getItemType() {
        Map<Integer, Integer> mHashMap = new HashMap<>();
        return mHashMap;
    }
}
