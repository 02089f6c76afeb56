/*
 * Checks that the pool resizes itself to the reported network. Robolectric's ShadowNetworkInfo
 * builds a connected Wi-Fi network and then a connected EDGE mobile network, and after each
 * onNetworkChanged call both the core and maximum sizes are read.
 */
package app.network;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveThreadPoolTest {

    @Test
    public void thePoolGrowsOnWifiAndShrinksOnASlowMobileNetwork() {
        AdaptiveThreadPool pool = new AdaptiveThreadPool();
        pool.onNetworkChanged(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wi-Fi sets four threads, and the slow EDGE link below drops both sizes to one.
        assertEquals(4, pool.getCorePoolSize());
        assertEquals(4, pool.getMaximumPoolSize());
        pool.onNetworkChanged(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, pool.getCorePoolSize());
        assertEquals(1, pool.getMaximumPoolSize());
        // Shuts the pool down so its threads do not outlive the test.
        pool.shutdown();
    }
}
