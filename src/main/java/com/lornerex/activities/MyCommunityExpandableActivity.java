/*
 * Community screen variant that shows a selected spot's logs in an expandable list fragment and
 * handles the toolbar actions. Refresh, the time-range filter and navigation to the selected spot
 * in Google Maps are handled in onToolbarAction; showSpot swaps the list fragment in the container
 * when the spot changes or a reload is asked for.
 */
package com.lornerex.activities;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentTransaction;

import com.lornerex.data.Spot;
import com.lornerex.utilities.MapLinks;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

public class MyCommunityExpandableActivity extends MyCommunityActivity {

    @Override
    public void onToolbarAction(ToolbarFragment.ToolbarAction action) {
        // Actions not listed here are ignored.
        switch(action) {
            case BACK:
                finish();
                break;
            case REFRESH:
                refreshSpots();
                break;
            // Turning the filter on and off both open the same time-range wheel dialog, starting
            // from the current range.
            case FILTER_ON:
                showTimeRangeDialog(this, R.style.CustomDialogTheme, R.layout.dialog_wheel, R.id.dialog_wheel_wheelView, R.id.dialog_wheel_setButton, getTimeRange());
                break;
            case FILTER_OFF:
                showTimeRangeDialog(this, R.style.CustomDialogTheme, R.layout.dialog_wheel, R.id.dialog_wheel_wheelView, R.id.dialog_wheel_setButton, getTimeRange());
                break;
            case NAVIGATE:
                // Builds a geo URI from the selected spot's coordinates and name.
                Uri gmapUri = MapLinks.geoUri(getSelectedSpot().getLatitude(), getSelectedSpot().getLongitude(), getSelectedSpot().getName());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmapUri);
                // Limiting the intent to the Google Maps package means no other map app is
                // offered; resolveActivity returns null when it is not installed, and a toast is
                // shown instead.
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
        return (MyCommunityExpandableListFragment) getSupportFragmentManager().findFragmentById(R.id.my_community_activity_logs_fragment_container);
    }

    @Override
    protected void showSpot(Spot spot, boolean reloadList) {
        MyCommunityExpandableListFragment f = getListFragment();
        // The fragment is replaced when a reload is requested, when none is shown yet, or when it
        // holds a different spot object; the check compares references, so an equal but separate
        // Spot object also causes a replace.
        if(reloadList || f == null || f.getCommunitySpot() != spot) {
            MyCommunityExpandableListFragment listFragment = MyCommunityExpandableListFragment.newInstance(spot);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.my_community_activity_logs_fragment_container, listFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }
}
