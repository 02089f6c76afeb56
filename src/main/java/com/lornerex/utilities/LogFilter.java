/*
 * Holds filter criteria in a map that round-trips through a URL-encoded text, and tests logs
 * against them. getText writes name=value pairs joined by '&' in the map's iteration order, which
 * HashMap does not fix, and the text constructor reads them back in any order. matches checks each
 * stored criterion in turn and rejects on the first miss, so an empty filter accepts every log.
 * Numbers go through NumberParser, so an unreadable value counts as 0.
 */
package com.lornerex.utilities;

import com.lornerex.data.CalendarDate;
import com.lornerex.data.Identifiable;
import com.lornerex.data.LogEntry;
import com.lornerex.data.conditions.Conditions;
import com.lornerex.data.conditions.WindDirection;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Criteria that logs are filtered by, kept as text such as "AT_LEAST_SCORE=3&SPOT=Lake".
 * Dates are epoch milliseconds; water, score and wind are positions; direction is in degrees.
 */
public class LogFilter {

	public enum FilterCriterion {
		SPOT, AT_LEAST_DATE, AT_MOST_DATE, AT_LEAST_SCORE, MATCH_WATER, AT_LEAST_WIND, MATCH_DIRECTION
	}

	/**
	 * The value FilterFragment gives when no spot is chosen; it matches every log.
	 */
	private static final String NONE = "\u00a3hd#aj<keryt!";

	/**
	 * One value per criterion; setting a criterion again, or repeating a name in the text, keeps
	 * the last value.
	 */
	private HashMap<FilterCriterion, String> criteria = new HashMap<FilterCriterion, String>();

	public LogFilter() {
	}

	/**
	 * Reads a text made by getText; null, unknown names and malformed parts add no criterion.
	 */
	public LogFilter(String text) {
		if (text == null) {
			return;
		}
		for (String part : text.split("&")) {
			int eq = part.indexOf('=');
			// eq > 0 skips parts with no '=' or an empty name; the value runs from the first '=',
			// so "SPOT=a=b" gives "a=b".
			if (eq > 0) {
				try {
					// valueOf rejects unknown names and decode rejects bad escapes such as "%G1",
					// both with IllegalArgumentException.
					criteria.put(FilterCriterion.valueOf(part.substring(0, eq)), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
				} catch (IllegalArgumentException | UnsupportedEncodingException e) {
					// not a criterion
				}
			}
		}
	}

	public void setCriterion(FilterCriterion criterion, String value) {
		criteria.put(criterion, value);
	}

	public HashMap<FilterCriterion, String> getCriteria() {
		// The live map, not a copy: changing it changes this filter.
		return criteria;
	}

	public String getText() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<FilterCriterion, String> entry : criteria.entrySet()) {
			if (text.length() > 0) {
				text.append('&');
			}
			try {
				// Encoding keeps '&' and '=' inside values from splitting the text: "Lake & Pond"
				// is written as "Lake+%26+Pond".
				text.append(entry.getKey().name()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return text.toString();
	}

	/**
	 * True when the log meets every criterion.
	 */
	public boolean matches(Identifiable item) {
		// The item must be a LogEntry whose description is Conditions, or these casts throw
		// ClassCastException.
		LogEntry log = (LogEntry) item;
		Conditions conditions = (Conditions) log.getDescription();
		for (Map.Entry<FilterCriterion, String> entry : criteria.entrySet()) {
			String value = entry.getValue();
			boolean match;
			switch (entry.getKey()) {
				case SPOT:
					match = NONE.equals(value) || log.getSpot().getName().equals(value);
					break;
				case AT_LEAST_DATE:
					match = log.getDateMillis() >= NumberParser.parseLong(value);
					break;
				case AT_MOST_DATE:
					// The "to" date keeps the whole of its day.
					CalendarDate to = new CalendarDate(NumberParser.parseLong(value));
					// Strictly before the date built from the "to" date's year, month and day plus
					// one.
					match = log.getDateMillis() < new CalendarDate(to.getYear(), to.getMonth(), to.getDayOfMonth() + 1).getTimeMillis();
					break;
				case AT_LEAST_SCORE:
					match = log.getScore().getPosition() >= NumberParser.parseInt(value);
					break;
				case MATCH_WATER:
					match = conditions.getWater().getPosition() == NumberParser.parseInt(value);
					break;
				case AT_LEAST_WIND:
					match = conditions.getSpeed().getPosition() >= NumberParser.parseInt(value);
					break;
				default:
					// Reached for MATCH_DIRECTION: the stored degrees become a compass point, and
					// the log's wind must point the same way.
					match = conditions.getWind().getCompass() == WindDirection.Compass.fromDegrees(NumberParser.parseInt(value));
			}
			if (!match) {
				return false;
			}
		}
		return true;
	}
}
