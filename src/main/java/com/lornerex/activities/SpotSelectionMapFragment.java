package com.lornerex.activities;

import android.os.Bundle;

import app.cache.LogSpotDatabase;

import com.lornerex.data.Spot;
import com.lornerex.data.SpotList;
import com.lornerex.windsurf.R;

// place an anchor icon for a selection
public class SpotSelectionMapFragment extends SpotMarkerMapFragment
{
	private boolean spotsLoaded;
	private Spot currentSpot;
	private LogSpotDatabase dataSource;
	
	// instantiate a fragment on a given spot (the selected one)
    public static SpotSelectionMapFragment newInstance(long spotId, boolean showAllSpots) {
    	SpotSelectionMapFragment spotsMapFragment = new SpotSelectionMapFragment();

        Bundle args = new Bundle();
        // Marker icon
        args.putInt("markerKey", R.drawable.spot_map_drawable);
        args.putSerializable("markerAnchorKey", SpotMapFragment.Anchor.BOTTOM_LEFT);
        // Modes
        args.putLong("id", spotId);
        args.putBoolean("allSpots", showAllSpots);
        spotsMapFragment.setArguments(args);
		
		return spotsMapFragment;
	}
	
    public static SpotSelectionMapFragment newInstance(long spotId) {
    	SpotSelectionMapFragment spotsMapFragment = new SpotSelectionMapFragment();

        Bundle args = new Bundle();
        // Marker icon
        args.putInt("markerKey", R.drawable.spot_map_drawable);
        args.putSerializable("markerAnchorKey", SpotMapFragment.Anchor.BOTTOM_LEFT);
        // Modes
        args.putLong("id", spotId);
        spotsMapFragment.setArguments(args);
		
		return spotsMapFragment;
	}
	
    /**
     * Walks the list cursor-style; an empty list adds nothing.
     */
    private void addSpotsFromList(SpotList list) {
		if (list.moveFirst())
	    	do {
	    		addSpotToMap(list.getSelectedSpot());
	    	} while (list.moveNext());
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // release the database if it is still open
        if ((dataSource != null) && dataSource.isOpen()) {
            dataSource.close();
            dataSource = null;
        }
    }

	@Override
    public void onResume() {
		super.onResume();

		// invoke the loading only on resume but guard to load one time
        if (!spotsLoaded) {
            loadSpots();
            spotsLoaded = true;
        }
    }
	
	/**
	 * Like selectSpotById, with an optional zoom on the spot.
	 */
	public void selectSpot(long spotId, boolean zoom) {
		Spot spot = findSpotById(spotId);
		if (spot != null) {
			currentSpot = spot;
			addMarker(spot);
			// zoom on the selected spot
			if (zoom)
				highlightSpot(spot);
		}
	}
	
	public void selectSpotById(long spotId) {
    	// look for a Spot with the given spotId
    	Spot spot = findSpotById(spotId);
    	if (spot != null) {
	    	currentSpot = spot;
	    	// display an icon to anchor the selected spot
	    	addMarker(spot);
    	}
	}
	
    private void addMarker(Spot spot) {
    	moveToSpot(spot, focusSelected);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    spotsLoaded = false;
	    // connect to or create an existing database
	    dataSource = LogSpotDatabase.getInstance(getActivity());
	}

	protected Spot getCurrentSpot() {
		return currentSpot;
	}

	public void loadSpots() {
		Bundle args = getArguments();
		if (args != null) {
			// get a SpotList from the database
			dataSource.openReadable();
			SpotList list = dataSource.getSpotList();	
			dataSource.close();
			
			// A missing id defaults to -2, so the search below fails and no spot is anchored.
			long logId = args.getLong("id", -2);
			boolean allPins = args.getBoolean("allSpots", true);
			if (allPins) {
				// Existing markers are removed first so spots are not added twice.
				removeAllSpots();
				// add a marker for every spot placed on the map
				addSpotsFromList(list);
			    Spot topSpot = list.getTopSpot();
			    if (topSpot != null)
			    	moveToSpotWithZoom(topSpot, true, 5.0F);
			}
		    
		    // search a spot with the given identifier
			boolean searchResult = list.selectById(logId);
			
			// The selected spot is removed and added again after all the others.
			if (searchResult) {
				// remove the selected marker
				Spot selectedSpot = list.getSelectedSpot();
				removeSpot(selectedSpot);
				// display the selected marker again
				addSpotToMap(selectedSpot);
			}
			
		    // if logId has been found, anchor the object on the map
			if (searchResult) 
				selectSpotById(logId);
		}
		else
			getActivity().finish();
	}
}
