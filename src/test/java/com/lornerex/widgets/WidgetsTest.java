/*
 * Drives the app's wheel pickers, date, month and decimal dialogs, the compass rose and the
 * zoomable photo with synthetic touch events, then reads back what was chosen. drag and pinch
 * build the event sequences, and the main looper is idled afterwards so that scrolls and
 * animations finish. itemHeight turns a number of wheel rows into pixels. Each test shows its
 * dialog first, so the views are laid out and have sizes before any touch.
 */
package com.lornerex.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.lornerex.data.conditions.WindDirection.Compass;
import com.lornerex.windsurf.R;
import com.rallevex.customwidgetslibrary.WheelView;
import com.rallevex.customwidgetslibrary.adapters.ArrayWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * One activity, fully set up, gives each dialog its context and window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Drags a finger across the view by dx, dy from its middle in small steps, then lets it go.
     */
    static void drag(View view, float dx, float dy, int steps) {
        // Starts the drag at the view's centre.
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, dx, dy, steps);
    }

    static void drag(View view, float x, float y, float dx, float dy, int steps) {
        // The drag ends at (x + dx, y + dy), reached in equal moves 20 ms apart; for example, 10
        // steps of dy = -100 move up 10 px each. Idling 3 seconds afterwards lets a settling
        // scroll end before the caller reads the result.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0));
        }
        // Held still before the finger lifts, so the drag ends without a fling.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 20 + 300, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 20 + 600, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Treats each wheel as showing five rows, so one row is a fifth of its height.
     */
    static int itemHeight(WheelView wheel) {
        return wheel.getHeight() / 5;
    }

    /**
     * Idling after show runs the layout pass, so the views have sizes before they are dragged.
     */
    private Dialog show(Dialog dialog) {
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void aDragOnTheWheelDialogChoosesTheEntryThatSettlesInTheMiddle() {
        Dialog dialog = show(new Dialog(activity, R.style.CustomDialogTheme));
        dialog.setContentView(R.layout.dialog_wheel);
        final WheelView wheel = (WheelView) dialog.findViewById(R.id.dialog_wheel_wheelView);
        wheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, new String[] {"Normal", "Satellite", "Terrain", "Hybrid"}));
        wheel.setCurrentItem(0);
        // A one-element array lets the click lambda record the index the set button saw.
        final int[] chosen = {-1};
        dialog.findViewById(R.id.dialog_wheel_setButton).setOnClickListener(v -> chosen[0] = wheel.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idle();

        // Dragging up 2.2 rows from item 0 settles on the nearest row, item 2 (Terrain), and that
        // is what the set button reads.
        drag(wheel, 0, -2.2f * itemHeight(wheel), 10);
        dialog.findViewById(R.id.dialog_wheel_setButton).performClick();

        assertEquals(2, chosen[0]);
    }

    @Test
    public void theDateDialogChoosesDayMonthAndYearAndKeepsTheDayInTheMonth() {
        final int[] date = new int[3];
        // Starts on 31 January 2023, with months counted from 0.
        DatePickerDialog dialog = new DatePickerDialog(activity, R.style.CustomDialogTheme,
                (d, year, month, day) -> { date[0] = year; date[1] = month; date[2] = day; }, 2023, 0, 31);
        show(dialog);
        WheelView month = (WheelView) dialog.findViewById(R.id.dialog_date_month);
        WheelView year = (WheelView) dialog.findViewById(R.id.dialog_date_year);
        WheelView day = (WheelView) dialog.findViewById(R.id.dialog_date_day);

        // Moving up 1.1 rows takes the month to February. 2023 is not a leap year, so the day
        // wheel shrinks to 28 entries and the 31st drops to the 28th. One year on, 2024 has 29
        // days, and dragging the day wheel down two rows moves two days earlier, from 28 to 26.
        // The expected result is 2024, month 1 and day 26.
        drag(month, 0, -1.1f * itemHeight(month), 8);
        assertEquals(28, day.getViewAdapter().getItemsCount());
        drag(year, 0, -itemHeight(year), 8);
        assertEquals(29, day.getViewAdapter().getItemsCount());
        drag(day, 0, 2 * itemHeight(day), 8);
        ((Button) dialog.findViewById(R.id.dialog_date_setButton)).performClick();

        assertEquals(2024, date[0]);
        assertEquals(1, date[1]);
        assertEquals(26, date[2]);
    }

    @Test
    public void theMonthDialogGivesTheFirstOrWithEndDateTheLastDayOfTheMonth() {
        final int[] date = new int[3];
        for (boolean endDate : new boolean[] {false, true}) {
            // The month-only dialog starts at November 2023 (month 10) with years 2000 to 2030,
            // first without and then with endDate.
            DatePickerDialog dialog = new DatePickerDialog(activity, R.style.CustomDialogTheme,
                    (d, year, month, day) -> { date[0] = year; date[1] = month; date[2] = day; }, 2023, 10, endDate, 2000, 2030);
            show(dialog);
            WheelView month = (WheelView) dialog.findViewById(R.id.dialog_date_nodays_month);
            // Three rows up from month 10 is expected to wrap to month 1, February, with the year
            // still 2023. The day is then 1, or 28 (the last day of February 2023) when endDate is
            // set.
            drag(month, 0, -3 * itemHeight(month), 8);
            ((Button) dialog.findViewById(R.id.dialog_date_nodays_setButton)).performClick();
            assertEquals(2023, date[0]);
            assertEquals(1, date[1]);
            assertEquals(endDate ? 28 : 1, date[2]);
        }
    }

    @Test
    public void theFloatDialogChoosesAValueWithOneDecimal() {
        final float[] value = {-1};
        // Starts at 5.3, with 12 given as the last argument. Two rows up take the whole part from
        // 5 to 7 and one row down takes the tenths from 3 to 2, so the set button reports 7.2.
        FloatPickerDialog dialog = new FloatPickerDialog(activity, R.style.CustomDialogTheme, (d, v) -> value[0] = v, 5.3f, 12);
        show(dialog);
        WheelView whole = (WheelView) dialog.findViewById(R.id.custom_float_picker_int);
        WheelView tenths = (WheelView) dialog.findViewById(R.id.custom_float_picker_float);
        drag(whole, 0, -2 * itemHeight(whole), 8);
        drag(tenths, 0, itemHeight(tenths), 8);
        dialog.findViewById(R.id.custom_float_picker_set).performClick();
        assertEquals(7.2f, value[0], 0.001f);
    }

    @Test
    public void turningTheCompassRoseChoosesOneOfSixteenDirections() {
        Dialog dialog = show(new Dialog(activity, R.style.CustomDialogTheme));
        dialog.setContentView(R.layout.dialog_direction);
        shadowOf(Looper.getMainLooper()).idle();
        CompassRoseWrapper rose = (CompassRoseWrapper) dialog.findViewById(R.id.dialog_direction_compassRose);
        rose.setCurrentDirection(Compass.E);
        // The rose may turn with an animation, so time is let pass before its direction is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Compass.E, rose.getCurrentDirection());
        // The drag starts at the top centre, a tenth of the height down, and moves right by half
        // the width in two steps. It crosses the rose instead of moving towards its centre, which
        // turns it away from E.
        drag(rose, rose.getWidth() / 2f, rose.getHeight() / 10f, rose.getWidth() / 2f, 0, 2);
        assertTrue(rose.getCurrentDirection() != Compass.E);
    }

    /**
     * Two fingers on a horizontal line through the centre, each spread pixels from it, move from
     * fromSpread to toSpread in ten steps 20 ms apart. Round 0 first sends ACTION_DOWN for one
     * finger, then ACTION_POINTER_DOWN for the second. Round steps + 1 lifts the second finger
     * with ACTION_POINTER_UP, and Math.min holds the spread at toSpread there. A final ACTION_UP
     * ends the gesture.
     */
    private static void pinch(View view, float fromSpread, float toSpread) {
        long down = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        int steps = 10;
        for (int i = 0; i <= steps + 1; i++) {
            float spread = fromSpread + (toSpread - fromSpread) * Math.min(i, steps) / steps;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int p = 0; p < 2; p++) {
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = cx + (p == 0 ? -spread : spread);
                coords[p].y = cy;
                coords[p].pressure = 1;
                coords[p].size = 1;
            }
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN : i > steps ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_MOVE;
            if (i == 0) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // For the pointer down and pointer up, index 1 goes into the action's pointer-index
            // bits so the event refers to the second finger; moves carry no index.
            action |= (action == MotionEvent.ACTION_MOVE ? 0 : 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20 + 20, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 20 + 80, MotionEvent.ACTION_UP, cx, cy, 0));
    }

    @Test
    public void aPinchZoomsThePhotoInAndOutWithinItsBounds() {
        Dialog dialog = show(new Dialog(activity));
        dialog.setContentView(R.layout.floating_image);
        shadowOf(Looper.getMainLooper()).idle();
        ZoomableImageView image = (ZoomableImageView) dialog.findViewById(R.id.floating_image_view);
        image.setImageResource(R.drawable.default_compass);

        // One pinch from 100 to 150 px spreads the fingers 1.5 times, so the scale must rise but
        // stay under the cap of 4. Eight more pinches would reach 1.5^9 ≈ 38 without a bound, so
        // ending at 4 shows the upper limit. Ten pinches back would give 4 / 1.5^10 ≈ 0.07, so
        // ending at exactly 1 shows the lower limit.
        pinch(image, 100, 150);
        assertTrue("zoomed in to " + image.getScale(), image.getScale() > 1.1f && image.getScale() < 4f);
        for (int i = 0; i < 8; i++) {
            pinch(image, 100, 150);
        }
        assertEquals(4f, image.getScale(), 0.001f);
        for (int i = 0; i < 10; i++) {
            pinch(image, 150, 100);
        }
        assertEquals(1f, image.getScale(), 0.001f);
    }

    @Test
    public void theWheelWrapsOnlyWhenCyclicStaysInBoundsAndReportsRealChanges() {
        WheelView wheel = new WheelView(activity);
        // Five items, the numbers 1 to 5, at indices 0 to 4.
        wheel.setViewAdapter(new com.rallevex.customwidgetslibrary.adapters.NumericWheelAdapter(activity, 1, 5));
        final int[] changes = {0};
        wheel.addChangingListener((w, oldValue, newValue) -> changes[0]++);

        // When not cyclic, the out-of-range indices 7 and -1 leave the item at 0, and setting 0
        // again is no change, so the listener never fires.
        wheel.setCurrentItem(7);
        wheel.setCurrentItem(-1);
        assertEquals(0, wheel.getCurrentItem());
        wheel.setCurrentItem(0);
        assertEquals(0, changes[0]);

        // When cyclic, 7 wraps to 7 mod 5 = 2 and -1 wraps to 4, which makes two real changes.
        wheel.setCyclic(true);
        wheel.setCurrentItem(7);
        assertEquals(2, wheel.getCurrentItem());
        wheel.setCurrentItem(-1);
        assertEquals(4, wheel.getCurrentItem());
        assertEquals(2, changes[0]);
        // With only three items, the current index 4 comes back into range as 2, the last index.
        wheel.setViewAdapter(new com.rallevex.customwidgetslibrary.adapters.NumericWheelAdapter(activity, 1, 3));
        assertEquals(2, wheel.getCurrentItem());
    }
}
