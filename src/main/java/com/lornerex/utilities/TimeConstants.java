/*
 * Millisecond lengths of time units, kept as public static long fields.
 */
package com.lornerex.utilities;

public class TimeConstants {
	public static long SECOND_MILLIS = 1000L;
	public static long MINUTE_MILLIS = 1000L;
	public static long HOUR_MILLIS = 3600000L;
	public static long DAY_MILLIS = 86400000L;
}
