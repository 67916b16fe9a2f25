/*
 * Builds the crash log text kept in preferences as a JSON array of strings, one string per crash.
 * appendCrashLog turns a crash into time, app version and message pairs and adds it to the stored
 * "crashlog" array. withDeviceInfo later extends each entry with device values, and mergeLogs
 * joins two arrays. In every entry each key is followed by character 28, then its value, then
 * character 31, so the pairs from mergeLogEntry and addDeviceInfo form one flat sequence.
 */
package com.transsion.crash;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Log generation helper.
 */
public class CrashLogBuilder {

    /**
     * Add crash traceError to preferences.
     */
    public static void appendCrashLog(Context context, String traceError) {
        // The stored array is read, extended by one entry and written back, so it grows with each
        // crash until CrashLogReceiver takes and removes it.
        HashMap map = new HashMap();
        map.put("CRASHTIME", DeviceInfo.getTimestamp());
        map.put("CVER", DeviceInfo.getVersionName(context));
        map.put("CRASHMSG", traceError);
        String logs = CrashPrefs.getString2(context, "crashlog", "");
        logs = mergeLogEntry(logs, map);
        CrashPrefs.putString(context, "crashlog", logs);
    }

    /**
     * Append the details as one entry to the JSON array of logs.
     */
    private static String mergeLogEntry(String logs, HashMap details) {
        // HashMap gives no key order, so the three pairs may come in any order within an entry; a
        // null value is written as an empty value.
        StringBuffer log = new StringBuffer();

        Set keys = details.keySet();
        for (Iterator it = keys.iterator(); it.hasNext();) {
            String key = (String)it.next();
            String val = details.get(key) == null ? "" : (String) details.get(key);
            log.append(key).append(String.valueOf((char) 28)).append(val)
                    .append(String.valueOf((char) 31));
        }

        JSONArray logArray;
        // Text that does not parse as a JSON array, such as the empty default before the first
        // crash, is replaced by a new array instead of failing the append.
        try {
            logArray = new JSONArray(logs);
        } catch (Exception e) {
            e.printStackTrace();
            logArray = new JSONArray();
        }

        logArray.put(log.toString());
        return logArray.toString();
    }

    /**
     * Append device info to log.
     */
    public static String withDeviceInfo(Context context, String logs) {
        // If parsing fails, the entries converted so far are returned, and an empty input gives an
        // empty array.
        JSONArray mergedAry = new JSONArray();
        try {
            JSONArray oldAry = new JSONArray(logs);
            for (int i = 0; i < oldAry.length(); i++) {
                mergedAry.put(addDeviceInfo(context, oldAry.getString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mergedAry.toString();
    }

    /**
     * Append device info to a new log.
     */
    private static String addDeviceInfo(Context context, String logs) {
        // Each entry ends with ANDROIDID, IMEI, BIZID, UA, OSID and GADID in that order. The
        // stored values default to empty, and OSID comes from the tablet check.
        StringBuffer details = new StringBuffer(logs);
        String imei = CrashPrefs.getString2(context, "IMEI", "");
        String androidId = CrashPrefs.getString2(context, "ANDROIDID", "");
        String bizid = CrashPrefs.getString2(context, "BIZID", "");
        String ua = CrashPrefs.getString2(context, "UA", "");
        String gadid = CrashPrefs.getString2(context, "GADID", "");
        String osid = DeviceInfo.isTablet(context) ? "androidpad" : "android";
        details.append("ANDROIDID").append(String.valueOf((char) 28)).append(androidId)
                .append(String.valueOf((char) 31));
        details.append("IMEI").append(String.valueOf((char) 28)).append(imei)
                .append(String.valueOf((char) 31));
        details.append("BIZID").append(String.valueOf((char) 28)).append(bizid)
                .append(String.valueOf((char) 31));
        details.append("UA").append(String.valueOf((char) 28)).append(ua)
                .append(String.valueOf((char) 31));
        details.append("OSID").append(String.valueOf((char) 28)).append(osid)
                .append(String.valueOf((char) 31));
        details.append("GADID").append(String.valueOf((char) 28)).append(gadid)
                .append(String.valueOf((char) 31));

        return details.toString();
    }

    /**
     * Merge two old logs to a new log.
     */
    public static String mergeLogs(String text1, String text2) {
        // Entries of text1 come first and an empty text is skipped, so ["a"] and ["b"] give
        // ["a","b"]. A parse error ends the merge quietly and returns what was gathered until
        // then.
        JSONArray jsonArr = new JSONArray();
        try {
            if (text1.length() > 0) {
                JSONArray oldJsonArr = new JSONArray(text1);
                for (int i = 0; i < oldJsonArr.length(); i++) {
                    jsonArr.put(oldJsonArr.getString(i));
                }
            }

            if (text2.length() > 0) {
                JSONArray oldJsonArr1 = new JSONArray(text2);
                for (int i = 0; i < oldJsonArr1.length(); i++) {
                    jsonArr.put(oldJsonArr1.getString(i));
                }
            }
        } catch (Exception e) {
        }
        return jsonArr.toString();
    }
}
