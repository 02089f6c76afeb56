package com.lornerex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.LogSpotDatabase;
import app.cache.UserPrefs;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.ResponseCode;

import com.lornerex.activities.permissions.PermissionActivity;
import com.lornerex.service.ServiceRequest;
import com.lornerex.service.WorkerServiceManager;
import com.lornerex.utilities.TimeConstants;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

/**
 * Settings screen. Profile fields are written to UserPrefs as they change, and text and avatar
 * edits also set the sync-pending flag.
 */
public class SettingsActivity extends PermissionActivity implements ToolbarFragment.ToolbarListener,
        WorkerServiceManager.ResultListener {
    /**
     * Update intervals enumeration for checking app updates presented to the user for selection
     */
    public enum UpdateInterval {
        /**
         * Constant order fixes both the label order from getLabels and the ordinal the picker
         * wheel starts on and maps back from, so reordering changes which constant each wheel row
         * selects.
         */
        MANUALLY(R.string.manually, Long.MAX_VALUE),
        AT_LAUNCH(R.string.at_app_launch, 0),
        DAILY(R.string.daily, TimeConstants.DAY_MILLIS);

        private long intervalMillis;
        private int labelRes;

        UpdateInterval(int labelRes, long intervalMillis) {
            this.labelRes = labelRes;
            this.intervalMillis = intervalMillis;
        }

        /**
         * Get the localized String equivalent of each update interval
         *
         * @param context the context to use to query localized strings
         * @return the localized labels, in declaration order
         */
        public static String[] getLabels(Context context) {
            // Labels come out in declaration order, so index i of the result belongs to
            // values()[i].
            UpdateInterval[] values = UpdateInterval.values();
            String[] ret = new String[values.length];
            for (int i = 0; i < values.length; ++i)
                ret[i] = context.getString(values[i].labelRes);
            return ret;
        }

        /**
         * Retrieve the interval
         *
         * @return the interval associated to this instance
         */
        public long getIntervalMillis() {
            return intervalMillis;
        }

        /**
         * Get the resource id of the String representation of this instance's interval
         *
         * @return the resource of this instance
         */
        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * Map types offered in the picker. As with UpdateInterval, declaration order is the wheel row
     * order.
     */
    public enum MapType {
        NORMAL(R.string.map_type_normal),
        SATELLITE(R.string.map_type_satellite),
        TERRAIN(R.string.map_type_terrain);
        private int labelRes;

        MapType(int labelRes) {
            this.labelRes = labelRes;
        }

        public static String[] getLabels(Context context) {
            MapType[] values = MapType.values();
            String[] ret = new String[values.length];
            for (int i = 0; i < values.length; ++i)
                ret[i] = context.getString(values[i].labelRes);
            return ret;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    //settings reference
    UserPrefs settings;
    //avatar image view
    private ImageView avatarView;

    /**
     * Ask for confirmation to reset user password, then execute request
     */
    private void confirmResendPassword() {
        // Nothing is sent unless the user confirms; "no" only closes the dialog.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.confirm_send_password)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UiUtils.showShortToastRes(SettingsActivity.this, R.string.requesting);
                        // This activity is passed as the result listener, so onResult or one of
                        // the error callbacks reports the outcome. onDestroy removes it again.
                        WorkerServiceManager.getInstance(SettingsActivity.this).enqueue(new ServiceRequest(ServiceRequest.RequestType.RESEND_PASSWORD), SettingsActivity.this);
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    @Override
    public void onToolbarAction(ToolbarFragment.ToolbarAction action) {
        switch (action) {

            //close settings
            case BACK:
                finish();
                break;

            //noop
            default:
                break;

        }
    }

    @Override
    public void onResult(ServiceRequest request, Bundle result) {
        // Only the password resend is acknowledged; results of other request types are ignored
        // here.
        if (request.getType() == ServiceRequest.RequestType.RESEND_PASSWORD) {
            UiUtils.showShortToastRes(this, R.string.passord_sent);
        }
    }

    @Override
    public void onConnectionError(ServiceRequest request, ErrorCodeException error) {
        UiUtils.showSeverityToastRes(this, error.getCode(), UiUtils.Severity.MAJOR);
    }

    @Override
    public void onDataError(ServiceRequest request, ResponseException error) {
        // A server response code gives a specific message; without one, the generic error code is
        // shown instead.
        ResponseCode response = error.getResponse();
        if (response != null) {
            UiUtils.showSeverityToastRes(this, response.getMessageResId(), UiUtils.Severity.MAJOR);
            // When the server reports the user as deleted, all local data is cleared after the
            // message is shown. The database is opened for writing and closed again.
            if (response == ResponseCode.COMMON_USER_DELETED) {
                LogSpotDatabase db = LogSpotDatabase.getInstance(this).openWritable();
                db.clearDatabase();
                db.close();
            }
        } else
            UiUtils.showSeverityToastRes(this, error.getCode(), UiUtils.Severity.MAJOR);
    }

    @Override
    public void onSerializationError(ServiceRequest request, StatusException error) {
        UiUtils.showSeverityToastRes(this, error.getCode(), UiUtils.Severity.MAJOR);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //load the selected image if any
        if (requestCode == RC_AVATAR_IMAGE_PICK && resultCode == Activity.RESULT_OK) {
            avatarView.setImageBitmap(settings.loadAvatar());
            settings.setSyncPending(true);
        }

        //returning from the delete user screen - terminate
        if (requestCode == 2) {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //conditionally enforce portrait orientation
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        //init toolbar
        ((ToolbarFragment) getSupportFragmentManager().findFragmentById(R.id.settings_toolbar_fragment)).setTitle(getString(R.string.settings));

        //retrieve settings
        settings = UserPrefs.getInstance(this);

        //update profile picture
        avatarView = (ImageView) findViewById(R.id.settings_avatar);
        // With no stored avatar, the layout's default image stays.
        Bitmap bitmap = settings.loadAvatar();
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
        }

        //attach click listener to avatarView
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection starts right away only when the permission call returns false;
                // otherwise it is left to the permission flow.
                if (!requestAvatarStoragePermission())
                    startAvatarSelection();
            }
        });

        //assign static text views
        ((TextView) findViewById(R.id.settings_name)).setText(settings.getNickname());

        //mood
        EditText moodView = (EditText) findViewById(R.id.settings_mood);
        // Text is filled in before the watcher is attached, so loading stored values does not mark
        // a sync as pending.
        moodView.setText(settings.getMood());
        //attach listener to save changes
        moodView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //stub
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                //stub
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs on every keystroke, so each change is stored and flagged for sync
                // without a save button.
                settings.setMood(s.toString());
                settings.setSyncPending(true);
            }
        });

        //city
        EditText cityView = (EditText) findViewById(R.id.settings_city);
        cityView.setText(settings.getUserCity());
        //attach listener to save changes
        cityView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //stub
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                //stub
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same per-keystroke save and sync flag as the mood field.
                settings.setUserCity(s.toString());
                settings.setSyncPending(true);
            }
        });

        //country
        EditText countryView = (EditText) findViewById(R.id.settings_country);
        countryView.setText(settings.getUserCountry());
        //attach listener to save changes
        countryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //stub
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                //stub
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same per-keystroke save and sync flag as the mood field.
                settings.setUserCountry(s.toString());
                settings.setSyncPending(true);
            }
        });

        //email
        TextView emailView = (TextView) findViewById(R.id.settings_email);
        // The username is shown read-only in the email field.
        emailView.setText(settings.getUsername());

        //attach click listener to change password button
        Button button = (Button) findViewById(R.id.settings_changePassword);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, ChangePasswordActivity.class));
            }
        });

        //attach click listener to forgot password button
        ((Button) findViewById(R.id.settings_forgotPassword)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send email
                confirmResendPassword();
            }
        });

        //attach click listener to delete user button
        ((Button) findViewById(R.id.settings_deleteUser)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, DeleteUserActivity.class);
                // Code 2 must match the check in onActivityResult that closes this screen.
                startActivityForResult(intent, 2);
            }
        });

        //reattach click listener to change password button
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, ChangePasswordActivity.class));
            }
        });

        //init update interval
        //retrieve a handle to the text view showing the update interval setting
        TextView valueView = (TextView) findViewById(R.id.settings_check_for_update_value);
        //set text content
        valueView.setText(getString(settings.getCheckForUpdate().getLabelRes()));
        //init update interval preference button
        ((Button) findViewById(R.id.settings_check_for_update_button))
                .setOnClickListener(new UpdateIntervalClickListener(this, valueView));

        //init map type
        //retrieve a handle to the text view showing the map type setting
        valueView = (TextView) findViewById(R.id.settings_map_type_value);
        //set text content
        valueView.setText(getString(settings.getMapType().getLabelRes()));
        //init map type preference button
        ((Button) findViewById(R.id.settings_map_type_button))
                .setOnClickListener(new MapTypeClickListener(this, valueView));

        //init speed units
        //retrieve a handle to the text view showing the speed units setting
        valueView = (TextView) findViewById(R.id.settings_speed_units_value);
        //set text content
        valueView.setText(getString(settings.getSpeedUnits().getLabelRes()));
        //init speed units preference button
        ((Button) findViewById(R.id.settings_speed_units_button))
                .setOnClickListener(new SpeedUnitsClickListener(this, valueView));

    }

    /**
     * Unregisters from WorkerServiceManager so results of requests enqueued here are not delivered
     * after destruction.
     */
    @Override
    protected void onDestroy() {
        //detach activity from result listener queue
        WorkerServiceManager.getInstance(this).removeListener(this);

        super.onDestroy();
    }
}
