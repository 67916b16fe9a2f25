/*
 * Runnable that sends one batch of log text from CrashLogReceiver as a form post with appName,
 * logName and logData. It picks the test or production endpoint by CrashStore.isTest().
 */
package com.transsion.crash;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

class LogUploadTask implements Runnable {
    final Context context;
    final String logData;
    final CrashLogReceiver receiver;

    LogUploadTask(CrashLogReceiver receiver, Context context, String logData) {
        this.receiver = receiver;
        this.context = context;
        this.logData = logData;
    }

    @Override
    public void run() {
        String url = "";
        // Test mode posts to a plain HTTP endpoint through postPlain. Otherwise the post goes to
        // an HTTPS endpoint through postHttps, which checks the server against CA_CERT.
        if (CrashStore.isTest()) {
            url = "http://sta.crashlog.example:8080/RlkLogSync/apk/recordLog";
        } else {
            url = "https://dmp.crashlog.example/RlkLogSync/apk/recordLog";
        }

        Map params = new HashMap();
        String packageName = context.getPackageName();
        // Sends "no set" as the app name when the package name is null.
        String pkName = packageName != null ? packageName : "no set";
        params.put("appName", pkName);
        params.put("logName", "crash_log");
        params.put("logData", logData);

        if (CrashStore.isTest()) {
            receiver.postPlain(context, url, params);
        } else {
            receiver.postHttps(context, url, params);
        }
    }

}
