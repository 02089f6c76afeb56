/*
 * Loads log entries from the database into a LogRowAdapter and offers three sort orders: newest
 * first, by spot name, or by score then date. It keeps a filter text that applyFilter passes to
 * the adapter's filter. It reports the earliest and latest log times. reload must run first, since
 * it fills the logs list that the time scans read.
 */
package com.lornerex.activities;

import android.app.Activity;
import android.widget.ListAdapter;

import app.photo.adapter.LogRowAdapter;
import app.storage.db.LogExtrasDatabase;
import com.lornerex.data.Identifiable;
import com.lornerex.data.LogEntry;
import com.lornerex.windsurf.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * fragment listing the logs
 */
public class MyLogsListFragment extends ListFragmentBase<LogEntry> {

	// comparators

	private static final Comparator<LogEntry> dateComparator = new Comparator<LogEntry>() {
		// Returns 1 when o2 is later, so a log dated day 2 sorts ahead of one dated day 1.
		@Override
		public int compare(LogEntry o1, LogEntry o2) {
			// sort most recent first
			return (o2.getDateMillis() > o1.getDateMillis() ? 1 : (o2
					.getDateMillis() < o1.getDateMillis() ? -1 : 0));
		}
	};

	private static final Comparator<LogEntry> scoreComparator = new Comparator<LogEntry>() {
		// Equal score positions fall back to the date order, so ties show newest first.
		@Override
		public int compare(LogEntry o1, LogEntry o2) {
			// sort higher scores first, otherwise by date
			return (o2.getScore().getPosition() > o1.getScore().getPosition() ? 1 : (o2.getScore()
					.getPosition() < o1.getScore().getPosition() ? -1 : dateComparator
					.compare(o1, o2)));
		}
	};

	private static final Comparator<LogEntry> spotComparator = new Comparator<LogEntry>() {

		@Override
		public int compare(LogEntry o1, LogEntry o2) {
			// String.compareTo is case-sensitive, so capitalised spot names sort before lowercase
			// ones.
			return o1.getSpot().getName()
					.compareTo(o2.getSpot().getName());
		}
	};

	// UI
	private LinkedHashMap<String, Comparator<LogEntry>> sortOptions;

	// interaction with the DB
	private LogExtrasDatabase dbHelper = null;
	private ArrayList<Identifiable> logs = null;
	/**
	 * When null, applyFilter does nothing; an empty string is still passed to the adapter's
	 * filter.
	 */
	private String filterText = null; // text to filter the list by, or null

	public void setFilter(String aText) {
		filterText = aText;
	}

	/**
	 * override for Sortable methods
	 */

	// lazy load the sort options for the logs
	@Override
	LinkedHashMap<String, Comparator<LogEntry>> getSortOptions() {
		// Built once on first use. Insertion order is kept, so options appear as date, spot,
		// score.
		if (sortOptions == null) {
			Activity activity = getActivity();
			sortOptions = new LinkedHashMap<String, Comparator<LogEntry>>();
			sortOptions.put(activity.getString(R.string.by_data), dateComparator);
			sortOptions.put(activity.getString(R.string.by_spot),
					spotComparator);
			sortOptions.put(activity.getString(R.string.by_score), scoreComparator);
		}
		return sortOptions;
	}

	@Override
	protected Comparator<LogEntry> getDefaultComparator() {
		return dateComparator;
	}

	@Override
	protected void reload() {
		// reload the data
		LogExtrasDatabase db = LogExtrasDatabase.getInstance(getActivity());
		db.openReadableDb();
		dbHelper = db;
		// The database stays open only for this read; the returned list is kept in logs.
		logs = dbHelper.getLogs();
		dbHelper.close();
		dbHelper = null;
		ListAdapter adapter = getListAdapter();
		// Later reloads hand new items to the same adapter, so observers registered on it stay
		// attached.
		if (adapter == null)
			setListAdapter(new LogRowAdapter(
					getActivity(), logs));
		else
			((LogRowAdapter) adapter).setItems(logs);
	}

	/*
	 * public accessors
	 */

	public void applyFilter() {
		if (filterText != null)
			((LogRowAdapter) getListAdapter()).getFilter().filter(
					filterText);
	}

	/**
	 * @return the timestamp for the earliest log
	 */
	public long getEarliestTime() {
		// Scans the list from the last reload; with no logs it returns Long.MAX_VALUE.
		long min = Long.MAX_VALUE;
		for (Identifiable i : logs) {
			LogEntry ld = (LogEntry) i;
			if (ld.getDateMillis() < min)
				min = ld.getDateMillis();
		}
		return min;
	}
	/**
	 * @return the timestamp for the latest log
	 */
	public long getLatestTime() {
		// With no logs, Long.MIN_VALUE is returned unchanged.
		long max = Long.MIN_VALUE;
		for (Identifiable i : logs) {
			LogEntry ld = (LogEntry) i;
			if (ld.getDateMillis() > max)
				max = ld.getDateMillis();
		}
		return max;
	}

}
