/*
 * Holds the Robolectric setup the crash tests repeat: answering the ad-ID bind, and running the
 * main looper while waiting for background work.
 */
package com.transsion.crash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.AdIdService;

final class TestSupport {
    private TestSupport() {
    }

    /** Hands the ad-ID stand-in to the app, as Google Play services would answer its bind. */
    static void handAdIdService(Application app, String id) {
        // Action and package match the intent AdIdClient binds with, which is how the shadow finds
        // this answer.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdIdService"), new AdIdService(id, false));
    }

    /** Runs the main looper until the condition holds or ten seconds pass; gives the condition. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition met during the last sleep still counts.
        return condition.getAsBoolean();
    }
}
