/*
 * Drives ExampleApp end to end under Robolectric. The default handler, the local server and the
 * bind answer are set up first, and only then is the app created, whose worker crashes. The run
 * then reads the stored entry, waits for the advertising ID to be cached, and sends the
 * connectivity broadcast that makes the library upload. runMainLooperUntil keeps the main looper
 * running so the broadcast and the library's posted work take place.
 */
package com.example.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.transsion.crash.CrashPrefs;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.AdIdService;
import standin.CollectionServer;

/**
 * Runs ExampleApp on Robolectric's phone, with the stand-in ad-ID service and collection server,
 * and prints what the library stored and what the server received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Android's runtime always has a default handler, which ends the crashed app.
        CountDownLatch crashed = new CountDownLatch(1);
        // Set before the app exists, so the library's handler, installed in onCreate, has this one
        // to pass the crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> crashed.countDown());
        CollectionServer server = new CollectionServer();
        server.start();
        try {
            // Robolectric answers a bind with what it holds when the bind is made, so the ad-ID
            // service is handed over before the app starts; its shadow holds it for every context.
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                    .setPackage("com.google.android.gms");
            shadowOf(new Application()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName("com.google.android.gms", "AdIdService"),
                    new AdIdService("example-ad-id", false));
            // With LazyApplication on, this call is what creates ExampleApp and runs its onCreate,
            // after the server and the bind answer are ready.
            Application app = RuntimeEnvironment.getApplication();

            crashed.await(10, TimeUnit.SECONDS);
            String stored = CrashPrefs.getString2(app, "crashlog", "");
            String entry = new JSONArray(stored).getString(0);
            // The separator chars are swapped for = and a space only so the printed entry is
            // readable.
            System.out.println("stored crash entry: " + entry.replace((char) 28, '=').replace((char) 31, ' '));

            // Waits for GADID to be cached so the uploaded entry carries the advertising ID.
            runMainLooperUntil(() -> CrashPrefs.getString2(app, "GADID", "").length() > 0);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            runMainLooperUntil(() -> !server.entries.isEmpty());
            System.out.println("server received: " + server.entries);
        } finally {
            server.stop();
        }
    }

    /**
     * Tries at most 500 rounds, about 10 s of sleeping, and returns without saying whether the
     * condition held.
     */
    private static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
