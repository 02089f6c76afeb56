/*
 * Defines what a wheel asks of its data: how many items there are, a view for each index, and a
 * view to fill places beyond the ends.
 */
package com.rallevex.customwidgetslibrary.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the item views of a WheelView.
 */
public interface WheelViewAdapter {

	int getItemsCount();

	/**
	 * The view of an item, reusing convertView when it is not null.
	 */
	View getItem(int index, View convertView, ViewGroup parent);

	/**
	 * The view for a place with no item, above the first or below the last of a wheel that is not
	 * cyclic.
	 */
	View getEmptyItem(View convertView, ViewGroup parent);
}
