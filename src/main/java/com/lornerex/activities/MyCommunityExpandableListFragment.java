/*
 * Shows one community spot's extended information as an expandable list of reviews, pictures and
 * logs. Each onResume enqueues a request with the spot's coordinates and id and shows a progress
 * dialog. onResult then reads the records from CommunityFileStore, sorts them into three groups
 * and binds the adapter, while each error callback dismisses the dialog and shows a fatal toast. A
 * review edited in the list is saved to the matching local spot and followed by a sync request.
 */
package com.lornerex.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.photo.adapter.GroupedListAdapter;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.ResponseCode;
import app.cache.CommunityFileStore;
import app.cache.LogSpotDatabase;
import app.storage.db.LogExtrasDatabase;
import app.ui.community.SpotReviewHolder;

import com.lornerex.data.EntryGroup;
import com.lornerex.data.PhotoLogBatch;
import com.lornerex.data.PhotoRecord;
import com.lornerex.data.ServerSession;
import com.lornerex.data.Spot;
import com.lornerex.data.TypedEntry;
import com.lornerex.service.ServiceRequest;
import com.lornerex.service.WorkerServiceManager;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyCommunityExpandableListFragment extends Fragment implements WorkerServiceManager.ResultListener {

	private ExpandableListView expandableList;
	private TextView emptyView;

	/**
	 * Read from the "communitySpot" argument by requestExtendedInfo; onResult needs it for the
	 * file-store lookup.
	 */
	private Spot communitySpot;
	private List<EntryGroup> groups;
	private List<TypedEntry> items;
	private GroupedListAdapter adapter;
	/**
	 * Created each time requestExtendedInfo enqueues a request, and dismissed by whichever
	 * callback answers that request.
	 */
	private ProgressDialog progressDialog;
	
	public static MyCommunityExpandableListFragment newInstance(Spot spot) {
		MyCommunityExpandableListFragment myCommunityExpandableListFragment = new MyCommunityExpandableListFragment();

        Bundle args = new Bundle();
        args.putParcelable("communitySpot", spot);
        myCommunityExpandableListFragment.setArguments(args);
        
        return myCommunityExpandableListFragment;
	}

    /**
     * Splits records by runtime type; other types are dropped. A group with getType() 1, 2
     * or 3 gets the photos, batches or sessions list; any other type gets no entry. The size for
     * batches counts only the photo logs in the first batch: batches holding 3 and 5 photos give
     * 3, and no batches gives 0.
     */
    private HashMap<EntryGroup, List<TypedEntry>> groupItemsByType(List<TypedEntry> records, List<EntryGroup> groupList) {
    	HashMap<EntryGroup, List<TypedEntry>> groupedItems = new HashMap<EntryGroup, List<TypedEntry>>();

    	List<TypedEntry> singlePhotoRecords = new ArrayList<TypedEntry>();
    	List<TypedEntry> multiPhotoLogRecords = new ArrayList<TypedEntry>();
    	List<TypedEntry> sessionRecords = new ArrayList<TypedEntry>();
        for (TypedEntry record : records) {
        	if (record instanceof PhotoRecord)
        		singlePhotoRecords.add(record);
        	else if (record instanceof PhotoLogBatch)
        		multiPhotoLogRecords.add(record);
        	else if (record instanceof ServerSession)
    			sessionRecords.add(record);
        }
    	    	
    	// Groups that share a type would also share one list instance, so a change to one group's
    	// list would show in the other.
    	for (EntryGroup group : groupList) {
			if (group.getType() == 1) {
				group.setSize(singlePhotoRecords.size());
				groupedItems.put(group, singlePhotoRecords);
			}
			else if (group.getType() == 2) {
				group.setSize(multiPhotoLogRecords.isEmpty() ? 0 : ((PhotoLogBatch)multiPhotoLogRecords.get(0)).getPhotoLogs().size());
				groupedItems.put(group, multiPhotoLogRecords);
			}
			else if (group.getType() == 3) {
				group.setSize(sessionRecords.size());
				groupedItems.put(group, sessionRecords);
			}
		}

    	return groupedItems;
    }
    
	/**
	 * Does nothing when there are no arguments or no spot in them, so in that case no dialog is
	 * shown and no result arrives. The extras carry the latitude, longitude and spot id to the
	 * worker.
	 */
	private void requestExtendedInfo() {
		Bundle args = getArguments();
		if (args != null) {
			// Get the spot to display
	    	communitySpot = args.getParcelable("communitySpot");
	    	if (communitySpot != null) {
				// show a progress dialog
				progressDialog = UiUtils.createCancelableProgressDialogRes(getActivity(), R.string.loading);
		    	
				Bundle extras = new Bundle();
				extras.putDouble("com.example.logger.lat", communitySpot.getLatitude());
				extras.putDouble("com.example.logger.lon", communitySpot.getLongitude());
				extras.putLong("com.example.logger.spotID", communitySpot.getId());

				ServiceRequest extendedInfoRequest = new ServiceRequest(ServiceRequest.RequestType.GET_COMMUNITY_EXTENDED_INFO, extras);
				WorkerServiceManager.getInstance(getActivity()).enqueue(extendedInfoRequest, this);
	    	}
		}
	}
	
	/**
	 * Enqueued without a listener, so this fragment gets no callback for the sync. FIFO_SEQUENTIAL
	 * is the execution order handed to the queue.
	 */
	private void requestSync() {
		ServiceRequest syncRequest = new ServiceRequest(ServiceRequest.RequestType.SYNC, ServiceRequest.ExecutionOrder.FIFO_SEQUENTIAL);
    	WorkerServiceManager.getInstance(getActivity()).enqueue(syncRequest, null);
	}

	@Override
	public void onPause() {
		// stop listening for results
		WorkerServiceManager.getInstance(getActivity()).removeListener(this);
		
		super.onPause();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the fragment requests the extended info again.
        requestExtendedInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_community_expandable_list_fragment, container, false);
        expandableList = (ExpandableListView) view.findViewById(R.id.my_community_expandable_list_fragment_list);
    	emptyView = (TextView) view.findViewById(R.id.my_community_expandable_list_fragment_empty);
        return view;
    }

	@Override
	public void onResult(ServiceRequest request, Bundle result) {
		progressDialog.dismiss();
		
		// The result bundle is not read. The records come from the file store, keyed by the spot
		// id.
		items = new CommunityFileStore(getActivity()).readExtendedInfo(communitySpot.getId());

		// The groups are rebuilt on every result. Each group starts with size 0 until
		// groupItemsByType sets it.
		groups = new ArrayList<EntryGroup>();
    	// groupItemsByType selects each group's records by getType() 1, 2 or 3, and group 0 must
    	// be the reviews group for the expand check below.
    	EntryGroup singlePhotoItem = new EntryGroup("reviews", 1, 0);
    	EntryGroup multiPhotoLogItem = new EntryGroup("pictures", 2, 0);
    	EntryGroup multiPhotoLogsSessionItem = new EntryGroup("logs", 3, 0);
    	groups.add(0, singlePhotoItem);
    	groups.add(1, multiPhotoLogItem);
    	groups.add(2, multiPhotoLogsSessionItem);
		adapter = new GroupedListAdapter(getActivity(), groups, groupItemsByType(items, groups));
		// listen for review changes (star rating)
		SpotReviewHolder.ReviewChangeListener listener = new SpotReviewHolder.ReviewChangeListener() {
			@Override
			public void onReviewChanged(PhotoRecord newEntry) {
				// Runs when a review's star rating changes. findLocalLogId gives a positive id
				// only for a log stored on this device; otherwise nothing is saved or synced.
				// Example: a rating of 4 with a text review sets the local spot's rating to 4 and
				// its notes to that text, saves the spot under the same id and enqueues a sync.
				LogExtrasDatabase dataSource= LogExtrasDatabase.getInstance(getActivity());
	        	dataSource.openWritableDb();

	        	long logId = dataSource.findLocalLogId(newEntry.getLogId());
	        	if (logId > 0) {													// it's from the current phone (not imported)
		        	Spot existingSpot = dataSource.getLogSpot(logId);
		        	existingSpot.setRating(newEntry.getRating());
		        	// The review is the spot's description that the community sees.
		        	existingSpot.setNotes(newEntry.getReview());
		        	dataSource.saveSpot(logId, existingSpot);

		        	requestSync();
	        	}
			}
		};
		adapter.setListener(listener);
		expandableList.setAdapter(adapter);
	    expandableList.setEmptyView(emptyView);
	    // Example: with no reviews the reviews group has size 0 and stays collapsed; with two
	    // reviews it is expanded.
	    if (groups.get(0).getSize() > 0)
	    	expandableList.expandGroup(0);
	}
	
	@Override
	public void onConnectionError(ServiceRequest request, ErrorCodeException e) {
		// Every error callback dismisses the dialog first, as onResult does.
		progressDialog.dismiss();
		UiUtils.showSeverityToastRes(getActivity(), e.getCode(), UiUtils.Severity.FATAL);
	}

	@Override
	public void onDataError(ServiceRequest request, ResponseException e) {
		progressDialog.dismiss();
		
		// With a response code, that code's message is shown, and a deleted-user code also empties
		// the local spot database. Without one, the exception's own code is shown.
		ResponseCode response = e.getResponse();
        if (response != null) {
            UiUtils.showSeverityToast(getActivity(), getString(e.getResponse().getMessageResId()), UiUtils.Severity.FATAL);

            // if user has been deleted on the server side, clear the local database
            if (response == ResponseCode.COMMON_USER_DELETED) {
        		LogSpotDatabase database = LogSpotDatabase.getInstance(getActivity());
        		database.openWritable();
        	    database.clearDatabase();
        	    database.close();
        	}
        }
		else
			UiUtils.showSeverityToastRes(getActivity(), e.getCode(), UiUtils.Severity.FATAL);
	}

	@Override
	public void onSerializationError(ServiceRequest request, StatusException e) {
		progressDialog.dismiss();
		UiUtils.showSeverityToastRes(getActivity(), e.getCode(), UiUtils.Severity.FATAL);
	}
	
	public Spot getCommunitySpot() {
		return communitySpot;
	}
}
