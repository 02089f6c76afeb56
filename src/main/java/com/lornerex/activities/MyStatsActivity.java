/*
 * Shows summary statistics of the user's surf logs: counts and hours, the share of life spent
 * surfing, the top spots by logs and by time with stored map images, and the most frequent water,
 * score and wind. SurfStats loads the figures for the current filter in onResume and calls back
 * onStatsReady. onStatsReady has StatsViews render them, or render placeholders when there are no
 * logs. The filter string comes from FilterActivity (request 1), is kept across recreation in the
 * saved state, and drives the toolbar filter indicator. Buttons and missing-snapshot links on each
 * top spot open its details or its editor, and editor requests 2 and 3 come back to refresh the
 * matching map image.
 */
package com.lornerex.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.cache.LogSpotDatabase;
import app.cache.UserPrefs;
import com.lornerex.activities.ToolbarFragment.ToolbarAction;
import com.lornerex.activities.ToolbarFragment.ToolbarListener;
import com.lornerex.data.CalendarDate;
import com.lornerex.data.ScoreSelection;
import com.lornerex.data.Spot;
import com.lornerex.data.SurfStats;
import com.lornerex.data.SurfStats.StatKey;
import com.lornerex.data.SurfStats.StatsListener;
import com.lornerex.data.conditions.WaterCondition;
import com.lornerex.data.conditions.WindSpeed;
import com.lornerex.data.conditions.WindSpeed.BeaufortForce;
import com.lornerex.utilities.ImageUtils;
import com.lornerex.utilities.InternalFiles;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

import java.io.File;

/**
 * Main view showing surfing statistics
 */
