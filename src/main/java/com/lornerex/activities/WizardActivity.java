/*
 * Runs a paged settings wizard with one page per WizardStep, in enum order. On creation it starts
 * a location lookup. An accurate enough fix is reverse-geocoded on a background task into a
 * locality and country name, and these are passed to the LOCATION page when the adapter creates
 * it. Selecting the REVIEW page sends a local broadcast. Back asks for confirmation before leaving
 * with RESULT_CANCELED.
 */
package com.lornerex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lornerex.activities.permissions.PermissionActivity;
import com.lornerex.utilities.LocationTracker;
import com.lornerex.windsurf.R;
import app.cache.UserPrefs;

import java.io.IOException;
import java.util.List;

/**
 * Wizard that guides the user through a sequence of settings steps.
 */

public class WizardActivity extends PermissionActivity {

    /**
     * Page positions match WizardStep ordinals one to one, so adding a constant adds a page.
     */
    private static final int PAGE_COUNT = WizardFragment.WizardStep.values().length;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager pager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter pagerAdapter;
    /**
     * Stays null until geocoding succeeds; getItem passes whatever these hold when the LOCATION
     * page is created.
     */
    private String locality = null;
    private String countryName = null;
    /**
     * Kept so onDestroy can cancel it.
     */
    private GeocodeTask geocodeTask;

    /**
     * Requests the current location, reusing a recent reading when it is accurate enough.
     */
    private void requestLocation() {
        // find location
        locationHandler = new WizardLocationFinder(this);
        // 1000 × 60 × 15 = 900,000 ms. maxAge is a point in time 15 minutes ago, not a duration.
        long fifteenMinutesMs = 1000L * 60L * 15L;
        long maxAge = System.currentTimeMillis() - fifteenMinutesMs;
        Location last = locationHandler.getRecentLocation(maxAge);
        // A recent fix with an accuracy under 5000 is used at once; otherwise live updates start.
        if (last != null && last.getAccuracy() < 5000) {
            locationHandler.onLocationChanged(last);
        } else {
            locationHandler.start();
        }
    }

    @Override
    public void onBackPressed() {
        //Verify the user wants to quit the wizard
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.review_settings)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes leaves with RESULT_CANCELED; No has no listener and only closes the
                        // dialog.
                        setResult(Activity.RESULT_CANCELED);
                        WizardActivity.super.onBackPressed();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.wizard_activity);

        // Instantiate a ViewPager and a PagerAdapter.
        pager = (ViewPager) findViewById(R.id.wizard_activity_pager);
        // The lookup starts before the pages exist, and the geocoded names are read only when
        // getItem runs.
        requestLocation();
        pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // when the review page is shown, signal that its contents
                // should be reloaded
                if (i == WizardFragment.WizardStep.REVIEW.ordinal()) {
                    LocalBroadcastManager.getInstance(WizardActivity.this).sendBroadcast(new Intent("android.intent.action.ATTACH_DATA"));
                }

            }
        });
        UserPrefs userPrefs = UserPrefs.getInstance(this);
        // Cleared on every creation of the wizard.
        userPrefs.setUserSettingsReview(false);
    }

    @Override
    protected void onDestroy() {
        if (geocodeTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so the fields are not written
            // after destruction.
            geocodeTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Adapter that provides views (hierarchical) to represent wizard steps as pages. Each page's
     * view is backed by a fragment.
     */
    private class WizardPagerAdapter extends FragmentPagerAdapter {
        public WizardPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            WizardFragment.WizardStep step = WizardFragment.WizardStep.values()[position];
            if (step == WizardFragment.WizardStep.LOCATION) {
                return WizardFragment.newInstance(step, countryName, locality);
            } else {
                return WizardFragment.newInstance(WizardFragment.WizardStep.values()[position]);
            }
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    private class WizardLocationFinder extends LocationTracker {

        public WizardLocationFinder(Context context) {
            super(context, WizardActivity.this, R.string.locationExplanationWizard);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Fixes with an accuracy above 5000 are ignored and updates keep running. The first
            // accepted fix stops the updates, so only one fix is geocoded.
            if (location.getAccuracy() <= 5000.0F) {
                stopUpdates();
                geocodeTask = new GeocodeTask();
                // Latitude then longitude, matching params[0] and params[1] in doInBackground.
                geocodeTask.execute(location.getLatitude(), location.getLongitude());
            }
        }
    }

    private class GeocodeTask extends AsyncTask<Double, Integer, Address> {

        private Geocoder geocoder;

        @Override
        protected Address doInBackground(Double... params) {

            Double lat = params[0];
            Double lon = params[1];
            List<Address> addresses = null;

            try {
                // Asks for at most one address. An IOException is only printed, which leaves
                // addresses null.
                addresses = geocoder.getFromLocation(lat, lon, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return (addresses != null && !addresses.isEmpty()) ? addresses.get(0) : null;

        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            // A null result leaves locality and countryName unchanged.
            if (address != null) {
                locality = address.getLocality();
                countryName = address.getCountryName();
            }
        }

        @Override
        protected void onPreExecute() {
            // Created in onPreExecute, which runs on the UI thread before doInBackground uses it.
            geocoder = new Geocoder(WizardActivity.this);
            super.onPreExecute();
        }

    }

}
