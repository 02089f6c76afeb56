package com.lornerex.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.photo.adapter.PhotoPagerAdapter;
import app.storage.db.LogExtrasDatabase;
import app.core.ui.log.LogViewHelper;
import app.core.ui.options.OptionsMenuListener;

import com.lornerex.data.LogEntry;
import com.lornerex.data.PhotoLog;
import com.lornerex.windsurf.R;

public class LogViewFragment extends SpotFragment implements PhotoPagerAdapter.OnPhotoActionListener {
	
	private LogExtrasDatabase dbHelper = null;

	private LogEntry photoLog;
	private LogViewHelper logViewHelper;
	
	public static LogViewFragment newInstance(long id) {
		LogViewFragment logViewFragment = new LogViewFragment();

        bindSpotId(logViewFragment, id);
		
		return logViewFragment;
	}
	
	/**
	 * A negative id starts an empty log in create mode. Otherwise the database is opened only
	 * around the read, and the id is also stored as the spot id.
	 */
	private void loadLog(long logId) {
		dbHelper = LogExtrasDatabase.getInstance(getActivity());
		
		if (logId < 0) {
		    // instantiate a new photo log (create mode)
		    photoLog = new LogEntry();
		    logViewHelper.showNewLog();
		}
		else {
			// open the database and retrieve the log
			dbHelper.openReadableDb();
			photoLog = dbHelper.getLog(logId);
			setSpotId(logId);
			
			// display the content of the selected log
			logViewHelper.bind(photoLog, getActivity());
			
			dbHelper.close();
		}
	}
	
	/**
	 * If the held URI is null or empty, the log is reread from the database and the photo at the
	 * same position is used. The position must be valid in both photo lists.
	 */
	private Uri getPhotoUri(int position) {
		Uri photoUri = ((PhotoLog) photoLog.getPhotoLogs().get(position)).getUri();
		if (photoUri == null || "".equals(photoUri.toString())) {		// fall back to the stored log
			dbHelper.openReadableDb();

			photoUri = ((PhotoLog) dbHelper.getLog(photoLog.getId()).getPhotoLogs().get(position)).getUri();

			dbHelper.close();			// close the database
		}
		
		return photoUri;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is built and no log is loaded.
        if (container == null)
            return null;

        // inflate the UI of a photo log
        View logViewLayout = inflater.inflate(R.layout.log_view_fragment, null);

        // set the helper class for UI handling
        logViewHelper = new LogViewHelper(logViewLayout, (OptionsMenuListener)getActivity());
        // register this fragment as the view pager's listener
        logViewHelper.setListener(this);
        
        long spotId = loadSpotIdFromArguments();
        // A positive id loads a log, a negative one starts an empty log.
        if (spotId != 0)
        	loadLog(spotId);
        
        return logViewLayout;
    }
    
	@Override
	public void onPhotoClick(int photoPosition) {			// view a photo in full screen
        photoUri = getPhotoUri(photoPosition);
        // The photo is shown at once unless the permission has to be asked for first.
        if (!requestViewPhotoPermission())
        	openPhotoUri();
	}

	@Override
	public void onAddClick() {
		// in this class this method is empty
	}

	@Override
	public void onDeleteClick(int photoPosition) {
		// in this class this method is empty
	}
	
	public LogEntry getPhotoLog() {
	    return photoLog;
	}
	
	@Override
	// save a reference to the Logs database
	public void onActivityCreated(Bundle savedInstanceState) {
	    // The database instance is taken before calling super.
	    dbHelper = LogExtrasDatabase.getInstance(getActivity());
	    super.onActivityCreated(savedInstanceState);
	}
}
