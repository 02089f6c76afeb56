/*
 * Drives the account screens end to end under Robolectric against a local sync server whose URL is
 * handed to the app through the sync.server system property. Each test starts from a fresh
 * AppState and a new server. The test then works the UI through the shared Host: it launches
 * activities, clicks views, settles queued work and polls conditions with runUntil. Results are
 * checked through UserPrefs, the latest dialog or toast, or the server's own records. The
 * registered helper creates and confirms an account over service requests, so the later tests can
 * start from a signed-in user.
 */
package com.lornerex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.cache.UserPrefs;

import com.lornerex.windsurf.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import stubserver.SyncServer;
import testutil.AppState;
import testutil.GeocoderService;
import testutil.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * The application context comes from Robolectric; UserPrefs and the string resources checked
     * in the assertions are read through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Assigned in start after AppState.reset, and assigned again after a device switch, so reads
     * go through the instance that is current at that point.
     */
    private UserPrefs prefs;
    private SyncServer server;

    @Before
    public void start() throws Exception {
        // State is reset before the server starts and the property is set, so no test sees prefs
        // or data left by an earlier one.
        AppState.reset();
        prefs = UserPrefs.getInstance(context);
        server = new SyncServer();
        System.setProperty("sync.server", server.url());
    }

    @After
    public void stop() {
        // The property is cleared before the server stops, so nothing later in the same JVM
        // reaches a closed server.
        System.clearProperty("sync.server");
        server.stop();
    }

    /**
     * Writes into a field of the activity currently on top, so it must be called only once the
     * wanted screen has come up.
     */
    private void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    @Test
    public void theSplashHandsOverToHomeWhoseButtonsOpenTheirScreens() {
        // The splash moves on by itself, so the test polls until Main is on top rather than
        // asserting at once.
        host.launch(SplashActivity.class);
        host.runUntil(() -> host.top() instanceof Main);
        Main main = (Main) host.top();
        // Pairs each home button with the activity it should start while the user is unregistered,
        // where both settings and community lead to registration.
        Object[][] buttons = {{R.id.main_my_logs, MyLogsActivity.class}, {R.id.main_my_spots, MySpotsActivity.class},
                {R.id.main_info, InfoActivity.class}, {R.id.main_my_stats, MyStatsActivity.class},
                {R.id.main_settings, RegistrationActivity.class}, {R.id.main_community, RegistrationActivity.class}};
        for (Object[] button : buttons) {
            main.findViewById((Integer) button[0]).performClick();
            // getNextStartedActivity consumes the recorded intent, so each click is checked
            // against its own intent and not an earlier one.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
        }
        // Once the user is registered, the same two buttons are expected to open the settings
        // screen and the community screen instead of registration.
        prefs.setRegistered(true);
        main.findViewById(R.id.main_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.main_community).performClick();
        assertEquals(MyCommunityExpandableActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSplashLeftBeforeItEndsOpensNoHomeScreen() {
        // The splash goes through its whole lifecycle at once, and 3000 ms of settling then gives
        // any delayed hand-over time to fire; the assertion expects that no activity was started.
        org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        host.settle(3000);
        assertEquals(null, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aNewAccountIsRegisteredThroughTheWizardAndWaitsForItsConfirmation() {
        // The location fix and the single geocoder result are what the location page shows later:
        // Torbole and Italia.
        host.locationFix(45.87, 10.87);
        Address address = new Address(Locale.ITALY);
        address.setLocality("Torbole");
        address.setCountryName("Italia");
        GeocoderService.places.clear();
        GeocoderService.places.add(address);

        host.launch(Main.class);
        host.click(R.id.main_settings);
        host.click(R.id.registration_activity_register);
        host.click(R.id.account_selection_activity_new_account);
        assertTrue(host.top().toString(), host.top() instanceof WizardActivity);
        host.settle();

        ViewPager pager = (ViewPager) host.top().findViewById(R.id.wizard_activity_pager);
        // Pages are chosen by index: 1 holds nick and mood, 3 the place, 4 the credentials and 5
        // the review.
        pager.setCurrentItem(1);
        host.settle();
        type(R.id.wizard_nick, "Ann");
        type(R.id.wizard_mood, "planing");
        pager.setCurrentItem(3);
        host.settle();
        assertEquals("Torbole", host.text(R.id.wizard_city));
        assertEquals("Italia", host.text(R.id.wizard_country));
        pager.setCurrentItem(4);
        host.settle();
        type(R.id.wizard_username, "ann@example.org");
        // With a username and no password, the done button on the review page stays invisible, so
        // the test goes back to page 4 to add the password.
        pager.setCurrentItem(5);
        host.settle();
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.wizard_review_done).getVisibility());
        pager.setCurrentItem(4);
        host.settle();
        type(R.id.wizard_password, "secret");
        pager.setCurrentItem(5);
        host.settle();
        assertEquals("Torbole", host.text(R.id.wizard_review_city));
        host.click(R.id.wizard_review_done);

        // Progress dialogs are skipped so that the wait ends on the result dialog and not on the
        // one shown while the request runs.
        host.runUntil(() -> ShadowAlertDialog.getLatestDialog() != null && !(ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        host.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        host.settle();
        assertTrue(host.top() instanceof Main);
        assertEquals("Ann", prefs.getNickname());

        // The account is not yet confirmed, so a refresh leads to the pending screen.
        host.click(R.id.main_refresh_btn);
        host.runUntil(() -> host.top() instanceof RegistrationPendingActivity);
        host.click(R.id.registration_pending_activity_resend);
        android.app.Dialog email = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        email.findViewById(R.id.confirm_email_dialog_ok).performClick();
        // The first mail came with the registration and the second with the resend, which makes
        // two.
        host.runUntil(() -> server.mailsSentTo("ann@example.org") == 2);

        // Only after the server marks the address as confirmed does a refresh from the home screen
        // make the user registered.
        server.confirm("ann@example.org");
        host.launch(Main.class);
        host.click(R.id.main_refresh_btn);
        host.runUntil(() -> prefs.isRegistered());
    }

    /**
     * Registers and confirms Ann's account through service requests instead of the wizard, then
     * syncs, which must leave the prefs registered.
     */
    private void registered() {
        prefs.setUsername("ann@example.org");
        prefs.setPassword("secret");
        prefs.setNickname("Ann");
        host.request(new com.lornerex.service.ServiceRequest(com.lornerex.service.ServiceRequest.RequestType.REGISTER));
        server.confirm("ann@example.org");
        host.request(new com.lornerex.service.ServiceRequest(com.lornerex.service.ServiceRequest.RequestType.SYNC));
        assertTrue(prefs.isRegistered());
        // The slow-sync flag is left true once registration is done; the photo sync test clears it
        // and waits for it to come back.
        prefs.setSlowSyncNeeded(true);
    }

    private void whenDialogShows() {
        // The dialog must be non-progress and already showing, so a dialog that was built but not
        // yet shown does not end the wait.
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void anExistingAccountLogsInOnANewDeviceAndGetsAPasswordReminder() {
        registered();
        // The account stays on the server while the local state is replaced, as happens on a new
        // device.
        AppState.newDevice();
        prefs = UserPrefs.getInstance(context);
        host.launch(Main.class);
        host.click(R.id.main_settings);
        host.click(R.id.registration_activity_register);
        host.click(R.id.account_selection_activity_existing_account);
        assertTrue(host.top() instanceof FirstLoginActivity);
        type(R.id.first_login_activity_username, "ann@example.org");
        host.click(R.id.first_login_activity_sendPassword);
        host.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Two mails reach the address: the registration mail and the password reminder sent after
        // the positive button is pressed.
        host.runUntil(() -> server.mailsSentTo("ann@example.org") == 2);

        type(R.id.first_login_activity_password, "secret");
        host.click(R.id.first_login_activity_login);
        host.runUntil(() -> host.top() instanceof Main);
        assertTrue(prefs.isRegistered());
        assertEquals("Ann", prefs.getNickname());
    }

    @Test
    public void aManualSyncUpdatesTheLastSyncTextAndTheAutoSyncFollowsTheSetting() {
        registered();
        // With a last-sync time of 0 the home screen shows "never".
        prefs.setLastSync(0);
        prefs.setCheckForUpdate(SettingsActivity.UpdateInterval.MANUALLY);
        host.launch(Main.class);
        host.settle();
        assertEquals("never", host.text(R.id.main_last_sync));

        host.view(R.id.main_refresh_btn).performClick();
        // The result reaches the screen even when it comes while the screen is paused.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.top());
        host.runUntil(() -> host.text(R.id.main_last_sync).endsWith("ago"));

        prefs.setLastSync(0);
        // After the pause test, DAILY with last sync at 0 makes a plain launch of Main sync by
        // itself, which the positive last-sync time shows.
        prefs.setCheckForUpdate(SettingsActivity.UpdateInterval.DAILY);
        host.launch(Main.class);
        host.runUntil(() -> prefs.getLastSync() > 0);
    }

    private void chooseOnWheel(int buttonId, int item) {
        host.click(buttonId);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((com.rallevex.customwidgetslibrary.WheelView) dialog.findViewById(R.id.dialog_wheel_wheelView)).setCurrentItem(item);
        dialog.findViewById(R.id.dialog_wheel_setButton).performClick();
    }

    @Test
    public void settingsSaveTheProfileAndTheChoicesAndANewAvatar() throws Exception {
        registered();
        host.launch(SettingsActivity.class);
        type(R.id.settings_mood, "windy");
        type(R.id.settings_city, "Riva");
        type(R.id.settings_country, "Italy");
        // The prefs are read straight after typing, with no save button pressed, so each field
        // writes to UserPrefs as it changes.
        assertEquals("windy", prefs.getMood());
        assertEquals("Riva", prefs.getUserCity());
        assertEquals("Italy", prefs.getUserCountry());

        // Wheel indexes map to the values asserted below: update item 1 is AT_LAUNCH, map item 2
        // is TERRAIN and speed item 2 is metres per second.
        chooseOnWheel(R.id.settings_check_for_update_button, 1);
        chooseOnWheel(R.id.settings_map_type_button, 2);
        chooseOnWheel(R.id.settings_speed_units_button, 2);
        assertEquals(SettingsActivity.UpdateInterval.AT_LAUNCH, prefs.getCheckForUpdate());
        assertEquals(SettingsActivity.MapType.TERRAIN, prefs.getMapType());
        assertEquals(com.lornerex.data.conditions.WindSpeed.SpeedUnit.MeterPs, prefs.getSpeedUnits());
        assertEquals("Metres per second", host.text(R.id.settings_speed_units_value));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        java.io.File picture = new java.io.File(context.getFilesDir(), "me.png");
        // A 300 by 200 solid blue picture is written to a file and sent back as the result of the
        // pick intent.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        host.click(R.id.settings_avatar);
        assertEquals(android.content.Intent.ACTION_PICK, host.pending.intent.getAction());
        host.answer(android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        host.runUntil(() -> host.top() instanceof SettingsActivity);
        android.graphics.Bitmap avatar = prefs.loadAvatar();
        // The stored avatar is square even though the source was 300 by 200, and its pixels keep
        // the source colour.
        assertEquals(avatar.getWidth(), avatar.getHeight());
        assertEquals(android.graphics.Color.BLUE, avatar.getPixel(10, 10));
        assertTrue(prefs.isSyncPending());
    }

    @Test
    public void thePasswordIsChangedWhenRetypedAlikeAndTheAccountIsDeleted() {
        registered();
        host.launch(SettingsActivity.class);
        host.click(R.id.settings_changePassword);
        type(R.id.change_password_activity_currentPwd, "secret");
        type(R.id.change_password_activity_newPwd, "better");
        // "butter" does not match "better", so the first done click only shows the mismatch toast
        // and the password stays unchanged.
        type(R.id.change_password_activity_retypePwd, "butter");
        host.click(R.id.change_password_activity_done);
        assertEquals(context.getString(R.string.password_not_matching), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(R.id.change_password_activity_retypePwd, "better");
        host.click(R.id.change_password_activity_done);
        host.runUntil(() -> host.top() instanceof SettingsActivity);
        assertEquals("better", prefs.getPassword());
        // A sync still gives a "result" after the change, which shows the server accepted the new
        // password.
        assertEquals("result", host.request(new com.lornerex.service.ServiceRequest(com.lornerex.service.ServiceRequest.RequestType.SYNC)).kind);

        host.click(R.id.settings_deleteUser);
        host.click(R.id.delete_user_delete);
        host.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The wait ends on the user-deleted toast; after it the prefs must no longer report the
        // user as registered.
        host.runUntil(() -> context.getString(R.string.user_deleted).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(!prefs.isRegistered());
    }

    @Test
    public void infoShowsTheVersionAndAsksForTheEulaUntilAccepted() {
        InfoActivity info = host.launch(InfoActivity.class);
        // The regex keeps the first digits-dot-digits group from the version text, so any words
        // around it are ignored.
        assertEquals("1.0", host.text(R.id.info_version).replaceAll(".*?(\\d+\\.\\d+).*", "$1"));
        whenDialogShows();
        // Declining the EULA closes the screen and leaves the info-read flag false, so the next
        // launch asks again.
        host.pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(info.isFinishing());
        assertTrue(!prefs.isInfoRead());

        host.launch(InfoActivity.class);
        whenDialogShows();
        host.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.isInfoRead());
        assertTrue(!host.top().isFinishing());
    }

    @Test
    public void thePhotoSyncScreenRunsTheSlowSync() {
        registered();
        host.launch(PhotoSyncActivity.class);
        long before = prefs.getLastSync();
        // The flag is cleared before the click, so seeing it become true again shows that the slow
        // sync ran.
        prefs.setSlowSyncNeeded(false);
        host.click(R.id.photo_sync_activity_sync);
        host.runUntil(() -> prefs.isSlowSyncNeeded());
        assertTrue(prefs.getLastSync() >= before);
    }
}
