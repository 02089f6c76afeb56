/*
 * Map fragment that places a marker for each community spot read from the community file store.
 * Loading happens once, on the first resume, and also records the store's last sync time for
 * getLastUpdate.
 */
package com.lornerex.activities;

import app.cache.CommunityFileStore;
import com.lornerex.data.Identifiable;
import com.lornerex.data.Spot;
import com.lornerex.data.SpotRecord;

import java.util.ArrayList;

public class MyCommunityMapFragment extends ClusterSpotMapFragment {

    // needs to load spots only once
    private boolean mapLoaded;

    /**
     * Set from the store on each load; stays 0 until the first resume.
     */
    private long lastUpdate;

    /**
     * Copies each stored record into a Spot with position, id and last visit time, then adds it as
     * a marker; a null list adds nothing.
     */
    private void loadSpotsFromDb() {
        CommunityFileStore store = new CommunityFileStore(this.getActivity());

        ArrayList<Identifiable> spotRecords = store.readSpots();
        lastUpdate = store.getLastSyncTime();

        if (spotRecords != null) {
            for (Identifiable r : spotRecords) {
                // Every entry is cast to SpotRecord, so the store must return only spot records.
                SpotRecord record = (SpotRecord) r;
                Spot s = new Spot();
                s.setLatitude(record.getLatitude());
                s.setLongitude(record.getLongitude());
                // The record's name is stored as the spot's address.
                s.setAddress(record.getName());
                s.setId(record.getId());
                s.setLastVisit(record.getTime());

                addSpotMarker(s);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // load the community spots into the map
        if (mapLoaded == false) {
            // The flag keeps later resumes from adding the same markers again.
            loadSpotsFromDb();
            mapLoaded = true;
        }
    }

    public long getLastUpdate() {
        return lastUpdate;
    }
}
