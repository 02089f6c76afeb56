/*
 * Lets a wheel show any array: the item count is the array's length, and each item's text is the
 * toString of the element at the index asked for.
 */
package com.rallevex.customwidgetslibrary.adapters;

import android.content.Context;

/**
 * One item for each element of the array, shown as its text.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return items[index].toString();
	}
}
