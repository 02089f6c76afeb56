/*
 * Lets the user pick a non-negative number with one decimal place, using one wheel for the integer
 * part and one for the tenths digit. Each wheel change rewrites the value field, and the set
 * button dismisses the dialog and passes that field to the listener.
 */
package com.lornerex.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.rallevex.customwidgetslibrary.OnWheelChangedListener;
import com.rallevex.customwidgetslibrary.WheelView;
import com.rallevex.customwidgetslibrary.adapters.NumericWheelAdapter;
import com.lornerex.windsurf.R;

public class FloatPickerDialog extends Dialog {
    public interface OnFloatSetListener {
        public void onFloatSet(Dialog dialog, float value);
    }
    private Dialog dialog = this;
    private Context context;
    private OnFloatSetListener listener;

    private WheelView intWheel;
    private WheelView floatWheel;

    private float value;
    private int maxIntValue;

    /**
     * maxIntValue is the highest integer part the user can pick; the integer wheel runs from 0 to
     * maxIntValue and wraps around.
     */
    public FloatPickerDialog(Context context, int theme, OnFloatSetListener listener, float value, int maxIntValue) {
        super(context, theme);
        this.context = context;
        this.listener = listener;

        setupWheels(value, maxIntValue);
    }

    /**
     * Subtracting the truncated integer leaves the part after the point, so 2.7 gives about 0.7.
     * For negative input the result is negative, because the cast truncates toward zero.
     */
    private float getFraction(float val) {
        int intVal = (int)val;
        float fraction = val - intVal;
        return fraction;
    }

    private void setupWheels(float value, int maxIntValue) {
        // Rounded to tenths first, so 2.96 shows as 3.0 and not as 2 with a tenth of 10.
        value = Math.round(value * 10) / 10f;
        setContentView(R.layout.custom_float_picker);

        this.value = value;
        this.maxIntValue = maxIntValue;

        intWheel = (WheelView)findViewById(R.id.custom_float_picker_int);
        floatWheel = (WheelView)findViewById(R.id.custom_float_picker_float);

        // wheel tags: 1 = integer part, 2 = first decimal digit
        intWheel.setTag(1);
        floatWheel.setTag(2);

        OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                onWheelChanged(wheel);
            }
        };

        // INT VALUE

        intWheel.setViewAdapter(new NumericWheelAdapter(context, 0, maxIntValue));
        intWheel.setCurrentItem((int)value);
        intWheel.addChangingListener(wheelChangedListener);
        intWheel.setCyclic(true);

        // FLOAT VALUE

        floatWheel.setViewAdapter(new NumericWheelAdapter(context, 0, 9));
        // The tenths digit is the fraction times ten, rounded to the nearest whole number, because
        // the float fraction can fall just below the exact tenth. For 2.3 the fraction is about
        // 0.2999999, so truncating alone would give 2, while adding 0.5 first gives 3.
        floatWheel.setCurrentItem((int)(getFraction(value) * 10 + 0.5f));
        floatWheel.addChangingListener(wheelChangedListener);
        floatWheel.setCyclic(true);

        Button button = (Button)findViewById(R.id.custom_float_picker_set);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reports the field, which holds the result of the latest wheel changes, not the
                // value passed to the constructor.
                listener.onFloatSet(dialog, FloatPickerDialog.this.value);
            }
        });
    }

    private void onWheelChanged(WheelView wheel) {
        Integer wheelTag = (Integer)wheel.getTag();

        switch (wheelTag) {
        case 1:
            float fraction = getFraction(value);
            // When the integer wheel moves, the tenths are kept, so 2.7 with the wheel on 5
            // becomes 5.7.
            value = wheel.getCurrentItem() + fraction;
            break;
        case 2:
            // When the tenths wheel moves, the integer part is kept, so 5.7 with the wheel on 3
            // becomes 5.3.
            value = (int)value + wheel.getCurrentItem() / 10.0f;
            break;
        }
    }
}
