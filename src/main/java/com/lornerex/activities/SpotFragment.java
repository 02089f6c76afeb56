package com.lornerex.activities;

import android.os.Bundle;

import com.lornerex.activities.permissions.PermissionFragment;

public class SpotFragment extends PermissionFragment {
	private long spotId;
	
	/**
	 * Stored under "id", the key loadSpotIdFromArguments reads.
	 */
	protected static void bindSpotId(SpotFragment fragment, long id) {
		Bundle args = new Bundle();
		args.putLong("id", id);
		fragment.setArguments(args);
	}
	protected void setSpotId(long id) {
		this.spotId = id;
	    
	}
    protected long getSpotId() {
    	return this.spotId;
	    
    }
	/**
	 * Returns -1 when there are no arguments or no "id". The result is not stored in spotId.
	 */
	protected long loadSpotIdFromArguments() {
		Bundle args = this.getArguments();
        if (args != null)
        {
            return args.getLong("id", -1);
        }
        return -1;
	}

}
