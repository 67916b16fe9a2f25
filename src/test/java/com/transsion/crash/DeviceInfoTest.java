/*
 * Checks DeviceInfo's readers. Each reads a platform source under Robolectric or a file of getprop
 * lines, and several cache the result in the prefs so later calls skip the source. The ad ID alone
 * is fetched in the background, so the first call gives an empty string.
 */
package com.transsion.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void adIdIsFetchedFromTheServiceThenCached() throws Exception {
        TestSupport.handAdIdService(app, "ad-id-1");

        assertEquals("", DeviceInfo.getAdId(app));
        // await idles the main looper until GADID is stored, which marks the background fetch as
        // done.
        assertTrue(TestSupport.await(() -> CrashPrefs.getString2(app, "GADID", null) != null));
        assertEquals("ad-id-1", DeviceInfo.getAdId(app));
    }

    @Test
    public void imeiComesFromGetpropWithSim1First() throws Exception {
        writeProps("prop.sim2.imei=222\nprop.sim1.imei=111\n");
        // sim1 wins even though it is listed second.
        assertEquals("111", DeviceInfo.getImei(app));
        assertEquals("111", CrashPrefs.getString2(app, "IMEI", ""));

        // Removing the cached IMEI forces a fresh read, which falls back to sim2's 222 when no
        // sim1 line is there.
        CrashPrefs.remove(app, "IMEI");
        writeProps("ro.other=x\nprop.sim2.imei=222\n");
        assertEquals("222", DeviceInfo.getImei(app));
    }

    @Test
    public void userAgentHasFiveParts() {
        // The -1 limit keeps empty parts, so every slash counts: exactly four slashes, with the
        // last part digits x digits.
        String[] parts = DeviceInfo.getUserAgent(app).split("/", -1);
        assertEquals(5, parts.length);
        assertTrue(parts[4].matches("\\d+x\\d+"));
    }

    @Test
    public void tabletFollowsScreenSize() {
        assertFalse(DeviceInfo.isTablet(app));
        // The large qualifier changes the screen size in the configuration, which is what isTablet
        // goes by.
        RuntimeEnvironment.setQualifiers("large");
        assertTrue(DeviceInfo.isTablet(app));
    }

    @Test
    public void networkTypeFollowsActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("Wifi", DeviceInfo.getNetworkType(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("Mobile", DeviceInfo.getNetworkType(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        // No active network gives a null type and counts as not connected.
        assertNull(DeviceInfo.getNetworkType(app));
        assertFalse(CrashUtils.isNetworkConnected(app));
    }

    @Test
    public void androidIdIsReadFromSecureSettingsAndCached() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", DeviceInfo.getAndroidId(app));
        assertEquals("a1b2c3", CrashPrefs.getString2(app, "ANDROIDID", ""));
    }

    private static void writeProps(String text) throws IOException {
        // The test run must set GETPROP_FILE; FileWriter truncates the file, so each call replaces
        // the props written before.
        try (FileWriter out = new FileWriter(System.getenv("GETPROP_FILE"))) {
            out.write(text);
        }
    }
}
