// Stand-in for the marker clustering add-on of the Google Maps Android API: only what the app calls.
// Items closer on screen than CLUSTER_PIXELS join one cluster; the renderer puts the markers on the map.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    private static final double CLUSTER_PIXELS = 60;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap map;
    private final List<T> items = new ArrayList<T>();
    private DefaultClusterRenderer<T> renderer;
    private float clusteredZoom = -1;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterInfoWindowClickListener<T> clusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.clear();
        // Does not cluster again, unlike the library, which re-clusters with the new renderer;
        // call cluster() afterwards.
        this.renderer = renderer;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Groups the items at the camera's zoom and draws the groups anew.
     */
    public void cluster() {
        // Clusters at once on the calling thread with a fixed 60-pixel box around each leading
        // item, while the library clusters in the background with its own distance rule.
        CameraPosition camera = map.getCameraPosition();
        clusteredZoom = camera.zoom;
        double degrees = CLUSTER_PIXELS / (256 * Math.pow(2, camera.zoom) / 360);
        List<Cluster<T>> clusters = new ArrayList<Cluster<T>>();
        List<T> left = new ArrayList<T>(items);
        while (!left.isEmpty()) {
            T first = left.remove(0);
            final List<T> members = new ArrayList<T>();
            members.add(first);
            for (int i = left.size() - 1; i >= 0; i--) {
                LatLng p = left.get(i).getPosition();
                if (Math.abs(p.latitude - first.getPosition().latitude) <= degrees
                        && Math.abs(p.longitude - first.getPosition().longitude) <= degrees) {
                    members.add(left.remove(i));
                }
            }
            final LatLng position = first.getPosition();
            clusters.add(new Cluster<T>() {
                @Override
                public LatLng getPosition() {
                    return position;
                }

                @Override
                public Collection<T> getItems() {
                    return members;
                }

                @Override
                public int getSize() {
                    return members.size();
                }
            });
        }
        renderer.render(clusters);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        clusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != clusteredZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getItem(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        T item = renderer.getItem(marker);
        if (cluster != null && clusterInfoWindowClickListener != null) {
            clusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
        } else if (item != null && itemInfoWindowClickListener != null) {
            itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }
}
