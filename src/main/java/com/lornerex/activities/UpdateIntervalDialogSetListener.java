/*
 * Applies the interval chosen on the wheel when the set button is pressed. It closes the dialog,
 * stores the interval as the check-for-update setting and refreshes the label held by the opening
 * UpdateIntervalClickListener.
 */
package com.lornerex.activities;

import android.app.Dialog;
import android.view.View;

import com.rallevex.customwidgetslibrary.WheelView;

/**
 * OnClickListener implementation for the apply button
 */
class UpdateIntervalDialogSetListener implements View.OnClickListener {

    final WheelView wheelView;
    final Dialog dialog;
    final UpdateIntervalClickListener listener;

    UpdateIntervalDialogSetListener(UpdateIntervalClickListener listener, Dialog dialog,
                                    WheelView wheel) {
        this.listener = listener;
        this.dialog = dialog;
        this.wheelView = wheel;
    }

    /**
     * The row index maps back through values(), so row 0 stores MANUALLY; the label is then reread
     * from settings.
     */
    @Override
    public void onClick(View v) {
        //close dialog
        dialog.dismiss();
        //update settings
        listener.settingsActivity.settings.setCheckForUpdate(SettingsActivity.UpdateInterval.values()[wheelView.getCurrentItem()]);
        //update button text
        listener.valueView.setText(listener.settingsActivity.getString(listener.settingsActivity.settings.getCheckForUpdate().getLabelRes()));
    }

}
