/*
 * Shows a single spot, passed in the "spot" intent extra, in a list layout whose toolbar title is
 * the spot's address. It finishes at once in landscape orientation or when no spot is given. The
 * spot is kept across recreation through the saved instance state.
 */
package com.lornerex.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.lornerex.data.Spot;
import com.lornerex.windsurf.R;

public abstract class MyCommunityListActivity extends FragmentActivity   implements ListFragmentBase.OnItemSelectedListener,
                                                        	   	 SpotMapFragment.OnSpotLongClickListener,
                                                        	   	 ToolbarFragment.ToolbarListener {
    
	private Spot spot;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) 
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Landscape finishes the activity before any layout is set, so no spot is read or shown.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
            return;
        }
    	
        // set the user interface layout for this activity (the layout file is defined in xml)
        setContentView(R.layout.my_community_list_activity);

        // A fresh start reads the spot from the intent and finishes if it is absent. A recreated
        // activity takes the spot that onSaveInstanceState stored.
        if (savedInstanceState == null) {
            // Get the spot to visualize
            Intent intent = getIntent();
            spot = intent.getParcelableExtra("spot");
			if (spot == null) {
				finish();
				return;
			}
        } 
        else 
            spot = savedInstanceState.getParcelable("spot");
        
        // set the title and call showSpot
        getListToolbarFragment().setTitle(spot.getAddress());
        showSpot(spot, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Saved under the same "spot" key that onCreate reads back on recreation.
    	outState.putParcelable("spot", spot);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onItemSelected(int position, long id) {
    }

	@Override
	public void onSpotLongClick(Spot spot) {
		// this method is empty for this class
	}
	
    private ToolbarFragment getListToolbarFragment() {
    	return (ToolbarFragment)getSupportFragmentManager().findFragmentById(R.id.my_community_list_toolbar_fragment);
    }

    protected void showSpot(Spot spot, boolean focusOnEntry) {
    	throw null;
	}

	protected Spot getSpot() {
		return spot;
	}
}
