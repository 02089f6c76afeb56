/*
 * Shows all saved spots on a SpotSelectionMapFragment and reacts to taps on them. The intent flags
 * "selectOrCreateAndExit" and "selectAndExit" switch it into a picking mode, where a long press
 * returns the spot id as the result. Outside that mode, a tap selects a spot for editing and a
 * long press opens its logs. Toolbar ADD and EDIT start SpotEditActivity with request code 1, and
 * onActivityResult reloads the map and may reselect the edited spot. On creation a transition
 * overlay fades from opaque to transparent, using timing stored in the "temp" preferences. The
 * toolbar counter shows the spot count from LogSpotDatabase.
 */
package com.lornerex.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.cache.LogSpotDatabase;
import com.lornerex.activities.SpotMapFragment.OnSpotClickListener;
import com.lornerex.activities.SpotMapFragment.OnSpotLongClickListener;
import com.lornerex.activities.ToolbarFragment.ToolbarAction;
import com.lornerex.activities.ToolbarFragment.ToolbarListener;
import com.lornerex.data.Spot;
import com.lornerex.utilities.LogFilter;
import com.lornerex.utilities.LogFilter.FilterCriterion;
import com.lornerex.windsurf.R;

public class MySpotsMapActivity extends FragmentActivity implements OnSpotClickListener, OnSpotLongClickListener, ToolbarListener  {

	/**
	 * Id from the last plain tap, used by EDIT. It stays 0 until a spot is tapped.
	 */
	private long selectedSpotId;
	/**
	 * The two flags act the same in this class: plain taps are ignored and a long press finishes
	 * with the pressed spot.
	 */
	private boolean selectOrCreate;
	private boolean selectAndExit;
	/**
	 * Milliseconds for the fade-out, read in onCreate with a default of 1000. acceleration is the
	 * interpolator factor, defaulting to 5.
	 */
	private int transitionDuration;
	private float acceleration;
	
	@SuppressLint("NewApi")
	private void setTransitionAlpha(float alpha) {
		View thisView = findViewById(R.id.details_view_map_transition);
		if (!(Build.VERSION.SDK_INT < 11)) {
			thisView.setAlpha(alpha);
		} else {
			Animation animation = new AlphaAnimation(alpha, alpha);
			animation.setFillAfter(true); //retain transparency
			thisView.startAnimation(animation);
		}
	}
	
	/**
	 * The picked id goes back to the caller under "spotId" with RESULT_OK.
	 */
	private void finishWithSpot(long spotId) {
		Intent result = new Intent();
		result.putExtra("spotId", spotId);
		setResult(RESULT_OK, result);
		finish();
	} 
	
	/**
	 * ADD passes -1 here and EDIT passes the tapped spot's id. Request code 1 is what
	 * onActivityResult checks.
	 */
	private void openSpotEditor(long spotId) {
		Intent editIntent = new Intent(this, SpotEditActivity.class);
		editIntent.putExtra("id", spotId);
		startActivityForResult(editIntent, 1);
	}
	
	private SpotSelectionMapFragment getDetailsFragment() {
		return (SpotSelectionMapFragment) getSupportFragmentManager().findFragmentById(R.id.details_view_fragmentContainer);
	}
	
	private ToolbarFragment getToolbar() {
		return (ToolbarFragment) getSupportFragmentManager().findFragmentById(R.id.details_view_toolbar_fragment);
	}

	/**
	 * The overlay is set opaque first, so the 1-to-0 animation starts from a visible state. The
	 * accelerating interpolator keeps it almost opaque early and clears it quickly near the end.
	 * With the default factor 5 the curve is x to the 10th, so at 500 of 1000 ms the alpha is
	 * still about 0.999.
	 */
	private void fadeOutTransition() {
		View thisView = findViewById(R.id.details_view_map_transition);
		setTransitionAlpha(1);
		Animation animation = new AlphaAnimation(1, 0);
		animation.setInterpolator(new AccelerateInterpolator(acceleration));
		animation.setDuration(transitionDuration);
		animation.setFillAfter(true); //retain transparency
		thisView.startAnimation(animation);
	}

