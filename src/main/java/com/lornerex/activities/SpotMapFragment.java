/*
 * Base fragment that hosts a map view, forwards the fragment lifecycle calls to it, and offers
 * camera, map type and my-location controls plus listener hooks for spot and location events. The
 * map is fetched lazily by initMapIfNeeded from both onCreateView and onResume. Once it is
 * obtained, setupMap runs, wiring location updates to the location listener and applying the map
 * type saved in the user preferences. Subclasses extend setupMap and call the protected notify
 * methods, each of which does nothing while its listener is unset. Several map operations check
 * isMapReady first and do nothing before the map exists.
 */
package com.lornerex.activities;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.lornerex.activities.permissions.PermissionFragment;
import com.lornerex.activities.permissions.PermissionGrantedListener;
import com.lornerex.data.Spot;
import com.lornerex.windsurf.R;

import app.cache.UserPrefs;

public abstract class SpotMapFragment extends PermissionFragment implements
		PermissionGrantedListener {
	protected MapView mapView;
	protected boolean animateCamera = true;
	protected boolean pendingLocate = false;
	private GoogleMap map;
	private TextView overlayText;
	/**
	 * Only read through getLocationRadius; nothing here changes it.
	 */
	private double locationRadius = 2000f;
	/**
	 * Remembers the last requested my-location state so onLocationGranted can apply it once the
	 * permission arrives.
	 */
	private boolean myLocationEnabled;
	
	public enum Anchor {
		/**
		 * Anchor values are fractions of the marker image's width and height from its top-left, so
		 * (0.5, 1) puts the bottom centre on the position and (0, 1) puts the bottom-left corner
		 * there.
		 */
		BOTTOM_MIDDLE(0.5f,1f),
		BOTTOM_LEFT(0f,1f);
		protected float anchorX;
		protected float anchorY;
		Anchor(float x, float y)
		{
			anchorX = x;
			anchorY = y;
		}
	}
	
	public interface OnSpotSelectedListener {
		public abstract void onSpotSelected(Spot s);
	}

	public interface OnSpotClickListener {
		public abstract void onSpotClick(Spot s);
	}

	public interface OnSpotLongClickListener {
		public abstract void onSpotLongClick(Spot s);
	}

	public interface OnSpotInfoListener {
		public abstract void onSpotInfo(Spot s);
	}
	
	public interface OnLocationChangedListener{
		public abstract void onLocationChanged(Location location);
	}
	private OnSpotClickListener spotClickListener;
	private OnSpotSelectedListener spotSelectedListener;
	private OnSpotLongClickListener spotLongClickListener;
	private OnSpotInfoListener spotInfoListener;
	private OnLocationChangedListener locationListener;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A MapView needs each host lifecycle call forwarded to it; the null checks cover calls
		// made before onCreateView has set the view.
		if (mapView != null)
			mapView.onDestroy();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (mapView != null)
			mapView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mapView != null)
			mapView.onResume();

		// Tries again to get the map, in case it was not available when the view was created.
		this.initMapIfNeeded();
	}

	@Override
    public View onCreateView(
    		LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {           
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.spotmap_fragment, container, false);
        
        mapView = (MapView) view.findViewById(R.id.spotmap_fragment_mapView);
        // Pairs with onSaveInstanceState, which passes outState to the same map view.
        mapView.onCreate(savedInstanceState);
        overlayText = (TextView)view.findViewById(R.id.spotmap_fragment_text_overlay);
    	this.initMapIfNeeded();
        
        return view;
    }

	protected void notifyLocationChanged(Location location){
		if(locationListener != null){
			locationListener.onLocationChanged(location);
		}	
	}
	public void moveToLocation(Location location, boolean animate){
		// Uses a fixed zoom of 10; moveToLocationWithZoom takes the zoom from the caller instead.
		moveCamera(new LatLng(location.getLatitude(), location.getLongitude()), animate,10f);
	}
	
	public void moveToLocationWithZoom(Location location, boolean animate,float zoom){
		moveCamera(new LatLng(location.getLatitude(), location.getLongitude()), animate,zoom);
	}
	
	public void takeSnapshot(GoogleMap.SnapshotReadyCallback callback){
		map.snapshot(callback);
	}
	
	public void moveCamera(LatLng target, boolean animate, float zoom) {

		if (this.isMapReady()) {
			CameraPosition.Builder b = new CameraPosition.Builder();
			b.target(target);
			b.zoom(zoom);

		    CameraUpdate u = CameraUpdateFactory
					.newCameraPosition(b.build());
			// Animates only when the requested flag matches animateCamera. With animateCamera
			// true, animate=false jumps straight there; if a subclass sets animateCamera to false,
			// animate=false animates instead.
			if (animate == animateCamera){
				map.animateCamera(u);
			}
			else
				map.moveCamera(u);
		}
	}

	public void setSpotLongClickListener(OnSpotLongClickListener listener) {
		this.spotLongClickListener = listener;
	}

	public void setLocationListener(OnLocationChangedListener listener) {
		this.locationListener = listener;
	}
	public void setSpotSelectedListener(OnSpotSelectedListener listener) {
		this.spotSelectedListener = listener;
	}

	public void setSpotClickListener(OnSpotClickListener listener) {
		this.spotClickListener = listener;
	}

	public void moveToSpot(Spot s, boolean animate) {
		moveCamera(s.getPosition(), animate,10);
	}

	public void moveToSpotWithZoom(Spot s, boolean animate,float zoom) {
		moveCamera(s.getPosition(), animate,zoom);
	}

	protected String formatCoordinates(Spot s) {
		// Gives four decimals each, so 48.123456 and 11.5 become "48.1235, 11.5000"; String.format
		// uses the default locale, so the decimal mark can be a comma.
		return String.format("%.4f", s.getLatitude()) + ", "
				+ String.format("%.4f", s.getLongitude());
	}

	
	@Override
	public void onLocationGranted() {
		// Reapplies the state stored by setMyLocationEnabled now that the permission is granted.
		this.setMyLocationEnabled(myLocationEnabled);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

	}

	protected void notifySpotLongClick(Spot s) {
		if (this.spotLongClickListener != null)
			this.spotLongClickListener.onSpotLongClick(s);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null)
			mapView.onSaveInstanceState(outState);
	}

	protected void notifySpotSelected(Spot s) {
		if (this.spotSelectedListener != null) {
			this.spotSelectedListener.onSpotSelected(s);
		}
	}

	protected void notifySpotInfo(Spot s) {
		if (this.spotInfoListener != null) {
			this.spotInfoListener.onSpotInfo(s);
		}
	}
		
	
	/**
	 * Passes mapType straight to the map. It is ignored while the map is not ready.
	 */
	public void setMapType(int mapType) {
		if (this.isMapReady()) {
			map.setMapType(mapType);
		}
			
		
	}

	protected void notifySpotClick(Spot s) {
		if (this.spotClickListener != null)
			this.spotClickListener.onSpotClick(s);
	}
	protected void updateOverlayText(Spot s){
		if(overlayText == null)
			return;
		
		// Missing or empty notes hide the overlay; INVISIBLE keeps its layout space, unlike GONE.
		if(s == null
				|| s.getNotes() == null
				|| s.getNotes().equals(""))
		{
			overlayText.setVisibility(View.INVISIBLE);
		}
		else{
			overlayText.setVisibility(View.VISIBLE);
			overlayText.setText(s.getNotes());
		}	
	}
	public void setMyLocationEnabled(boolean enabled){
		myLocationEnabled = enabled;
		if (this.isMapReady()) {
			// A true result makes this fragment the permission listener and skips enabling the
			// layer; onLocationGranted later calls back here with the stored state.
			if(this.requestLocationPermission(R.string.locationExplanationMap))
			{
				this.setListener(this);
				return;
			}
			map.setMyLocationEnabled(enabled);
		}
	}
	
	protected boolean isMapReady(){
		// Runs MapsInitializer on each check so factory classes such as CameraUpdateFactory can be
		// used afterwards.
		MapsInitializer.initialize(this.getActivity());
		return map != null & mapView != null;
	}
	
	protected GoogleMap getMap(){
		return map;
	}
	public double getLocationRadius() {
		return locationRadius;
	}

	protected void initMapIfNeeded() {
		// The null check runs setupMap once after a map is obtained; if getMap returns null, the
		// next call tries again.
		if (map == null) {
			// Obtain the map from the MapView.
			map = mapView.getMap();
			if (map != null)
				setupMap();
		}
	}

	protected void setupMap(){
		map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener(){
			@Override
			public void onMyLocationChange(Location location) {
				
				SpotMapFragment.this.notifyLocationChanged(location);
			}
		});
		// Applies the saved map type; setMapType takes effect here because map has just been
		// assigned and mapView is set.
		switch(UserPrefs.getInstance(this.getActivity()).getMapType()){
		case SATELLITE:setMapType(GoogleMap.MAP_TYPE_SATELLITE);break;
		case TERRAIN:setMapType(GoogleMap.MAP_TYPE_TERRAIN);break;
		// Any other preference value falls back to the normal map.
		default:setMapType(GoogleMap.MAP_TYPE_NORMAL);break;
		}
	
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();

		// Forwarded like the other lifecycle calls so the map view can release memory too.
		if (this.mapView != null)
			this.mapView.onLowMemory();
	}
}
