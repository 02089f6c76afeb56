package com.lornerex.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lornerex.data.GeoPoint;
import com.lornerex.data.Spot;
import com.lornerex.utilities.LogFilter;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

import java.util.Comparator;

/**
 * manages the Spots UI and user interactions with it
 */
public class MySpotsActivity extends FragmentActivity implements
		ListFragmentBase.OnItemSelectedListener,
		SpotMapFragment.OnSpotLongClickListener,
		SpotMapFragment.OnSpotClickListener,
		ToolbarFragment.ToolbarListener {

	// UI state
	private long selectedId = -1;
	private int selectedPosition;
	private boolean hasDetailsPane;
	/**
	 * In either select mode, choosing a spot returns its id to the caller instead of opening it.
	 */
	private boolean selectOrCreate;
	private boolean selectOnly;
	private GeoPoint coords;
	private int resultCode;
	/**
	 * Stored by onActivityResult and acted on in onResumeFragments. Request codes are 1 for spot
	 * edit, 3 for map select and 4 for the logs of a spot.
	 */
	private int requestCode;
	private long pendingId;

	/*
	 * lifecycle overrides
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.my_spots_activity);
		getToolbarFragment().setTitle(getString(R.string.my_spots));
		// find out if we need to return a newly created or selected spot ID to
		// the caller
		Intent i = getIntent();
		selectOrCreate = (i == null ? false : i.getBooleanExtra(
				"selectOrCreateAndExit", false));
		selectOnly = (i == null ? false : i.getBooleanExtra("selectAndExit",
				false));
		// check if the activity was called with optional sorting data
		Bundle extras = i.getExtras();
		Comparator<Spot> distanceComparator = null;
		if (extras != null) {
			coords = (GeoPoint) extras.getSerializable("coords");
			if (coords != null) {
				// create a Comparator for sorting Spots by distance
				distanceComparator = new Comparator<Spot>() {
					@Override
					public int compare(Spot o1, Spot o2) {
						// Distances from the passed coords to each spot are recomputed on every
						// comparison, and the nearest spot comes first.
						double d1 = GeoPoint.distanceMeters(
								coords.latitude, coords.longitude,
								o1.getLatitude(), o1.getLongitude());
						double d2 = GeoPoint.distanceMeters(
								coords.latitude, coords.longitude,
								o2.getLatitude(), o2.getLongitude());
						// sort nearest first
						return (d1 > d2 ? 1 : (d1 < d2 ? -1 : 0));
					}
				};
			}
		}
		// initialize the list
		MySpotsListFragment listFragment = getListFragment();
		// if required, add the distanceComparator to sorting options
		if (distanceComparator != null)
			listFragment.addSortOption(distanceComparator,
					R.string.by_distance, coords);
		// populate the list
		listFragment.reload();
		// set and apply default sorting option
		if (distanceComparator != null)
			listFragment.setComparator(distanceComparator);
		// Sorting runs after reload so the loaded rows are ordered, by distance when coords were
		// passed.
		listFragment.applySort();
		getToolbarFragment().setCounter(listFragment.getListAdapter().getCount(), false);
		// control selection
		if (savedInstanceState == null) {
			// Negative values mean nothing is selected. A selectedId below 0 also hides Edit.
			selectedPosition = -15;
			selectedId = -2;
		} else {
			selectedPosition = savedInstanceState.getInt("position");
			selectedId = savedInstanceState.getLong("id");
		}
		hasDetailsPane = findViewById(R.id.my_spots_activity_details_fragment_container) != null;
		if (hasDetailsPane) {
			// setup for showing details for current selection
			listFragment.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			showSpotDetails(selectedId, false, true);
			// hide toolbar Edit button when nothing is selected
			if (selectedId < 0)
				getToolbarFragment().setEditVisible(false);
		} else {
			// do not show Edit the Spot button
			getToolbarFragment().setEditVisible(false);
			getToolbarFragment().setShowMap(true);
			// make the map transition view fully transparent
			FrameLayout mainFragmentContainer = (FrameLayout) findViewById(R.id.my_spots_activity_main_fragment_container);
			// Single-pane only: the map transition view starts fully transparent.
			mainFragmentContainer
					.requestTransparentRegion(mainFragmentContainer);
			setMapTransitionAlpha(0f);
			SharedPreferences sp = getSharedPreferences("temp", MODE_PRIVATE);
			sp.getInt("duration", 1000);
			sp.getFloat("acceleration", 5f);
		}

		if (selectOnly)
			getToolbarFragment().setAddVisible(false);
	}

	@SuppressLint("NewApi")
	private void setMapTransitionAlpha(float aValue) {
		View v = findViewById(R.id.my_spots_activity_map_transition);
		// View.setAlpha exists from API 11. Older versions hold the same alpha with a single-value
		// AlphaAnimation kept by setFillAfter.
		if (Build.VERSION.SDK_INT >= 11)
			v.setAlpha(aValue);
		else {
			Animation a = new AlphaAnimation(aValue, aValue);
			a.setFillAfter(true);
			v.startAnimation(a);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("id", selectedId);
		outState.putInt("position", selectedPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		MySpotsListFragment listFragment = getListFragment();
		// Dispatch is by result code whatever the request: 2 selects the edited spot, 3 reloads
		// and clears the selection, 5 only selects. RESULT_OK is -1, so a map return never matches
		// these cases.
		switch (resultCode) {
		case 2:
			// select the returned spot
			selectedId = pendingId;
			listFragment.applySort();
			selectedPosition = listFragment.selectItem(selectedId);

			showSpotDetails(selectedId, true, true);
			// turn on the Edit button
			if (hasDetailsPane)
				getToolbarFragment().setEditVisible(true);
			getToolbarFragment().setCounter(
					listFragment.getListAdapter().getCount(), false);
			// A spot created in select-or-create mode is the one the caller gets.
			if (selectOrCreate)
				returnSpot(selectedId);
			break;
		case 3:
			// reload the list and clear the selection
			selectedPosition = -15;
			listFragment.reload();
			listFragment.applySort();
			selectedId = -2;
			showSpotDetails(selectedId, true, true);
			// still nothing is selected
			int count = listFragment.getListAdapter().getCount();
			getToolbarFragment().setEditVisible(false);
			getToolbarFragment().setCounter(count, false);
			break;
		case 5:
			// select the returned spot
			selectedId = pendingId;
			selectedPosition = listFragment.selectItem(selectedId);
			// show the selected spot in the details pane
			showSpotDetails(selectedId, true, true);
			break;
		default:
			break; // do nothing
		}

		// A spot picked on the map in a select mode is passed straight back to the caller.
		if (requestCode == 3 && resultCode == RESULT_OK)
			returnSpot(pendingId);
		// A result is acted on once, not again on a later resume.
		resultCode = 0;
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode,
			Intent aIntent) {
		// store the results for processing in onResumeFragments
		resultCode = aResultCode;
		// Spot edit, and the details screen after an edit, return the id as "id" and the map as
		// "spotId", each defaulting to 0. Other requests leave pendingId unchanged.
		if (aRequestCode == 1 || aRequestCode == 4)
			pendingId = aIntent == null ? 0 : aIntent
					.getLongExtra("id", 0);
		else if (aRequestCode == 3)
			pendingId = aIntent == null ? 0 : aIntent
					.getLongExtra("spotId", 0);
		requestCode = aRequestCode;
	}

	/*
	 * public interface ListScreenCallBacks
	 */

	@Override
	public void onItemSelected(int aPosition, long aId) {
		selectedId = aId;
		selectedPosition = aPosition;
		// In select modes the caller gets the id with RESULT_OK and this screen closes.
		if (selectOrCreate || selectOnly)
			returnSpot(aId);
		else {
			if (hasDetailsPane) {
				// enable the Edit Spot button in toolbar
				getToolbarFragment().setEditVisible(true);
				getDetailsFragment().selectSpot(aId, true);
			} else
				// show the Logs for Spot screen
				openLogs(aId);
		}
	}

	/*
	 * public interface MapFragmentCallbacks
	 */

	@Override
	public void onSpotLongClick(Spot aSpot) {
		if (selectOrCreate || selectOnly)
			returnSpot(aSpot.getId());
		else
			// show Logs for spot, filtered
			{
				Intent offer = new Intent(this,
						MyLogsActivity.class);
				LogFilter lf = new LogFilter();
				lf.setCriterion(LogFilter.FilterCriterion.SPOT, aSpot.getName());
				// MyLogsActivity treats "filterSpot" as a spot filter and hides its filter, add
				// and edit buttons.
				offer.putExtra("filterSpot", lf.getText());
				startActivity(offer);
			}
	}

	/**
	 * Map taps update selectedId and the list, but leave selectedPosition and the details pane as
	 * they are.
	 */
	@Override
	public void onSpotClick(Spot aSpot) {
		// do nothing if in a special mode
		if (selectOrCreate || selectOnly)
			return;
		// update selection
		selectedId = aSpot.getId();
		// update the ListFragment
		getListFragment().selectAndScroll(selectedId);
		// enable the Edit Spot button
		getToolbarFragment().setEditVisible(true);
	}

	@Override
	public void onToolbarAction(ToolbarFragment.ToolbarAction action) {
		switch (action) {
		case ADD:
			openSpotEdit(-1);
			break;
		case EDIT:
			openSpotEdit(selectedId);
			break;
		case SHARE:
			Spot spot = getDetailsFragment().getCurrentSpot();
			if (spot != null)
				UiUtils.shareText(this, spot.buildInfoText(this));
			break;
		case SORT:
			getListFragment().showSortDialog();
			break;
		// In two-pane mode the details pane holds the map fragment, so SHOW_MAP does nothing
		// there.
		case SHOW_MAP:
			// open the map
			if (!hasDetailsPane)
				openMap();
			break;
		case BACK:
			finish();
			break;
		default:
			break;
		}
	}
	/*
	 * private methods
	 */

	private void returnSpot(long aId) {
		// return the spot to the caller
		Intent result = new Intent();
		// Callers read the chosen id from the "spotId" extra.
		result.putExtra("spotId", aId);
		setResult(RESULT_OK, result);
		finish();
	}

	private void openLogs(long aId) {
		Intent offer = new Intent(this, MySpotsDetailsActivity.class);
		offer.putExtra("id", aId);
		startActivityForResult(offer, 4);
	}

	private void openSpotEdit(long aId) {
		Intent offer = new Intent(this, SpotEditActivity.class);
		offer.putExtra("id", aId);
		startActivityForResult(offer, 1);
	}

	private void showSpotDetails(long aId, boolean forceUpdate,
			boolean selectSpot) {
		if (hasDetailsPane) {
			// refresh the selected items info
			getListFragment().getListView().setItemChecked(
					selectedPosition, true);
			SpotSelectionMapFragment details = getDetailsFragment();
			// A new map fragment is built only when forced or when none exists. The listeners are
			// set again on each new instance.
			if (forceUpdate || details == null) {
				// replace the details fragment with a new one
				SpotMapFragment spotDetails = SpotSelectionMapFragment
						.newInstance(aId, selectSpot);
				spotDetails.setSpotLongClickListener(this);
				spotDetails.setSpotClickListener(this);

				// put the fragment into the details container
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.replace(
						R.id.my_spots_activity_details_fragment_container,
						spotDetails);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		}
	}

	private SpotSelectionMapFragment getDetailsFragment() {
		return (SpotSelectionMapFragment) getSupportFragmentManager()
				.findFragmentById(
						R.id.my_spots_activity_details_fragment_container);
	}

	private MySpotsListFragment getListFragment() {
		// fall back to the tagged fragment when none is found by id
		MySpotsListFragment fragment = (MySpotsListFragment) getSupportFragmentManager()
				.findFragmentById(
						R.id.my_spots_activity_spotlist_fragment);
		if (fragment == null)
			fragment = (MySpotsListFragment) getSupportFragmentManager()
					.findFragmentByTag("listFragment");
		return fragment;
	}

	private ToolbarFragment getToolbarFragment() {
		return (ToolbarFragment) getSupportFragmentManager().findFragmentById(
				R.id.my_spots_activity_toolbar_fragment);
	}

	private void openMap() {
		Intent offer = new Intent(this, MySpotsMapActivity.class);
		// Only the select modes expect a result. The flags are forwarded and the returned spotId
		// is handled as request 3.
		if (selectOnly || selectOrCreate) { // start up in map select mode
			offer.putExtra("selectAndExit", selectOnly);
			offer.putExtra("selectOrCreateAndExit", selectOrCreate);
			startActivityForResult(offer, 3);
		} else
			startActivity(offer);
	}

}