public class MyStatsActivity 
	extends FragmentActivity
	implements StatsListener, ToolbarListener {

	/**
	 * Built in onCreate after setContentView, because its field initialisers look up views in the
	 * layout.
	 */
	private StatsViews views;
	/**
	 * Holds the latest load. The openers, openFilter and SHARE all read from it.
	 */
	private SurfStats stats;
	/**
	 * Null or empty means no filter. It is set from FilterActivity's result and saved in
	 * onSaveInstanceState.
	 */
	private String filter;

	/**
	 * Set once in onCreate from the current configuration. When true, the top-spot buttons are
	 * hidden and render does not show them again.
	 */
	private boolean landscape;

	/**
	 * Opens spot detail view for selected spot
	 */
	private void openSpotDetails(StatKey spot){
		
    	// The stat for the key is cast to Spot, so only the spot keys TOP_SPOT_BY_LOGS and
    	// TOP_SPOT_BY_TIME fit here.
    	Intent myIntent = new Intent(this, MySpotsDetailsActivity.class);
    	myIntent.putExtra("id", 
    			((Spot) stats.getStat(spot)).getId());
    	MyStatsActivity.this.startActivity(myIntent);
	}
	
	/**
	 * Opens spot edit activity
	 */
	private void openSpotEditor(StatKey spot){
		
    	Intent myIntent = new Intent(this, SpotEditActivity.class);
    	myIntent.putExtra("id", 
    			((Spot) stats.getStat(spot)).getId());
    	// The request code records which top spot is being edited, so onActivityResult refreshes
    	// the matching map: 2 for the spot by logs and 3 for the spot by time.
    	int request = -1;
    	if (spot == StatKey.TOP_SPOT_BY_LOGS) {
    		request = 2;
    	} else if (spot == StatKey.TOP_SPOT_BY_TIME) {
    		request = 3;
    	}
    	MyStatsActivity.this.startActivityForResult(myIntent, request);
	}

	private ToolbarFragment getToolbar() {
		return (ToolbarFragment) getSupportFragmentManager().findFragmentById(R.id.my_stats_activity_toolbar_fragment);
	}

	/**
	 * Opens filter definition view
	 */
	private void openFilter() {
		Intent filterIntent = new Intent(this, FilterActivity.class);
		//pass on current filter
		filterIntent.putExtra("filter", filter);
		// The first and last log times come from the stats already loaded and are passed as the
		// filter view's date range.
		long minTimestamp = stats.getFirstLogTime();
		long maxTimestamp = stats.getLastLogTime();
		filterIntent.putExtra("start", minTimestamp);
		filterIntent.putExtra("end", maxTimestamp);
		startActivityForResult(filterIntent, 1);
	}
	
	@Override
	public void onToolbarAction(ToolbarAction action) {
		switch(action) {
		// Both filter states open the same filter view, which receives the current filter.
		case FILTER_ON:
		case FILTER_OFF:
			openFilter();
			return;
		case BACK:
			this.finish();
			return;
		case SHOW_LIST:
			//not used here
			return;
		case SHARE:
			// The shared text summarises the stats as currently loaded.
			UiUtils.shareText(this, stats.buildSummary());
			return;
		}
	}

	@Override
	public void onStatsReady(SurfStats data) {
		// NUM_LOGS is cast to Long, so SurfStats has to supply it as a Long. With zero logs,
		// render never reads the top spots.
		long numLogs = (Long) data.getStat(StatKey.NUM_LOGS);
		if (numLogs == 0) {
			views.render(null); //render with default values
		} else {
			views.render(data);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 3:
			// The edited spot's id comes back under "id", with -1 when absent. An editor closed
			// without saving sends no data.
			if (resultCode != 1 && data != null) { //not deleted
				long spotId = data.getLongExtra("id", -1);
				views.showTopSpotMap(
						views.topSpotByHoursMap, views.missingSnapshotByHours, spotId);
			} 
			break;
		case 2:
			if (resultCode != 1 && data != null) {
				//if spot was not deleted entirely at least update map
				long spotId = data.getLongExtra("id", -1);
				views.showTopSpotMap(
						views.topSpotByLogsMap, views.missingSnapshotByLogs, spotId);
			} 
			break;
		// Result 2 takes the new filter text from the data, and any other result sets the filter
		// to null. onResume, which runs after this, applies the change.
		case 1:
			//filter was set
			this.filter = resultCode == 2 ? data.getStringExtra("filter") : null;
			break;
		}
		// Passed on to FragmentActivity for every request code, after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources r = getResources();
		if (r.getBoolean(R.bool.portrait_only)) {
		    //force portrait orientation
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.my_stats_activity);
		
		// Computed before StatsViews is built, because its constructor reads this flag.
		landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		ToolbarFragment toolbar = (ToolbarFragment) 
				getSupportFragmentManager().findFragmentById(R.id.my_stats_activity_toolbar_fragment);
		toolbar.setTitle(getString(R.string.my_stats));
		
		views = new StatsViews();
		// Restores the filter saved by onSaveInstanceState, while a fresh start has none.
		filter = savedInstanceState == null ? 
				null : savedInstanceState.getString("filter");
		// SurfStats gets this activity as both context and listener. Loading is started in
		// onResume, not here.
		stats = new SurfStats(this, this);
	}
	
	@Override
	protected void onResume() {
		// An empty filter turns the indicator off but is still passed to load unchanged. Since
		// onActivityResult runs before onResume, a filter just chosen is applied by this load.
		boolean hasFilter = filter != null && !filter.equals("");
		getToolbar().setFilterOn(hasFilter);
		stats.load(filter);
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the filter is saved, because the stats are loaded again in onResume.
		outState.putString("filter", filter);
		super.onSaveInstanceState(outState);
	}
	
	/*
	 * Models views in this activity
	 */
	private class StatsViews {

		/**
		 * These initialisers run when StatsViews is constructed, so the layout must already be
		 * set. Each view is looked up once.
		 */
		TextView numLogsView = (TextView) findViewById(R.id.my_stats_activity_numLogs);
		TextView numSpotsView = (TextView) findViewById(R.id.my_stats_activity_numSpots);
		TextView totalHoursView = (TextView) findViewById(R.id.my_stats_activity_totalHours);
		TextView avgLengthView = (TextView) findViewById(R.id.my_stats_activity_avgLengthPerLog);
		
		TextView lifePerMilleView = (TextView) findViewById(R.id.my_stats_activity_lifePerMille);
		TextView lifePerMilleTextView = (TextView) findViewById(R.id.my_stats_activity_lifePerMille_text);
		
		TextView topSpotByLogsView = (TextView) findViewById(R.id.my_stats_activity_topSpotByLogs);
		ImageView topSpotByLogsMap = (ImageView) findViewById(R.id.my_stats_activity_mapTopSpotByLogs);
		TextView missingSnapshotByLogs = (TextView) findViewById(R.id.my_stats_activity_missing_snapshot_TopSpotByLogs);
		
		TextView topSpotByHoursView =  (TextView) findViewById(R.id.my_stats_activity_topSpotByHours);
		ImageView topSpotByHoursMap = (ImageView) findViewById(R.id.my_stats_activity_mapTopSpotByHour);
		TextView missingSnapshotByHours =  (TextView) findViewById(R.id.my_stats_activity_missing_snapshot_TopSpotByHour);
		
		
		TextView mostFrequentWaterView = (TextView) findViewById(R.id.my_stats_activity_mostFrequentWater);
		TextView mostFrequentWaterTextView = (TextView) findViewById(R.id.my_stats_activity_mostFrequentWater_text);
		
		TextView averageScoreView = (TextView) findViewById(R.id.my_stats_activity_averageScore);
		TextView averageScoreTextView = (TextView) findViewById(R.id.my_stats_activity_averageScore_text);
		
		TextView averageWindView = (TextView) findViewById(R.id.my_stats_activity_averageWind);
		TextView averageWindTextView = (TextView) findViewById(R.id.my_stats_activity_averageWind_text);
		
		Button selectTopSpotByLogsButton = (Button) findViewById(R.id.my_stats_activity_selectTopSpotByLogs);
		Button selectTopSpotByHoursButton = (Button) findViewById(R.id.my_stats_activity_selectTopSpotByHours);
		
		public StatsViews() {

			// In landscape the buttons are removed from the layout, and render skips making them
			// visible.
			if (landscape) {
				selectTopSpotByLogsButton.setVisibility(View.GONE);
			}
			// The StatKey tag tells the click handler which top spot to open.
			selectTopSpotByLogsButton.setTag(StatKey.TOP_SPOT_BY_LOGS);
			selectTopSpotByLogsButton.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						openSpotDetails((StatKey) v.getTag());
					}
				});

			
			// The missing-snapshot link opens the editor instead of the details. openSpotEditor
			// picks the request code from this tag.
			missingSnapshotByLogs
				.setTag(StatKey.TOP_SPOT_BY_LOGS);
			missingSnapshotByLogs
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openSpotEditor((StatKey) v.getTag());
					}
				});
			

			if (landscape) {
				selectTopSpotByHoursButton.setVisibility(View.GONE);
			}
			selectTopSpotByHoursButton.setTag(StatKey.TOP_SPOT_BY_TIME);
			selectTopSpotByHoursButton.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						openSpotDetails((StatKey) v.getTag());
					}
				});

			missingSnapshotByHours.setTag(StatKey.TOP_SPOT_BY_TIME);
			missingSnapshotByHours.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openSpotEditor((StatKey) v.getTag());
				}
			});
		}

		/**
		 * Loads the stored spot map and shows the missing snapshot link
		 * when there is none
		 */
		private void showTopSpotMap(ImageView imageMap, TextView snapshotView, long spotId) {
			
			// The map image is the internal file named after the spot id, e.g. spot 42 reads the
			// file "42". A null decode result counts as no snapshot.
			File mapFile = new InternalFiles(MyStatsActivity.this)
				.getFile(spotId+"");  
			Bitmap spotMap = ImageUtils.decodeFile(mapFile);
			int miniMapVisibility = View.VISIBLE;
			// The map shows again after an empty state hid it.
			imageMap.setVisibility(View.VISIBLE);
			// The snapshot link stays visible when no map image could be decoded, and the map is
			// cleared. It is made INVISIBLE, keeping its space, when one was.
			if (spotMap != null) {
				imageMap.setImageBitmap(spotMap);
				miniMapVisibility = View.INVISIBLE;
			} else {
				imageMap.setImageBitmap(null);
			}
			// For example, a decoded bitmap sets the link to INVISIBLE, and no bitmap leaves it
			// VISIBLE.
			snapshotView.setVisibility(miniMapVisibility); 
		}
		
		/**
		 * A null argument resets every view to a "0" or empty placeholder and hides the maps,
		 * links and buttons. Otherwise each stat is read with a cast matching its key, so
		 * SurfStats has to supply those types.
		 */
		public void render(SurfStats stats) {
			Spot topSpotByLogs;
			Spot topSpotByHours;
			
			if (stats != null) {

				// Buttons hidden by an earlier empty render come back here, except in landscape.
				if (!landscape) {
					selectTopSpotByLogsButton
						.setVisibility(View.VISIBLE);
					selectTopSpotByHoursButton
						.setVisibility(View.VISIBLE);
				}
				numLogsView.setText(
						stats.getStat(StatKey.NUM_LOGS)+"");	
				numSpotsView.setText(
						stats.getStat(StatKey.NUM_SPOTS)+"");	
				// Hours, average length and life per mille use two decimals, e.g. 12.3456 shows as
				// "12.35", so these stats must be floating-point for %.2f.
				totalHoursView.setText(String.format("%.2f", 
						stats.getStat(StatKey.TOTAL_LENGTH))); 
				avgLengthView.setText(String.format("%.2f", 
						stats.getStat(StatKey.AVG_HOURS_PER_LOG))); 
				lifePerMilleView.setText(String.format("%.2f", 
						stats.getStat(StatKey.LIFE_PERMILLE))); 
				
				//life start date
				LogSpotDatabase db = LogSpotDatabase.getInstance(MyStatsActivity.this);
				// The database singleton is opened for one query and closed straight after. The
				// earliest log time gives the date appended to the life text.
				db.openReadable();
				long minLogTimestamp = db.minLogTimestamp();
				CalendarDate minLogDate = new CalendarDate(minLogTimestamp);
				db.close();
				String lifePerMilleText = getString(
						R.string.of_your_life_is_spent_surfing) 
						+ " "
						+ minLogDate.formatDate(MyStatsActivity.this);
				lifePerMilleTextView.setText(lifePerMilleText);

				// Both top spots are dereferenced without a null check. This relies on
				// onStatsReady calling render with data only when there is at least one log.
				topSpotByLogs = 
						(Spot) stats.getStat(StatKey.TOP_SPOT_BY_LOGS);
				topSpotByLogsView.setText(topSpotByLogs.getName()
						+ ", "
						+ topSpotByLogs.getAddress());

				showTopSpotMap(topSpotByLogsMap, missingSnapshotByLogs, topSpotByLogs.getId());

				

				topSpotByHours = (Spot) 
						stats.getStat(StatKey.TOP_SPOT_BY_TIME);
				topSpotByHoursView.setText(
						topSpotByHours.getName()
						+ ", "
						+ topSpotByHours.getAddress());
				
				showTopSpotMap(topSpotByHoursMap, missingSnapshotByHours, topSpotByHours.getId());


				// The water, score and wind rows each get a label plus a text joining the stat's
				// time, the hours label, the equivalent-to label, the percent with two decimals
				// and a percent sign, and the of-total label.
				int freqWater = (Integer) 
						stats.getStat(StatKey.MOST_FREQUENT_WATER);
				WaterCondition freqWaterCondition = 
						new WaterCondition(freqWater);
				String waterLabel = MyStatsActivity.this
						.getString(freqWaterCondition.getLabelRes());
				mostFrequentWaterView.setText(waterLabel);
				String freqWaterText = 
						stats.getStat(StatKey.MOST_FREQUENT_WATER_TIME) 
						+ " " 
						+ MyStatsActivity.this.getString(R.string.hours)
						+ ", " + MyStatsActivity.this.getString(R.string.equivalent_to)
						+ " " 
						+ String.format("%.2f",
								stats.getStat(StatKey.MOST_FREQUENT_WATER_PERCENT))
						+ "% " + MyStatsActivity.this.
								getString(R.string.of_total_surf_time);
				mostFrequentWaterTextView.setText(freqWaterText);
		
				int averageScoreInt = 
						(Integer) stats.getStat(StatKey.MOST_FREQUENT_SCORE);
				ScoreSelection averageScore = new ScoreSelection(averageScoreInt);
				String averageScoreLabel = MyStatsActivity.this.getString(
						averageScore.getLabelResource());
				averageScoreView.setText(averageScoreLabel);
				String averageScoreText = 
						stats.getStat(StatKey.MOST_FREQUENT_SCORE_TIME) 
						+ " " 
						+ MyStatsActivity.this.getString(R.string.hours) 
						+ ", " + MyStatsActivity.this.getString(R.string.equivalent_to)
						+ " " + String.format("%.2f", 
							stats.getStat(StatKey.MOST_FREQUENT_SCORE_PERCENT))
						+ "% " + MyStatsActivity.this.getString(R.string.of_total_surf_time);
				averageScoreTextView.setText(averageScoreText);
	
				BeaufortForce mostFrequentWind = 
						(BeaufortForce) stats.getStat(StatKey.MOST_FREQUENT_WIND);
				WindSpeed mostFrequentWindSpeed = new WindSpeed(mostFrequentWind);
				// Wind uses the speed unit from UserPrefs, read on every render, so a changed unit
				// appears on the next load.
				averageWindView.setText(
						mostFrequentWindSpeed.formatWithUnit(
								UserPrefs.getInstance(MyStatsActivity.this)
								.getSpeedUnits()));
				String freqWindText = 
						stats.getStat(
								StatKey.MOST_FREQUENT_WIND_TIME) 
						+ " " 
						+ MyStatsActivity.this.getString(R.string.hours) 
						+ ", " + MyStatsActivity.this.getString(R.string.equivalent_to) 
						+ " " + String.format("%.2f", stats.getStat(StatKey.MOST_FREQUENT_WIND_PERCENT))
						+ "% " + MyStatsActivity.this.getString(R.string.of_total_surf_time);
				
				averageWindTextView.setText(freqWindText);
			} else {
				// The maps and snapshot links become GONE here. showTopSpotMap makes them visible
				// again on the next render that has logs.
				numLogsView.setText("0");
				numSpotsView.setText("0");
				totalHoursView.setText("0"); 
				avgLengthView.setText("0");
				lifePerMilleView.setText("0"); 
				topSpotByLogsView.setText("");
				topSpotByHoursView.setText("");
				mostFrequentWaterView.setText("");
				mostFrequentWaterTextView.setText("");
				averageScoreView.setText("");
				averageScoreTextView.setText("");
				averageWindView.setText("");
				averageWindTextView.setText("");
				selectTopSpotByLogsButton.setVisibility(View.INVISIBLE);
				selectTopSpotByHoursButton.setVisibility(View.INVISIBLE);
				topSpotByHoursMap.setVisibility(View.GONE); 
				topSpotByLogsMap.setVisibility(View.GONE); 
				missingSnapshotByLogs.setVisibility(View.GONE);
				missingSnapshotByHours.setVisibility(View.GONE);
			}
		}
	}
}
