package com.wm.util.pluggable;

import com.wm.data.IData;

/**
 * A list of documents held as one value of a document.
 */
public class WmIDataList {

    private IData[] items;

    /**
     * Keeps the caller's array itself, so later changes to it show through getItems.
     */
    public WmIDataList(IData[] items) {
        this.items = items;
    }

    public IData[] getItems() {
        return items;
    }
}
