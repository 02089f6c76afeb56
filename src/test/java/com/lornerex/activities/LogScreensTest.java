/*
 * Robolectric tests that drive the log screens end to end. They cover adding a log from a location
 * fix, listing, sorting, details, editing, sharing and deleting, filtering by each criterion,
 * attaching a shared image, and statistics. Each test starts from spots(), which resets app state
 * and adds two spots. Logs are written straight into LogExtrasDatabase with addLog, and each test
 * then checks what the screens show or what the database holds. Host launches activities, presses
 * toolbar buttons, settles the main looper and records outgoing intents. The dialog helpers act on
 * whichever dialog Host's last click opened.
 */
package com.lornerex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.cache.StorageTest;
import app.storage.db.LogExtrasDatabase;

import com.lornerex.data.LogEntry;
import com.lornerex.data.Spot;
import com.lornerex.data.conditions.Conditions;
import com.lornerex.windsurf.R;
import com.rallevex.customwidgetslibrary.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import testutil.AppState;
import testutil.Host;

@RunWith(RobolectricTestRunner.class)
public class LogScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Reassigned by every helper that touches storage. Each use opens its own handle and closes it
     * again before the screens run.
     */
    private LogExtrasDatabase db;
    /**
     * Row ids of the two spots added in spots(). Sea is created with 44.0 and Lake with 45.0, and
     * the location test expects its fix at 44.005 to resolve to Sea.
     */
    private long lake;
    private long sea;

    /**
     * Runs before each test. It resets shared app state first, so the lists the tests check hold
     * only the two spots added here and the logs each test adds.
     */
    @Before
    public void spots() {
        AppState.reset();
        db = LogExtrasDatabase.getInstance(context).openWritableDb();
        lake = db.addSpot(StorageTest.spot("Lake", 45.0));
        sea = db.addSpot(StorageTest.spot("Sea", 44.0));
        db.close();
    }

    /**
     * Stores a log for the given spot and returns its row id. The log from StorageTest.log must
     * carry a Conditions description, or the cast throws. Its water index, wind speed and wind
     * degrees are overwritten so that the filter and stats tests can single out logs by them.
     * Tests pass different millis so that the date order of the logs is known.
     */
    private long addLog(long spot, long millis, int score, int water, int wind, int degrees) {
        db = LogExtrasDatabase.getInstance(context).openWritableDb();
        LogEntry log = StorageTest.log(db.getSpot(spot), millis, score);
        Conditions conditions = (Conditions) log.getDescription();
        conditions.setWaterIndex(water);
        conditions.setSpeed(wind);
        conditions.setWindDegrees(degrees);
        long id = db.insertLog(log);
        db.close();
        return id;
    }

    /**
     * Chooses an entry on the wheel dialog that is open and presses Set.
     */
    private static void chooseOnWheel(int item) {
        // The argument is a wheel index, not a value. The same index stands for different values
        // on the length, score, water and wind wheels.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.dialog_wheel_wheelView)).setCurrentItem(item);
        dialog.findViewById(R.id.dialog_wheel_setButton).performClick();
    }

    /**
     * Writes a small solid green PNG into the app's files directory, giving the tests a readable
     * image to pick or share. Every call overwrites the same file name.
     */
    private File picture() throws Exception {
        File file = new File(context.getFilesDir(), "session.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void aLogIsAddedWithItsSpotFromALocationFixItsWheelsCommentAndPhoto() throws Exception {
        // Location and storage permissions are granted up front, so the editor can take a fix and
        // pick a photo without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is closer to Sea's 44.0 than to Lake's 45.0, and the spot text asserted below
        // shows the editor chose Sea.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.005);
        fix.setLongitude(9);
        fix.setAccuracy(30);
        fix.setTime(System.currentTimeMillis());

        // The id -1 opens the editor for a new log.
        host.launch(LogEditActivity.class, new Intent(context, LogEditActivity.class).putExtra("id", -1L));
        // Saving before any fix arrives is refused, because no spot is set yet.
        host.toolbar("save");
        assertEquals(context.getString(R.string.cannot_save_without_a_spot), ShadowToast.getTextOfLatestToast());
        shadowOf(locations).simulateLocation(fix);
        host.settle();
        assertEquals("Sea, Town", host.text(R.id.log_edit_spot_textView));

        // Moving the year wheel one step forward lands in the future, which the editor rejects
        // with a toast. The last assertion, that the saved date is not after now, shows the date
        // was left alone.
        host.click(R.id.log_edit_date_button);
        DatePickerDialogs.chooseYear(1);
        assertEquals(context.getString(R.string.date_cannot_be_in_the_future), ShadowToast.getTextOfLatestToast());
        host.click(R.id.log_edit_length_button);
        // Length wheel index 3 is saved as 2 hours, and score index 4 as score position 4, as the
        // checks on the saved log show.
        chooseOnWheel(3);
        host.click(R.id.log_edit_score_button);
        chooseOnWheel(4);
        ((EditText) host.view(R.id.log_edit_comment_editText)).setText("a fine day");
        host.view(R.id.log_edit_isPrivate).performClick();

        // The gallery starts with one page, whose photo holder fires a pick intent. Once the
        // picked file is returned, the adapter counts two pages.
        androidx.viewpager.widget.ViewPager gallery = (androidx.viewpager.widget.ViewPager) host.view(R.id.log_edit_gallery_item);
        gallery.getChildAt(0).findViewById(R.id.photo_holder_photo).performClick();
        host.settle();
        // host.pending holds the intent the editor started for a result. host.answer feeds the
        // PNG's file URI back as that result.
        assertEquals(Intent.ACTION_PICK, host.pending.intent.getAction());
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        assertEquals(2, gallery.getAdapter().getCount());

        LogEditActivity editor = (LogEditActivity) host.top();
        // The photo opens in the device's viewer through a content URI that it may read.
        editor.onPhotoClick(0);
        host.settle();
        assertEquals(Intent.ACTION_VIEW, host.outside.getAction());
        assertEquals("content", host.outside.getData().getScheme());
        assertTrue((host.outside.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI through the content resolver shows it resolves to non-empty content.
        assertTrue(context.getContentResolver().openInputStream(host.outside.getData()).available() > 0);
        host.toolbar("save");
        assertTrue(editor.isFinishing());
        // The finished editor returns the new log's row id under "id", and the test reads the log
        // back by that id.
        long id = shadowOf(editor).getResultIntent().getLongExtra("id", -1);
        db = LogExtrasDatabase.getInstance(context).openReadableDb();
        LogEntry saved = db.getLog(id);
        db.close();
        assertEquals("Sea", saved.getSpot().getName());
        assertEquals(2f, saved.getLength().getHours(), 0);
        assertEquals(4, saved.getScore().getPosition());
        assertEquals("a fine day", saved.getComment().getText());
        assertTrue(saved.isPrivate());
        assertEquals(1, saved.getPhotoLogs().size());
        assertTrue(saved.getDateMillis() <= System.currentTimeMillis());
    }

    /**
     * Builds one token per row in adapter order: the spot name followed by the score position, for
     * example "Lake1 Sea5 Lake2". The trailing space is trimmed, so an empty list gives an empty
     * string.
     */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            LogEntry log = (LogEntry) list.getAdapter().getItem(i);
            rows.append(log.getSpot().getName()).append(log.getScore().getPosition()).append(' ');
        }
        return rows.toString().trim();
    }

    @Test
    public void theLogListShowsSortsOpensEditsSharesAndDeletesLogs() {
        addLog(lake, 1600000000000L, 2, 0, 3, 0);
        long best = addLog(sea, 1650000000000L, 5, 1, 4, 90);
        addLog(lake, 1700000000000L, 1, 2, 5, 180);
        MyLogsActivity screen = host.launch(MyLogsActivity.class);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // By default the newest log comes first: Lake1, then Sea5, then the oldest, Lake2.
        assertEquals("Lake1 Sea5 Lake2", rows(list));
        // The second row is Sea's log. Its where text reads "Sea, Town", and its score image uses
        // the score 5 as drawable level.
        View row = list.getChildAt(1);
        assertEquals("Sea, Town", ((TextView) row.findViewById(R.id.log_row_where)).getText().toString());
        assertEquals(5, ((android.widget.ImageView) row.findViewById(R.id.log_row_score)).getDrawable().getLevel());
        // Sorting by score puts the highest first. Sorting by spot puts both Lake rows before Sea,
        // so only the last row is checked.
        host.sortBy(R.string.by_score);
        assertEquals("Sea5 Lake2 Lake1", rows(list));
        host.sortBy(R.string.by_spot);
        assertTrue(rows(list).endsWith("Sea5"));

        host.sortBy(R.string.by_data);
        // Date order is restored, so child row 1 is Sea's log again, and its id is passed as the
        // clicked item's id.
        list.performItemClick(list.getChildAt(1), 1, best);
        host.settle();
        assertTrue(host.top() instanceof MyLogsDetailsActivity);
        String shown = host.screenshot("log_details");
        // The text from host.screenshot has to show score 5 as "Glorious" and water index 1 as
        // "Water: Choppy". It is used as the failure message so a mismatch shows it.
        assertTrue(shown, shown.contains("Sea, Town") && shown.contains("Glorious") && shown.contains("Water: Choppy"));
        // Sharing after recreation requires the recreated details screen to still hold the log.
        host.recreate();
        host.toolbar("share");
        // Sharing goes through a chooser. host.outside is the chooser intent, and the send intent
        // carrying the text is its EXTRA_INTENT.
        String shared = ((Intent) host.outside.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Spot: Sea, Town") && shared.contains("Score: Glorious"));

        host.toolbar("edit");
        assertTrue(host.top() instanceof LogEditActivity);
        ((EditText) host.view(R.id.log_edit_comment_editText)).setText("edited");
        host.toolbar("save");
        // Saving returns to the list asynchronously, so the test waits until MyLogsActivity is on
        // top before reading the database.
        host.runUntil(() -> host.top() instanceof MyLogsActivity);
        db = LogExtrasDatabase.getInstance(context).openReadableDb();
        assertEquals("edited", db.getLog(best).getComment().getText());
        db.close();

        list.performItemClick(list.getChildAt(1), 1, best);
        host.settle();
        host.toolbar("edit");
        // Delete is reached from the editor's toolbar and only takes effect after the confirmation
        // dialog's yes.
        host.toolbar("delete");
        host.pressYes();
        host.runUntil(() -> host.top() instanceof MyLogsActivity);
        // Rows are read from whatever list activity is now on top, and only the two Lake logs
        // remain.
        assertEquals("Lake1 Lake2", rows((ListView) host.top().findViewById(android.R.id.list)));
    }

    /**
     * Returns noon of the given day, so the date filters' day boundaries never sit near the log's
     * time. The month is zero-based, as the filter test's log at millis(2021, 5, 30), described
     * there as 30 June, shows. 12 * 3600000L is twelve hours in milliseconds.
     */
    private static long millis(int year, int month, int day) {
        return new com.lornerex.data.CalendarDate(year, month, day).getTimeMillis() + 12 * 3600000L;
    }

    @Test
    public void theLogsAreFilteredByEachCriterionAloneAndTogetherAndReset() {
        // Three logs with distinct scores, water indexes, wind speeds and wind degrees, so each
        // filter criterion can pick out a known subset.
        addLog(lake, millis(2021, 0, 10), 1, 0, 3, 0);
        addLog(sea, millis(2021, 5, 30), 5, 1, 4, 90);
        addLog(lake, millis(2023, 10, 10), 3, 2, 6, 180);
        MyLogsActivity screen = host.launch(MyLogsActivity.class);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals("Lake3 Sea5 Lake1", rows(list));

        openFilter();
        host.click(R.id.filter_fragment_selectScore);
        // Score index 3 keeps Lake3 and Sea5 and drops Lake1, the log with score 1.
        chooseOnWheel(3);
        applyFilter();
        assertEquals("Lake3 Sea5", rows(list));

        openFilter();
        // The filter screen reopens with the earlier score criterion still checked. Adding water
        // index 1 therefore narrows to logs that match both, and only Sea5 was stored with water
        // 1.
        assertTrue(((android.widget.CheckBox) host.view(R.id.filter_fragment_by_score)).isChecked());
        host.click(R.id.filter_fragment_selectWater);
        chooseOnWheel(1);
        applyFilter();
        assertEquals("Sea5", rows(list));

        openFilter();
        // Reset clears the criteria, so each check from here on tests one criterion alone.
        host.toolbar("reset filter");
        host.click(R.id.filter_fragment_selectWind);
        // Wind index 5 leaves only Lake3, the log stored with speed 6, against 3 and 4 for the
        // others.
        chooseOnWheel(5);
        applyFilter();
        assertEquals("Lake3", rows(list));

        openFilter();
        host.toolbar("reset filter");
        host.click(R.id.filter_fragment_selectDirection);
        // East on the compass rose matches only Sea's log, the one stored at 90 degrees.
        CompassRoseWrapperHelper.choose(com.lornerex.data.conditions.WindDirection.Compass.E);
        host.settle();
        applyFilter();
        assertEquals("Sea5", rows(list));

        openFilter();
        host.toolbar("reset filter");
        // The start and end months are both set to the month of the Sea log, giving a one-month
        // range.
        host.click(R.id.filter_fragment_startDate);
        DatePickerDialogs.chooseMonthAndYear(5, 2021);
        host.click(R.id.filter_fragment_endDate);
        DatePickerDialogs.chooseMonthAndYear(5, 2021);
        applyFilter();
        // The log of 30 June at noon is kept: the "to" month's last day counts whole.
        assertEquals("Sea5", rows(list));

        openFilter();
        host.toolbar("reset filter");
        host.recreate();
        host.click(R.id.filter_fragment_selectSpot);
        ListView spots = (ListView) host.top().findViewById(android.R.id.list);
        // The spot list's order is not relied on. The row holding Lake is found by comparing the
        // first item's id.
        int lakeRow = ((Spot) spots.getAdapter().getItem(0)).getId() == lake ? 0 : 1;
        spots.performItemClick(spots.getChildAt(lakeRow), lakeRow, lake);
        host.settle();
        // After picking, the filter screen shows Lake's name in its spot field.
        assertTrue(host.text(R.id.filter_fragment_spotName).startsWith("Lake"));
        applyFilter();
        assertEquals("Lake3 Lake1", rows(list));

        openFilter();
        // Resetting and applying with no criteria brings back every log in the default order.
        host.toolbar("reset filter");
        applyFilter();
        assertEquals("Lake3 Sea5 Lake1", rows(list));
    }

    /**
     * Presses the first visible toolbar button whose text starts with "filter" and waits for
     * FilterActivity to be on top. Hidden buttons are skipped, and it throws an AssertionError if
     * none is visible.
     */
    private void openFilter() {
        ViewGroup buttons = (ViewGroup) host.view(R.id.toolbar_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView button = (TextView) buttons.getChildAt(i);
            if (button.getText().toString().startsWith("filter") && button.getVisibility() == View.VISIBLE) {
                button.performClick();
                host.settle();
                assertTrue(host.top() instanceof FilterActivity);
                return;
            }
        }
        throw new AssertionError("no filter button");
    }

    /**
     * Applying returns to the log list asynchronously. It waits for MyLogsActivity to be on top
     * and then settles, so the list is refiltered before rows are read.
     */
    private void applyFilter() {
        host.toolbar("apply filter");
        host.runUntil(() -> host.top() instanceof MyLogsActivity);
        host.settle();
    }

    @Test
    public void aSharedImageIsAttachedToTheChosenLog() throws Exception {
        addLog(lake, millis(2021, 0, 10), 1, 0, 3, 0);
        long chosen = addLog(sea, millis(2022, 0, 10), 2, 0, 3, 0);
        // The image arrives as ClipData holding a file URI, and setClass aims the send intent
        // directly at SelectLogActivity.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png");
        share.setClipData(android.content.ClipData.newRawUri("photo", Uri.fromFile(picture())));
        share.setClass(context, SelectLogActivity.class);
        SelectLogActivity screen = host.launch(SelectLogActivity.class, share);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // The id passed is the chosen Sea log's. Picking it attaches the photo, shows a toast and
        // finishes the screen without further settling.
        list.performItemClick(list.getChildAt(0), 0, chosen);
        assertTrue(screen.isFinishing());
        assertEquals(context.getString(R.string.photo_added), ShadowToast.getTextOfLatestToast());
        db = LogExtrasDatabase.getInstance(context).openReadableDb();
        assertEquals(1, db.getLog(chosen).getPhotoLogs().size());
        db.close();
    }

    @Test
    public void statsShowTotalsTopSpotsAndFrequentConditionsForAllLogsOrAFilter() {
        addLog(lake, millis(2021, 0, 10), 1, 0, 3, 0);
        addLog(lake, millis(2022, 0, 10), 2, 1, 3, 0);
        long long1 = addLog(sea, millis(2023, 0, 10), 5, 2, 6, 0);
        db = LogExtrasDatabase.getInstance(context).openWritableDb();
        LogEntry longer = db.getLog(long1);
        // The Sea log's length becomes 8 hours. The totals below imply the other two logs hold 2
        // hours each, so the total is 12 and the average 12 / 3 = 4.
        longer.setLength(8f);
        db.editLog(long1, longer);
        db.close();

        host.launch(MyStatsActivity.class);
        host.settle();
        assertEquals("3", host.text(R.id.my_stats_activity_numLogs));
        assertEquals("2", host.text(R.id.my_stats_activity_numSpots));
        // The expected strings use the default locale's decimal separator, like the screen's text.
        assertEquals(String.format("%.2f", 12f), host.text(R.id.my_stats_activity_totalHours));
        assertEquals(String.format("%.2f", 4f), host.text(R.id.my_stats_activity_avgLengthPerLog));
        // Lake leads by log count, 2 against 1, while Sea leads by hours, 8 against 4.
        assertTrue(host.text(R.id.my_stats_activity_topSpotByLogs).startsWith("Lake"));
        assertTrue(host.text(R.id.my_stats_activity_topSpotByHours).startsWith("Sea"));
        assertEquals(context.getString(R.string.water_wave), host.text(R.id.my_stats_activity_mostFrequentWater));
        host.toolbar("share");
        String shared = ((Intent) host.outside.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // (?s) lets .* cross line breaks, so the sentence of a digit followed by the life-spent
        // text may sit anywhere in the multi-line share text.
        assertTrue(shared, shared.contains("Logs: 3") && shared.contains("Top spot by hours: Sea")
                && shared.matches("(?s).*\\d " + context.getString(R.string.of_your_life_is_spent_surfing) + ".*"));

        // Lake, the top spot by logs, has a missing-snapshot button that opens its editor. After
        // the spot is saved there and the stats screen is back, the button is invisible.
        host.click(R.id.my_stats_activity_missing_snapshot_TopSpotByLogs);
        assertTrue(host.top() instanceof SpotEditActivity);
        ((EditText) host.view(R.id.spot_edit_fragment_spotDescription)).setText("sheltered");
        host.toolbar("save");
        host.runUntil(() -> host.top() instanceof MyStatsActivity);
        host.settle();
        assertEquals(View.INVISIBLE, host.view(R.id.my_stats_activity_missing_snapshot_TopSpotByLogs).getVisibility());

        openFilter();
        host.click(R.id.filter_fragment_selectScore);
        // Score index 2 leaves two of the three logs.
        chooseOnWheel(2);
        applyStatsFilter();
        assertEquals("2", host.text(R.id.my_stats_activity_numLogs));

        // A filter that leaves no log hides the maps; clearing it shows them again.
        openFilter();
        // The score criterion stays checked and wind index 12 is added, and together they match no
        // log.
        host.click(R.id.filter_fragment_selectWind);
        chooseOnWheel(12);
        applyStatsFilter();
        assertEquals("0", host.text(R.id.my_stats_activity_numLogs));
        assertEquals(View.GONE, host.view(R.id.my_stats_activity_mapTopSpotByLogs).getVisibility());
        openFilter();
        host.toolbar("reset filter");
        applyStatsFilter();
        assertEquals(View.VISIBLE, host.view(R.id.my_stats_activity_mapTopSpotByLogs).getVisibility());
    }

    /**
     * Same as applyFilter, but waits for the stats screen to be on top again.
     */
    private void applyStatsFilter() {
        host.toolbar("apply filter");
        host.runUntil(() -> host.top() instanceof MyStatsActivity);
        host.settle();
    }

    @Test
    public void aLogsSpotIsPickedOnTheSpotListAndASpotsLogsAreListedAlone() {
        addLog(lake, millis(2021, 0, 10), 1, 0, 3, 0);
        addLog(sea, millis(2022, 0, 10), 2, 0, 3, 0);
        host.launch(LogEditActivity.class, new Intent(context, LogEditActivity.class).putExtra("id", -1L));
        host.click(R.id.log_edit_spot_button);
        ListView spots = (ListView) host.top().findViewById(android.R.id.list);
        int row = ((Spot) spots.getAdapter().getItem(0)).getId() == lake ? 0 : 1;
        spots.performItemClick(spots.getChildAt(row), row, lake);
        // Picking a spot returns to the editor, so the test waits for LogEditActivity to be on top
        // before reading the spot text.
        host.runUntil(() -> host.top() instanceof LogEditActivity);
        host.settle();
        assertEquals("Lake, Town", host.text(R.id.log_edit_spot_textView));

        // A LogFilter with only the spot criterion is serialised by getText and passed as the
        // filterSpot extra. The list therefore opens already limited to Sea's log.
        com.lornerex.utilities.LogFilter spotLogs = new com.lornerex.utilities.LogFilter();
        spotLogs.setCriterion(com.lornerex.utilities.LogFilter.FilterCriterion.SPOT, "Sea");
        MyLogsActivity screen = host.launch(MyLogsActivity.class, new Intent(context, MyLogsActivity.class).putExtra("filterSpot", spotLogs.getText()));
        host.settle();
        assertEquals("Sea2", rows((ListView) screen.findViewById(android.R.id.list)));
    }
}
