/*
 * Immutable value built with its amount, unit and direction; nothing here computes them, the
 * caller picks the unit.
 */
package com.lornerex.utilities;

/**
 * A time difference in its largest non-zero unit, in the past or in the future.
 */
public class TimeAgo {

	private int amount;
	private DurationUnit unit;
	private boolean past;

	public TimeAgo(int amount, DurationUnit unit, boolean past) {
		this.amount = amount;
		this.unit = unit;
		this.past = past;
	}

	public int getAmount() {
		return amount;
	}

	public DurationUnit getUnit() {
		return unit;
	}

	public boolean isPast() {
		return past;
	}
}
