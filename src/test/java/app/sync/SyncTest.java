/*
 * Runs whole account and sync flows against the stub SyncServer, which each test starts fresh and
 * reaches through the sync.server system property. Host sends one ServiceRequest and returns its
 * outcome. A kind of result means success, while server refusals carry a ResponseException whose
 * ResponseCode the code helper reads. signUp is the usual setup: set the credentials and a
 * nickname, register, have the server confirm, then sync once. Between phases a test calls
 * AppState.newDevice and logs in again, and the next sync must bring back what was sent before.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import app.cache.SplashCache;
import app.cache.StorageTest;
import app.cache.UserPrefs;
import app.storage.db.LogExtrasDatabase;
import app.sync.error.ResponseException;

import com.lornerex.data.LogEntry;
import com.lornerex.data.Spot;
import com.lornerex.service.ServiceRequest;
import com.lornerex.service.ServiceRequest.ExecutionOrder;
import com.lornerex.service.ServiceRequest.RequestType;
import com.lornerex.utilities.RsaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SyncServer;
import testutil.AppState;
import testutil.Host;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private SyncServer server;

    @Before
    public void startServer() throws Exception {
        AppState.reset();
        server = new SyncServer();
        System.setProperty("sync.server", server.url());
    }

    @After
    public void stopServer() {
        // Clears the property before stopping, so no later test reaches a closed server through
        // it.
        System.clearProperty("sync.server");
        server.stop();
    }

    private Host.Result sync() {
        return host.request(new ServiceRequest(RequestType.SYNC, ExecutionOrder.FIFO_SEQUENTIAL));
    }

    /**
     * Only stores the credentials; nothing is sent until a request runs.
     */
    private void logIn(String user, String password) {
        UserPrefs prefs = UserPrefs.getInstance(context);
        prefs.setUsername(user);
        prefs.setPassword(password);
    }

    private void signUp(String user, String password) {
        logIn(user, password);
        UserPrefs.getInstance(context).setNickname("Ann");
        // Registering succeeds before confirmation, but a sync would then answer
        // SYNC_REGISTRATION_PENDING, so confirm comes first.
        assertEquals("result", host.request(new ServiceRequest(RequestType.REGISTER, ExecutionOrder.FIFO_SEQUENTIAL)).kind);
        server.confirm(user);
        assertEquals("result", sync().kind);
    }

    /**
     * Only for failures that carry a ResponseException; any other error type makes the cast throw
     * ClassCastException.
     */
    private static ResponseCode code(Host.Result result) {
        return ((ResponseException) result.error).getResponse();
    }

    @Test
    public void aNewAccountSyncsOnceItsRegistrationIsConfirmed() {
        logIn("ann@example.org", "secret");
        assertEquals("result", host.request(new ServiceRequest(RequestType.REGISTER, ExecutionOrder.FIFO_SEQUENTIAL)).kind);
        // A second register before confirmation still succeeds, and the server counts two mails.
        assertEquals("result", host.request(new ServiceRequest(RequestType.REGISTER, ExecutionOrder.FIFO_SEQUENTIAL)).kind);
        assertEquals(2, server.mailsSentTo("ann@example.org"));

        Host.Result pending = sync();
        assertEquals("data", pending.kind);
        assertEquals(ResponseCode.SYNC_REGISTRATION_PENDING, code(pending));

        server.confirm("ann@example.org");
        assertEquals("result", sync().kind);
        assertTrue(UserPrefs.getInstance(context).isRegistered());
        // Once the account is confirmed, registering again is refused with REGISTER_USER_EXIST.
        Host.Result again = host.request(new ServiceRequest(RequestType.REGISTER, ExecutionOrder.FIFO_SEQUENTIAL));
        assertEquals(ResponseCode.REGISTER_USER_EXIST, code(again));
        assertTrue(UserPrefs.getInstance(context).getLastSync() > 0);
    }

    @Test
    public void spotsAndLogsTravelBetweenTwoDevicesWithTheirEditsAndDeletions() {
        signUp("ann@example.org", "secret");
        LogExtrasDatabase db = LogExtrasDatabase.getInstance(context).openWritableDb();
        long lake = db.addSpot(StorageTest.spot("Lake", 45));
        long sea = db.addSpot(StorageTest.spot("Sea", 44));
        db.insertLog(StorageTest.log(db.getSpot(lake), 1700000000000L, 3));
        db.close();
        assertEquals("result", sync().kind);

        // After newDevice the test logs in again, and the first sync must bring back both spots
        // and the log.
        AppState.newDevice();
        logIn("ann@example.org", "secret");
        assertEquals("result", sync().kind);
        db = LogExtrasDatabase.getInstance(context).openWritableDb();
        assertEquals(2, db.countSpots());
        long logId = ((LogEntry) db.getLogs().get(0)).getId();
        // Moves on a second before editing, so the edit's stamp is not the one the log arrived
        // with.
        Host.nextSecond();
        LogEntry log = db.getLog(logId);
        assertEquals("Lake", log.getSpot().getName());
        assertEquals("Freeride", ((com.lornerex.data.conditions.Conditions) log.getDescription()).getBoard().getName());
        log.setComment("edited on the second device");
        db.editLog(logId, log);
        // The getSpots order is not fixed here, so Sea is picked by name.
        Spot seaHere = (Spot) (((Spot) db.getSpots().get(0)).getName().equals("Sea") ? db.getSpots().get(0) : db.getSpots().get(1));
        db.removeSpot(seaHere.getId());
        db.close();
        assertEquals("result", sync().kind);

        AppState.newDevice();
        logIn("ann@example.org", "secret");
        assertEquals("result", sync().kind);
        db = LogExtrasDatabase.getInstance(context).openReadableDb();
        // The third sync sees the second phase's changes: one spot left, the edited comment, and
        // the nickname set at signUp.
        assertEquals(1, db.countSpots());
        assertEquals("edited on the second device", ((LogEntry) db.getLogs().get(0)).getComment().getText());
        assertEquals("Ann", UserPrefs.getInstance(context).getNickname());
        db.close();
    }

    @Test
    public void aSlowSyncFetchesEveryLogAgain() {
        signUp("ann@example.org", "secret");
        LogExtrasDatabase db = LogExtrasDatabase.getInstance(context).openWritableDb();
        db.insertLog(StorageTest.log(db.getSpot(db.addSpot(StorageTest.spot("Lake", 45))), 1700000000000L, 3));
        db.insertLog(StorageTest.log(db.getSpot(db.addSpot(StorageTest.spot("Sea", 44))), 1700000000000L, 4));
        db.close();
        assertEquals("result", sync().kind);

        // A slow sync must neither duplicate the two logs nor leave anything pending since the
        // last sync time.
        assertEquals("result", host.request(new ServiceRequest(RequestType.SLOW_SYNC, ExecutionOrder.FIFO_SEQUENTIAL)).kind);

        db = LogExtrasDatabase.getInstance(context).openReadableDb();
        assertEquals(2, db.getLogs().size());
        assertTrue(db.getLogChanges(UserPrefs.getInstance(context).getLastSync()).isEmpty());
        db.close();
    }

    @Test
    public void theNewPasswordSignsTheNextSyncAndAWrongOldOneIsRefused() throws Exception {
        signUp("ann@example.org", "secret");
        Bundle extras = new Bundle();
        // The new password is sent RSA-encrypted with the bundled public key, while the old one is
        // sent as plain text.
        extras.putString("com.example.logger.newPassword",
                RsaUtils.encrypt("better", RsaUtils.loadPublicKey(context, "logger_public_key.pem")));
        extras.putString("com.example.logger.oldPassword", "wrong");
        Host.Result refused = host.request(new ServiceRequest(RequestType.CHANGE_PASSWORD, extras, ExecutionOrder.FIFO_SEQUENTIAL));
        assertEquals(ResponseCode.COMMON_INVALID_PASSWORD, code(refused));

        extras.putString("com.example.logger.oldPassword", "secret");
        assertEquals("result", host.request(new ServiceRequest(RequestType.CHANGE_PASSWORD, extras, ExecutionOrder.FIFO_SEQUENTIAL)).kind);
        // The change does not update the stored password, so the next sync still signs with the
        // old one and is refused until setPassword stores the new one.
        assertEquals(ResponseCode.COMMON_INVALID_PASSWORD, code(sync()));
        UserPrefs.getInstance(context).setPassword("better");
        assertEquals("result", sync().kind);
    }

    @Test
    public void thePasswordIsResent() {
        signUp("ann@example.org", "secret");
        int mails = server.mailsSentTo("ann@example.org");
        // Resending adds one mail to the count signUp left.
        assertEquals("result", host.request(new ServiceRequest(RequestType.RESEND_PASSWORD)).kind);
        assertEquals(mails + 1, server.mailsSentTo("ann@example.org"));
    }

    @Test
    public void aDeletedAccountIsToldItIsGone() {
        signUp("ann@example.org", "secret");
        assertEquals("result", host.request(new ServiceRequest(RequestType.UNREGISTER, ExecutionOrder.FIFO_SEQUENTIAL)).kind);
        // Unregistering clears the registered flag, and the server then answers a sync with
        // COMMON_USER_DELETED.
        assertFalse(UserPrefs.getInstance(context).isRegistered());
        assertEquals(ResponseCode.COMMON_USER_DELETED, code(sync()));
    }

    @Test
    public void theSplashRequestStoresTheClockDriftAndTheNewerSplash() {
        // Seeds a drift of 999 so the later check shows the request overwrote it; the same 999
        // default also fails that check if the key is missing.
        context.getSharedPreferences("private", 0).edit().putLong("timeDrift", 999).commit();
        Bundle extras = new Bundle();
        extras.putInt("com.example.logger.screenWidth", 480);
        extras.putInt("com.example.logger.screenHeight", 800);
        // The key name is used as it stands; a last update of 0 leaves the server's splash newer,
        // so it is stored.
        extras.putLong("com.example.logger.splasLastUpdate", 0);
        assertEquals("result", host.request(new ServiceRequest(RequestType.GET_SPLASH_SCREEN, extras, ExecutionOrder.FIFO_SEQUENTIAL)).kind);

        // The stored drift must stay under 5 in either direction.
        assertTrue(Math.abs(context.getSharedPreferences("private", 0).getLong("timeDrift", 999)) < 5);
        assertNotNull(new SplashCache(context).getSplash());
        assertTrue(UserPrefs.getInstance(context).getSplashLastUpdate() > 0);
    }

    @Test
    public void noReachableServerGivesAConnectionError() {
        // With the server stopped before the request, the sync fails as a connection error; the
        // stop in stopServer then runs on it again.
        server.stop();
        assertEquals("connection", sync().kind);
    }
}
