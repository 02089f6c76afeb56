/*
 * Serves an integer range to a wheel without storing the numbers; the count and each item's text
 * are both computed from min and max.
 */
package com.rallevex.customwidgetslibrary.adapters;

import android.content.Context;

/**
 * The numbers from min to max, both included: item i shows min + i.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private int min;
	private int max;

	public NumericWheelAdapter(Context context, int min, int max) {
		super(context);
		this.min = min;
		this.max = max;
	}

	@Override
	public int getItemsCount() {
		// Both ends count, so min 3 and max 7 give 7 - 3 + 1 = 5 items.
		return max - min + 1;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return Integer.toString(min + index);
	}
}
