/*
 * Opens a wheel picker dialog listing the map types and passes the choice to
 * MapTypeDialogSetListener. Labels are built in MapType.values() order, so a wheel row, a label
 * position and an enum ordinal all name the same map type.
 */
package com.lornerex.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rallevex.customwidgetslibrary.WheelView;
import com.rallevex.customwidgetslibrary.adapters.ArrayWheelAdapter;
import com.lornerex.windsurf.R;

/**
 * OnClickListener implementation for the map type button
 */
class MapTypeClickListener implements View.OnClickListener {

    final TextView valueView;
    /**
     * Read at click time for its settings field, which onCreate assigns before this listener is
     * created.
     */
    final SettingsActivity settingsActivity;

    MapTypeClickListener(SettingsActivity activity, TextView valueView) {
        this.settingsActivity = activity;
        this.valueView = valueView;
    }

    @Override
    public void onClick(View view) {

        //create wheel dialog
        final String[] items = SettingsActivity.MapType.getLabels(settingsActivity);
        final Dialog dialog = new Dialog(settingsActivity, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.dialog_wheel);

        //set wheel view adapter
        WheelView wheel = (WheelView) dialog.findViewById(R.id.dialog_wheel_wheelView);
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(settingsActivity, items);
        // The wheel opens on the stored type's ordinal, which works because row i holds the label
        // of MapType.values()[i]; for example, a stored SATELLITE (ordinal 1) opens on the second
        // row.
        wheel.setViewAdapter(adapter);

        //set initial position
        wheel.setCurrentItem(settingsActivity.settings.getMapType().ordinal());

        //set set button click listener
        Button setButton = (Button) dialog.findViewById(R.id.dialog_wheel_setButton);
        setButton.setOnClickListener(new MapTypeDialogSetListener(this, dialog, wheel));

        //show dialog
        dialog.show();
    }

}
