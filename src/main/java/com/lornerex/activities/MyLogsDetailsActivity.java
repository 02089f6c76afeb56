package com.lornerex.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.core.ui.options.OptionsMenuListener;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

/**
 * Single-pane details screen for one log. Edit results are forwarded to the caller and this screen
 * then closes.
 */
public class MyLogsDetailsActivity extends FragmentActivity implements
		ToolbarFragment.ToolbarListener, OptionsMenuListener {

	// handle to currently selected photo log
	private long selectedId;
	// flag to signal that the details fragment needs to be reloaded after an
	// activity completes
	private boolean showFragment = false;

	// activity request codes
	private static final int REQ_EDIT = 10;
	private static final int REQ_SPOT_PREVIEW = 20;

	/**
	 * lifecycle overrides
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.my_logs_details_activity);

		// initialize UI
		getToolbarFragment().setTitle(getString(R.string.view));
		// if rotating to landscape, pop this activity
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape this screen closes before any details fragment is added.
			finish();
			return;
		}
		// On recreation the fragment manager restores the details fragment, so the fragment is
		// added only on first creation.
		if (savedInstanceState == null) {
			// get data from intent
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// initialize state
				selectedId = extras.getLong("id");
				// create the details fragment
				LogViewFragment detailsFragment = LogViewFragment
						.newInstance(selectedId);

				// Add the fragment to the details container
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(R.id.details_view_fragmentContainer, detailsFragment);
				ft.commit();
			} else {
				// failsafe
				finish();
			}
		} else {
			selectedId = getIntent().getLongExtra("id", 0);
		}
	}

	@Override
	protected void onResumeFragments() {
		// Set after a spot preview returns, so a new fragment for selectedId replaces the one
		// shown.
		if (showFragment) {
			// create the details fragment
			LogViewFragment detailsFragment = LogViewFragment
					.newInstance(selectedId);
			// use a fragment transaction to swap out the detail fragment
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.details_view_fragmentContainer, detailsFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
		super.onResumeFragments();
	}

	/**
	 * callbacks for UI events
	 */

	@Override
	public void openSpotEdit(long spotId) {
		// send user to a preview of the spot
		Intent offer = new Intent(this, SpotEditActivity.class);
		offer.putExtra("id", spotId);
		startActivityForResult(offer, REQ_SPOT_PREVIEW);
	}

	@Override
	public void onToolbarAction(ToolbarFragment.ToolbarAction action) {
		switch (action) {
		case EDIT:
			openEdit(selectedId);
			break;
		case SHARE:
			UiUtils.shareText(this, getDetailsFragment().getLog()
					.buildSummary(this));
			break;
		case BACK:
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * private methods
	 */

	private void openEdit(long id) {
		Intent offer = new Intent(this, LogEditActivity.class);
		offer.putExtra("id", id);
		startActivityForResult(offer, REQ_EDIT);
	}

	private LogViewFragment getDetailsFragment() {
		return (LogViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.details_view_fragmentContainer);
	}

	private ToolbarFragment getToolbarFragment() {
		return (ToolbarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.details_view_toolbar_fragment);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_EDIT) {
			// pass the edit result on to the caller
			switch (resultCode) {
			// Result 3 carries no data. Results 2 and 5 pass the intent with the id on, matching
			// what MyLogsActivity reads after its details request.
			case 3:
				setResult(3);
				finish();
				break;
			case 2:
				setResult(2, data);
				finish();
				break;
			case 5:
				setResult(5, data);
				finish();
				break;
			}
		}
		// Any result from the spot screen other than 1 reloads the details.
		if (requestCode == REQ_SPOT_PREVIEW && resultCode != 1) {
			// return from a spot preview: reload the details fragment
			showFragment = true;
		}
	}
}
