/*
 * Shows a date picker built from scrolling wheels and reports the chosen year, month and day
 * through OnDateSetListener when the set button is pressed. One constructor builds day, month and
 * year wheels. The other builds only month and year wheels and pins the day to the first of the
 * month, or to its last day for an end date. Every wheel change is written into the shared
 * CalendarDate model, and the date text is refreshed when a wheel stops scrolling. Wheel tags tell
 * the shared change handlers which wheel moved.
 */
package com.lornerex.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rallevex.customwidgetslibrary.OnWheelChangedListener;
import com.rallevex.customwidgetslibrary.OnWheelScrollListener;
import com.rallevex.customwidgetslibrary.WheelView;
import com.rallevex.customwidgetslibrary.adapters.ArrayWheelAdapter;
import com.rallevex.customwidgetslibrary.adapters.NumericWheelAdapter;
import com.lornerex.data.CalendarDate;
import com.lornerex.windsurf.R;

public class DatePickerDialog extends Dialog {
    /**
     * Receives the dialog and the model's year, month and day after the dialog has already been
     * dismissed.
     */
    public interface OnDateSetListener {
        public void onDateSet(Dialog dialog, int year, int monthOfYear, int dayOfMonth);
    }
    /**
     * Lets the anonymous button listeners refer to the dialog itself.
     */
    private Dialog dialog = this;
    private Context context;
    private OnDateSetListener listener;

    /**
     * Holds the date being edited; every wheel handler reads and writes it, and the set button
     * reports from it.
     */
    CalendarDate model;
    private TextView dateTextView;

    private WheelView dayWheel;
    private WheelView monthWheel;
    private WheelView yearWheel;
    private int minYear;
    private int maxYear;
    String[] monthNames;

    public DatePickerDialog(Context context, int theme, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, theme);
        this.context = context;
        this.listener = listener;

        // The year wheel spans 30 years on either side of the initial year, 61 entries in all, so
        // the initial year Y sits at wheel index 30.
        minYear = year - 30;
        maxYear = minYear + 60;

