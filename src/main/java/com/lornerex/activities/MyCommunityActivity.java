/*
 * Shows community spots on a map fragment, filters them by a time range picked from a wheel
 * dialog, and centres the map on the device's position. The full spot list is copied from the map
 * fragment once, in onPostResume, and applyTimeRange always filters that copy, so a narrow range
 * can later be widened again. Location tracking starts in onCreate through requestLocationFix and
 * is released in onPause. refreshSpots enqueues a server request, and a successful result restarts
 * the activity. A layout with a logs container shows a long-clicked spot inline instead of opening
 * a separate list activity.
 */
package com.lornerex.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.ResponseCode;
import app.cache.LogSpotDatabase;

import com.rallevex.customwidgetslibrary.WheelView;
import com.rallevex.customwidgetslibrary.adapters.ArrayWheelAdapter;
import com.lornerex.activities.permissions.PermissionActivity;
import com.lornerex.data.CalendarDate;
import com.lornerex.data.GeoPoint;
import com.lornerex.data.Spot;
import com.lornerex.service.ServiceRequest;
import com.lornerex.service.WorkerServiceManager;
import com.lornerex.utilities.LocationTracker;
import com.lornerex.utilities.TimeAgo;
import com.lornerex.utilities.TimeConstants;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

import java.util.ArrayList;

