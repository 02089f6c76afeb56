/*
 * Keeps each spot's marker and its radius circle on SpotMapFragment's GoogleMap, keyed by marker
 * in two maps that must change together. addSpotToMap adds both, using the fragment arguments for
 * the icon; removeSpot and removeAllSpots take both away. setupMap routes marker clicks, drags,
 * info window clicks and, in add mode, map taps to the notify methods. Drags write each new
 * position into the caller's Spot objects.
 */
package com.lornerex.activities;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lornerex.data.Spot;
import com.lornerex.windsurf.R;

import java.util.HashMap;

/**
 * Tracks each map marker's Spot and radius circle, both keyed by the marker.
 */
public class SpotMarkerMapFragment extends SpotMapFragment {

	/**
	 * The Spot values are the instances callers passed in, so drags and getSpotForMarker change
	 * those objects in place.
	 */
	private HashMap<Marker, Spot> spotsByMarker;
	private boolean addMode = false;
	/**
	 * Holds only markers whose circle is on the map. A drag removes a marker's entry when it
	 * starts and adds it back when it ends.
	 */
	private HashMap<Marker, Circle> circlesByMarker;
	protected boolean focusSelected;

	public SpotMarkerMapFragment() {
		super();
		spotsByMarker = new HashMap<Marker, Spot>();
		circlesByMarker = new HashMap<Marker, Circle>();
	}

	/**
	 * Returns null and records nothing when the map is not ready. A resource of 0 keeps the
	 * default icon and ignores the anchor.
	 */
	private Marker addSpotMarker(Spot spot, int resource,
			float anchorX, float anchorY) {
		Marker marker = null;
		if (this.isMapReady()) {
			MarkerOptions options = createMarkerOptions(spot);
			if (resource != 0) {
				// Anchor values are fractions of the icon's size, with 0,0 at its top left.
				options.anchor(anchorX, anchorY);
				options.icon(BitmapDescriptorFactory.fromResource(resource));
			}
			marker = this.getMap().addMarker(options);
			spotsByMarker.put(marker, spot);
		}
		return marker;

	}

	/**
	 * Updates the mapped Spot's coordinates in place and returns it. The marker must be a key of
	 * spotsByMarker.
	 */
	private Spot getSpotForMarker(Marker marker) {
		Spot spot = spotsByMarker.get(marker);
		LatLng latLng = marker.getPosition();
		spot.setLatitude(latLng.latitude);
		spot.setLongitude(latLng.longitude);
		return spot;

	}

	private void addCircle(Marker marker, Spot spot) {
		// put replaces a circle already mapped to this marker without removing it from the map, so
		// callers remove the old circle first, as onMarkerDragStart does.
		CircleOptions options = new CircleOptions();
		options.center(new LatLng(spot.getLatitude(), spot.getLongitude()));
		// The radius from getLocationRadius is in metres, the unit CircleOptions uses, and a zero
		// stroke width draws the fill alone.
		options.radius(getLocationRadius());
		options.fillColor(getResources().getColor(R.color.spot_color));
		options.strokeWidth(0.0f);
		// The circle is recorded only when the map is ready. Otherwise nothing is added.
		if (this.isMapReady())
			circlesByMarker.put(marker, this.getMap().addCircle(options));

	}

	private void removeCircle(Marker marker) {
		Circle circle = circlesByMarker.get(marker);
		if (circle != null)
			circle.remove();
		// The mapping is dropped even when no circle was recorded.
		circlesByMarker.remove(marker);
	}

	private void setMarkersVisible(boolean visible) {
		// Only markers change here; circles keep their current visibility.
		for (Marker marker : spotsByMarker.keySet())
			marker.setVisible(visible);
	}

	/**
	 * Add a marker for the {@link Spot} to the map
	 * 
	 * @param spot
	 *            to add the marker for
	 * @return the new marker, or null if the map is not ready
	 */
	private Marker addMarker(Spot spot) {
		return addSpotMarker(spot, 0, 0, 0);
	}

	/**
	 * Find the marker object corresponding to the supplied {@link Spot}
	 * 
	 * @param spot
	 *            identifying the marker
	 * @return the marker for the spot, or null if there is no marker for the
	 *         spot.
	 */
	private Marker findMarkerForSpot(Spot spot) {
		// Linear search using Spot.equals. With equal spots under several markers, the match
		// depends on HashMap iteration order.
		for (Marker marker : spotsByMarker.keySet()) {
			if (spot.equals(spotsByMarker.get(marker)))
				return marker;
		}
		return null;
	}

	private MarkerOptions createMarkerOptions(Spot spot) {
		MarkerOptions options = new MarkerOptions();
		options.position(new LatLng(spot.getLatitude(), spot.getLongitude()));
		// The title is the address plus a space; updateSpotMarker later replaces it with the
		// spot's name.
		options.title(spot.getAddress() + " ");
		options.snippet(formatCoordinates(spot));
		return options;
	}

	/**
	 * Remove the marker of the specified {@link Spot} from the map
	 * 
	 * @param spot
	 *            to remove the marker for
	 * @return the removed marker
	 */

