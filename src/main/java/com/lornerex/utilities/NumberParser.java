/*
 * Both parsers trim first and give 0 instead of throwing.
 */
package com.lornerex.utilities;

/**
 * Parses numbers from stored texts; a missing or malformed text gives 0.
 */
public class NumberParser {

	public static long parseLong(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public static int parseInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			// Also reached on int overflow, such as "3000000000".
			return 0;
		}
	}
}