public abstract class MyCommunityActivity extends PermissionActivity implements ToolbarFragment.ToolbarListener,
                                                        	  		   WorkerServiceManager.ResultListener,
                                                        	  		   SpotMapFragment.OnSpotLongClickListener,
                                                        	  		   ListFragmentBase.OnItemSelectedListener {

    /**
     * True when the inflated layout has the logs container. It decides whether a long-clicked spot
     * is shown inline or in a new activity, and whether sorting is offered.
     */
    private boolean hasLogsContainer;
    private Spot selectedSpot;
	private GeoPoint currentLocation;
	private TextView lastUpdateView;
	
    /**
     * Snapshot of every spot the map fragment held at the first onPostResume. It is null until
     * then and is never replaced by filtered results.
     */
    private ArrayList<Spot> spots;

    /**
     * Range applied last; onCreate resets it to ALL.
     */
    private TimeRange timeRange;
    
    /**
     * Each constant pairs a label with a window length. A spot passes when now minus its last
     * visit is strictly below the window. ALL uses Long.MAX_VALUE so that any ordinary visit time
     * passes. The constant order is also the order of the wheel rows.
     */
    private enum TimeRange {
    	ALL 		  (R.string.all, Long.MAX_VALUE),
    	TODAY         (R.string.last_24_hours, TimeConstants.DAY_MILLIS),
    	LASTWEEK      (R.string.last_7_days, TimeConstants.DAY_MILLIS * 7),
    	LASTMONTH     (R.string.last_31_days, TimeConstants.DAY_MILLIS * 31),
    	LASTSIXMONTHS (R.string.last_6_months, TimeConstants.DAY_MILLIS * 186),
    	LASTYEAR      (R.string.last_12_months, TimeConstants.DAY_MILLIS * 365);
    	
    	private int labelResId;
    	private long durationMillis;
    	
    	TimeRange(int labelResId, long durationMillis) {
    		this.labelResId = labelResId;
    		this.durationMillis = durationMillis;
    	}
    	
    	protected long getDurationMillis() {
    		return durationMillis;
    	}
    	
    	protected int getLabelResId() {
    		return labelResId;
    	}
    }

    /**
     * Builds a wheel whose row i is the label of TimeRange.values()[i]. The wheel index and the
     * enum ordinal therefore match, both when the current range is preselected and when the choice
     * is read back. The timeRange parameter, not the field, sets the starting row.
     */
    protected void showTimeRangeDialog(Context context, int themeResourceID, int layoutResourceID, int wheelResourceID, int buttonResourceID, TimeRange timeRange) {
    	// labels of all the time ranges, in enum order
    	final TimeRange[] timeRanges = TimeRange.values();
    	String[] ranges = new String[timeRanges.length];
    	for (int i=0; i<ranges.length; i++)
    		ranges[i] = getString(timeRanges[i].getLabelResId());

    	// custom dialog
    	final Dialog dialog = new Dialog(context, themeResourceID);
    	dialog.setContentView(layoutResourceID);
     
    	// set the custom dialog components - wheel and button
    	final WheelView wheel = (WheelView) dialog.findViewById(wheelResourceID);
    	wheel.setViewAdapter(new ArrayWheelAdapter<>(context, ranges));
    	wheel.setCurrentItem(timeRange.ordinal());

    	Button dialogButton = (Button) dialog.findViewById(buttonResourceID);
    	// if button is clicked, close the custom dialog and apply the selected range
    	dialogButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			dialog.dismiss();
    			
            	// Example: with the wheel on row 2 the chosen range is LASTWEEK, the third
            	// constant.
            	int selectedIndex = wheel.getCurrentItem();
    			TimeRange newTimeRange = TimeRange.values()[selectedIndex];
    			applyTimeRange(newTimeRange);
    		}
    	});

    	dialog.show();
    }
    
	/**
	 * Replaces the map's spots with the subset of the stored snapshot that lies inside the range.
	 * Example in DAY_MILLIS units: a spot last visited 8 units ago is kept by LASTMONTH (8 < 31)
	 * but dropped by LASTWEEK (8 is not below 7).
	 */
	private void applyTimeRange(TimeRange newTimeRange) {
		timeRange = newTimeRange;
		
		long currentTime = new CalendarDate().getTimeMillis(); 
		MyCommunityMapFragment mapFragment = getMapFragment();
		mapFragment.clearSpots();
    	mapFragment.recluster();
    	ArrayList<Spot> partialList = new ArrayList<Spot>();
    	for (Spot spot : spots)
    		if (currentTime - spot.getLastVisit() < newTimeRange.getDurationMillis())
    			partialList.add(spot);
    	mapFragment.addSpots(partialList);
    	mapFragment.recluster();
    	// The toolbar filter indicator is on for every range except ALL.
    	getToolbarFragment().setFilterOn(newTimeRange != TimeRange.ALL);
	}
	
    /**
     * Keeps currentLocation up to date. At the first fix with an accuracy of 10,000 m or better,
     * it stops updates and moves the map there at zoom 5.
     */
    private class CommunityLocationListener extends LocationTracker {

		public CommunityLocationListener(Context context) {
			super(context, MyCommunityActivity.this, R.string.locationExplanationMap);
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// The first fix creates the point; later fixes overwrite its coordinates in place.
			if (currentLocation == null)
				currentLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
			else {
				currentLocation.latitude = location.getLatitude();
				currentLocation.longitude = location.getLongitude();
			}
			// A coarser fix is recorded, but updates keep running while waiting for a better one.
			// A fix of exactly 10,000 m passes here, although requestLocationFix rejects a cached
			// fix with that accuracy.
			if (location.getAccuracy() <= 10000.0F) {
				stopUpdates();

				SpotMapFragment mapFragment = getMapFragment();
				// findFragmentById returns null when no fragment has that id, and the move is
				// skipped in that case.
				if (mapFragment != null)
					mapFragment.moveToLocationWithZoom(location, false, 5.0F);
			}
		}
    }
	
    private MyCommunityMapFragment getMapFragment() {
    	MyCommunityMapFragment fragment = (MyCommunityMapFragment)getSupportFragmentManager().findFragmentById(R.id.my_community_activity_map_fragment);
    	return fragment;
    }
    
    /**
     * Resets spots and the range so that the next onPostResume takes a fresh snapshot. It then
     * starts location tracking and adapts the toolbar to the layout variant.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (getResources().getBoolean(R.bool.portrait_only)) 
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        spots = null;
        timeRange = TimeRange.ALL;
        setContentView(R.layout.my_community_activity);

		if (lastUpdateView == null)
			lastUpdateView = (TextView)findViewById(R.id.my_community_activity_lastUpdate);

        getToolbarFragment().setTitle(getString(R.string.community));
        
        requestLocationFix();
        
        // Check whether the activity is using the layout version with
        // the logs fragment container
        if (findViewById(R.id.my_community_activity_logs_fragment_container) != null)
        	hasLogsContainer = true;
        else 
        	hasLogsContainer = false;
        
        // Only the two-pane layout shows the selected spot at once; selectedSpot is still null on
        // a fresh create.
        if (hasLogsContainer) {
        	showSpot(selectedSpot, false);
        	getToolbarFragment().setSortVisible(true);
        }
        else 
        	getToolbarFragment().setSortVisible(false);
    }
    
    private ToolbarFragment getToolbarFragment() {
    	return (ToolbarFragment)getSupportFragmentManager().findFragmentById(R.id.my_community_activity_toolbar_fragment);
    }
    
	/**
	 * Returns true only when live listeners were started. A usable cached fix is fed straight to
	 * the listener and returns false; an existing tracker or the lack of a usable provider also
	 * returns false. Example: with GPS off but the network provider on and connected, the
	 * enable-GPS toast is shown and listeners still start.
	 */
	private boolean requestLocationFix() {
		// pre-condition: empty locationHandler instance
		if (locationHandler == null) {
			// show the current location immediately
			locationHandler = new CommunityLocationListener(this);
			
			// Accepts a cached fix no older than one hour and strictly under 10,000 m accuracy.
			Location lastLocation = locationHandler.getRecentLocation(System.currentTimeMillis() - TimeConstants.HOUR_MILLIS);
			boolean hasLastLocation = lastLocation != null && lastLocation.getAccuracy() < 10000;
			if(hasLastLocation)
				locationHandler.onLocationChanged(lastLocation);
			else {
				// no location is ready then start listeners
				boolean gpsEnabled = locationHandler.isGpsEnabled();
				boolean networkProviderEnabled = locationHandler.isNetworkProviderEnabled();
				boolean networkConnected = locationHandler.isNetworkConnected();

				if (!gpsEnabled)
					UiUtils.showShortToastRes(this, R.string.enable_gps);
				
				// At most one network toast appears, because a disabled provider is reported
				// before a missing data connection is checked.
				if (!networkProviderEnabled)
					UiUtils.showShortToastRes(this, R.string.enable_network_location);
				else if (!networkConnected)
					UiUtils.showShortToastRes(this, R.string.data_network_unavail);
				
				// if GPS, network provider, or both are enabled, start listeners
				if (gpsEnabled || (networkProviderEnabled && networkConnected)) {
					// receive continuously position events
					return locationHandler.start();
				}
				// no option to enable/get position
			}
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		// stop listening for results on activity pause
		WorkerServiceManager.getInstance(this).removeListener(this);
		
		// Stops updates and drops the tracker, so the null check in requestLocationFix lets a new
		// one be created.
		releaseLocationListener();
		super.onPause();
	}
	
	private void releaseLocationListener() {
		if (locationHandler != null)
			locationHandler.stopUpdates();
		locationHandler = null;
	}
	
    @Override
    public void onItemSelected(int position, long id) {
    }

    /**
     * Two-pane layouts keep the spot and show it beside the map with navigation enabled.
     * Single-pane layouts pass the spot as the "spot" extra to the expandable list activity.
     */
    @Override
    public void onSpotLongClick(Spot spot) {
    	if (hasLogsContainer) {
    		selectedSpot = spot;
    		getToolbarFragment().setNavigateVisible(true);
        	showSpot(spot, false);
        }
        else {
        	Intent intent = new Intent(this, MyCommunityExpandableListActivity.class);
        	intent.putExtra("spot", spot);
        	startActivity(intent);
        }
    }
    
    @Override
    protected void onPostResume() {
    	super.onPostResume();

    	MyCommunityMapFragment mapFragment = getMapFragment();
    	mapFragment.setSpotLongClickListener(this);   
  
    	// A last update of zero or less is shown as never. Otherwise it is phrased as an amount, a
    	// unit label and the word for ago.
    	String lastUpdateStr = getString(R.string.never);
    	long lastUpdateMillis = mapFragment.getLastUpdate();

    	if (lastUpdateMillis > 0) {
    		TimeAgo timeAgoObj = CalendarDate.timeAgo(mapFragment.getLastUpdate());
    		lastUpdateStr = timeAgoObj.getAmount() +
    				" " + getString(timeAgoObj.getUnit().getLabelRes()) +
    				" "    + getString(R.string.ago);
    	}
    	
    	lastUpdateView.setText(getString(R.string.last_update) + " " + lastUpdateStr);

    	// The snapshot is taken only once; later resumes keep it, so the map's filtered contents
    	// never replace the full list.
    	if (spots == null) {
    		spots = new ArrayList<Spot>();
    		spots.addAll(getMapFragment().getSpots());
    	}
    }
    
    /**
     * Any successful result restarts the activity with its own intent, so onCreate and
     * onPostResume rebuild the map state and the snapshot.
     */
    @Override
    public void onResult(ServiceRequest request, Bundle result) {
    	UiUtils.showShortToast(this, "OK");
    	// refresh the activity
    	Intent intent = getIntent();
    	finish();
    	startActivity(intent);
	}

	@Override
	public void onConnectionError(ServiceRequest request, ErrorCodeException e) {
		UiUtils.showSeverityToastRes(this, e.getCode(), UiUtils.Severity.MAJOR);
	}

	@Override
	public void onDataError(ServiceRequest request, ResponseException e) {
		// With a response code, that code's message is shown; without one, the exception's own
		// code is shown. A deleted-user response also wipes the local spot database.
		ResponseCode response = e.getResponse();
        if (response != null) {
        	UiUtils.showSeverityToast(this, getString(e.getResponse().getMessageResId()), UiUtils.Severity.MAJOR);
        	
        	// if user has been deleted on the server side, clear the local database
        	if (response == ResponseCode.COMMON_USER_DELETED) {
        		LogSpotDatabase database = LogSpotDatabase.getInstance(this);
        		database.openWritable();
        	    database.clearDatabase();
        	    database.close();
        	}
        }
		else 
			UiUtils.showSeverityToastRes(this, e.getCode(), UiUtils.Severity.MAJOR);
	}

	@Override
	public void onSerializationError(ServiceRequest request, StatusException e) {
		UiUtils.showSeverityToastRes(this, e.getCode(), UiUtils.Severity.MAJOR);
	}
	
	/**
	 * The request carries this activity as its listener, so the outcome arrives in onResult or in
	 * one of the error callbacks unless onPause has removed the listener first.
	 */
	protected void refreshSpots() {
		// get latest updates from the server
        UiUtils.showShortToastRes(this, R.string.refreshing);
    	ServiceRequest logRequest = new ServiceRequest(ServiceRequest.RequestType.GET_COMMUNITY_SPOT);
    	WorkerServiceManager.getInstance(this).enqueue(logRequest, this);
	}
	
	protected void showSpot(Spot spot, boolean focusOnEntry) {
		throw null;
	}
	
	protected Spot getSelectedSpot() {
		return selectedSpot;
	}
	
	public TimeRange getTimeRange() {
		return timeRange;
	}
}