	private Marker removeMarker(Spot spot) {
		Marker marker = null;
		// Returns null when the spot has no marker.
		if (spotsByMarker.containsValue(spot)) {
			marker = findMarkerForSpot(spot);
			spotsByMarker.remove(findMarkerForSpot(spot));
			marker.remove();
		}
		return marker;
	}

	public Spot findSpotById(long id) {
		// Returns the first spot with that id in HashMap order, or null when none matches.
		for (Marker marker : spotsByMarker.keySet()) {
			Spot s = spotsByMarker.get(marker);
			if (s.getId() == id)
				return s;

		}
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void addSpotToMap(Spot spot) {
		// The icon and anchor come from the fragment arguments, so every spot added to this
		// fragment gets the same icon.
		Bundle args     = getArguments();
		int markerKey   = 0;
		Marker marker   = null;
		if (args != null)
			markerKey = args.getInt("markerKey");
		// A markerKey of 0, from missing arguments or a missing key, falls back to the default
		// icon. A non-zero key requires markerAnchorKey to hold an Anchor.
		if (markerKey != 0) {
			Anchor anchor = (Anchor) args.getSerializable("markerAnchorKey");
			marker = addSpotMarker(spot, markerKey, anchor.anchorX, anchor.anchorY);
		} else
			marker = addMarker(spot);
		// marker is null when the map is not ready, and addCircle then adds nothing either.
		this.addCircle(marker, spot);
	}

	public void showMarkers(boolean visible) {
		this.setMarkersVisible(visible);
	}

	public boolean removeSpot(Spot spot) {
		// The result is true only when removeMarker found a marker, and that spot's circle is then
		// removed under the same marker key.
		boolean removed = false;

		Marker marker = this.removeMarker(spot);
		if (marker != null) {
			removeCircle(marker);
			removed = true;
		}
		return removed;
	}

	public void setAddMode(boolean mode) {
		this.addMode = mode;
	}

	public boolean updateSpotMarker(Spot spot) {
		if (spotsByMarker.containsValue(spot)) {
			Marker marker = findMarkerForSpot(spot);
			// An open info window does not show a new title by itself, so it is hidden and shown
			// again to redraw. Only the title changes here, not the position or the snippet.
			boolean showingInfoWindow = marker.isInfoWindowShown();
			if (showingInfoWindow)
				marker.hideInfoWindow();
			marker.setTitle(spot.getName());
			if (showingInfoWindow)
				marker.showInfoWindow();
			return true;
		}
		return false;
	}

	public void highlightSpot(Spot spot) {
		// When the spot has no marker, nothing happens.
		Marker marker = findMarkerForSpot(spot);
		if (marker != null){
			marker.showInfoWindow();
			this.updateOverlayText(spot);
		}
		return;
	}

	@Override
	protected void setupMap() {
		// super runs first so that getMap returns the prepared map. Each setter below replaces any
		// listener of that kind already on the map.
		super.setupMap();
		GoogleMap map = this.getMap();
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// A marker missing from spotsByMarker passes null to both calls.
				updateOverlayText(spotsByMarker.get(marker));
				notifySpotClick(spotsByMarker.get(marker));
				// Returning false leaves the map's default click handling in place.
				return false;
			}

		});
		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

			@Override
			public void onMarkerDrag(Marker marker) {
				// The spot's coordinates and the snippet follow the drag only while the info
				// window is open; otherwise the spot gets its position at drag end.
				if (marker.isInfoWindowShown()) {
					marker.hideInfoWindow();
					Spot spot = getSpotForMarker(marker);
					marker.setSnippet(formatCoordinates(spot));
					marker.showInfoWindow();
				}
			}

			@Override
			public void onMarkerDragStart(Marker marker) {
				// The circle is dropped here and redrawn at the marker's new position in onMarkerDragEnd.
				removeCircle(marker);

			}

			@Override
			public void onMarkerDragEnd(Marker marker) {
				// Stores the marker's position in its Spot, redraws the circle there and reports
				// the updated spot.
				Spot spot = getSpotForMarker(marker);
				marker.setSnippet(formatCoordinates(spot));
				addCircle(marker, spot);
				notifySpotInfo(spot);
			}

		});

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				// A tap on the info window is reported as a long click on its spot.
				notifySpotLongClick(spotsByMarker.get(marker));
			}
		});

		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latLng) {
				// in add mode a new spot is placed where the map was touched
				if (addMode) {
					// addMode stays on, so each further tap adds another spot, with its icon and
					// circle, until setAddMode(false) is called.
					Spot spot = new Spot(latLng.latitude, latLng.longitude);
					addSpotToMap(spot);
					notifySpotSelected(spot);
				}
			}
		});

	}

	public void removeAllSpots() {
		// Copies the spots first, because removeMarker changes spotsByMarker and must not run
		// while iterating over it.
		Spot[] spots = new Spot[spotsByMarker.size()];
		spots = spotsByMarker.values().toArray(spots);
		for (Spot spot : spots) {
			Marker marker = removeMarker(spot);
			if (marker != null)
				removeCircle(marker);
		}
	}

}
