/*
 * Runs the home screen: buttons open the app's other screens, and a last-sync box shows how long
 * ago the data was synced. Sync, cache trim, media scan and photo upload/delete jobs are queued on
 * the worker service manager; only SYNC requests queued with this activity as listener call back
 * into onResult and the error callbacks. Settings, community and manual sync require registration;
 * without it, startRegistrationFlow either waits for the first sync or opens the registration
 * screen. The registrationPending flag links a user action to the server's registration-pending
 * answer in onDataError.
 */
package com.lornerex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.cache.LogSpotDatabase;
import app.cache.UserPrefs;
import app.storage.db.LogExtrasDatabase;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.ResponseCode;
import com.lornerex.data.CalendarDate;
import com.lornerex.service.ServiceRequest;
import com.lornerex.service.WorkerServiceManager;
import com.lornerex.utilities.TimeAgo;
import com.lornerex.utilities.TimeConstants;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

/**
 * Application's home screen.
 */
public class Main extends Activity implements WorkerServiceManager.ResultListener {

    /**
     * Created only in startRegistrationFlow and dismissed by every worker callback and on destroy.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Set when a user action needed registration; only then does a registration-pending error open
     * RegistrationPendingActivity.
     */
    private boolean registrationPending;

    private UserPrefs prefs;
    private TextView lastSyncText;

    /**
     * Hide the sync progress dialog, if it exists.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code 1 is the registration screen; after a successful registration the last-sync
        // text is redrawn, and the missing break only falls into default, which breaks.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        lastSyncText.setText(formatLastSyncText());
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Set up views and context for this activity.
     *
     * @see Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        prefs = UserPrefs.getInstance(this);

        setContentView(R.layout.main);

        lastSyncText = (TextView) this
                .findViewById(R.id.main_last_sync);

        TextView syncLabel = (TextView) this
                .findViewById(R.id.main_last_sync_string);

        // Only on a fresh start, not after a state restore, the database is opened and closed
        // once.
        if (savedInstanceState == null) {
            // open and close the database once
            LogExtrasDatabase dbManager = LogExtrasDatabase.getInstance(this);
            dbManager.openReadableDb();
            dbManager.close();
        }

        // Anonymous listeners below use this reference to start activities and to register as
        // worker callback.
        final Main self = this;

        final Button myLogsButton = (Button) this
                .findViewById(R.id.main_my_logs);
        myLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(self, MyLogsActivity.class));
            }
        });

        final Button mySpotsButton = (Button) this
                .findViewById(R.id.main_my_spots);
        mySpotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(self, MySpotsActivity.class));
            }
        });

        final Button settingsButton = (Button) this
                .findViewById(R.id.main_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Settings and community are only opened for registered users; otherwise the click
                // starts the registration flow and marks it as user-requested.
                if (prefs.isRegistered()) {
                    startActivity(new Intent(self, SettingsActivity.class));
                } else {
                    registrationPending = true;
                    startRegistrationFlow();
                }
            }
        });

        final Button aboutButton = (Button) this.findViewById(R.id.main_info);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(self, InfoActivity.class));
            }
        });

        final Button myCommunityButton = (Button) this.findViewById(R.id.main_community);
        myCommunityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (prefs.isRegistered()) {
                    startActivity(new Intent(self, MyCommunityExpandableActivity.class));
                } else {
                    registrationPending = true;
                    startRegistrationFlow();
                }
            }
        });

        final Button myStatsButton = (Button) this.findViewById(R.id.main_my_stats);
        myStatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(self, MyStatsActivity.class));
            }
        });
        lastSyncText.setText(formatLastSyncText());

        // tapping the last sync box syncs, or starts the registration if not registered
        View.OnClickListener syncListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isRegistered()) {
                    UiUtils.showShortToastRes(self, R.string.synching);
                    // The same kind of SYNC request is built for manual, first and automatic
                    // syncs.
                    ServiceRequest sync = new ServiceRequest(ServiceRequest.RequestType.SYNC, ServiceRequest.ExecutionOrder.FIFO_SEQUENTIAL);

                    // Passing this activity as listener makes the result reach onResult, which
                    // updates the text and shows a toast.
                    WorkerServiceManager.getInstance(self).enqueue(sync, self);
                } else {
                    registrationPending = true;
                    startRegistrationFlow();
                }
            }
        };
        lastSyncText.setOnClickListener(syncListener);
        syncLabel.setOnClickListener(syncListener);
        findViewById(R.id.main_refresh_btn).setOnClickListener(syncListener);

        // if first time, sync
        if(prefs.isFirstSync()) {
            // start sync in background
            ServiceRequest sync = new ServiceRequest(ServiceRequest.RequestType.SYNC, ServiceRequest.ExecutionOrder.FIFO_SEQUENTIAL);
            // This first sync reports back to onResult, which ends the first-sync state; onResume
            // skips its automatic sync while the first sync is still pending.
            WorkerServiceManager.getInstance(this).enqueue(sync, this);
            registrationPending = false;
        }

        // open photo sync at launch if registered and no slow sync is needed
        if(prefs.isRegistered() && prefs.isSlowSyncNeeded() == false) {
            // Photo sync opens at launch only for registered users when no slow sync is flagged.
            startActivity(new Intent(this, PhotoSyncActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        // background service: trim cache
        ServiceRequest trimCache = new ServiceRequest(ServiceRequest.RequestType.TRIM_DISK_CACHE, ServiceRequest.ExecutionOrder.FIFO_SEQUENTIAL);
        // Queued with a null listener, so the trim result never calls back into this activity.
        WorkerServiceManager.getInstance(this).enqueue(trimCache, null);

        // background service: media scan
        ServiceRequest mediaScan = new ServiceRequest(ServiceRequest.RequestType.MEDIA_SCAN, ServiceRequest.ExecutionOrder.FIFO_SEQUENTIAL);
        WorkerServiceManager.getInstance(this).enqueue(mediaScan, null);

        // reset the time drift
        prefs.setTimeDrift(0);
        // Detaches this activity from the manager only now, so a result that comes while it is
        // paused still reaches it.
        WorkerServiceManager.getInstance(this).removeListener(this);
        // Any dialog still showing is closed before the activity window goes away.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // This sync uses a null listener, so its result does not update the last-sync text or show
        // a toast.
        if (shouldAutoSync() && !prefs.isFirstSync()) {
            ServiceRequest sync = new ServiceRequest(ServiceRequest.RequestType.SYNC, ServiceRequest.ExecutionOrder.FIFO_SEQUENTIAL);
            WorkerServiceManager.getInstance(this).enqueue(sync, null);
        }
        super.onResume();
    }

    /***********************************************/
    /* WORKER SERVICE CALLBACK METHODS */
    /***********************************************/

