/*
 * Static entry point and settings holder for the crash module. initCrashReceiver installs the
 * crash handler with its callback and looks up five identifiers: IMEI, Android ID, advertising ID,
 * package name and user agent. It does so only for those whose stored value is empty, then
 * registers a CrashLogReceiver for connectivity changes. The other members keep a process-wide
 * test flag, a report interval and the CollapseLog switch that CrashHandler reads.
 */
package com.transsion.crash;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class CrashStore {

    public static final String OPEN_CRASH_KEY = "CollapseLog";
    private static boolean test;

    /**
     * Default is 12 hours: 12 × 3600 × 1000 = 43,200,000 ms.
     */
    private static long interval = 12 * 3600 * 1000; //ms

    public static void setOpenCrash(Context context, boolean enable) {
        CrashPrefs.putBoolean(context, OPEN_CRASH_KEY, enable);
    }

    public static boolean isTest() {
        return test;
    }

    public static void setTest(boolean test) {
        CrashStore.test = test;
    }

    public static long getInterval() {
        // Values below 40,000 ms are raised on read only: after setInterval(10000) this returns
        // 40000 while the field keeps 10000.
        if (interval < 40 * 1000)
            return 40 * 1000; //40s

        return interval;
    }

    public static void setInterval(long interval) {
        CrashStore.interval = interval;
    }

    public static void initCrashReceiver(Context context, MyCallback callback) {
        CrashHandler crashHandler = CrashHandler.getInstance();
        // Must run before setCallback has any effect on a crash, because init is what installs the
        // handler as the default.
        crashHandler.init(context);
        crashHandler.setCallback(callback);

        // Each identifier is looked up only while its stored value is empty; the DeviceInfo
        // getters return an empty string when a value is not available, and that empty string is
        // stored too.
        String imei = CrashPrefs.getString2(context, "IMEI","");
        if (imei.length() == 0) {
            imei = DeviceInfo.getImei(context);
            if (imei != null) {
                CrashPrefs.putString(context, "IMEI", imei);
            }
        }

        String androidId = CrashPrefs.getString2(context, "ANDROIDID","");
        if (androidId.length() ==0) {
            androidId = DeviceInfo.getAndroidId(context);
            if (androidId != null) {
                CrashPrefs.putString(context, "ANDROIDID", androidId);
            }
        }

        String gadId = CrashPrefs.getString2(context, "GADID","");
        if (gadId.length() == 0) {
            // On a first run the lookup starts on a separate thread, so the value returned here is
            // empty.
            gadId = DeviceInfo.getAdId(context);
            if (gadId != null) {
                CrashPrefs.putString(context, "GADID", gadId);
            }
        }

        String bizId = CrashPrefs.getString2(context, "BIZID","");
        if (bizId.length() == 0) {
            bizId = DeviceInfo.getAppPackage(context);
            if (bizId != null) {
                CrashPrefs.putString(context, "BIZID", bizId);
            }
        }

        String ua = CrashPrefs.getString2(context, "UA", "");
        if (ua.length() == 0) {
            ua = DeviceInfo.getUserAgent(context);
            if (ua != null) {
                CrashPrefs.putString(context, "UA", ua);
            }
        }

        CrashLogReceiver receiver =new CrashLogReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered for connectivity-change broadcasts only, so the receiver runs on each network
        // connectivity change.
        context.registerReceiver(receiver, intentFilter);

    }
}
