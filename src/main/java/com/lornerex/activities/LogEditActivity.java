/*
 * Edits one log entry: loads it and the spot list from the database, shows them in a LogEditView,
 * and saves, updates or deletes through the base edit activity's hooks. For a new log with no
 * spot, a location tracker gets a fix and picks the nearby spot automatically; the user can also
 * choose a spot through the spot picker. Photos are added from the gallery, opened, or removed in
 * memory, and are only written when the log is saved. Location updates are stopped whenever a spot
 * is known and on pause, stop and destroy.
 */
package com.lornerex.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import app.storage.db.LogExtrasDatabase;
import app.photo.adapter.PhotoPagerAdapter;
import app.ui.community.LogEditView;
import com.lornerex.data.GeoPoint;
import com.lornerex.data.LogEntry;
import com.lornerex.data.PhotoLog;
import com.lornerex.data.Spot;
import com.lornerex.data.SpotList;
import com.lornerex.utilities.ImageUtils;
import com.lornerex.utilities.LocationTracker;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

/**
 * Activity for editing a log entry.
 */
public class LogEditActivity extends EditActivityBase implements LogEditView.OnLogChangedListener,
        LogEditView.OnSpotClickListener,
        ToolbarFragment.ToolbarListener,
        PhotoPagerAdapter.OnPhotoActionListener {

    /**
     * Shared database helper; each access opens it, reads or writes, and closes it again right
     * away.
     */
    private LogExtrasDatabase dataManager;
    private LogEntry currentLog;
    private LogEditView logEditView;
    private SpotList spotList;
    /**
     * Null until the first location fix; later fixes overwrite the same object, and it is handed
     * to the spot picker as the starting position.
     */
    private GeoPoint currentCoords;

    /**
     * LocationHandler for finding the current spot.
     */
    private class LocationSpotFinder extends LocationTracker {

        /**
         * Ties the tracker to this activity and passes the explanation text used for the location
         * request.
         */
        public LocationSpotFinder(final Context context) {
            super(context, LogEditActivity.this, R.string.locationExplanationLogEdit);
        }

        @Override
        public void onLocationChanged(final Location location) {
            // Reusing the existing GeoPoint keeps any reference already handed out pointing at the
            // latest position.
            if (LogEditActivity.this.currentCoords == null) {
                LogEditActivity.this.currentCoords = new GeoPoint(location.getLatitude(),
                        location.getLongitude());
            } else {
                LogEditActivity.this.currentCoords.latitude = location.getLatitude();
                LogEditActivity.this.currentCoords.longitude = location.getLongitude();
            }

            // Location accuracy is in meters: a 250 m fix stops updates and looks up a spot, while
            // a 1500 m fix only updates the coordinates and keeps listening.
            if (location.getAccuracy() <= 1000.0F) {
                stopUpdates();

                logEditView.hideProgress();

                // findSpot returns null when no stored spot is near, and then the log keeps its
                // current spot.
                final Spot foundSpot = findSpotAt(currentCoords);
                if (foundSpot != null) {
                    currentLog.setSpot(foundSpot);
                    logEditView.setLog(currentLog);
                    logEditView.refresh();
                }
            }
        }
    }

    @Override
    public void onSpotClick() {
        openSpotPicker();
    }

    @Override
    public void onPhotoClick(int position) {
        // The URI is stored in the inherited field first so that openPhotoUri can use it; when the
        // permission request returns true, the photo is not opened from here.
        photoUri = getPhotoUri(position);
        if(requestViewPhotoPermission()) {
            return;
        }
        openPhotoUri();
    }

    @Override
    public void onDeleteClick(int position) {
        // The removal only changes the in-memory log; the database changes when the log is saved
        // or updated.
        currentLog.getPhotoLogs().remove(position);
        logEditView.refresh();
    }

    @Override
    public void onAddClick() {
        if(requestPickImagePermission()) {
            return;
        }
        startImagePick();
    }

    /**
     * Given the current position, return a spot near the current coordinates
     *
     * @return the spot at the given coordinates, null if no spot was found
     */
    private Spot findSpotAt(final GeoPoint coords) {
        return spotList.findSpot(coords);
    }

    private Uri getPhotoUri(int position) {
        // A photo without a stored URI, or with an empty URI text, is looked up again in the saved
        // copy of the log at the same list position.
        Uri photoUri = currentLog.getPhotoLogs().get(position).getUri();
        if(photoUri == null || "".equals(photoUri.toString())) {
            dataManager.openReadableDb();
            LogEntry existingLog = dataManager.getLog(currentLog.getId());
            photoUri = existingLog.getPhotoLogs().get(position).getUri();
            dataManager.close();
        }
        return photoUri;
    }

    /**
     * @return true if a data network is connected.
     */
    private boolean isNetworkConnected() {
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        final ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = conMan.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    @Override
    protected int getConfirmDeleteMessageId() {
        return R.string.delete_log;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.cannot_save_without_a_spot;
    }

    /**
     * A spot id of 0 or below means no real spot is set, so saving is refused with the error
     * message from getErrorMessageId.
     */
    @Override
    protected boolean hasValidationErrors() {
        // a log can only be saved with a spot
        return this.currentLog.getSpot().getId() <= 0;
    }

    @Override
    public void onLogChanged(LogEntry log) {
        // Any edit marks the record dirty; once the edit brings a real spot (id above 0), the
        // location search is no longer needed and the progress is hidden.
        setDirty(true);
        this.currentLog = log;
        if (this.currentLog.getSpot().getId() > 0) {
            this.logEditView.hideProgress();
            this.stopLocationUpdates();
        }
    }

    /**
     * @return true if there was a GPS provider and we can update the location, false if the GPS or
     * Network provider could not be enabled.
     */
    private boolean requestLocationFix() {
        // Works only when no tracker exists yet, so repeated resumes do not start a second one. It
        // returns true only when live updates were started; a usable cached fix sets the spot at
        // once and returns false, so no progress is shown.
        boolean ret = false;
        if (locationHandler == null) {
            locationHandler = new LocationSpotFinder(LogEditActivity.this);
            final Location recentLocation = locationHandler
                    .getRecentLocation(System.currentTimeMillis() - 900000L);
            if (recentLocation != null && recentLocation.getAccuracy() < 1000.0F) {
                locationHandler.onLocationChanged(recentLocation);
            } else {
                final boolean gpsEnabled = locationHandler.isGpsEnabled();
                final boolean networkEnabled = locationHandler.isNetworkProviderEnabled();
                final boolean networkConnected = isNetworkConnected();

                // Each missing provider gets its own toast, so the user may see two or three
                // messages in a row.
                if (!gpsEnabled)
                    UiUtils.showShortToastRes(this, R.string.enable_gps);

                if (!networkEnabled)
                    UiUtils.showShortToastRes(this, R.string.enable_network_location);

                if (networkEnabled && !networkConnected)
                    UiUtils.showShortToastRes(this, R.string.data_network_unavail);

                // Live updates need GPS, or the network provider together with a connected data
                // network; example: GPS off, network on, no data gives false and no tracker start.
                ret = (gpsEnabled || (networkEnabled && isNetworkConnected()));

                if (ret) {
                    ret = locationHandler.start();
                }
            }
        }
        return ret;
    }

    /**
     * Launches the MySpotsActivity so the user can select a spot.
     */
    private void openSpotPicker() {
        final Intent myIntent = new Intent(this, MySpotsActivity.class);
        // Asks the picker to return after one spot is selected or created, starting from the
        // current coordinates if known.
        myIntent.putExtra("selectOrCreateAndExit", true);
        myIntent.putExtra("coords", currentCoords);
        // Request code 1 is the one onActivityResult handles as a spot-picker result.
        startActivityForResult(myIntent, 1);
    }

    @Override
    protected long saveRecord() {
        this.dataManager.openWritableDb();
        // Returns the new row id, which the base class receives as the saved record's id.
        long id = this.dataManager.insertLog(this.currentLog);
        this.dataManager.close();
        return id;
    }

    @Override
    protected long deleteRecord(long id) {
        this.dataManager.openWritableDb();
        long deletedCount = this.dataManager.deleteLog(id);
        this.dataManager.close();
        return deletedCount;
    }

    @Override
    protected boolean updateRecord(long id) {
        this.dataManager.openWritableDb();
        boolean updated = this.dataManager.editLog(id, currentLog);
        this.dataManager.close();
        return updated;
    }

    @Override
    protected void onRecordSaved(long id, boolean success) {
        // The screen closes after a save whether or not it succeeded.
        finish();
    }

    /**
     * Cleans up and stops the location handler.
     */
    private void stopLocationUpdates() {
        // Clearing the field lets requestLocationFix create a new tracker on the next resume;
        // calling this again is harmless because of the null check.
        if (locationHandler != null) {
            locationHandler.stopUpdates();
        }
        locationHandler = null;
    }

    /*-----------------------------------------------------------------*/
    /* standard methods */
    /*-----------------------------------------------------------------*/

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        // -2 is a default that fails the id check below, so a missing intent or
                        // missing extra leaves the spot unchanged.
                        long selectedId = -2;
                        if (intent != null) {
                            selectedId = intent.getLongExtra("spotId", -2);
                        }
                        // user has selected a spot for checking in
                        if (selectedId > 0) {
                            // re-read the spots list
                            dataManager.openReadableDb();
                            // The list is read again because the picker can create a spot that the
                            // list loaded in onCreate does not have.
                            spotList = dataManager.getSpotList();
                            dataManager.close();
                            spotList.selectById(selectedId);
                            currentLog.setSpot(spotList.getSelectedSpot());
                            // update the logging view as we have a new spot
                            logEditView.setLog(currentLog);
                            logEditView.refresh();
                        }
                        break;
                    case RESULT_CANCELED:
                        // cancelled: nothing to do
                        break;
                    // Any result code other than OK or CANCELED closes the editor.
                    default:
                        finish();
                        break;
                }
                break;
            default:
                break;
        }

        if(requestCode == RC_BACKGROUND_IMAGE_PICK) {
            if (resultCode == RESULT_OK) {
                Uri galleryUri = intent.getData();
                if (galleryUri != null) {
                    // The gallery URI is turned into a file path; a null path means the file
                    // cannot be found, and a path that is not an image is refused.
                    String realPath = ImageUtils.getRealPathFromUri(this, galleryUri);
                    if (realPath != null) {
                        if (ImageUtils.isImageFile(realPath)) {
                            // The stored URI is the parsed file path, not the gallery URI.
                            Uri imageFileUri = Uri.parse(realPath);
                            setDirty(true);
                            PhotoLog photoLog = new PhotoLog();
                            photoLog.setUri(imageFileUri);
                            // The photo gets the current log's id and is kept in memory until the
                            // log is saved.
                            photoLog.setLogId(currentLog.getId());
                            currentLog.getPhotoLogs().add(photoLog);
                            logEditView.refresh();
                        } else {
                            UiUtils.showShortToastRes(this, R.string.not_a_photo);
                        }
                    }
                    else {
                        UiUtils.showShortToastRes(this, R.string.photo_not_found);
                    }
                }
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.log_edit_screen);

        // get a reference to the DB
        this.dataManager = LogExtrasDatabase.getInstance(this);

        // read the log ID
        long id = readIdFromIntent();

        this.dataManager.openReadableDb();
        // The id comes from the launching intent; the same getLog call also serves new logs, whose
        // spot id is below zero until one is chosen.
        this.currentLog = this.dataManager.getLog(id);
        this.spotList = this.dataManager.getSpotList();
        this.dataManager.close();

        // The view is built only once per activity instance and gets this activity as both its
        // spot listener and its change listener.
        if (this.logEditView == null) {
            this.logEditView = new LogEditView(this, this.currentLog, findViewById(android.R.id.content));
            this.logEditView.setSpotListener(this);

            this.logEditView.setListener(this);
        }

        // Listeners are unbound while refresh fills the views and bound again afterwards, in that
        // order.
        this.logEditView.unbind();
        this.logEditView.refresh();
        this.logEditView.bindListeners();
        // Switches the base class into edit mode only when an existing log was opened.
        setEditMode(isEditingExisting());
    }

    @Override
    protected void onDestroy() {
        // Also stopped here so no tracker outlives the activity.
        this.stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Location updates stop as soon as the screen leaves the foreground; onResume may start
        // them again.
        this.stopLocationUpdates();
        super.onPause();
    }

    @Override
    protected void onResume() {
        boolean discoveringSpot = false;
        // if the user is adding a new log,
        // localize the spot and start updating the location
        if (!isEditingExisting()) {
            // Only a negative spot id starts the search, so a new log with spot id 0 gets no
            // automatic location lookup.
            if (this.currentLog.getSpot().getId() < 0) {
                discoveringSpot = this.requestLocationFix();

                if (this.logEditView != null && discoveringSpot) {
                    this.logEditView.showProgress();
                }
            }
        }

        super.onResume();
    }

    @Override
    protected void onStop() {
        // Stopping again on stop is harmless because the method checks for null.
        this.stopLocationUpdates();
        super.onStop();
    }
}