        initDaysPicker(year, monthOfYear, dayOfMonth);
    }

    /**
     * minYear and maxYear bound the year wheel. The year passed in should lie between them,
     * because its wheel index is the year minus minYear.
     */
    public DatePickerDialog(Context context, int theme, OnDateSetListener listener, int year, int monthOfYear, final boolean endDate, int minYear, int maxYear) {
        super(context, theme);
        this.context = context;
        this.listener = listener;

        this.minYear = minYear;
        this.maxYear = maxYear;

        initWithoutDays(year, monthOfYear, endDate);
    }

    private void updateDateText() {
        dateTextView.setText(model.formatDate(context));
    }

    private void initDaysPicker(int year, int monthOfYear, int dayOfMonth) {
        model = new CalendarDate(year, monthOfYear, dayOfMonth);

        setContentView(R.layout.dialog_date);

        dateTextView = (TextView)findViewById(R.id.dialog_date_textView);
        updateDateText();

        // wheel tags: 1 = day, 2 = month, 4 = year
        dayWheel = (WheelView)findViewById(R.id.dialog_date_day);
        dayWheel.setTag(1);
        monthWheel = (WheelView)findViewById(R.id.dialog_date_month);
        monthWheel.setTag(2);
        yearWheel = (WheelView)findViewById(R.id.dialog_date_year);
        yearWheel.setTag(4);

        // Each change first updates the model and then rebuilds the day wheel, so the day range
        // matches the length of the month now selected.
        OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                onWheelChanged(wheel);
                updateDayWheel();
            }
        };

        OnWheelScrollListener wheelScrolledListener = new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            // The date text is refreshed only when scrolling ends, not on every intermediate item.
            @Override
            public void onScrollingFinished(WheelView wheel) {
                updateDateText();
            }
        };

        // DAY

        updateDayWheel();

        // The day wheel index is the day of the month minus one, so day 15 sits at index 14.
        dayWheel.setCurrentItem(model.getDayOfMonth() - 1);
        dayWheel.addChangingListener(wheelChangedListener);
        dayWheel.addScrollingListener(wheelScrolledListener);
        dayWheel.setCyclic(true);

        // MONTH

        int curMonth = model.getMonth();

        monthNames = model.getMonthNames();
        monthWheel.setViewAdapter(new ArrayWheelAdapter<String>(context, monthNames));
        // The model's month value is used directly as the index into monthNames, and the month
        // wheel's index is written back as the month.
        monthWheel.setCurrentItem(curMonth);
        monthWheel.addChangingListener(wheelChangedListener);
        monthWheel.addScrollingListener(wheelScrolledListener);
        monthWheel.setCyclic(true);

        // YEAR

        int curYear  = model.getYear();

        yearWheel.setViewAdapter(new NumericWheelAdapter(context, minYear, maxYear));
        yearWheel.setCurrentItem(curYear - minYear);
        yearWheel.addChangingListener(wheelChangedListener);
        yearWheel.addScrollingListener(wheelScrolledListener);

        Button button = (Button)findViewById(R.id.dialog_date_setButton);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses first and then reports; with a null listener the button only closes
                // the dialog.
                dialog.dismiss();
                if (listener != null) {
                    listener.onDateSet(dialog, model.getYear(), model.getMonth(), model.getDayOfMonth());
                }
            }
        });
    }

    private void initWithoutDays(int year, int monthOfYear, final boolean endDate) {
        // Starts on day 1. For an end date the day is then moved to the month's last day, for
        // example 30 in a 30-day month.
        model = new CalendarDate(year, monthOfYear, 1);

        if (endDate) {
            model.setDayOfMonth(model.getMaxDayOfMonth());
        }

        setContentView(R.layout.dialog_date_nodays);

        dateTextView = (TextView)findViewById(R.id.dialog_date_nodays_textView);
        updateDateText();

        monthWheel = (WheelView)findViewById(R.id.dialog_date_nodays_month);
        monthWheel.setTag(2);
        yearWheel = (WheelView)findViewById(R.id.dialog_date_nodays_year);
        yearWheel.setTag(4);

        OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                onNoDaysWheelChanged(wheel, endDate);
            }
        };

        OnWheelScrollListener wheelScrolledListener = new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                updateDateText();
            }
        };

        // MONTH

        int curMonth = model.getMonth();

        monthNames = model.getMonthNames();
        monthWheel.setViewAdapter(new ArrayWheelAdapter<String>(context, monthNames));
        monthWheel.setCurrentItem(curMonth);
        monthWheel.addChangingListener(wheelChangedListener);
        monthWheel.addScrollingListener(wheelScrolledListener);
        monthWheel.setCyclic(true);

        // YEAR

        int curYear  = model.getYear();

        yearWheel.setViewAdapter(new NumericWheelAdapter(context, minYear, maxYear));
        yearWheel.setCurrentItem(curYear - minYear);
        yearWheel.addChangingListener(wheelChangedListener);
        yearWheel.addScrollingListener(wheelScrolledListener);

        Button button = (Button)findViewById(R.id.dialog_date_nodays_setButton);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onDateSet(dialog, model.getYear(), model.getMonth(), model.getDayOfMonth());
                }
            }
        });
    }

    private void onWheelChanged(WheelView wheel) {
        Integer wheelTag = (Integer)wheel.getTag();

        switch (wheelTag) {
        case 1:
            model.setDayOfMonth(wheel.getCurrentItem() + 1);
            break;
        case 2:
        case 4:
            // The day is kept within the new month's length, so 31 January turns into 29
            // February rather than rolling over into March.
            int day = model.getDayOfMonth();
            // Day 1 is valid in every month, so the month or year is changed while the model holds
            // a valid date.
            model.setDayOfMonth(1);
            if (wheelTag == 2) {
                model.setMonth(wheel.getCurrentItem());
            } else {
                // The year wheel index is an offset from minYear, so index 3 gives minYear + 3.
                model.setYear(wheel.getCurrentItem() + minYear);
            }
            model.setDayOfMonth(Math.min(day, model.getMaxDayOfMonth()));
            break;
        }
    }

    /**
     * Works like onWheelChanged but has no day to keep. After the month or year changes, the day
     * becomes 1, or the month's last day when endDate is set, such as 28 or 29 for February.
     */
    private void onNoDaysWheelChanged(WheelView wheel, boolean endDate) {
        Integer wheelTag = (Integer)wheel.getTag();

        switch (wheelTag) {
        case 2:
            model.setDayOfMonth(1);
            model.setMonth(wheel.getCurrentItem());
            model.setDayOfMonth(endDate ? model.getMaxDayOfMonth() : 1);
            break;
        case 4:
            model.setDayOfMonth(1);
            model.setYear(wheel.getCurrentItem() + minYear);
            model.setDayOfMonth(endDate ? model.getMaxDayOfMonth() : 1);
            break;
        }
    }

    /**
     * Rebuilds the day adapter for the model's month and keeps the selected day inside it. For
     * example, with day 31 selected and a 30-day month, min(30, 31) gives 30, and index 29 is
     * selected with animation.
     */
    private void updateDayWheel() {
        int max = model.getMaxDayOfMonth();

        dayWheel.setViewAdapter(new NumericWheelAdapter(context, 1, max));
        int itemIndex = Math.min(max, dayWheel.getCurrentItem() + 1);
        dayWheel.setCurrentItem(itemIndex - 1, true);
    }
}
