/*
 * Checks the upload that a connectivity broadcast starts. Pending logs move from crashlog into the
 * crashlog_requst batch and, in test mode, are posted to the local collection server; on success
 * the batch is removed and old_update stamped. The interval and gap checks, a busy server, an
 * oversized log and production mode each leave different prefs behind. The tests read these after
 * waiting with TestSupport.await.
 */
package com.transsion.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final CollectionServer server = new CollectionServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A no-op prior handler, so nothing ends the run if the library passes an exception on.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> { });
        TestSupport.handAdIdService(app, "ad-id-3");
        CrashStore.initCrashReceiver(app, null);
        // Waits for the advertising ID so uploaded entries carry GADID, checked later as ad-id-3.
        assertTrue(TestSupport.await(() -> CrashPrefs.getString2(app, "GADID", "").length() > 0));
        CrashStore.setTest(true);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        CrashStore.setTest(false);
        // 12 h in ms, 43200000, put back along with test mode off for the tests that follow.
        CrashStore.setInterval(12 * 3600 * 1000);
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void crashIsUploadedInTestModeAndBatchCleared() throws Exception {
        CrashLogBuilder.appendCrashLog(app, "java.lang.RuntimeException: one!@#at A.b(A.java:1)");
        broadcast();

        // "old_update" is stamped after the batch is removed.
        assertTrue(TestSupport.await(() -> CrashPrefs.getLong2(app, "old_update", 0) > 0));
        // A missing batch key shows the batch was sent and removed.
        assertNull(CrashPrefs.getString2(app, "crashlog_requst", null));
        assertEquals(1, server.requests.size());
        Map form = (Map) server.requests.get(0);
        assertEquals(app.getPackageName(), form.get("appName"));
        assertEquals("crash_log", form.get("logName"));
        assertEquals(1, server.entries.size());
        Map entry = (Map) server.entries.get(0);
        // The message comes through unchanged, !@# joins included.
        assertEquals("java.lang.RuntimeException: one!@#at A.b(A.java:1)", entry.get("CRASHMSG"));
        assertEquals("android", entry.get("OSID"));
        assertEquals(app.getPackageName(), entry.get("BIZID"));
        assertEquals(DeviceInfo.getUserAgent(app), entry.get("UA"));
        assertEquals("ad-id-3", entry.get("GADID"));
    }

    @Test
    public void broadcastInsideIntervalOrGapSendsNothing() {
        CrashLogBuilder.appendCrashLog(app, "trace");
        // An interval under 40 s counts as 40 s.
        CrashStore.setInterval(1000);
        // 30 s since the last upload is under the 40 s floor, so no batch is made.
        CrashPrefs.putLong(app, "old_update", System.currentTimeMillis() - 30000);
        broadcast();
        assertNull(CrashPrefs.getString2(app, "crashlog_requst", null));

        CrashPrefs.putLong(app, "old_update", 0);
        // old_update no longer blocks, but a dif stamp 10 s old is still too recent.
        CrashPrefs.putLong(app, "dif", System.currentTimeMillis() - 10000);
        broadcast();
        assertNull(CrashPrefs.getString2(app, "crashlog_requst", null));
        // The log stays in crashlog, neither sent nor moved.
        assertTrue(CrashPrefs.getString2(app, "crashlog", "").contains("trace"));
    }

    @Test
    public void refusedBatchIsKeptAndSentFirstNextTime() throws Exception {
        // The server answers 1002 and keeps nothing while busy.
        server.busy = true;
        CrashLogBuilder.appendCrashLog(app, "first");
        broadcast();
        assertTrue(TestSupport.await(() -> logged("fail")));
        // A refused batch stays in crashlog_requst, and old_update is not stamped.
        assertTrue(CrashPrefs.getString2(app, "crashlog_requst", "").contains("first"));
        assertEquals(0, CrashPrefs.getLong2(app, "old_update", 0));

        server.busy = false;
        // dif is cleared so the gap check lets the next broadcast through.
        CrashPrefs.putLong(app, "dif", 0);
        CrashLogBuilder.appendCrashLog(app, "second");
        broadcast();
        assertTrue(TestSupport.await(() -> CrashPrefs.getLong2(app, "old_update", 0) > 0));
        assertEquals(2, server.entries.size());
        // The kept batch is merged ahead of the new log, so first arrives before second.
        assertEquals("first", ((Map) server.entries.get(0)).get("CRASHMSG"));
        assertEquals("second", ((Map) server.entries.get(1)).get("CRASHMSG"));
    }

    @Test
    public void newLogsOverTheCapAreDroppedUnsent() {
        CrashPrefs.putString(app, "crashlog_requst", "[\"pending\"]");
        // A log of 307200 chars, 300 × 1024, is expected to pass the cap; after the broadcast both
        // it and the pending batch are gone from the prefs.
        CrashLogBuilder.appendCrashLog(app, new String(new char[307200]).replace('\0', 'x'));
        broadcast();
        assertNull(CrashPrefs.getString2(app, "crashlog", null));
        assertNull(CrashPrefs.getString2(app, "crashlog_requst", null));
    }

    @Test
    public void productionUploadWithoutTrustedServerKeepsBatch() throws Exception {
        CrashStore.setTest(false);
        CrashLogBuilder.appendCrashLog(app, "prod");
        broadcast();
        // Without test mode the receiver logs a line starting Exception-- and the server gets no
        // request.
        assertTrue(TestSupport.await(() -> logged("Exception--")));
        assertTrue(CrashPrefs.getString2(app, "crashlog_requst", "").contains("prod"));
        assertEquals(0, CrashPrefs.getLong2(app, "old_update", 0));
        assertEquals(0, server.requests.size());
    }

    private void broadcast() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast on the main looper; the upload ends later, hence the waits
        // after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CrashLogReceiver.LOG_TAG)) {
            if (item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
