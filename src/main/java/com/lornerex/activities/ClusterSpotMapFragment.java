/*
 * Shows spots on the base map fragment through a marker clustering manager and keeps its own
 * id-keyed table of the same spots. setupMap builds the manager after the base class has set up
 * the map, then routes the map's camera, marker-click and info-window events into it. addSpot,
 * addSpots and clearSpots therefore need setupMap to have run first. A tap on a single spot
 * updates the overlay text and notifies click listeners, a tap on its info window notifies
 * long-click listeners, and a tap on a cluster shows a toast with its size.
 */
package com.lornerex.activities;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.lornerex.data.Spot;
import com.lornerex.windsurf.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ClusterSpotMapFragment extends SpotMapFragment implements ClusterManager.OnClusterClickListener<Spot>, ClusterManager.OnClusterInfoWindowClickListener<Spot>, ClusterManager.OnClusterItemClickListener<Spot>, ClusterManager.OnClusterItemInfoWindowClickListener<Spot> {
	/**
	 * Spots keyed by their id, so adding a second spot with the same id replaces the earlier entry
	 * in this table; getSpots reads from it.
	 */
	private HashMap<Long,Spot> spotsById = new HashMap<Long,Spot>();
	private ClusterManager<Spot> clusterManager;
	
	@Override
	public void onClusterInfoWindowClick(Cluster<Spot> cluster) {
		// No action for this cluster event.
	}
	
	public void addSpot(Spot s,Bitmap bmp,Anchor anchor){
		
		
		clusterManager.addItem(s);

		spotsById.put(s.getId(), s);
	}
	
	public void addSpots(ArrayList<Spot> spots){
	
		clusterManager.addItems(spots);
		for(Spot s:spots){
			spotsById.put(s.getId(), s);
		}
	}
	
	
	@Override
	public boolean onClusterClick(Cluster<Spot> cluster) {
		// Show a toast with some info when the cluster is clicked.
		String label = getActivity().getString(R.string.spots);
		Toast.makeText(getActivity(), cluster.getSize() + " " + label,
				Toast.LENGTH_SHORT).show();
		
		// Returning false lets the map go on with its default handling of the marker tap.
		return false;
	}

	public void addSpotMarker(Spot s) {
		addSpot(s,null,null);
	}

	@Override
	public boolean onClusterItemClick(Spot item) {

		this.updateOverlayText(item);
		this.notifySpotClick(item);
		return false;
	}


	
	@Override
	public void onClusterItemInfoWindowClick(Spot s) {
		notifySpotLongClick(s);
	}

	@Override
	protected void setupMap(){
		super.setupMap();
		GoogleMap map = this.getMap();
		// Created here rather than in a field initializer because it needs the map, which exists
		// only after initMapIfNeeded has obtained it.
		clusterManager = new ClusterManager<Spot>(getActivity(),map);
	    clusterManager.setRenderer(new SpotClusterRenderer()); 
	    // The manager needs camera changes to re-cluster as the zoom changes, and marker and
	    // info-window clicks to dispatch them to the listeners set below.
	    map.setOnCameraChangeListener(clusterManager);
	    map.setOnMarkerClickListener(clusterManager);
	    map.setOnInfoWindowClickListener(clusterManager);
		clusterManager.setOnClusterClickListener(this);
		clusterManager.setOnClusterInfoWindowClickListener(this);
		clusterManager.setOnClusterItemClickListener(this);
		clusterManager.setOnClusterItemInfoWindowClickListener(this);
	}
	
	public void recluster(){
		if(clusterManager != null)
			clusterManager.cluster();
	}
	private class SpotClusterRenderer extends DefaultClusterRenderer<Spot>{

		public SpotClusterRenderer() {
			// Reads clusterManager, so it must be constructed after that field is assigned, as
			// setupMap does.
			super(ClusterSpotMapFragment.this.getActivity(), ClusterSpotMapFragment.this.getMap(), ClusterSpotMapFragment.this.clusterManager);
			
		}
		@Override
		protected void onBeforeClusterItemRendered(Spot item, MarkerOptions markerOptions) {
			
	    	markerOptions.title(item.getAddress() + " ");
	    	markerOptions.snippet(formatCoordinates(item));
	    	markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.spot_map_drawable));
	    	Anchor a =  Anchor.BOTTOM_LEFT;
	    	markerOptions.anchor(a.anchorX,a.anchorY);
		}
		@Override
		protected boolean shouldRenderAsCluster(Cluster<Spot> cluster) {
			// Two or more spots are drawn as one cluster marker, while a single spot keeps its own
			// marker.
			return cluster.getSize() > 1;
		}
		
	}
	public ArrayList<Spot> getSpots(){
		ArrayList<Spot> spots = new ArrayList<Spot>();
		// Returns a fresh list, so callers can change it without touching the table; the order
		// follows the hash map, not the order in which spots were added.
		spots.addAll(spotsById.values());
		return spots;
	}

	public void clearSpots() {
		// Clears both stores so the clustering manager and the id table keep holding the same
		// spots.
		clusterManager.clearItems();
		spotsById.clear();
	}
}
