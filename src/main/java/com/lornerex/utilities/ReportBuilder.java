/*
 * Builds a plain-text report one line at a time, each line being a string-resource label, a colon
 * and a value.
 */
package com.lornerex.utilities;

import android.content.Context;

public class ReportBuilder {
	private Context context;

	private String text = "";
	
	public ReportBuilder(Context context) {
		this.context = context;
	}

	/**
	 * Whole values drop their decimals and other values get two, so 3.0 gives "3" and 2.5 gives
	 * "2.50".
	 */
	public static String formatNumber(float f) {
		int i = (int) f;
		if (f == (float) i) {
			return String.format("%d", i);
		} else {
			return String.format("%.2f", f);
		}
	}

	public String getText() {
		return text;
	}
	
	public void appendLine(int resId, String value) {
		text += context.getString(resId) + ": " + value + "\n";
	}
}
