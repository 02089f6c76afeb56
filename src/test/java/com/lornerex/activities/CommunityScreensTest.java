/*
 * Checks the community screens with two accounts sharing one sync server. In setup, Bob registers
 * on one device with a red avatar, two spots and logs (one log carrying a yellow photo), syncs and
 * submits his photos. Ann then registers on a fresh device with a blue avatar and a nearby spot of
 * her own. The tests open the community map and spot list as Ann. They read adapters and pager
 * pages directly, and they switch devices again to check that Ann's edits and photos reach the
 * server. Service requests go through Host, and database access opens and closes LogExtrasDatabase
 * around each read or write.
 */
package com.lornerex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.cache.StorageTest;
import app.cache.UserPrefs;
import app.storage.db.LogExtrasDatabase;

import com.lornerex.data.LogEntry;
import com.lornerex.data.PhotoLog;
import com.lornerex.data.Spot;
import com.lornerex.service.ServiceRequest;
import com.lornerex.windsurf.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.SyncServer;
import testutil.AppState;
import testutil.Host;

@RunWith(RobolectricTestRunner.class)
public class CommunityScreensTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86400000, used to backdate logs.
     */
    private static final long DAY = 86400000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private SyncServer server;

    @Before
    public void twoAccounts() throws Exception {
        AppState.reset();
        server = new SyncServer();
        System.setProperty("sync.server", server.url());
        account("bob@example.org", "Bob", Color.RED);
        long torbole = addSpot("Torbole", 45.87, 10.87);
        // Bob's Torbole log is two days old and carries a yellow 40 by 30 photo; the "Old place"
        // log is 700 days old, far older than the others.
        long log = addLog(torbole, System.currentTimeMillis() - 2 * DAY, picture(Color.YELLOW));
        addLog(addSpot("Old place", 46.5, 11.5), System.currentTimeMillis() - 700 * DAY, null);
        assertEquals("result", sync().kind);
        // Photos are submitted after the sync, so the server already knows the log the photo
        // belongs to.
        assertEquals("result", host.request(new ServiceRequest(ServiceRequest.RequestType.SUBMIT_PHOTOS)).kind);

        AppState.newDevice();
        account("ann@example.org", "Ann", Color.BLUE);
        // Ann's spot has the same coordinates as Bob's Torbole, so both are expected to show up
        // under that community spot.
        addLog(addSpot("My Torbole", 45.87, 10.87), System.currentTimeMillis() - DAY, null);
        assertEquals("result", sync().kind);
    }

    @After
    public void stopServer() {
        System.clearProperty("sync.server");
        server.stop();
    }

    private Host.Result sync() {
        // Each sync goes through FIFO_SEQUENTIAL, and callers compare the returned kind with
        // "result".
        return host.request(new ServiceRequest(ServiceRequest.RequestType.SYNC, ServiceRequest.ExecutionOrder.FIFO_SEQUENTIAL));
    }

    /**
     * Sets the credentials and a 16 by 16 avatar of one colour, registers, confirms the address on
     * the server and syncs.
     */
    private void account(String user, String nick, int avatarColor) {
        UserPrefs prefs = UserPrefs.getInstance(context);
        prefs.setUsername(user);
        prefs.setPassword("secret");
        prefs.setNickname(nick);
        Bitmap avatar = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(avatarColor);
        prefs.saveAvatar(avatar);
        host.request(new ServiceRequest(ServiceRequest.RequestType.REGISTER));
        server.confirm(user);
        assertEquals("result", sync().kind);
        prefs.setSlowSyncNeeded(true);
    }

    /**
     * Opens the database only for this write and closes it before returning the new spot's id.
     */
    private long addSpot(String name, double lat, double lon) {
        LogExtrasDatabase db = LogExtrasDatabase.getInstance(context).openWritableDb();
        Spot spot = StorageTest.spot(name, lat);
        spot.setLongitude(lon);
        long id = db.addSpot(spot);
        db.close();
        return id;
    }

    private long addLog(long spot, long millis, File photo) {
        LogExtrasDatabase db = LogExtrasDatabase.getInstance(context).openWritableDb();
        // The spot is read back by id so that the log refers to the stored spot.
        LogEntry log = StorageTest.log(db.getSpot(spot), millis, 3);
        if (photo != null) {
            PhotoLog picture = new PhotoLog();
            // The URI is built from the plain absolute path, not a file: URI.
            picture.setUri(Uri.parse(photo.getAbsolutePath()));
            log.getPhotoLogs().add(picture);
        }
        long id = db.insertLog(log);
        db.close();
        return id;
    }

    private File picture(int color) throws Exception {
        // The file name includes the colour value, so each colour gets its own file and a second
        // call with the same colour overwrites the first.
        File file = new File(context.getFilesDir(), "photo" + color + ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Valid only while MyCommunityExpandableActivity is on top, because it casts the top activity
     * and looks up the map fragment in it.
     */
    private MyCommunityMapFragment map() {
        return (MyCommunityMapFragment) ((MyCommunityExpandableActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.my_community_activity_map_fragment);
    }

    @Test
    public void theCommunityMapShowsEveryonesSpotsAfterARefreshAndNarrowsThemByAge() {
        host.locationFix(45.87, 10.87);
        host.launch(MyCommunityExpandableActivity.class);
        // Nothing is fetched before the refresh, so the map starts with no spots.
        assertEquals(0, map().getSpots().size());
        host.toolbar("refresh");
        // Three spots are expected: Bob's two and Ann's one.
        host.runUntil(() -> host.top() instanceof MyCommunityExpandableActivity && map().getSpots().size() == 3);
        host.settle();
        // The map is centred on the fix, where the three spots show as one cluster marker.
        View mapView = host.top().findViewById(R.id.spotmap_fragment_mapView);
        long now = android.os.SystemClock.uptimeMillis();
        // A single ACTION_UP at the middle of the map view stands for a tap on the cluster.
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0));
        assertEquals("3 " + context.getString(R.string.spots), ShadowToast.getTextOfLatestToast());
        assertTrue(((TextView) host.top().findViewById(R.id.my_community_activity_lastUpdate)).getText().toString().endsWith("ago"));

        host.toolbar("filter off");
        android.app.Dialog wheel = ShadowDialog.getLatestDialog();
        ((com.rallevex.customwidgetslibrary.WheelView) wheel.findViewById(R.id.dialog_wheel_wheelView)).setCurrentItem(3);
        wheel.findViewById(R.id.dialog_wheel_setButton).performClick();
        host.settle();
        // Two of the three spots remain after wheel item 3 is chosen, which matches dropping the
        // spot whose only log is 700 days old.
        assertEquals(2, map().getSpots().size());
    }

    private ExpandableListAdapter openSpot() {
        // Builds the spot the list screen is opened with, at the shared Torbole coordinates and
        // with id 1.
        Spot torbole = new Spot(45.87, 10.87);
        torbole.setAddress("Torbole");
        torbole.setId(1);
        host.launch(MyCommunityExpandableListActivity.class, new Intent(context, MyCommunityExpandableListActivity.class).putExtra("spot", torbole));
        ExpandableListView list = (ExpandableListView) host.top().findViewById(R.id.my_community_expandable_list_fragment_list);
        // The adapter is set only after loading, so the test polls for it before returning.
        host.runUntil(() -> list.getExpandableListAdapter() != null);
        return list.getExpandableListAdapter();
    }

    private static View child(ExpandableListAdapter adapter, int group, int child) {
        // The view is built without a view to recycle, and a FrameLayout is passed as the parent
        // so the inflated row gets layout parameters.
        return adapter.getChildView(group, child, false, null, new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aCommunitySpotShowsItsReviewsPhotosAndLogsAndTheOwnReviewIsEdited() {
        ExpandableListAdapter adapter = openSpot();
        // Group 0 holds the two reviews (Bob's and Ann's), group 1 the single photo batch and
        // group 2 the two logs.
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals(2, adapter.getChildrenCount(2));

        View own = null;
        for (int i = 0; i < 2; i++) {
            View review = child(adapter, 0, i);
            boolean ann = ((TextView) review.findViewById(R.id.community_spot_review_name)).getText().toString().equals("Ann");
            if (ann) {
                own = review;
            }
            // Only the user's own review can be edited.
            assertEquals(ann ? View.VISIBLE : View.GONE, review.findViewById(R.id.community_spot_review_edit_btn).getVisibility());
        }
        // Ann's review shows the name of her own spot, not the community spot's address.
        assertEquals("My Torbole", ((TextView) own.findViewById(R.id.community_spot_review_spot_name)).getText().toString());
        Host.nextSecond();
        ((ToggleButton) own.findViewById(R.id.community_spot_review_edit_btn)).setChecked(true);
        ((EditText) own.findViewById(R.id.community_spot_review_edit_review)).setText("best in the morning");
        ((ToggleButton) own.findViewById(R.id.community_spot_review_edit_btn)).setChecked(false);
        host.settle();
        // The change is saved and a sync follows; the database is read once it is done.
        host.settle(3000);
        // The notes of the first local spot must hold the edited review text.
        LogExtrasDatabase local = LogExtrasDatabase.getInstance(context).openReadableDb();
        assertEquals("best in the morning", ((Spot) local.getSpots().get(0)).getNotes());
        local.close();

        View session = child(adapter, 2, 0);
        ImageView avatar = (ImageView) session.findViewById(R.id.community_row_avatar);
        host.runUntil(() -> avatar.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        int color = ((android.graphics.drawable.BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(2, 2);
        // The order of the log rows is not fixed here, so the first row's avatar may be Bob's red
        // one or Ann's blue one.
        assertTrue(color == Color.RED || color == Color.BLUE);

        View photos = child(adapter, 1, 0);
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) photos.findViewById(R.id.community_photo_pager);
        ((FrameLayout) host.top().findViewById(R.id.my_community_list_fragment_container)).addView(photos);
        host.settle();
        ImageView photo = (ImageView) pager.getChildAt(0).findViewById(R.id.photo_holder_photo);
        // The loaded bitmap is kept in the view's tag, and its pixels must match Bob's yellow
        // photo.
        host.runUntil(() -> photo.getTag() instanceof Bitmap);
        assertEquals(Color.YELLOW, ((Bitmap) photo.getTag()).getPixel(5, 5));
        // Clicking the photo opens a dialog with a zoomable view, which must also get a bitmap
        // drawable.
        photo.performClick();
        host.settle();
        com.lornerex.widgets.ZoomableImageView zoomed = (com.lornerex.widgets.ZoomableImageView) ShadowDialog.getLatestDialog().findViewById(R.id.floating_image_view);
        host.runUntil(() -> zoomed.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        // On a fresh device, signing in as Ann and syncing must bring the edited review back from
        // the server.
        AppState.newDevice();
        UserPrefs.getInstance(context).setUsername("ann@example.org");
        UserPrefs.getInstance(context).setPassword("secret");
        assertEquals("result", sync().kind);
        LogExtrasDatabase db = LogExtrasDatabase.getInstance(context).openReadableDb();
        assertEquals("best in the morning", ((Spot) db.getSpots().get(0)).getNotes());
        db.close();
    }

    @Test
    public void navigatingToASpotOpensTheMapsAppOrSaysItIsMissing() {
        openSpot();
        host.toolbar("navigate to");
        // No activity is registered for the maps package, so the first tap only shows the
        // not-installed toast.
        assertEquals(context.getString(R.string.error_gmaps_not_installed), ShadowToast.getTextOfLatestToast());

        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")).setPackage("com.google.android.apps.maps");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.google.android.apps.maps";
        info.activityInfo.name = "MapsActivity";
        // Registers a resolver for the exact geo intent of the Torbole coordinates, so the second
        // tap can leave the app.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, com.lornerex.utilities.MapLinks.geoUri(45.87, 10.87, "")).setPackage("com.google.android.apps.maps"), info);
        host.toolbar("navigate to");
        assertNotNull(host.outside);
        // host.outside records the intent sent outside the app; its geo URI must start with the
        // spot's latitude.
        assertTrue(host.outside.getData().toString().startsWith("geo:45.87"));
    }

    /**
     * Returns the HTTP status code of a plain request to the given URL, which the test uses to see
     * whether a photo exists on the server.
     */
    private static int status(String url) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    private void addPhotoInEditor(long logId, File photo) {
        host.launch(LogEditActivity.class, new Intent(context, LogEditActivity.class).putExtra("id", logId));
        androidx.viewpager.widget.ViewPager gallery = (androidx.viewpager.widget.ViewPager) host.top().findViewById(R.id.log_edit_gallery_item);
        // Moves to the last gallery page, then clicks whichever loaded page uses CENTER scaling,
        // which opens the picker; the picker is answered with the given photo.
        gallery.setCurrentItem(gallery.getAdapter().getCount() - 1);
        host.settle();
        for (int i = 0; i < gallery.getChildCount(); i++) {
            ImageView page = (ImageView) gallery.getChildAt(i).findViewById(R.id.photo_holder_photo);
            if (page.getScaleType() == ImageView.ScaleType.CENTER) {
                page.performClick();
            }
        }
        host.settle();
        host.answer(android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        host.toolbar("save");
        host.settle();
    }

    @Test
    public void aPhotoIsUploadedAfterTheNextSyncSeenByOthersAndDeletedOnTheServerWhenRemoved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LogExtrasDatabase db = LogExtrasDatabase.getInstance(context).openReadableDb();
        // The first stored log is taken as the target; the asserts below expect Ann's log.
        long logId = ((LogEntry) db.getLogs().get(0)).getId();
        db.close();
        addPhotoInEditor(logId, picture(Color.GREEN));
        addPhotoInEditor(logId, picture(Color.CYAN));

        host.launch(Main.class);
        host.top().findViewById(R.id.main_refresh_btn).performClick();
        // The uploads follow the sync's result; the database is read once they are done.
        host.settle(3000);
        db = LogExtrasDatabase.getInstance(context).openReadableDb();
        // Index 1 is the second photo added, the cyan one; its server path must give 200 once the
        // uploads finish.
        String removed = db.getLog(logId).getPhotoLogs().get(1).getPath();
        db.close();
        assertEquals(200, status(server.url() + "/" + removed));

        host.launch(LogEditActivity.class, new Intent(context, LogEditActivity.class).putExtra("id", logId));
        androidx.viewpager.widget.ViewPager gallery = (androidx.viewpager.widget.ViewPager) host.top().findViewById(R.id.log_edit_gallery_item);
        gallery.setCurrentItem(1);
        host.settle();
        ((LogEditActivity) host.top()).onDeleteClick(1);
        host.toolbar("save");
        host.launch(Main.class);
        host.top().findViewById(R.id.main_refresh_btn).performClick();
        host.runUntil(() -> {
            try {
                return status(server.url() + "/" + removed) == 404;
            } catch (Exception e) {
                return false;
            }
        });

        AppState.newDevice();
        UserPrefs.getInstance(context).setUsername("bob@example.org");
        UserPrefs.getInstance(context).setPassword("secret");
        assertEquals("result", sync().kind);
        ExpandableListAdapter adapter = openSpot();
        com.lornerex.data.PhotoLogBatch batch = (com.lornerex.data.PhotoLogBatch) adapter.getChild(1, 0);
        // Bob sees two photos in the batch: his own yellow one and Ann's green one, since the cyan
        // one was deleted.
        assertEquals(2, batch.getPhotoLogs().size());
        View photos = child(adapter, 1, 0);
        ((FrameLayout) host.top().findViewById(R.id.my_community_list_fragment_container)).addView(photos);
        host.settle();
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) photos.findViewById(R.id.community_photo_pager);
        boolean annsPhoto = false;
        // Both pager pages are visited and checked until one of them shows green, which proves
        // Ann's photo reached Bob.
        for (int page = 0; page < 2; page++) {
            pager.setCurrentItem(page);
            host.settle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                ImageView view = (ImageView) pager.getChildAt(i).findViewById(R.id.photo_holder_photo);
                host.runUntil(() -> view.getTag() instanceof Bitmap);
                annsPhoto |= ((Bitmap) view.getTag()).getPixel(5, 5) == Color.GREEN;
            }
        }
        assertTrue(annsPhoto);
    }
}
