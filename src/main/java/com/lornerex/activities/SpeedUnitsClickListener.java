/*
 * Opens a wheel picker dialog listing the wind speed units and passes the choice to
 * SpeedUnitsDialogSetListener. Unlike the other pickers, it builds the labels itself from
 * WindSpeed.SpeedUnit.values() and each unit's label resource, keeping declaration order.
 */
package com.lornerex.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rallevex.customwidgetslibrary.WheelView;
import com.rallevex.customwidgetslibrary.adapters.ArrayWheelAdapter;
import com.lornerex.data.conditions.WindSpeed;
import com.lornerex.windsurf.R;

/**
 * OnClickListener implementation for the speed units button
 */
class SpeedUnitsClickListener implements View.OnClickListener {

    final TextView valueView;
    /**
     * Its settings field is read at click time, after onCreate has assigned it.
     */
    final SettingsActivity settingsActivity;

    SpeedUnitsClickListener(SettingsActivity activity, TextView valueView) {
        this.settingsActivity = activity;
        this.valueView = valueView;
    }

    @Override
    public void onClick(View view) {

        //create wheel dialog
        final String[] items = new String[WindSpeed.SpeedUnit.values().length];
        // Row i gets the label of SpeedUnit.values()[i], so each row index equals a unit ordinal.
        // Both the initial position below and the set listener's values() lookup depend on this.
        for (int i = 0; i < items.length; ++i)
            items[i] = settingsActivity.getString(WindSpeed.SpeedUnit.values()[i].getLabelRes());
        final Dialog dialog = new Dialog(settingsActivity, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.dialog_wheel);

        //set wheel view adapter
        WheelView wheel = (WheelView) dialog.findViewById(R.id.dialog_wheel_wheelView);
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(settingsActivity, items);
        wheel.setViewAdapter(adapter);

        //set initial position
        wheel.setCurrentItem(settingsActivity.settings.getSpeedUnits().ordinal());

        //set set button click listener
        Button setButton = (Button) dialog.findViewById(R.id.dialog_wheel_setButton);
        setButton.setOnClickListener(new SpeedUnitsDialogSetListener(this, dialog, wheel));

        //show dialog
        dialog.show();
    }

}
