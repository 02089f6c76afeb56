/*
 * Applies the speed unit chosen on the wheel when the set button is pressed. It closes the dialog,
 * stores the unit and refreshes the label held by the opening SpeedUnitsClickListener.
 */
package com.lornerex.activities;

import android.app.Dialog;
import android.view.View;

import com.rallevex.customwidgetslibrary.WheelView;
import com.lornerex.data.conditions.WindSpeed;

/**
 * OnClickListener implementation for the speed units dialog set button
 */
class SpeedUnitsDialogSetListener implements View.OnClickListener {

    final WheelView wheelView;
    final Dialog dialog;
    final SpeedUnitsClickListener listener;

    SpeedUnitsDialogSetListener(SpeedUnitsClickListener listener, Dialog dialog,
                                WheelView wheel) {
        this.listener = listener;
        this.dialog = dialog;
        this.wheelView = wheel;
    }

    /**
     * The wheel row maps back to a unit through values(), and the label shown comes from settings
     * after the write.
     */
    @Override
    public void onClick(View v) {
        //close dialog
        dialog.dismiss();
        //update settings
        listener.settingsActivity.settings.setSpeedUnits(WindSpeed.SpeedUnit.values()[wheelView.getCurrentItem()]);
        //update button text
        listener.valueView.setText(listener.settingsActivity.getString(listener.settingsActivity.settings.getSpeedUnits().getLabelRes()));
    }

}
