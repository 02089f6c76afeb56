/*
 * Lists the units a duration can be given in, each tied to the string resource that holds its
 * display label.
 */
package com.lornerex.utilities;

import com.lornerex.windsurf.R;

public enum DurationUnit {
	MINUTES(R.string.minutes), HOURS(R.string.hours), DAYS(R.string.days), MONTHS(
			R.string.months), YEARS(R.string.years);

	private int labelRes;

	private DurationUnit(int labelRes) {
		this.labelRes = labelRes;
	}

	public int getLabelRes() {
		return labelRes;
	}
}
