package com.lornerex.activities;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.google.android.gms.maps.model.MarkerOptions;
import com.lornerex.data.Spot;
import com.lornerex.windsurf.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Spots are held twice: in the cluster manager for drawing, and in spotsById for getSpots.
 */
public class ClusterSpotMapFragment extends SpotMapFragment implements b.b.c.a.f.c_2.c_3<Spot>, b.b.c.a.f.c_2.d<Spot>, b.b.c.a.f.c_2.e<Spot>, b.b.c.a.f.c_2.f<Spot> {
	/**
	 * A spot whose id is already present replaces the earlier entry here.
	 */
	private HashMap<Long,Spot> spotsById = new HashMap<Long,Spot>();
	private b.b.c.a.f.c_2<Spot> clusterManager;
	
	@Override
	public void a(b.b.c.a.f.a_2<Spot> cluster) {
		// No action for this cluster event.
	}
	
	/**
	 * bmp and anchor are ignored; icon and anchor come from SpotClusterRenderer. Requires setupMap
	 * to have run, since clusterManager is created there.
	 */
	public void addSpot(Spot s,Bitmap bmp,Anchor anchor){
		
		
		clusterManager.a(s);

		spotsById.put(s.getId(), s);
	}
	
	public void addSpots(ArrayList<Spot> spots){
	
		clusterManager.a(spots);
		for(Spot s:spots){
			spotsById.put(s.getId(), s);
		}
	}
	
	
	@Override
	public boolean b(b.b.c.a.f.a_2<Spot> cluster) {
		// Show a toast with some info when the cluster is clicked.
		String firstName = f().getString(R.string.spots);
		Toast.makeText(f(), cluster.d() + " " + firstName,
				Toast.LENGTH_SHORT).show();
		
		return false;
	}

	public void addSpotMarker(Spot s) {
		addSpot(s,null,null);
	}

	@Override
	public boolean a(Spot item) {

		this.updateOverlayText(item);
		this.notifySpotClick(item);
		return false;
	}


	
	@Override
	public void b(Spot s) {
		notifySpotLongClick(s);
	}

	@Override
	protected void setupMap(){
		super.setupMap();
		com.google.android.gms.maps.c_2 map = this.getMap();
		// Must be assigned before the renderer is built, because its constructor reads this field.
		clusterManager = new b.b.c.a.f.c_2<Spot>(f(),map);
	    clusterManager.a(new SpotClusterRenderer()); 
	    map.a((com.google.android.gms.maps.c_2.h) clusterManager);
	    map.a((com.google.android.gms.maps.c_2.k) clusterManager);
	    map.a((com.google.android.gms.maps.c_2.i) clusterManager);
		clusterManager.a((b.b.c.a.f.c_2.c_3<Spot>) this);
		clusterManager.a((b.b.c.a.f.c_2.d<Spot>) this);
		clusterManager.a((b.b.c.a.f.c_2.e<Spot>) this);
		clusterManager.a((b.b.c.a.f.c_2.f<Spot>) this);
	}
	
	/**
	 * Does nothing before setupMap.
	 */
	public void recluster(){
		if(clusterManager != null)
			clusterManager.b();
	}
	private class SpotClusterRenderer extends b.b.c.a.f.e.b_2<Spot>{

		public SpotClusterRenderer() {
			super(ClusterSpotMapFragment.this.f(), ClusterSpotMapFragment.this.getMap(), ClusterSpotMapFragment.this.clusterManager);
			
		}
		@Override
		protected void a(Spot item, MarkerOptions markerOptions) {
			
	    	// A null address gives the title "null ".
	    	markerOptions.b(item.getAddress() + " ");
	    	markerOptions.a(formatCoordinates(item));
	    	markerOptions.a(com.google.android.gms.maps.model.b_2.a(R.drawable.spot_map_drawable));
	    	Anchor a =  Anchor.BOTTOM_LEFT;
	    	markerOptions.a(a.anchorX,a.anchorY);
		}
		@Override
		protected boolean b(b.b.c.a.f.a_2<Spot> cluster) {
			return cluster.d() > 1;
		}
		
	}
	/**
	 * Returns a new list in HashMap order, not insertion order. Changing it does not affect the
	 * fragment.
	 */
	public ArrayList<Spot> getSpots(){
		ArrayList<Spot> spots = new ArrayList<Spot>();
		spots.addAll(spotsById.values());
		return spots;
	}

	/**
	 * Requires setupMap to have run; both stores are emptied together.
	 */
	public void clearSpots() {
		clusterManager.a();
		spotsById.clear();
	}
}
