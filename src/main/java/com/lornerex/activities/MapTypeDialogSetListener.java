/*
 * Applies the map type chosen on the wheel when the dialog's set button is pressed. It closes the
 * dialog, stores the type and refreshes the label held by the opening MapTypeClickListener.
 */
package com.lornerex.activities;

import android.app.Dialog;
import android.view.View;

import com.rallevex.customwidgetslibrary.WheelView;

/**
 * OnClickListener implementation for the map type dialog set button
 */
class MapTypeDialogSetListener implements View.OnClickListener {

    final WheelView wheelView;
    final Dialog dialog;
    final MapTypeClickListener listener;

    MapTypeDialogSetListener(MapTypeClickListener listener, Dialog dialog,
                             WheelView wheel) {
        this.listener = listener;
        this.dialog = dialog;
        this.wheelView = wheel;
    }

    /**
     * The wheel row maps back to a MapType through values(), and the label shown is reread from
     * settings after the write.
     */
    @Override
    public void onClick(View v) {
        //close dialog
        dialog.dismiss();
        //update settings
        listener.settingsActivity.settings.setMapType(SettingsActivity.MapType.values()[wheelView.getCurrentItem()]);
        //update button text
        listener.valueView.setText(listener.settingsActivity.getString(listener.settingsActivity.settings.getMapType().getLabelRes()));
    }

}
