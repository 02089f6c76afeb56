/*
 * Inclusive run of count indices beginning at start.
 */
package com.rallevex.customwidgetslibrary;

public class ItemRange {
	
	private int start;
	private int count;
	
	public ItemRange() {
		this(0,0);
	}
	
	public ItemRange(int start, int count) {
		this.start = start;
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public boolean contains(int index) {
		return index >= getStart() && index <= getEnd();
	}

	public int getStart() {
		return start;
	}
	
	/**
	 * Start 3 and count 2 give 4; count 0 gives start - 1, so contains matches nothing.
	 */
	public int getEnd() {
		return getStart() + getCount() - 1;
	}
}
