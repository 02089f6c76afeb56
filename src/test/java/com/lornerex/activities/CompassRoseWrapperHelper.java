/*
 * Sets a direction on the compass rose inside the most recently shown alert dialog and confirms
 * it. The main looper is drained in between and afterwards, so the chosen direction reaches the
 * screen that opened the dialog.
 */
package com.lornerex.activities;

import android.app.AlertDialog;

import com.lornerex.data.conditions.WindDirection.Compass;
import com.lornerex.widgets.CompassRoseWrapper;
import com.lornerex.windsurf.R;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Works the direction dialog that is open.
 */
class CompassRoseWrapperHelper {

    static void choose(Compass direction) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CompassRoseWrapper rose = (CompassRoseWrapper) dialog.findViewById(R.id.dialog_direction_compassRose);
        rose.setCurrentDirection(direction);
        // Runs the main looper two seconds ahead, so any delayed main-thread work queued by the
        // direction change has run before the positive button is pressed.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the work that the button click posts.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
