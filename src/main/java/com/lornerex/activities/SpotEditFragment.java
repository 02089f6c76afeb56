/*
 * A map-backed fragment for creating a new spot or editing a stored one, where the mode comes from
 * the arguments set by newInstance or newUpdateInstance. onResume either makes a fresh Spot or
 * loads one from LogSpotDatabase, fills the fields and attaches watchers that write each edit into
 * the shared spot field and notify the host through OnSpotReadyListener. Map callbacks replace or
 * move that spot and start a background reverse geocode, whose result is written into the locality
 * field. Typing a non-empty locality, or destroying the fragment or its view, cancels the latest
 * lookup. Map snapshots are forwarded to an optional OnSnapshotListener.
 */
package com.lornerex.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.cache.LogSpotDatabase;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.lornerex.data.Spot;
import com.lornerex.windsurf.R;

import java.io.IOException;
import java.util.List;

public class SpotEditFragment extends SpotMarkerMapFragment implements
		SpotMapFragment.OnLocationChangedListener,
		SpotMapFragment.OnSpotSelectedListener,
		SpotMapFragment.OnSpotInfoListener {

	private long spotId;
	private Spot spot;
	private LogSpotDatabase spotStore;
	private TextView latitudeView, longitudeView;
	private EditText nameEdit, descriptionEdit, localityEdit;
	private ReverseGeocodeTask geocodeTask;
	private OnSpotReadyListener spotReadyListener;
	private OnSnapshotListener snapshotListener;
	private ImageButton snapshotButton;
	private CheckBox privateCheckBox;
	private boolean updateMode;

	/**
	 * Takes latitude and longitude, in that order, and returns the locality of the first address
	 * found. It returns null when there are no results or an IOException occurs, and onPostExecute
	 * then writes R.string.unknown instead. Writing the locality field fires its watcher, which
	 * stores the text as the spot's address and notifies the host.
	 */
	private class ReverseGeocodeTask extends AsyncTask<Double, Integer, String> {

		private Geocoder geocoder;

		@Override
		protected String doInBackground(Double... params) {
			double latitude = params[0];
			double longitude = params[1];

			String locality = null;
			List<Address> result = null;
			try {
				result = geocoder.getFromLocation(latitude, longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
				result = null;
			}
			locality = (result != null && !result.isEmpty()) ? result.get(0)
					.getLocality() : null;
			return locality;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null)
				result = getString(R.string.unknown);
			setLocality(result);
		}

		@Override
		protected void onPreExecute() {
			// The Geocoder is built in onPreExecute, which runs on the thread that calls execute,
			// so getActivity is not read from the background step.
			geocoder = new Geocoder(getActivity());
			super.onPreExecute();
		}

	}

	public interface OnSnapshotListener {
		public void onSnapshotReady(Bitmap bitmap);
	}

	public interface OnSpotReadyListener {
		public void onSpotReady(Spot spot);
	}

	private void reverseGeocode(double latitude, double longitude) {
		// Each call replaces geocodeTask, so later cancel calls reach only the newest task; an
		// earlier task that is still running can still write its locality.
		geocodeTask = new ReverseGeocodeTask();
		geocodeTask.execute(latitude, longitude);
	}

	private void deliverSnapshot(Bitmap bitmap) {
		if (snapshotListener != null)
			snapshotListener.onSnapshotReady(bitmap);

	}

	/**
	 * Edit instance: the id of the stored spot to load in R(), plus the marker drawable and anchor
	 * that SpotMarkerMapFragment.addSpotToMap reads.
	 */
	public static SpotEditFragment newUpdateInstance(long id) {
		SpotEditFragment fragment = new SpotEditFragment();
		Bundle args = new Bundle();
		args.putLong("id", id);
		args.putBoolean("updateMode", true);
		args.putInt("markerKey", R.drawable.spot_map_drawable);
		args.putSerializable("markerAnchorKey", Anchor.BOTTOM_LEFT);
		fragment.setArguments(args);
		return fragment;
	}

	private void onLocalityChanged(String text) {
		cancelGeocode(text);
	}

	private void cancelGeocode(String text) {
		// An empty locality leaves the lookup running. Any non-empty text cancels it, and that
		// includes the text that onPostExecute itself writes.
		if (!text.equalsIgnoreCase(""))
			if (geocodeTask != null)
				geocodeTask.cancel(true);

	}

	private void setLocality(String locality) {
		localityEdit.setText(locality);

	}

	private void addMarker(Spot spot) {
		if (spot != null) {
			// Four decimals are shown, so 52.370216 becomes "52.3702". String.format uses the
			// default locale, so the decimal separator may be a comma.
			latitudeView.setText(String.format("%.4f", spot.getLatitude()));
			longitudeView.setText(String.format("%.4f", spot.getLongitude()));
			nameEdit.setText(spot.getName());
			localityEdit.setText(spot.getAddress());
			descriptionEdit.setText(spot.getNotes());
		}
	}

	public static SpotEditFragment newInstance() {
		SpotEditFragment fragment = new SpotEditFragment();
		Bundle args = new Bundle();
		args.putBoolean("updateMode", false);
		args.putInt("markerKey", R.drawable.spot_map_drawable);
		args.putSerializable("markerAnchorKey", Anchor.BOTTOM_LEFT);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Map snapshots are passed to deliverSnapshot, which drops the bitmap when no listener has
	 * been set.
	 */
	private final GoogleMap.SnapshotReadyCallback snapshotCallback = new GoogleMap.SnapshotReadyCallback() {

		@Override
		public void onSnapshotReady(Bitmap bitmap) {
			deliverSnapshot(bitmap);

		}
	};

	private void notifySpotChanged() {
		if (spotReadyListener != null)
			spotReadyListener.onSpotReady(spot);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (geocodeTask != null)
			geocodeTask.cancel(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (geocodeTask != null)
			geocodeTask.cancel(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The mode is read again on each resume from the arguments set by the factory methods.
		updateMode = getArguments().getBoolean("updateMode");
		// The null checks on spot mean a later resume keeps the edited spot in memory instead of
		// making or loading a new one.
		if (!updateMode && spot == null) {
			spot = new Spot();
			setAddMode(true);
			this.setMyLocationEnabled(true);
		} else {
			if (spot == null) {
				// The store is opened and closed around a single read. The loaded spot is placed
				// on the map and the camera moves to it, using the inherited pendingLocate flag.
				spotStore = LogSpotDatabase.getInstance(getActivity()).openReadable();
				spotId    = getArguments().getLong("id");
				spot      = spotStore.getSpot(spotId);
				spotStore.close();
				this.addSpotToMap(spot);
				this.moveToSpot(spot, this.pendingLocate);
			}
			this.setMyLocationEnabled(true);
			this.showMarkers(true);
			this.setAddMode(true);
		}
		// The fields are filled before the watchers below are added, so this fill is not passed to
		// them.
		addMarker(spot);

		nameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Name edits also redraw the spot's map marker, because the marker's appearance
				// may depend on the spot.
				spot.setName(arg0.toString());
				updateSpotMarker(spot);
				notifySpotChanged();
			}
		});

		localityEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				spot.setAddress(arg0.toString());
				// A non-empty locality cancels the pending reverse geocode so that typed text is
				// not overwritten by the lookup.
				onLocalityChanged(arg0.toString());
				notifySpotChanged();
			}
		});

		descriptionEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				spot.setNotes(arg0.toString());
				notifySpotChanged();
			}
		});

		snapshotButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The host is notified right after the snapshot is requested, not from the
				// snapshot callback.
				takeSnapshot(snapshotCallback);
				notifySpotChanged();
			}
		});

		// The checkbox shows and sets the spot's private flag.
		privateCheckBox.setChecked(spot.isPrivate());
		// The listener is attached after setChecked, so showing the stored flag does not call
		// setPrivate or notify the host.
		privateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				spot.setPrivate(checked);
				notifySpotChanged();
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.spot_edit_fragment, container,
				false);
		// mapView is an inherited field. MapView needs its lifecycle calls forwarded, and this
		// starts that here with the saved state.
		mapView = (MapView) view
				.findViewById(R.id.spot_edit_fragment_mapView);
		mapView.onCreate(savedInstanceState);

		latitudeView = (TextView) view.findViewById(R.id.spot_edit_fragment_lat);
		longitudeView = (TextView) view.findViewById(R.id.spot_edit_fragment_lon);
		nameEdit = (EditText) view.findViewById(R.id.spot_edit_fragment_spotname);
		localityEdit = (EditText) view.findViewById(R.id.spot_edit_fragment_spotLocality);
		descriptionEdit = (EditText) view.findViewById(R.id.spot_edit_fragment_spotDescription);
		snapshotButton = (ImageButton) view.findViewById(R.id.spot_edit_fragment_snapshot);
		privateCheckBox = (CheckBox) view.findViewById(R.id.spot_edit_fragment_isPrivate);
		initMapIfNeeded();
		// The fragment registers itself for location and spot-selected callbacks; onSpotInfo is
		// not registered in this method.
		this.setLocationListener(this);
		this.setSpotSelectedListener(this);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			spotReadyListener = (OnSpotReadyListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSpotReadyListener");
		}
	}

	public void requestSnapshot(OnSnapshotListener listener) {
		// Unlike assignSnapshotListener, this also starts a snapshot at once.
		snapshotListener = listener;

		// The snapshot is taken as soon as a listener is set, not only when the snapshot button is
		// pressed.
		takeSnapshot(snapshotCallback);
	}

	@Override
	public void onSpotSelected(Spot spot) {
		// The id, last visit, session count, name, address and notes are copied from the current
		// spot to the spot picked on the map, so the pick moves the spot but keeps its record. The
		// old marker is then removed. The reverse geocode started below can then overwrite the
		// copied address, and that write is what notifies the host.
		if (this.spot != null) {
			spot.setId(this.spot.getId());
			spot.setLastVisit(this.spot.getLastVisit());
			spot.setSessionCount(this.spot.getSessionCount());
			spot.setName(this.spot.getName());
			spot.setAddress(this.spot.getAddress());
			spot.setNotes(this.spot.getNotes());
			this.updateSpotMarker(spot);
			this.removeSpot(this.spot);
		}
		this.spot = spot;
		addMarker(spot);
		reverseGeocode(this.spot.getLatitude(), this.spot.getLongitude());

	}

	public void assignSnapshotListener(OnSnapshotListener listener) {
		snapshotListener = listener;
	}

	@Override
	public void onSpotInfo(Spot spot) {
		// Replaces the spot as given, with no fields copied from the previous one, and notifies
		// the host at once.
		this.spot = spot;
		addMarker(spot);
		reverseGeocode(spot.getLatitude(), spot.getLongitude());
		notifySpotChanged();

	}

	public void onLocationChanged(Location location) {
		// Geocodes the device's location rather than the spot's, and only while the spot's address
		// is empty. Once the locality field receives a non-empty value, the address is no longer
		// empty and later location fixes are ignored here.
		if (spot != null && spot.getAddress().equalsIgnoreCase("")) {
			reverseGeocode(location.getLatitude(), location.getLongitude());
			this.moveToLocation(location, true);
		}
	}

}