    @Override
    public void onResult(ServiceRequest request, Bundle results) {
        // Every result delivered here also queues photo submission and photo deletion, both
        // without a listener.
        dismissProgress();

        UserPrefs prefs = UserPrefs.getInstance(this);

        if(request.getType() == ServiceRequest.RequestType.SYNC) {

            prefs.setSyncPending(false);

            lastSyncText.setText(formatLastSyncText());

            // The first successful sync ends the first-sync state, confirms registration to the
            // user and flags that a slow sync is needed.
            if(prefs.isFirstSync() == true) {
                prefs.setFirstSync(false);
                UiUtils.showShortToastRes(this, R.string.registration_ok);
                prefs.setSlowSyncNeeded(true);
            }
            else {
                UiUtils.showShortToastRes(this, R.string.done);
            }
        }

        // after the sync, submit any pending photos
        ServiceRequest submitPhotos = new ServiceRequest(ServiceRequest.RequestType.SUBMIT_PHOTOS, ServiceRequest.ExecutionOrder.FIFO_SEQUENTIAL);
        WorkerServiceManager.getInstance(this).enqueue(submitPhotos, null);

        // delete any pending photos, if any
        ServiceRequest deletePhotos = new ServiceRequest(ServiceRequest.RequestType.DELETE_PHOTOS, ServiceRequest.ExecutionOrder.FIFO_SEQUENTIAL);
        WorkerServiceManager.getInstance(this).enqueue(deletePhotos, null);

    }

    @Override
    public void onConnectionError(ServiceRequest request, ErrorCodeException exception) {
        dismissProgress();
        // The exception code is used as a string resource id for the toast text.
        UiUtils.showSeverityToastRes(this, exception.getCode(), UiUtils.Severity.MAJOR);
    }

