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
import com.lornerex.windsurf.R;

public class LogViewFragment extends RecordFragment implements PhotoPagerAdapter.OnPhotoActionListener {
	
	private LogExtrasDatabase dbHelper = null;

	private LogEntry log;
	private LogViewHelper logViewHelper;
	
	public static LogViewFragment newInstance(long id) {
		LogViewFragment logViewFragment = new LogViewFragment();

        bindRecordId(logViewFragment, id);
		
		return logViewFragment;
	}
	
	/**
	 * A negative id starts an empty log in create mode. Otherwise the database is opened only
	 * around the read, and the id is also stored as the record id.
	 */
	private void loadLog(long logId) {
		dbHelper = LogExtrasDatabase.getInstance(getActivity());
		
		if (logId < 0) {
		    // instantiate a new photo log (create mode)
		    log = new LogEntry();
		    logViewHelper.showNewLog();
		}
		else {
			// open the database and retrieve the log
			dbHelper.openReadableDb();
			log = dbHelper.getLog(logId);
			setRecordId(logId);
			
			// display the content of the selected log
			logViewHelper.bind(log, getActivity());
			
			dbHelper.close();
		}
	}
	
	/**
	 * If the held URI is null or empty, the log is reread from the database and the photo at the
	 * same position is used. The position must be valid in both photo lists.
	 */
	private Uri getPhotoUri(int position) {
		Uri photoUri = log.getPhotoLogs().get(position).getUri();
		if (photoUri == null || "".equals(photoUri.toString())) {		// fall back to the stored log
			dbHelper.openReadableDb();

			photoUri = dbHelper.getLog(log.getId()).getPhotoLogs().get(position).getUri();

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
        
        long logId = loadRecordIdFromArguments();
        // A positive id loads a log, a negative one starts an empty log.
        if (logId != 0)
        	loadLog(logId);
        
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
	
	public LogEntry getLog() {
	    return log;
	}
	
	@Override
	// save a reference to the Logs database
	public void onActivityCreated(Bundle savedInstanceState) {
	    // The database instance is taken before calling super.
	    dbHelper = LogExtrasDatabase.getInstance(getActivity());
	    super.onActivityCreated(savedInstanceState);
	}
}
