/*
 * Static helpers that read device and app identifiers and environment details, caching the
 * identifiers in CrashPrefs. Each of the three ID getters calls an ensure step that returns true
 * when a value is already stored or was just obtained. On true the getter reads the value back
 * from CrashPrefs; otherwise it returns an empty string. The advertising ID is fetched
 * asynchronously by GadIdFetcher, the IMEI is parsed from getprop output and the Android ID comes
 * from secure settings. The remaining methods build a user-agent string, screen size, network type
 * and timestamps.
 */
package com.transsion.crash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceInfo {

    public static String getAdId(Context context) {
        if (ensureAdId(context)) {
            return CrashPrefs.getString2(context, "GADID","");
        }
        return "";
    }

    public static String getImei(Context context) {
        if (ensureImei(context)) {
            return CrashPrefs.getString2(context, "IMEI", "");
        }
        return "";
    }

    public static String getAndroidId(Context context) {
        if (ensureAndroidId(context)) {
            return CrashPrefs.getString2(context, "ANDROIDID","");
        }
        return "";
    }


    private static boolean ensureAdId(Context context) {
        // Any stored value, including an empty string, counts as present and skips the fetch.
        if (CrashPrefs.getString2(context, "GADID", null) != null) {
            return true;
        }
        // The fetch runs on a new thread, so this returns false and getAdId gives an empty string;
        // the ID can be read only on a later call, once GadIdFetcher has stored it.
        new Thread(new GadIdFetcher(context)).start();
        return false;
    }

    private static boolean ensureImei(Context context) {
        Process p = null;
        try {
            if (CrashPrefs.getString2(context, "IMEI", null) != null) {
                return true;
            }

            String imei = null;
            // Runs getprop and scans every line of its output for the first-SIM and second-SIM
            // IMEI properties.
            p = Runtime.getRuntime().exec("getprop");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // A sim1 value is stored whenever it is found, and a sim2 value only while no IMEI
                // is stored, so a sim1 line overwrites an earlier sim2 value.
                if (line.contains("prop.sim1.imei")) {
                    imei = parseImei(line);
                    if (!TextUtils.isEmpty(imei)) {
                        CrashPrefs.putString(context, "IMEI", imei);
                    }
                } else if (line.contains("prop.sim2.imei") && CrashPrefs.getString2(context,"IMEI", null) == null) {
                    imei = parseImei(line);
                    if (!TextUtils.isEmpty(imei)) {
                        CrashPrefs.putString(context, "IMEI", imei);
                    }
                }
            }
            // imei holds the last value parsed, so true means some matching line was parsed, even
            // one that gave an empty string.
            return imei != null;
        } catch (Exception e) {
            // Any failure returns false, including the exception parseImei throws on a malformed
            // line.
            return false;
        } finally {
            // Ends the child and closes its streams, the reader's pipe among them.
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * Takes the text between the first [ after the first colon and the next ]: "[a]: [123]" gives
     * "123". A line with no ] at or after that point throws StringIndexOutOfBoundsException.
     */
    private static String parseImei(String input) {
        if (input != null) {
            int index = input.indexOf(":");
            int target = input.indexOf("[", index);
            return input.substring(target+1, input.indexOf("]", target ));
        }
        return null;
    }

    private static boolean ensureAndroidId(Context context) {
        try {
            if (CrashPrefs.getString2(context, "ANDROIDID", null) != null) {
                return true;
            }
             String androidId =  Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // The value is stored before the null check, so a null result is also passed to
            // CrashPrefs.
            CrashPrefs.putString(context, "ANDROIDID", androidId);
            return androidId != null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }

    public static String getAppPackage(Context context) {
        return context.getPackageName();
    }


    public static String getOsName() {
        return "Android";
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getVersionName(Context context) {
        try {
            // Returns null when the package cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins brand, model, display build ID, release version and screen size with four slashes,
     * leaving a slot empty when its value is null or empty: "B/M/D/9/1080x2160" or "B/M//9/".
     */
    public static String getUserAgent(Context context) {
        StringBuffer buffer = new StringBuffer();
        final String releaseVersion = Build.VERSION.RELEASE;
        final String model = Build.MODEL;
        final String brand = Build.BRAND;
        final String display = Build.DISPLAY;
        final String screenRes = getScreenResolution(context);

        if (brand != null && brand.length() > 0) {
            buffer.append(brand);
        }
        buffer.append("/");
        if (model != null && model.length() > 0) {
            buffer.append(model);
        }
        buffer.append("/");
        if (display != null && display.length() > 0) {
            buffer.append(display);
        }
        buffer.append("/");
        if (releaseVersion != null && releaseVersion.length() > 0) {
            buffer.append(releaseVersion);
        }
        buffer.append("/");
        if (screenRes != null && screenRes.length() > 0) {
            buffer.append(screenRes);
        }

        return buffer.toString();
    }

    /**
     * Width x height in pixels of the default display, such as "1080x2160", or an empty string if
     * any step throws.
     */
    static String getScreenResolution(Context ctx) {
        String screen = "";
        try {
            Display display = ((WindowManager) ctx
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            int widthPixels = outMetrics.widthPixels;
            int heightPixels = outMetrics.heightPixels;
            screen = widthPixels + "x" + heightPixels;
        } catch (Throwable e) {
        }
        return screen;
    }

    /**
     * Returns Wifi or Mobile for a connected network of that type, and null for no active network,
     * a disconnected one, any other type or any exception.
     */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null)
                return null;

            if (info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "Wifi";
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return "Mobile";
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {

        }
        return null;
    }

    public static String getTimestamp() {
        // Current local time as 14 digits: year, month, day, hour, minute and second with no
        // separators.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");// 设置日期格式
        Date ts = new Date();
        return df.format(ts);
    }


    public static String formatTimeAgo(long timestamp) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");// 设置日期格式
        // The difference is formatted as an instant since the epoch, not as a duration: an age of
        // 90,000 ms renders as the epoch plus 90 seconds in the local time zone.
        timestamp = System.currentTimeMillis() - timestamp;

        Date ts = new Date(timestamp);
        return df.format(ts);
    }

    public static boolean isTablet(Context context) {
        // True for the large and xlarge size classes, because the masked size value is compared as
        // an ordered number.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


}