    @Override
    public void onDataError(ServiceRequest request, ResponseException exception) {

        dismissProgress();
        ResponseCode response = exception.getResponse();
        if(response != null) {
            UiUtils.showSeverityToastRes(this, response.getMessageResId(), UiUtils.Severity.MAJOR);
            // A deleted user on the server clears the local log and spot database.
            if(response == ResponseCode.COMMON_USER_DELETED) {
                LogSpotDatabase db = LogSpotDatabase.getInstance(this);
                db.openWritable();
                db.clearDatabase();
                db.close();
            } else if(response == ResponseCode.SYNC_REGISTRATION_PENDING) {
                // The pending screen opens only if the sync came from a user action that needed
                // registration, not from the launch sync.
                if(registrationPending) {
                    startActivity(new Intent(this, RegistrationPendingActivity.class));
                }
            }
        }
        else {
            // Without a response code, the exception's own code is shown as a resource message.
            int message = exception.getCode();
            UiUtils.showSeverityToastRes(this, message, UiUtils.Severity.MAJOR);
        }
    }

    @Override
    public void onSerializationError(ServiceRequest request, StatusException exception) {
        dismissProgress();
        UiUtils.showSeverityToastRes(this, exception.getCode(), UiUtils.Severity.MAJOR);
    }

    /***********************************************/
    /* END CALLBACK METHODS */
    /***********************************************/

    /**
     * @return the time since the last sync as display text, or "never"
     */
    private String formatLastSyncText() {
        // The stored last sync is in seconds; 0 or less means none and keeps "never". Otherwise it
        // is converted to milliseconds and shown as amount, unit label and the "ago" string, for
        // example 5 followed by the minutes label.
        final long lastSyncSecs = prefs.getLastSync();
        String ret = getString(R.string.never);
        if (lastSyncSecs > 0) {
            TimeAgo timeAgo= CalendarDate.timeAgo(prefs.getLastSync() * TimeConstants.SECOND_MILLIS);
            ret = timeAgo.getAmount() + " " + getString(timeAgo.getUnit().getLabelRes())+ " " +getString(R.string.ago);
        }
        return ret;


    }

    /**
     * Any one of three checks turns auto sync on: the AT_LAUNCH policy, a pending sync, or an
     * interval that has passed.
     */
    private boolean shouldAutoSync() {
        boolean result = false;

        final UserPrefs settings = UserPrefs.getInstance(this);
        final SettingsActivity.UpdateInterval updatePolicy = settings.getCheckForUpdate();
        if(updatePolicy == SettingsActivity.UpdateInterval.AT_LAUNCH) {
            result = true;
        }

        // is the sync pending?
        if(settings.isSyncPending()) {
            result = true;
        }

        // MANUALLY skips only the interval check; a pending sync still triggers one. Example: with
        // a one-hour interval and the last sync two hours ago, the difference exceeds the interval
        // and the result is true; a last sync of 0 always exceeds it.
        if(updatePolicy != SettingsActivity.UpdateInterval.MANUALLY) {

            long lastSyncTime = settings.getLastSync() * TimeConstants.SECOND_MILLIS;
            CalendarDate dToday = new CalendarDate();
            long timeNow = dToday.getTimeMillis();

            if(timeNow - lastSyncTime > updatePolicy.getIntervalMillis()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Does nothing for registered users; unregistered users either wait for the first sync or go
     * to the registration screen.
     */
    private void startRegistrationFlow() {

        if(!prefs.isRegistered() && prefs.isFirstSync() == true) {
            // registration in progress: wait for the first sync to complete
            progressDialog = UiUtils.createProgressDialogRes(this,	R.string.completing_registration);

            ServiceRequest sync = new ServiceRequest(ServiceRequest.RequestType.SYNC, ServiceRequest.ExecutionOrder.FIFO_SEQUENTIAL);
            WorkerServiceManager.getInstance(this).enqueue(sync, this);
        }
        else if(!prefs.isRegistered() && prefs.isFirstSync() == false) {
            Intent registrationIntent = new Intent(this, RegistrationActivity.class);
            // Request code 1 routes the registration result to onActivityResult.
            startActivityForResult(registrationIntent, 1);
        }
    }
}
