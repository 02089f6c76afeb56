// Stand-in for the marker clustering add-on of the Google Maps Android API: only what the app calls.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Draws a cluster of more than four items as one marker titled with its size, and the items of
 * the others each as its own marker.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {

    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> clusters = new HashMap<Marker, Cluster<T>>();
    private final Map<Marker, T> items = new HashMap<Marker, T>();

    /**
     * This stub ignores the context and cluster manager; the library uses them to draw cluster
     * icons and to hold the marker collections.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 4;
    }

    /**
     * Removes the markers drawn so far.
     */
    public void clear() {
        for (Marker marker : clusters.keySet()) {
            marker.remove();
        }
        for (Marker marker : items.keySet()) {
            marker.remove();
        }
        clusters.clear();
        items.clear();
    }

    /**
     * Draws at once on the calling thread, while the library renders clusters in the background.
     */
    public void render(Collection<Cluster<T>> toRender) {
        clear();
        for (Cluster<T> cluster : toRender) {
            if (shouldRenderAsCluster(cluster)) {
                clusters.put(map.addMarker(new MarkerOptions().position(cluster.getPosition()).title("" + cluster.getSize())), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    items.put(map.addMarker(options), item);
                }
            }
        }
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusters.get(marker);
    }

    public T getItem(Marker marker) {
        return items.get(marker);
    }
}
