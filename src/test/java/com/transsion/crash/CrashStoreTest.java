/*
 * Checks what initCrashReceiver sets up: cached IDs, a connectivity receiver, and a default
 * handler. That handler stores each uncaught exception, calls the callback, and then passes the
 * exception on to the handler that was default before. Each crash runs on a fresh thread and is
 * awaited through a latch that this prior handler counts down.
 */
package com.transsion.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashStoreTest {
    /**
     * Read when the test object is built, before setUp replaces it, so tearDown can put it back.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final AtomicInteger callbacks = new AtomicInteger();
    /**
     * Replaced for each crash, since a CountDownLatch can't be reset.
     */
    private CountDownLatch passedOn;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Android's runtime always has a default handler; this one stands for it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.countDown());
        // Handed over before init, so any ad-ID bind made during init is answered.
        TestSupport.handAdIdService(app, "ad-id-2");
        CrashStore.initCrashReceiver(app, () -> callbacks.incrementAndGet());
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void initCachesIdsAndRegistersReceiver() {
        assertEquals(app.getPackageName(), CrashPrefs.getString2(app, "BIZID", ""));
        assertEquals(DeviceInfo.getUserAgent(app), CrashPrefs.getString2(app, "UA", ""));
        // dif is still unset, giving the default -1, until a connectivity broadcast arrives.
        assertEquals(-1, CrashPrefs.getLong2(app, "dif", -1));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, so the broadcast is delivered only when the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CrashPrefs.getLong2(app, "dif", -1) > 0);
    }

    @Test
    public void uncaughtExceptionIsStoredOnOneLineUntilTurnedOff() throws Exception {
        crashThread();
        assertEquals(1, callbacks.get());
        JSONArray logs = new JSONArray(CrashPrefs.getString2(app, "crashlog", ""));
        assertEquals(1, logs.length());
        String entry = logs.getString(0);
        // Trace lines are joined with !@# before at, and the checks below show no newline is left.
        assertTrue(entry.contains("CRASHMSG" + (char) 28 + "java.lang.IllegalStateException: boom!@#at "));
        assertTrue(entry.contains("CRASHTIME" + (char) 28));
        assertFalse(entry.contains("\n"));

        CrashStore.setOpenCrash(app, false);
        // With crash storage off the callback still runs, giving 2, but the log keeps its one
        // entry.
        crashThread();
        assertEquals(2, callbacks.get());
        assertEquals(1, new JSONArray(CrashPrefs.getString2(app, "crashlog", "")).length());
    }

    private void crashThread() throws InterruptedException {
        passedOn = new CountDownLatch(1);
        new Thread(() -> {
            throw new IllegalStateException("boom");
        }).start();
        // The prior handler is reached only after the library has stored the crash, so the checks
        // can read the prefs at once.
        assertTrue(passedOn.await(10, TimeUnit.SECONDS));
    }
}
