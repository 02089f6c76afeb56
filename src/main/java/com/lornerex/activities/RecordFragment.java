/*
 * Fragment base that carries a record id. bindRecordId stores the id in the arguments,
 * loadRecordIdFromArguments reads it back, and setRecordId keeps whatever value the subclass
 * decides to use.
 */
package com.lornerex.activities;

import android.os.Bundle;

import com.lornerex.activities.permissions.PermissionFragment;

public class RecordFragment extends PermissionFragment {
	private long recordId;
	
	/**
	 * Stored under "id", the key loadRecordIdFromArguments reads.
	 */
	protected static void bindRecordId(RecordFragment fragment, long id) {
		// A fresh Bundle replaces any arguments the fragment already had. setArguments must run
		// before the fragment's state is saved.
		Bundle args = new Bundle();
		args.putLong("id", id);
		fragment.setArguments(args);
	}
	protected void setRecordId(long id) {
		this.recordId = id;
	    
	}
    protected long getRecordId() {
    	return this.recordId;
	    
    }
	/**
	 * Returns -1 when there are no arguments or no "id". The result is not stored in recordId.
	 */
	protected long loadRecordIdFromArguments() {
		Bundle args = this.getArguments();
        if (args != null)
        {
            return args.getLong("id", -1);
        }
        return -1;
	}

}
