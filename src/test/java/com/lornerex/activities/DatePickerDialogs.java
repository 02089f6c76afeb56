/*
 * Drives the most recently shown date dialog by turning its WheelView wheels and clicking its Set
 * button. The caller must open the dialog first, because ShadowDialog.getLatestDialog returns
 * whichever dialog appeared last.
 */
package com.lornerex.activities;

import android.app.Dialog;

import com.lornerex.windsurf.R;
import com.rallevex.customwidgetslibrary.WheelView;

import org.robolectric.shadows.ShadowDialog;

/**
 * Works the date dialog that is open.
 */
class DatePickerDialogs {

    /**
     * Moves the year wheel by the given number of years and presses Set.
     */
    static void chooseYear(int years) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView year = (WheelView) dialog.findViewById(R.id.dialog_date_year);
        // The offset is relative to the item now shown, so chooseYear(1) picks the year after the
        // current one.
        year.setCurrentItem(year.getCurrentItem() + years);
        dialog.findViewById(R.id.dialog_date_setButton).performClick();
    }

    /**
     * Chooses a month and a year on the month dialog that is open and presses Set.
     */
    static void chooseMonthAndYear(int month, int year) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.dialog_date_nodays_month)).setCurrentItem(month);
        WheelView years = (WheelView) dialog.findViewById(R.id.dialog_date_nodays_year);
        // Year wheel items are labels, not years, so the first label is built from the adapter and
        // parsed. Subtracting it turns a year into an index: a first label of 2000 puts 2021 at
        // item 21.
        android.view.View item = years.getViewAdapter().getItem(0, null, new android.widget.FrameLayout(dialog.getContext()));
        int first = Integer.parseInt(((android.widget.TextView) item).getText().toString());
        years.setCurrentItem(year - first);
        dialog.findViewById(R.id.dialog_date_nodays_setButton).performClick();
    }
}
