package com.lornerex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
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

    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private UserPrefs prefs;
    private SyncServer server;

    @Before
    public void start() throws Exception {
        AppState.reset();
        prefs = UserPrefs.getInstance(context);
        server = new SyncServer();
        System.setProperty("sync.server", server.url());
    }

    @After
    public void stop() {
        System.clearProperty("sync.server");
        server.stop();
    }

    private void click(int id) {
        host.top().findViewById(id).performClick();
        host.settle();
    }

    private void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private static void pressDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
    }

    @Test
    public void theSplashHandsOverToHomeWhoseButtonsOpenTheirScreens() {
        host.launch(SplashActivity.class);
        host.runUntil(() -> host.top() instanceof Main);
        Main main = (Main) host.top();
        Object[][] buttons = {{R.id.main_my_logs, MyLogsActivity.class}, {R.id.main_my_spots, MySpotsActivity.class},
                {R.id.main_info, InfoActivity.class}, {R.id.main_my_stats, MyStatsActivity.class},
                {R.id.main_settings, RegistrationActivity.class}, {R.id.main_community, RegistrationActivity.class}};
        for (Object[] button : buttons) {
            main.findViewById((Integer) button[0]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
        }
        prefs.setRegistered(true);
        main.findViewById(R.id.main_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.main_community).performClick();
        assertEquals(MyCommunityExpandableActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewAccountIsRegisteredThroughTheWizardAndWaitsForItsConfirmation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.87);
        fix.setLongitude(10.87);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Address address = new Address(Locale.ITALY);
        address.setLocality("Torbole");
        address.setCountryName("Italia");
        GeocoderService.places.clear();
        GeocoderService.places.add(address);

        host.launch(Main.class);
        click(R.id.main_settings);
        click(R.id.registration_activity_register);
        click(R.id.account_selection_activity_new_account);
        assertTrue(host.top().toString(), host.top() instanceof WizardActivity);
        host.settle();

        ViewPager pager = (ViewPager) host.top().findViewById(R.id.wizard_activity_pager);
        pager.setCurrentItem(1);
        host.settle();
        type(R.id.wizard_nick, "Ann");
        type(R.id.wizard_mood, "planing");
        pager.setCurrentItem(3);
        host.settle();
        assertEquals("Torbole", text(R.id.wizard_city));
        assertEquals("Italia", text(R.id.wizard_country));
        pager.setCurrentItem(4);
        host.settle();
        type(R.id.wizard_username, "ann@example.org");
        pager.setCurrentItem(5);
        host.settle();
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.wizard_review_done).getVisibility());
        pager.setCurrentItem(4);
        host.settle();
        type(R.id.wizard_password, "secret");
        pager.setCurrentItem(5);
        host.settle();
        assertEquals("Torbole", text(R.id.wizard_review_city));
        click(R.id.wizard_review_done);

        host.runUntil(() -> ShadowAlertDialog.getLatestDialog() != null && !(ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        host.settle();
        assertTrue(host.top() instanceof Main);
        assertEquals("Ann", prefs.getNickname());

        click(R.id.main_refresh_btn);
        host.runUntil(() -> host.top() instanceof RegistrationPendingActivity);
        click(R.id.registration_pending_activity_resend);
        android.app.Dialog email = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        email.findViewById(R.id.confirm_email_dialog_ok).performClick();
        host.runUntil(() -> server.mailsSentTo("ann@example.org") == 2);

        server.confirm("ann@example.org");
        host.launch(Main.class);
        click(R.id.main_refresh_btn);
        host.runUntil(() -> prefs.isRegistered());
    }
}


