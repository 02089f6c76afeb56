/*
 * Takes an image shared to the app and lets the user choose one of their logs to attach it to.
 * onCreate loads the log list, reads the image URI from the intent or the saved state, and closes
 * the screen when there are no logs. Picking a row stores a photo record under that log and
 * finishes. In layouts with a details container, the list uses single-choice mode and a detail
 * fragment shows the current log. The position, log ID and URI are saved in onSaveInstanceState
 * and restored in onCreate.
 */
package com.lornerex.activities;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.cache.LogSpotDatabase;
import app.core.ui.options.OptionsMenuListener;

import com.lornerex.data.PhotoLog;
import com.lornerex.utilities.ImageUtils;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

public class SelectLogActivity extends FragmentActivity implements ListFragmentBase.OnItemSelectedListener,  ToolbarFragment.ToolbarListener, OptionsMenuListener {

	/**
	 * True when the layout has a details container, meaning the list and its details are shown
	 * together.
	 */
	private boolean detailsShown;
	/**
	 * ID of the current log. It is -1 when the list is empty or not ready, which showDetails
	 * treats as nothing to show.
	 */
	private long logId;
	private int position;
	/**
	 * Image to attach, taken from the launching intent or from restored state. It stays null when
	 * neither provides one.
	 */
	private Uri logUri;
		
	/**
	 * Returns at once when there is no details pane or no positive log ID. Otherwise it checks the
	 * row at position and replaces the details only when forced, when none is shown, or when the
	 * shown record differs: showing record 7 with id 7 and force false leaves it in place.
	 */
	private void showDetails(long id, boolean force) {		
		if(!detailsShown || logId <= 0 ) {
			return;
		}
		
		MyLogsListFragment listFragment = getLogListFragment();
		listFragment.getListView().setItemChecked(position, true);
		
		RecordFragment currentFragment = getDetailsFragment();
		boolean forceUpdate = force || currentFragment == null || currentFragment.getRecordId() != id;
		
		if(forceUpdate ) {
			LogViewFragment detailsFragment = LogViewFragment.newInstance(id);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.log_details_fragment_container, detailsFragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		}
	}
	
	/**
	 * Returns -1 when the list fragment, its adapter or its rows are missing, so callers test the
	 * ID instead of failing; otherwise returns the adapter's ID at position.
	 */
	private long getItemIdAt(int position) {
		MyLogsListFragment listFragment = getLogListFragment();
		if(listFragment == null || listFragment.getListAdapter() == null || listFragment.getListAdapter().getCount() <= 0) {
			return -1;
		} else {
			return listFragment.getListAdapter().getItemId(position);
		}
		
	}
	
	/**
	 * Fragment lookups by container ID; each returns null when the current layout has no such
	 * fragment.
	 */
	private LogViewFragment getDetailsFragment() {
		return (LogViewFragment) getSupportFragmentManager().findFragmentById(R.id.log_details_fragment_container);
	}
	
	private MyLogsListFragment getLogListFragment() {
		return (MyLogsListFragment) getSupportFragmentManager().findFragmentById(R.id.logs_screen_loglist_fragment);
	}
	
	private ToolbarFragment getToolbarFragment() {
		return (ToolbarFragment) getSupportFragmentManager().findFragmentById(R.id.logs_screen_toolbar_fragment);
	}
	
	/**
	 * Shows the log count and the title, and hides filter, add, edit and share, since this screen
	 * only picks a log.
	 */
	private void setupToolbar() {
		ToolbarFragment tb = getToolbarFragment();
		
		MyLogsListFragment llf = getLogListFragment();
		tb.setCounter(llf.getItemCount(), false);
		tb.setTitle(getString(R.string.my_logs));
		tb.setFilterVisible(false);
		tb.setAddVisible(false);
		tb.setAddVisible(false);
		tb.setEditVisible(false);
		tb.setShareVisible(false);	
	}
	
	/// Callback from the LogListFragment.
	@Override
	public void onItemSelected(int position, final long id) { 
		// The shared URI is turned into a file path. If that fails, nothing is stored, but the
		// screen finishes either way. On success, a PhotoLog that carries the log's ID is inserted
		// under the same ID, between opening and closing the database.
		String realPath = ImageUtils.getRealPathFromUri(this, this.logUri);
		if(realPath != null) {
			PhotoLog ph = new PhotoLog();
			ph.setId(id);
			ph.setUri(Uri.parse(realPath));
			LogSpotDatabase database = LogSpotDatabase.getInstance(this);
			database.openWritable();
			database.insertPhoto(ph, id);
			database.close();
			
			UiUtils.showShortToastRes(this, R.string.photo_added);
		}
		
		finish();
	}

	/// Callback from the LogListFragment.
	public void onItemSelected(long internalId) {
	}

	@Override
	public void openSpotEdit(long spotId) {
		// Passes the spot under the "id" extra.
		Intent offer = new Intent(this, SpotEditActivity.class);
		offer.putExtra("id", spotId);
		startActivity(offer);
	}

	/**
	 * Back closes the screen and sort opens the list's sort dialog; every other action is ignored.
	 */
	@Override
	public void onToolbarAction(ToolbarFragment.ToolbarAction action) {
		switch(action) {
		case BACK: finish(); break;
		case SORT: getLogListFragment().showSortDialog(); break;			
		default: break;
		}
	}
	
	@SuppressLint("NewApi")	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		if(getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}		
		setContentView(R.layout.my_logs_activity);
		MyLogsListFragment listFragment = getLogListFragment();
		// The list is reloaded before its count is read below.
		listFragment.reload();
	
		// finish() only asks for the activity to close; it does not return from onCreate, so the
		// setup below still runs for an empty list.
		if(getLogListFragment().getItemCount() == 0) {
			UiUtils.showShortToastRes(this, R.string.no_log_found);
			finish();
		}
		
		if(savedInstanceState == null) {
			position = 0;
			// This is -1 when the list has no rows, which makes showDetails do nothing.
			logId = getItemIdAt(position);
			
			Intent intent = getIntent();
			this.logUri = intent.getData();
			// Shared content may arrive only as clip data
			if(logUri == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				ClipData clip = intent.getClipData();
				if(clip != null && clip.getItemCount() > 0) {
					this.logUri = clip.getItemAt(0).getUri();
					
					// A clip whose first item has no URI ends the screen, while a missing or empty
					// clip leaves logUri null.
					if(logUri == null) {
						finish();
					}
				}
			}
		} else { 
			// These keys must match the ones written in onSaveInstanceState.
			position = savedInstanceState.getInt("position");
			logId = savedInstanceState.getLong("id");
			this.logUri = savedInstanceState.getParcelable("SelectLog.Uri");
		}
		
		// Only layouts with a details container show the details pane. There the list uses single
		// choice, so showDetails can mark the current row.
		detailsShown = findViewById(R.id.log_details_fragment_container) != null;
		
		if(detailsShown) {
			ListView actualLogList = listFragment.getListView();
	        actualLogList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        showDetails(logId, false);
		}

        setupToolbar();
	}
	
	/**
	 * Saves the three values that onCreate restores, under the same keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putLong("id", logId);
		outState.putInt("position", position);
		outState.putParcelable("SelectLog.Uri", logUri);
		
		super.onSaveInstanceState(outState);
	}

}
