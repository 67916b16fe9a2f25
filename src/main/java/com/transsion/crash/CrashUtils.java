/*
 * Small static helpers: clock time formatting, MD5 hex digests, and the connected-network check
 * that CrashLogReceiver runs before uploading.
 */
package com.transsion.crash;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilities for crash behaviors.
 *
 */
public class CrashUtils {

    /**
     * Gives 24-hour hours, minutes and seconds in the default time zone with no date, for example
     * 13:05:09. A new formatter per call avoids sharing SimpleDateFormat, which is not
     * thread-safe.
     */
    public static String formatTime(long time){
        Date date = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        return format.format(date);
    }

    /**
     * Returns 32 lowercase hex digits for the 16-byte digest with no separators, or null if the
     * digest cannot be computed.
     */
    public static String md5(byte[] bytes) {
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.reset();
            messagedigest.update(bytes);
            byte[] digest = messagedigest.digest();
            return toHex(digest, "");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Each byte becomes two hex digits, high nibble first, followed by separator. Masking before
     * the shift avoids sign extension, so byte -91 (0xA5) gives "a5".
     */
    private static String toHex(byte[] bytes, String separator) {
        StringBuilder stringbuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; ++i) {
            byte byte0 = bytes[i];
            stringbuilder.append(Integer.toHexString((byte0 & 0xf0) >> 4))
            .append(Integer.toHexString(byte0 & 0xf)).append(separator);
        }
        return stringbuilder.toString();
    }

    public static boolean isNetworkConnected(Context context) {
        // Returns false when the context is null, when there is no active network, or when that
        // network is not connected.
        NetworkInfo activenetworkinfo = getActiveNetworkInfo2(context);
        if(activenetworkinfo != null && activenetworkinfo.isConnected())
            return true;
        else
            return false;
    }

    public static NetworkInfo getActiveNetworkInfo2(Context context) {
        if (context == null) {
            return null;
        }
        // getActiveNetworkInfo returns null when no network is active, and isNetworkConnected
        // treats that as offline.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
