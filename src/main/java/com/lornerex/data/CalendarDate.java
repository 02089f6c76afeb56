/*
 * Mutable date wrapper around a GregorianCalendar in the default time zone, used to set a log's
 * date field by field and to format it for display. Months follow Calendar numbering, with 0 for
 * January. Static helpers turn a millisecond timestamp into a locale date, a count of elapsed
 * hours, or a TimeAgo holding the largest nonzero unit of the gap from now.
 */
package com.lornerex.data;

import android.content.Context;
import android.text.format.DateFormat;

import com.lornerex.utilities.DurationUnit;
import com.lornerex.utilities.TimeAgo;
import com.lornerex.utilities.TimeConstants;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalendarDate {

  private GregorianCalendar calendar;
  private DateFormatSymbols symbols;
  /**
   * Shared by all timeAgo calls and replaced on each call; it is only touched under the class
   * lock.
   */
  private static GregorianCalendar sharedCalendar = new GregorianCalendar();

  public CalendarDate() {
    this.calendar = (GregorianCalendar) GregorianCalendar.getInstance();
    symbols = new DateFormatSymbols();
  }

  /**
   * month is zero-based, so month 1 means February.
   */
  public CalendarDate(int year, int month, int dayOfMonth) {
    this.calendar = new GregorianCalendar(year, month, dayOfMonth);
    symbols = new DateFormatSymbols();
  }

  public CalendarDate(long millis) {
    this.calendar = new GregorianCalendar();
    this.calendar.setTimeInMillis(millis);
    symbols = new DateFormatSymbols();
  }

  public int getDayOfMonth() {
    return calendar.get(Calendar.DAY_OF_MONTH);
  }

  public String formatDate(Context context) {

    long millis = calendar.getTimeInMillis();
    // A time at or before the epoch, such as an unset 0, gives an empty string instead of a
    // formatted date.
    if (millis > 0) {
      java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
      Date date = new Date(millis);
      return dateFormat.format(date);
    }
    return "";
  }

  public static String formatMillis(long millis, Context context) {
    java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
    Date date = new Date(millis);
    return dateFormat.format(date);
  }

  /**
   * The calendar is lenient, so a day past the month's end rolls over: day 31 in a 30-day month
   * reads back as the 1st of the next month.
   */
  public void setDayOfMonth(int day) {
    this.calendar.set(Calendar.DAY_OF_MONTH, day);
  }

  public void setTimeMillis(long millis) {
    this.calendar.setTimeInMillis(millis);
  }

  /**
   * Uses the real length of the current month and year, so it gives 29 for February of a leap
   * year.
   */
  public int getMaxDayOfMonth() {
    return this.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
  }

  public void setMonth(int month) {
    this.calendar.set(Calendar.MONTH, month);
  }

  public int getMonth() {
    return this.calendar.get(Calendar.MONTH);
  }

  public void setYear(int year) {
    this.calendar.set(Calendar.YEAR, year);
  }

  public String[] getMonthNames() {
    // DateFormatSymbols adds a 13th, empty name for lunar calendars; a Gregorian year has 12.
    return Arrays.copyOf(symbols.getMonths(), 12);
  }

  public long getTimeMillis() {
    return calendar.getTimeInMillis();
  }

  public int getYear() {
    return calendar.get(Calendar.YEAR);
  }

  /**
   * Counts whole hours from windowInMillis to now, truncated: 90 minutes ago gives 1, and a time
   * more than an hour ahead gives a negative count.
   */
  public static long hoursSince(long windowInMillis) {
    Date now = new Date();
    long between = now.getTime() - windowInMillis;
    return between / TimeConstants.HOUR_MILLIS;
  }

  public static TimeAgo timeAgo(long millis) {
    long now, value = 0;
    int minutes = 0;
    int hours = 0;
    int days = 0;
    int months = 0;
    int years = 0;

    synchronized (CalendarDate.class) {
      sharedCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
      now = sharedCalendar.getTimeInMillis();
    }
    value = now - millis;
    // A future millis also works: past becomes false and the gap is made positive.
    boolean past = value >= 0;
    if (!past)
      value = -value;

    // read the difference as a UTC date counted from the epoch
    synchronized (CalendarDate.class) {
      // The zone is set to UTC before any field is read, so the local offset cannot shift the hour
      // or day of the gap. For example, a gap of 31 days falls on day 1 of MONTH 1, giving months
      // 1 and days 0, while a gap of 30 days gives days 30.
      sharedCalendar.setTimeInMillis(value);
      sharedCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

      minutes = sharedCalendar.get(Calendar.MINUTE);
      hours = sharedCalendar.get(Calendar.HOUR_OF_DAY);
      // At a zero gap, DATE reads 1 and YEAR reads 1970, so these subtractions turn them into
      // counts.
      days = sharedCalendar.get(Calendar.DATE) - 1;
      months = sharedCalendar.get(Calendar.MONTH);
      years = sharedCalendar.get(Calendar.YEAR) - 1970;
    }

    // The largest nonzero unit wins and smaller ones are dropped: 3 days 5 hours gives 3 DAYS, and
    // a gap under an hour gives minutes, possibly 0.
    if (years > 0)
      return new TimeAgo(years, DurationUnit.YEARS, past);
    if (months > 0)
      return new TimeAgo(months, DurationUnit.MONTHS, past);
    if (days > 0)
      return new TimeAgo(days, DurationUnit.DAYS, past);
    if (hours > 0)
      return new TimeAgo(hours, DurationUnit.HOURS, past);

    return new TimeAgo(minutes, DurationUnit.MINUTES, past);
  }
}
