/*
 * Shows one community spot's logs in an expandable list fragment with back and map navigation
 * actions. showSpot puts a new list fragment in the container only when needed, and navigation
 * opens the spot in Google Maps or shows a toast if that app is missing.
 */
package com.lornerex.activities;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentTransaction;

import com.lornerex.data.Spot;
import com.lornerex.utilities.MapLinks;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

/**
 * Community activity showing the logs of a spot.
 */
public class MyCommunityExpandableListActivity extends MyCommunityListActivity {

    @Override
    public void onToolbarAction(ToolbarFragment.ToolbarAction action) {
        // Only BACK and NAVIGATE are handled; other actions do nothing.
        switch(action) {
            case BACK:
                finish();
                break;
            case NAVIGATE:
                // Coordinates and name come from the spot this activity shows; the intent is
                // restricted to the Google Maps package.
                Uri gmapUri = MapLinks.geoUri(getSpot().getLatitude(), getSpot().getLongitude(), getSpot().getName());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmapUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
                else {
                    UiUtils.showShortToastRes(this, R.string.error_gmaps_not_installed);
                }
                break;
        }
    }

    private MyCommunityExpandableListFragment getListFragment() {
        return (MyCommunityExpandableListFragment) getSupportFragmentManager().findFragmentById(R.id.my_community_list_fragment_container);
    }

    @Override
    protected void showSpot(Spot spot, boolean reload) {
        MyCommunityExpandableListFragment f = getListFragment();
        // A new fragment is built for a reload, a missing fragment, or a different Spot reference;
        // otherwise the current list stays.
        if(reload || f == null || f.getCommunitySpot() != spot) {
            MyCommunityExpandableListFragment listFragment = MyCommunityExpandableListFragment.newInstance(spot);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.my_community_list_fragment_container, listFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }
}
