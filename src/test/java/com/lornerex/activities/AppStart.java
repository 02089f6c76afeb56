/*
 * Starts the app from the splash screen against a local sync server and prints each screen's texts
 * along with a saved screenshot. The test passes once the home screen shows the "never" sync text
 * and the My logs and Community labels.
 */
package com.lornerex.activities;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.SyncServer;
import testutil.AppState;
import testutil.Host;

/**
 * Starts the app as a device would: the sync server stand-in runs on 127.0.0.1, the launcher
 * activity opens, and each screen reached is saved under target/screens with its texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void theAppStartsOnTheSplashAndReachesTheHomeScreen() throws Exception {
        // Local state is reset before the server starts, so the home screen reflects a user who
        // has never synced.
        AppState.reset();
        SyncServer server = new SyncServer();
        System.setProperty("sync.server", server.url());
        try {
            Host host = new Host();
            host.launch(SplashActivity.class);
            System.out.println("== splash\n" + host.screenshot("splash"));
            host.runUntil(() -> host.top() instanceof Main);
            host.settle();
            String home = host.screenshot("home");
            System.out.println("== home\n" + home);
            // "never" shows only because no sync has run since the reset; the two labels confirm
            // the home layout was drawn.
            assertTrue(home, home.contains("never") && home.contains("My logs") && home.contains("Community"));
        } finally {
            // Cleared in finally so that a failed assertion still leaves no server URL for later
            // tests.
            System.clearProperty("sync.server");
            server.stop();
        }
    }
}
