/*
 * Callback receiving a WheelView and the index passed as itemIndex.
 */
package com.rallevex.customwidgetslibrary;

public interface OnWheelItemClickListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