	@Override
	public void onToolbarAction(ToolbarAction action) {
		switch(action) {
		case ADD:
			openSpotEditor(-1);
			return;
		case EDIT:
			openSpotEditor(selectedSpotId);
			return;
		case BACK:
			this.finish();
			return;
		case SHOW_LIST:
			this.finish();
			return;
		}
	}

	@Override
	public void onSpotClick(Spot spot) {
		// In picking mode a tap does nothing, so only a long press can choose a spot.
		if (!selectOrCreate && !selectAndExit) {
			selectedSpotId = spot.getId();
			getToolbar().setEditVisible(true);
		}
	}

	@Override
	public void onSpotLongClick(Spot spot) {
		if (selectOrCreate || selectAndExit) {
			finishWithSpot(spot.getId());
		} else {
			// Outside picking mode, a long press opens MyLogsActivity filtered by the spot's name.
			Intent myLogs = new Intent(this,  MyLogsActivity.class);
			LogFilter filter = new LogFilter();
			filter.setCriterion(FilterCriterion.SPOT, spot.getName());
			myLogs.putExtra("filterSpot", filter.getText());
			this.startActivity(myLogs);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// Without data the id stays 0, and that 0 is what selectSpotById receives for results
			// 2 and 5.
			long currentSpotId = 0;
			if (data != null) {
				currentSpotId  = data.getLongExtra("id", 0);
			}

			SpotSelectionMapFragment mapView = getDetailsFragment();
			// The edit button is hidden after every return from the editor, so editing again needs
			// a new tap.
			getToolbar().setEditVisible(false);
			// Result 3 only reloads the spots. Results 2 and 5 reload and then select the returned
			// id, with the reload done before the selection.
			switch(resultCode) {
			case 3:
				mapView.loadSpots();
				break;
			case 5:
			case 2:
				mapView.loadSpots();
				mapView.selectSpotById(currentSpotId);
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
		// In landscape the activity finishes before its layout is set.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			finish();
			return;
		}
		setContentView(R.layout.my_spots_map_activity);
		FrameLayout fragmentView = (FrameLayout) findViewById(R.id.details_view_fragmentContainer);
		fragmentView.requestTransparentRegion(fragmentView);
		
		// The overlay starts transparent here. fadeOutTransition, at the end of onCreate, makes it
		// opaque again before animating it away.
		setTransitionAlpha(0);
		SharedPreferences animationPrefs = getSharedPreferences("temp", Context.MODE_PRIVATE);
		transitionDuration = animationPrefs.getInt("duration", 1000);
		acceleration = animationPrefs.getFloat("acceleration", 5f);
		
		Intent invokingIntent = getIntent();
		// A missing intent leaves both picking flags false.
		selectOrCreate = invokingIntent == null ? false : invokingIntent.getBooleanExtra("selectOrCreateAndExit", false);
		selectAndExit = invokingIntent == null ? false : invokingIntent.getBooleanExtra("selectAndExit", false);
		if (savedInstanceState == null) {
			// The fragment is added only on first creation; a restored one gets its click
			// listeners again.
			SpotMapFragment fragment = SpotSelectionMapFragment.newInstance(-2, true);
			fragment.setSpotClickListener(this);
			fragment.setSpotLongClickListener(this);
			FragmentTransaction f_tx = getSupportFragmentManager().beginTransaction();
			f_tx.add(R.id.details_view_fragmentContainer, fragment);
			f_tx.commit();
		} else {
			// The listeners are set on the fragment object itself, so a restored fragment needs
			// them set again.
			getDetailsFragment().setSpotClickListener(this);
			getDetailsFragment().setSpotLongClickListener(this);
		}
		getToolbar().setTitle(getString(R.string.my_spots));
		
		// The count is read only here in onCreate. onActivityResult reloads the map but leaves the
		// counter unchanged.
		LogSpotDatabase db = LogSpotDatabase.getInstance(this).openReadable();
		long spotCount = db.countSpots();
		getToolbar().setCounter((int) spotCount, false);
		db.close();
		
		fadeOutTransition(); 
	}

}
