/*
 * Turns on crash storage in test mode with a logging callback, then starts a worker thread that
 * throws, so the library's handler sees one uncaught exception.
 */
package com.example.app;

import android.app.Application;
import android.util.Log;

import com.transsion.crash.CrashStore;

/**
 * An app that turns crash reporting on, uploading to the test server, and whose worker thread
 * then fails.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashStore.setTest(true);
        CrashStore.initCrashReceiver(this, () -> Log.i("ExampleApp", "crash found"));

        new Thread(() -> {
            throw new IllegalStateException("example worker failed");
        }, "example-worker").start();
    }
}
