package com.syrafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {

    @Test
    public void getDeviceInfoGivesTheDeviceAndTheConfig() throws Exception {
        MainActivity activity = Launcher.launch();
        JSONObject info = new JSONObject(Launcher.bridge(activity).getDeviceInfo());

        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
        assertEquals(Build.FINGERPRINT, info.getString("fingerprint"));
        String domain = activity.getString(R.string.BookmakerDomain);
        // The config URL is https, the domain, the DefaultConfigUrl path and a siteId query with
        // the bookmaker id.
        assertEquals("https://" + domain + activity.getString(R.string.DefaultConfigUrl)
                + "?siteId=" + activity.getString(R.string.BookmakerId), info.getString("configUrl"));
        // The serving domain prefix is joined to the domain with no separator.
        assertEquals(activity.getString(R.string.appServingDomain) + domain, info.getString("bookmakerFrontendDomain"));
        assertEquals(activity.getString(R.string.OneSignalAppId), info.getString("onesignalAppId"));
        assertEquals(activity.getString(R.string.BrandName), info.getString("brandName"));
        assertEquals("Online", info.getString("workingMode"));
    }

    @Test
    public void getOnesignalIdGivesTheUserThatTheServiceCreated() throws Exception {
        WebAppInterface bridge = Launcher.bridge(Launcher.launch());
        String id = bridge.getOnesignalId();
        // The id is empty until the SDK has its user; this polls up to 300 times, 100 ms apart,
        // idling the main looper each round so posted work runs.
        for (int i = 0; i < 300 && id.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            id = bridge.getOnesignalId();
        }
        // SERVICE is one static instance for the JVM, so its map holds every user it created; on
        // failure the message shows the id.
        assertTrue("onesignal id " + id, Launcher.SERVICE.users.containsKey(id));
    }
}
