/*
 * Shows one spot's coordinates, name, address and private flag next to a SpotSelectionMapFragment
 * for the same spot. The spot is chosen by the "id" extra in the launching intent. onCreate reads
 * the spot from LogSpotDatabase, binds it through bindSpot, and wires the forward button to
 * openLogsForSpot, which opens MyLogsActivity filtered by the spot's name. Toolbar actions finish
 * the activity, share the spot's text, or start SpotEditActivity with request code 1.
 * onActivityResult turns the editor's result code into this activity's own result and then
 * finishes. The map and toolbar fragments are looked up by container id each time they are needed,
 * not kept in fields.
 */
package com.lornerex.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.cache.LogSpotDatabase;
import com.lornerex.activities.ToolbarFragment.ToolbarListener;
import com.lornerex.data.Spot;
import com.lornerex.utilities.LogFilter;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

/**
 * An activity showing the details of a spot from the my spots view
 * Allows to go back to list, edit the spot and share the spot
 */
public class MySpotsDetailsActivity extends FragmentActivity implements ToolbarListener {

	private TextView latView;
	private TextView lonView;
	private Button forwardButton;
	private TextView spotNameView;
	private ImageView privateIcon;
	/**
	 * Set from the "id" extra in onCreate and reused by the EDIT toolbar action. It stays 0 when
	 * the activity finishes for lack of extras.
	 */
	private long spotId;

	/**
	 * Request code 1 is the only one onActivityResult handles, so the two must change together.
	 */
	private void startEdit(long id) {
		Intent editActivity = new Intent(this, SpotEditActivity.class);
		editActivity.putExtra("id", id);
		startActivityForResult(editActivity, 1);	
		return;
	}

	/**
	 * Associate spot view with data model
	 */
	private void bindSpot(Spot spot) {

		// Coordinates show four decimals, e.g. a latitude of 43.123456 becomes "43.1235".
		// String.format here uses the default locale, so the decimal separator follows it.
		latView.setText(String.format("%.4f", spot.getLatitude()));
		lonView.setText(String.format("%.4f", spot.getLongitude()));
		spotNameView.setText(spot.getName() + ", " +spot.getAddress());
		// INVISIBLE rather than GONE keeps the icon's space, so the name row does not shift
		// between private and public spots.
		if (spot.isPrivate()) {
			privateIcon.setVisibility(View.VISIBLE);
		} else {
			privateIcon.setVisibility(View.INVISIBLE);
		}
	}

	private SpotSelectionMapFragment getDetailsFragment() {
		// The cast relies on onCreate having added a SpotSelectionMapFragment to this container.
		return (SpotSelectionMapFragment) getSupportFragmentManager().findFragmentById(R.id.details_view_fragmentContainer);
	}
	
	private ToolbarFragment getToolbar() {
		return (ToolbarFragment) getSupportFragmentManager().findFragmentById(R.id.details_view_toolbar_fragment);
	}

	@Override
	public void onToolbarAction(ToolbarFragment.ToolbarAction action) {
		switch(action) {
		case EDIT:
			this.startEdit(spotId);
			return;
		case BACK:
			this.finish();
			return;
		// SHOW_LIST behaves like BACK and just closes this activity.
		case SHOW_LIST:
			this.finish();
			return;
		case SHARE:
			// Shares the spot the map fragment currently holds, not a fresh read of spotId.
			SpotSelectionMapFragment spotFragment = getDetailsFragment();
			Spot spot = spotFragment.getCurrentSpot();
			UiUtils.shareText(this, spot.buildInfoText(this));
		}
	}

	protected void openLogsForSpot() {
		// The spot comes from the map fragment. MyLogsActivity receives the filter in its text
		// form under the "filterSpot" extra.
		Spot spot = getDetailsFragment().getCurrentSpot();
		Intent myLogs = new Intent(this, MyLogsActivity.class);

		LogFilter filter = new LogFilter();
		filter.setCriterion(LogFilter.FilterCriterion.SPOT, spot.getName());
		myLogs.putExtra("filterSpot", filter.getText());
		this.startActivity(myLogs);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Only results from the editor started by startEdit are handled. Editor result 2 is passed
		// on as 5 together with its data, while 3 and 5 are passed on as 3 without data. Each of
		// these closes the activity, and other codes leave it open.
		if (requestCode == 1) {
			switch(resultCode) {	
			case 2:
				setResult(5, data);
				finish();
				break;
			case 3:
			case 5:
				setResult(3);
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only)) {
			//force portrait orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// In landscape the activity finishes before any layout is set, so none of the view setup
		// below runs.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			finish();
			return;
		}
		setContentView(R.layout.my_spots_details_activity);

		Bundle bundle = getIntent().getExtras();
		FrameLayout fragmentView = (FrameLayout) findViewById(R.id.details_view_fragmentContainer);
		fragmentView.requestTransparentRegion(fragmentView);
		
		Spot spot;
		// The map fragment is added only on first creation; spotId and the views are bound on a
		// recreation too.
		// Without extras there is no spot id, so the activity finishes.
		if (bundle != null) {
			spotId = bundle.getLong("id");
			if (savedInstanceState == null) {
				SpotSelectionMapFragment fragment = SpotSelectionMapFragment.newInstance(spotId);
				FragmentTransaction f_tx = getSupportFragmentManager().beginTransaction();
				f_tx.add(R.id.details_view_fragmentContainer, fragment);
				f_tx.commit();
				// A negative id skips the selection call, though the fragment still receives the
				// id through newInstance.
				if (spotId >= 0) {
					fragment.selectSpotById(spotId);
				}
			}
			
			// The spot is read on the calling thread and the database is closed right after.
			// bindSpot dereferences the result, so a spot must exist for this id.
			LogSpotDatabase db = LogSpotDatabase.getInstance(this).openReadable();
			spot = db.getSpot(spotId);
			db.close();
			latView = (TextView) findViewById(R.id.details_view_lat);
			lonView = (TextView) findViewById(R.id.details_view_lon);
			spotNameView = (TextView) findViewById(R.id.details_view_spotname);
			privateIcon = (ImageView) findViewById(R.id.details_view_private);
			bindSpot(spot);
			forwardButton = (Button) findViewById(R.id.details_view_forward);
			forwardButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openLogsForSpot();
				}
			});
		} else
			finish();
		// This also runs on the no-extras path, which works because setContentView has already
		// created the toolbar fragment.
		getToolbar().setTitle(getString(R.string.view));
	}

}
