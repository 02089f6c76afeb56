package com.lornerex.activities;

import android.app.Activity;
import android.os.Bundle;

import app.photo.adapter.SpotListAdapter;
import app.cache.LogSpotDatabase;
import com.lornerex.data.GeoPoint;
import com.lornerex.data.Identifiable;
import com.lornerex.data.Spot;
import com.lornerex.windsurf.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * List fragment for my spots list view
 */
public class MySpotsListFragment extends ListFragmentBase<Spot> {

	private int currentPosition = 0;
	private LogSpotDatabase dbHelper = null;
	private ArrayList<Identifiable> spots = null;
	private boolean hasActivity = false;
	private GeoPoint spotFilter;
	private LinkedHashMap<String, Comparator<Spot>> sortOptions;

	@Override
	public void onResume() {
		super.onResume();
		// hasActivity records whether getListAdapter() returned non-null. reload() runs here only when it did
		// not.
		hasActivity = getListAdapter() != null;
		if (!hasActivity) {
			reload();
		}
	}

	/**
	 * Adds a spot sorting criterion and stores the given spot filter.
	 */
	public void addSortOption(Comparator<Spot> comparator, int labelRes, GeoPoint spotFilter) {

		Activity activity = getActivity();
		this.spotFilter = spotFilter;
		if (sortOptions == null) {
			// LinkedHashMap keeps insertion order, so options added here are listed before the
			// defaults appended by getSortOptions().
			sortOptions = new LinkedHashMap<String, Comparator<Spot>>();
		}
		// The first comparator stored under a label wins and later ones with the same label are
		// ignored. spotFilter, however, is replaced on every call.
		if (sortOptions.get(activity.getString(labelRes)) == null) {
			sortOptions.put(activity.getString(labelRes), comparator);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The int position is widened and stored as a long.
		bundle.putLong("currentPosition", currentPosition);
	}

	/**
	 * @return  sorting criteria by label, including the default ones
	 */
	@Override
	LinkedHashMap<String, Comparator<Spot>> getSortOptions() {

		Activity activity = getActivity();
		if (sortOptions == null) {
			sortOptions = new LinkedHashMap<String, Comparator<Spot>>();
		}
		if (sortOptions.get(activity.getString(R.string.by_data)) == null) {
			sortOptions.put(activity.getString(R.string.by_data), byDate);
		}
		if (sortOptions.get(activity.getString(R.string.by_spot)) == null) {
			sortOptions.put(activity.getString(R.string.by_spot), bySpot);
		}
		if (sortOptions.get(activity.getString(R.string.by_sessions)) == null) {
			sortOptions.put(activity.getString(R.string.by_sessions), bySessions);
		}
		return sortOptions;
	}

	@Override
	protected Comparator<Spot> getDefaultComparator() {
		return byDate;
	}

	/**
	 * Loads spots from database and renders on screen
	 */
	@Override
	protected void reload() {

		dbHelper = LogSpotDatabase.getInstance(
				getActivity()).openReadable();

		// The database is closed right after the list is read, so the adapter only holds the
		// in-memory list.
		spots = dbHelper.getSpots();
		dbHelper.close();
		dbHelper = null;
		if (spotFilter != null) {
			setListAdapter(new SpotListAdapter(getActivity(), spots, spotFilter));
		} else {
			setListAdapter(new SpotListAdapter(getActivity(), spots));
		}

	}

	/**
	 * Sorter, compare spots by visit date. Sort from most recently
	 * visited spot, to least recently visited spot.
	 */
	private static final Comparator<Spot> byDate = new Comparator<Spot>() {
		public int compare(Spot object1, Spot object2) {
			// Sorts by last visit, newest first. Comparing with > and < instead of subtracting
			// keeps the sign correct for any two long values.
			return object2.getLastVisit() > object1
					.getLastVisit() ? 1
							: (object2.getLastVisit() < object1
							.getLastVisit() ? -1 : 0);

		}
	};

	/**
	 * Sorter, compare spots by # of sessions. Sort from spot with most
	 * sessions logged to spot with fewest sessions logged.
	 */
	private static final Comparator<Spot> bySessions = new Comparator<Spot>() {
		public int compare(Spot object1, Spot object2) {
			// Equal session counts fall back to byDate, so among them the most recently visited
			// spot comes first.
			return object2.getSessionCount() > object1
					.getSessionCount() ? 1
							: (object2.getSessionCount() < object1
							.getSessionCount() ? -1 : byDate.compare(object1, object2) );

		}
	};

	/**
	 * Sorter, compare spots by name
	 */
	private static final Comparator<Spot> bySpot = new Comparator<Spot>() {
		public int compare(Spot object1, Spot object2) {
			// String.compareTo orders by UTF-16 code unit, so names starting with "Z" sort before
			// names starting with "a".
			return object1.getName().compareTo(object2.getName());
		}
	};
}
