package com.lornerex.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.core.ui.options.OptionsMenuListener;
import com.lornerex.data.CalendarDate;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

/**
 * manages the My Logs screen
 */

public class MyLogsActivity extends FragmentActivity implements
		ListFragmentBase.OnItemSelectedListener,
		ToolbarFragment.ToolbarListener, OptionsMenuListener {
	// UI state
	private int selectedPosition;
	/**
	 * This is -1 when the list is empty. showDetails ignores ids of 0 or less, so such ids leave
	 * the details pane as it is.
	 */
	private long selectedId;
	private boolean hasDetailsPane;
	private boolean isFiltering;
	/**
	 * Null or empty means no filter. Only a non-empty value turns the toolbar filter indicator on.
	 */
	private String filterText;
	private boolean isFilteringSpot; // true if we are filtering because spot
										// long pressed on map

	// interaction with children fragments
	private int requestCode;
	/**
	 * Request and result codes are stored by onActivityResult and acted on in onResumeFragments,
	 * where fragment transactions can be committed. Request codes are 1 for log edit, 3 for
	 * details, 4 for the filter and 5 for spot edit.
	 */
	private int resultCode;
	/**
	 * Holds the row id returned by the edit or details screen. It is 0 when no intent came back
	 * and -1 after any other request.
	 */
	private long pendingId;

	// observes the list adapter
	private LogDataObserver dataObserver;

	/**
	 * inner classes
	 */

	/**
	 * listens to changes in the list adapter's data and refreshes the
	 * selection and the toolbar
	 */
	private class LogDataObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			// Filtering shifts the rows, so the id is read again at the remembered position
			// instead of being kept.
			if (hasDetailsPane) {
				selectedId = idAt(selectedPosition);
				showDetails(selectedId, false);
			}
			updateToolbar(false);
		}

		@Override
		public void onInvalidated() {
			// Invalidated data has no rows to keep, so the selection falls back to the first row
			// with no id.
			selectedPosition = 0;
			selectedId = -1;
			if (hasDetailsPane)
				showDetails(selectedId, false);
			updateToolbar(false);
		}
	}

	/**
	 * lifecycle overrides
	 */

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreate.
		outState.putLong("id", selectedId);
		outState.putInt("position", selectedPosition);
		outState.putString("currentFilter", filterText);
		outState.putBoolean("isFiltering", isFiltering);
		outState.putBoolean("isFilteringSpot", isFilteringSpot);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.my_logs_activity);

		// initialize UI
		MyLogsListFragment listFragment = getListFragment();
		// The list must be loaded before idAt(0) below, or idAt reports -1.
		listFragment.reload();

		// get the UI state data
		if (savedInstanceState == null) {
			selectedPosition = 0;
			selectedId = idAt(0);
			// check if incoming params exist
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// A non-empty "filter" extra wins over "filterSpot". The spot filter also hides
				// the toolbar's filter, add and edit buttons.
				String f = extras.getString("filter");
				if (f != null && !f.equals("")) {
					filterText = f;
					isFiltering = true;
					isFilteringSpot = false;
				} else if (extras.getString("filterSpot") != null) {
					// pass-through the spot filter string from the Spots screen
					filterText = extras.getString("filterSpot");
					isFiltering = true;
					isFilteringSpot = true;
				} else {
					filterText = null;
					isFiltering = false;
					isFilteringSpot = false;
				}
			} else {
				isFiltering = false;
				isFilteringSpot = false;
				filterText = null;
			}
		} else {
			selectedPosition = savedInstanceState.getInt("position");
			selectedId = savedInstanceState.getLong("id");
			filterText = savedInstanceState.getString("currentFilter");
			isFiltering = savedInstanceState.getBoolean("isFiltering");
			isFilteringSpot = savedInstanceState.getBoolean("isFilteringSpot");
		}

		if (isFiltering)
			applyFilter(filterText, isFilteringSpot);
		else
			clearFilter();

		// A two-pane layout is detected by the presence of the details container. In single-pane
		// mode a selection opens a separate details screen.
		hasDetailsPane = findViewById(R.id.log_details_fragment_container) != null;
		if (hasDetailsPane) {
			// setup for showing details for current selection
			listFragment.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			showDetails(selectedId, false);
		}
		updateToolbar(true);
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		MyLogsListFragment listFragment = getListFragment();
		// Result 3 reloads the list and selects the first row. Results 2 and 5 select the row
		// whose id came back in pendingId.
		if (requestCode == 1 || requestCode == 3) { // coming back from log edit or details
			switch (resultCode) {
			case 3:
				selectedPosition = 0;
				listFragment.reload();
				selectedId = idAt(selectedPosition);
				if (selectedId > 0)
					listFragment.selectAndScroll(selectedId);
				showDetails(selectedId, true);
				clearFilter();

				updateToolbar(false);
				break;
			case 2:
				selectedId = pendingId;
				selectedPosition = listFragment.selectItem(selectedId);
				showDetails(selectedId, true);
				clearFilter();

				updateToolbar(false);
				break;
			case 5:
				selectedId = pendingId;
				selectedPosition = listFragment.selectItem(selectedId);
				clearFilter();
				showDetails(selectedId, true);
				updateToolbar(false);
				break;
			}
		}
		if (requestCode == 4 && resultCode == 2) {
			// coming back from Filter
			if (filterText != null && !filterText.equals(""))
				applyFilter(filterText, false);
			else
				clearFilter();
			updateToolbar(false);
		}
		// After a spot edit, any result other than 1 rebuilds the details pane.
		if (requestCode == 5
				&& resultCode != 1)
			showDetails(selectedId, true);
		// A result is acted on once, not again on a later resume.
		requestCode = 0;
	}

	/**
	 * manages user interaction
	 */

	@Override
	public void onItemSelected(int position, long id) {
		selectedId = id;
		selectedPosition = position;
		if (hasDetailsPane) {
			showDetails(selectedId, false);
		} else {
			openDetails(selectedId);
		}
	}

	@Override
	public void openSpotEdit(long spotId) {
		Intent offer = new Intent(this, SpotEditActivity.class);
		offer.putExtra("id", spotId);
		startActivityForResult(offer, 5);
	}

	@Override
	public void onToolbarAction(ToolbarFragment.ToolbarAction action) {
		switch (action) {
		case ADD:
			openEdit(-1);
			break;
		case SORT:
			getListFragment().showSortDialog();
			break;
		case EDIT:
			openEdit(selectedId);
			break;
		case BACK:
			finish();
			break;
		case SHARE:
			if (getDetailsFragment() != null)
				UiUtils.shareText(this, getDetailsFragment().getLog()
						.buildSummary(this));
			break;
		// Both filter states open the filter screen, which returns the new text.
		case FILTER_ON:
		case FILTER_OFF:
			openFilter();
			break;
		default:
			break;
		}
	}


	/**
	 * private methods
	 */

	/**
	 * pulls the ID for the row at the indicated position. Returns -1 if the
	 * list is missing or empty.
	 */
	private long idAt(int position) {
		long result = -1;
		MyLogsListFragment listFragment = getListFragment();
		if (listFragment != null && listFragment.getListAdapter() != null
				&& listFragment.getListAdapter().getCount() > 0)
			result = listFragment.getListAdapter().getItemId(position);
		return result;
	}

	private void openEdit(long id) {
		Intent offer = new Intent(this, LogEditActivity.class);
		offer.putExtra("id", id);
		startActivityForResult(offer, 1);
	}

	/**
	 * shows a Log Details screen
	 */
	private void openDetails(long id) {
		Intent offer = new Intent(this, MyLogsDetailsActivity.class);
		offer.putExtra("id", id);
		startActivityForResult(offer, 3);
	}

	/**
	 * updates the information in the details screen
	 */
	private void showDetails(long id, boolean mustUpdate) {
		// is only relevant when there is a details pane
		if (hasDetailsPane && selectedId > 0) {
			// refresh the selected items info
			getListFragment().getListView()
					.setItemChecked(selectedPosition, true);
			// get a reference to current details fragment, may be null
			LogViewFragment details = getDetailsFragment();
			// Unless mustUpdate is set, a fragment whose getSpotId already equals id is kept, so
			// no needless fade runs.
			if (!mustUpdate && details != null && (details.getRecordId() == id)) {
				// update only if necessary
			} else {
				// replace the fragment to show the log
				LogViewFragment newDetails = LogViewFragment.newInstance(id);

				// use a fragment transaction to swap out the detail fragment
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.replace(R.id.log_details_fragment_container, newDetails);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		}
	}

	/*
	 * helpers
	 */
	private LogViewFragment getDetailsFragment() {
		return (LogViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.log_details_fragment_container);
	}

	private MyLogsListFragment getListFragment() {
		return (MyLogsListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.logs_screen_loglist_fragment);
	}

	private ToolbarFragment getToolbarFragment() {
		return (ToolbarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.logs_screen_toolbar_fragment);
	}

	private void clearFilter() {
		// A screen opened with a "filter" extra, even an empty one, closes instead of showing the
		// unfiltered list. The local filterText in this block hides the field.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String filterText = extras.getString("filter");
			if (filterText != null) {
				finish();
			}
		}
		if (filterText != null) {
			MyLogsListFragment listFragment = getListFragment();
			// The observer is registered once, on the first filter change, and then stays on the
			// adapter.
			if (dataObserver == null) {
				dataObserver = new LogDataObserver();
				listFragment.getListAdapter().registerDataSetObserver(
						dataObserver);
			}
			listFragment.setFilter("");
			listFragment.applyFilter();
		}
		isFiltering = false;
		filterText = null;
	}

	private void applyFilter(String aText, boolean aIsSpot) {
		isFiltering = true;
		filterText = aText;
		MyLogsListFragment listFragment = getListFragment();
		if (dataObserver == null) {
			dataObserver = new LogDataObserver();
			listFragment.getListAdapter().registerDataSetObserver(
					dataObserver);
		}
		listFragment.setFilter(aText);
		listFragment.applyFilter();
	}

	private void openFilter() {
		long startTime = getListFragment().getEarliestTime();
		long endTime = getListFragment().getLatestTime();
		// an empty list reports MAX_VALUE as earliest and MIN_VALUE as latest
		if (startTime == Long.MAX_VALUE)
			startTime = new CalendarDate().getTimeMillis();
		if (endTime == Long.MIN_VALUE)
			endTime = startTime;
		Intent i = new Intent(this, FilterActivity.class);
		i.putExtra("start", startTime);
		i.putExtra("end", endTime);
		i.putExtra("filter", filterText);
		startActivityForResult(i, 4);
	}

	private void updateToolbar(boolean isInit) {
		ToolbarFragment toolbar = getToolbarFragment();
		toolbar.setCounter(this.getListFragment().getListAdapter() != null ? this
				.getListFragment().getListAdapter().getCount() : 0, isFiltering);
		// the title is only set on initialization
		if (isInit)
			toolbar.setTitle(getString(R.string.my_logs));
		toolbar.setFilterVisible(!isFilteringSpot);
		toolbar.setFilterOn((isFiltering && filterText != null && !filterText
				.equals("")) ? true : false);
		toolbar.setAddVisible(!isFilteringSpot);
		// Edit is offered only in two-pane mode, outside the spot filter, and with a selected id.
		toolbar.setEditVisible(!isFilteringSpot && hasDetailsPane
				&& selectedId >= 0);
	}

	/**
	 * stores the results from an activity for processing in
	 * onResumeFragments
	 */
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode,
			Intent aIntent) {
		requestCode = aRequestCode;
		// Only edit (1) and details (3) return a row id.
		pendingId = (aRequestCode == 1 || aRequestCode == 3) ? (aIntent == null ? 0
				: aIntent.getLongExtra("id", 0)) : -1;
		// With no intent the previous filter stays. Otherwise the returned "filter" extra replaces
		// it, even when that extra is null.
		if (aRequestCode == 4)
			filterText = aIntent == null ? filterText : aIntent
					.getStringExtra("filter");
		resultCode = aResultCode;
	}

}
