/*
 * Robolectric tests for the spot screens. They cover the spot list and its sorts, spot details and
 * their link to the logs, adding a spot by tapping the map with addresses from
 * testutil.GeocoderService, editing and deleting, map markers and info windows, the two pick
 * modes, sharing, the unsaved-changes prompt and toolbar text layout on a narrow screen. Each test
 * starts from spots(), which resets app state and stores Lake, Sea and a private Bay, with two
 * logs at Sea and one at Lake. Screens are driven through Host. Outcomes are checked on the
 * activity's result code and intent, or read back from LogExtrasDatabase.
 */
package com.lornerex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.cache.StorageTest;
import app.storage.db.LogExtrasDatabase;

import com.lornerex.data.GeoPoint;
import com.lornerex.data.Spot;
import com.lornerex.windsurf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import testutil.AppState;
import testutil.Host;

@RunWith(RobolectricTestRunner.class)
public class SpotScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private LogExtrasDatabase db;
    private long lake;
    private long sea;
    private long bay;

    /**
     * Bay is private, so the details screen's private marker can be checked. Sea gets two logs and
     * Lake one, so sorting by sessions puts Sea first, and Bay is the only spot without logs,
     * which makes it the only one that can be deleted.
     */
    @Before
    public void spots() {
        AppState.reset();
        db = LogExtrasDatabase.getInstance(context).openWritableDb();
        lake = db.addSpot(StorageTest.spot("Lake", 45.0));
        sea = db.addSpot(StorageTest.spot("Sea", 44.0));
        Spot bayPlace = StorageTest.spot("Bay", 45.5);
        bayPlace.setPrivate(true);
        bay = db.addSpot(bayPlace);
        db.insertLog(StorageTest.log(db.getSpot(sea), 1600000000000L, 2));
        db.insertLog(StorageTest.log(db.getSpot(sea), 1650000000000L, 2));
        db.insertLog(StorageTest.log(db.getSpot(lake), 1700000000000L, 2));
        db.close();
    }

    /**
     * Joins the spot names in adapter order with single spaces.
     */
    private static String rows(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((Spot) list.getAdapter().getItem(i)).getName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void theSpotListSortsAndASpotOpensItsDetailsAndItsLogs() {
        // The screen is opened with a coords extra at latitude 45.4.
        Intent intent = new Intent(context, MySpotsActivity.class).putExtra("coords", new GeoPoint(45.4, 9));
        MySpotsActivity screen = host.launch(MySpotsActivity.class, intent);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals("Bay Lake Sea", rows(list));
        host.sortBy(R.string.by_spot);
        assertEquals("Bay Lake Sea", rows(list));
        // Sea has the most logs, two, so it leads by sessions. The order of the rest is not
        // checked.
        host.sortBy(R.string.by_sessions);
        assertEquals("Sea", rows(list).split(" ")[0]);
        host.sortBy(R.string.by_data);
        // This order follows the spots' newest logs: Lake's is later than Sea's, and Bay has none.
        assertEquals("Lake Sea Bay", rows(list));

        // Row 2 is Bay in this order, and the click passes the adapter's own id for it.
        list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
        host.settle();
        assertTrue(host.top() instanceof MySpotsDetailsActivity);
        host.recreate();
        assertEquals("Bay, Town", host.text(R.id.details_view_spotname));
        // The latitude is shown with four decimals, in the default locale's format.
        assertEquals(String.format("%.4f", 45.5), host.text(R.id.details_view_lat));
        assertEquals(android.view.View.VISIBLE, host.top().findViewById(R.id.details_view_private).getVisibility());
        // The forward button opens the log list with a filterSpot extra that names Bay.
        host.click(R.id.details_view_forward);
        assertTrue(host.top() instanceof MyLogsActivity);
        assertTrue(host.top().getIntent().getStringExtra("filterSpot").contains("Bay"));
    }

    /**
     * Sends a down and an up at the same point, 50 ms apart, as a single tap. The coordinates are
     * in the view's own pixels.
     */
    private static void tap(android.view.View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Returns the map view of whichever screen is on top: the spot editor's map if it has one,
     * otherwise the map fragment's.
     */
    private com.google.android.gms.maps.MapView map() {
        return (com.google.android.gms.maps.MapView) host.top().findViewById(R.id.spot_edit_fragment_mapView) != null
                ? (com.google.android.gms.maps.MapView) host.top().findViewById(R.id.spot_edit_fragment_mapView)
                : (com.google.android.gms.maps.MapView) host.top().findViewById(R.id.spotmap_fragment_mapView);
    }

    @Test
    public void aSpotIsAddedByTappingTheMapNamedAndSavedWithItsSnapshot() {
        // testutil.GeocoderService serves the addresses in places, so the list is cleared and this
        // single address added. Its locality should then fill the locality field.
        android.location.Address address = new android.location.Address(java.util.Locale.ITALY);
        address.setLocality("Malcesine");
        testutil.GeocoderService.places.clear();
        testutil.GeocoderService.places.add(address);
        host.launch(SpotEditActivity.class, new Intent(context, SpotEditActivity.class).putExtra("id", -1L));
        tap(map(), map().getWidth() / 2f + 20, map().getHeight() / 2f);
        host.settle();
        // The locality is filled after the tap asynchronously, so the test waits for the field to
        // read "Malcesine".
        host.runUntil(() -> host.text(R.id.spot_edit_fragment_spotLocality).equals("Malcesine"));
        // A spot with a place but no name is refused with a toast, and the editor stays open.
        host.toolbar("save");
        assertEquals(context.getString(R.string.cannot_save_without_a_name), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        ((android.widget.EditText) host.top().findViewById(R.id.spot_edit_fragment_spotname)).setText("Malcesine north");
        ((android.widget.EditText) host.top().findViewById(R.id.spot_edit_fragment_spotDescription)).setText("gusty in the afternoon");
        SpotEditActivity editor = (SpotEditActivity) host.top();
        host.toolbar("save");
        // Saving finishes the editor asynchronously, so the test waits for isFinishing before
        // reading the result.
        host.runUntil(editor::isFinishing);
        assertEquals(2, shadowOf(editor).getResultCode());
        long id = shadowOf(editor).getResultIntent().getLongExtra("id", -1);
        db = LogExtrasDatabase.getInstance(context).openReadableDb();
        Spot saved = db.getSpot(id);
        db.close();
        assertEquals("Malcesine north", saved.getName());
        assertEquals("Malcesine", saved.getAddress());
        assertEquals("gusty in the afternoon", saved.getNotes());
        // The editor writes a file named by the spot id through InternalFiles, and its existence
        // shows the snapshot was saved.
        assertTrue(new com.lornerex.utilities.InternalFiles(context).getFile("" + id).exists());
    }

    @Test
    public void aSpotIsEditedAndOnlyOneWithoutLogsIsDeleted() {
        host.launch(SpotEditActivity.class, new Intent(context, SpotEditActivity.class).putExtra("id", bay));
        SpotEditActivity editor = (SpotEditActivity) host.top();
        ((android.widget.EditText) editor.findViewById(R.id.spot_edit_fragment_spotname)).setText("Big bay");
        host.toolbar("save");
        host.runUntil(editor::isFinishing);
        // An edited spot finishes with result code 5, while a new one in the previous test
        // finished with 2.
        assertEquals(5, shadowOf(editor).getResultCode());
        db = LogExtrasDatabase.getInstance(context).openReadableDb();
        assertEquals("Big bay", db.getSpot(bay).getName());
        db.close();

        host.launch(SpotEditActivity.class, new Intent(context, SpotEditActivity.class).putExtra("id", sea));
        editor = (SpotEditActivity) host.top();
        // Sea has logs, so deleting it is refused with a toast even after yes, and the editor's
        // result is RESULT_FIRST_USER.
        host.toolbar("delete");
        host.pressYes();
        assertEquals(context.getString(R.string.cannot_delete_spot), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(android.app.Activity.RESULT_FIRST_USER, shadowOf(editor).getResultCode());

        host.launch(SpotEditActivity.class, new Intent(context, SpotEditActivity.class).putExtra("id", bay));
        editor = (SpotEditActivity) host.top();
        host.toolbar("delete");
        host.pressYes();
        // Bay has no logs and is deleted. Two spots remain, and getSpot on the removed id returns
        // a spot with id -1 rather than null.
        assertEquals(3, shadowOf(editor).getResultCode());
        db = LogExtrasDatabase.getInstance(context).openReadableDb();
        assertEquals(2, db.countSpots());
        assertEquals(-1, db.getSpot(bay).getId());
        db.close();
    }

    @Test
    public void onTheMapAMarkerTapSelectsASpotAndItsInfoWindowOpensItsLogs() {
        // The map type preference is set before launch, and the created map is expected to be
        // satellite.
        app.cache.UserPrefs.getInstance(context).setMapType(SettingsActivity.MapType.SATELLITE);
        host.launch(MySpotsMapActivity.class);
        host.settle();
        host.recreate();
        SpotSelectionMapFragment fragment = (SpotSelectionMapFragment) ((MySpotsMapActivity) host.top())
                .getSupportFragmentManager().findFragmentById(R.id.details_view_fragmentContainer);
        com.google.android.gms.maps.GoogleMap googleMap = map().getMap();
        assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE, googleMap.getMapType());
        // Centring on Lake at zoom 10 puts its marker at the view's centre. The first centre tap
        // selects it and shows the toolbar buttons, and the second opens the log list filtered to
        // Lake.
        fragment.moveToSpotWithZoom(fragment.findSpotById(lake), false, 10);
        host.settle();
        tap(map(), map().getWidth() / 2f, map().getHeight() / 2f);
        host.settle();
        assertTrue(host.top().findViewById(R.id.toolbar_buttons).isShown());
        tap(map(), map().getWidth() / 2f, map().getHeight() / 2f);
        host.settle();
        assertTrue(host.top() instanceof MyLogsActivity);
        assertTrue(host.top().getIntent().getStringExtra("filterSpot").contains("Lake"));
    }

    @Test
    public void thePickModesReturnAChosenOrANewSpot() {
        // In selectAndExit mode a row click returns that row's id as spotId with RESULT_OK.
        MySpotsActivity picker = host.launch(MySpotsActivity.class, new Intent(context, MySpotsActivity.class).putExtra("selectAndExit", true));
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(list.getAdapter().getItemId(0), shadowOf(picker).getResultIntent().getLongExtra("spotId", 0));
        host.settle();

        // In selectOrCreateAndExit mode the add button opens the editor. The spot saved there is
        // handed back, and the picker finishes with the new id as spotId.
        picker = host.launch(MySpotsActivity.class, new Intent(context, MySpotsActivity.class).putExtra("selectOrCreateAndExit", true));
        host.toolbar("add");
        assertTrue(host.top() instanceof SpotEditActivity);
        tap(map(), map().getWidth() / 2f + 30, map().getHeight() / 2f);
        host.settle();
        ((android.widget.EditText) host.top().findViewById(R.id.spot_edit_fragment_spotname)).setText("New one");
        ((android.widget.EditText) host.top().findViewById(R.id.spot_edit_fragment_spotLocality)).setText("Somewhere");
        host.toolbar("save");
        MySpotsActivity caller = picker;
        host.runUntil(caller::isFinishing);
        long created = shadowOf(picker).getResultIntent().getLongExtra("spotId", 0);
        db = LogExtrasDatabase.getInstance(context).openReadableDb();
        assertEquals("New one", db.getSpot(created).getName());
        db.close();
    }

    @Test
    public void aSpotsTextIsSharedAndTheEditorAsksBeforeDiscardingOnlyChanges() {
        host.launch(MySpotsDetailsActivity.class, new Intent(context, MySpotsDetailsActivity.class).putExtra("id", lake));
        host.toolbar("share");
        String shared = ((Intent) host.outside.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Spot: Lake, Town") && shared.contains("Sessions: 1"));

        host.launch(SpotEditActivity.class, new Intent(context, SpotEditActivity.class).putExtra("id", lake));
        SpotEditActivity editor = (SpotEditActivity) host.top();
        // Saving with no changes finishes the editor at once with RESULT_FIRST_USER.
        host.toolbar("save");
        assertTrue(editor.isFinishing());
        assertEquals(android.app.Activity.RESULT_FIRST_USER, shadowOf(editor).getResultCode());

        host.launch(SpotEditActivity.class, new Intent(context, SpotEditActivity.class).putExtra("id", lake));
        editor = (SpotEditActivity) host.top();
        ((android.widget.EditText) editor.findViewById(R.id.spot_edit_fragment_spotDescription)).setText("changed");
        // Going back with an unsaved change keeps the editor open behind a confirmation dialog,
        // and yes then discards the change and finishes.
        editor.onBackPressed();
        assertTrue(!editor.isFinishing());
        host.pressYes();
        assertTrue(editor.isFinishing());
    }

    /**
     * Native graphics mode gives real text measurement, so the ellipsis counts and line starts
     * below reflect actual layout.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onA320dpScreenTheToolbarShowsTheWholeTitleAndBreaksButtonWordsOnlyBetweenWords() {
        for (Class<? extends Activity> screen : Arrays.asList(MyLogsActivity.class, MySpotsActivity.class, MyCommunityExpandableActivity.class)) {
            host.launch(screen);
            host.screenshot(screen.getSimpleName());
            assertEquals(0, ((TextView) host.view(R.id.toolbar_title)).getLayout().getEllipsisCount(0));
            ViewGroup buttons = (ViewGroup) host.view(R.id.toolbar_buttons);
            for (int i = 0; i < buttons.getChildCount(); i++) {
                TextView button = (TextView) buttons.getChildAt(i);
                // For every wrapped line after the first, the character just before it starts must
                // be a space, so no button word is split across lines.
                for (int line = 1; line < button.getLineCount(); line++) {
                    assertEquals(button.getText().toString(), ' ', button.getText().charAt(button.getLayout().getLineStart(line) - 1));
                }
            }
        }
    }
}
