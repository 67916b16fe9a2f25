/*
 * Checks the text helpers behind stored crash entries. Each entry is a string in a JSON array,
 * made of runs of key, KEY, value, END. Stored text that isn't JSON is met either by starting over
 * or by an empty array.
 */
package com.transsion.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLogBuilderTest {
    private static final char KEY = 28;
    private static final char END = 31;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appendCrashLogAddsOneEntryAndRestartsBadText() throws Exception {
        // Puts text that isn't JSON in the slot; a count of 2 after two appends shows it is
        // dropped, neither kept nor failing the append.
        CrashPrefs.putString(app, "crashlog", "not json");
        CrashLogBuilder.appendCrashLog(app, "trace");
        CrashLogBuilder.appendCrashLog(app, "trace2");
        JSONArray logs = new JSONArray(CrashPrefs.getString2(app, "crashlog", ""));
        assertEquals(2, logs.length());
        assertTrue(logs.getString(1).contains("CRASHMSG" + KEY + "trace2" + END));
    }

    @Test
    public void withDeviceInfoAppendsDeviceFieldsOrGivesEmptyArray() throws Exception {
        CrashPrefs.putString(app, "IMEI", "111");
        CrashPrefs.putString(app, "BIZID", "biz");
        String merged = CrashLogBuilder.withDeviceInfo(app, "[\"A" + KEY + "1" + END + "\"]");
        // Fields not set in the prefs, here ANDROIDID, UA and GADID, come out with empty values,
        // and OSID comes out as android.
        assertEquals("A" + KEY + "1" + END + "ANDROIDID" + KEY + END + "IMEI" + KEY + "111" + END
                + "BIZID" + KEY + "biz" + END + "UA" + KEY + END + "OSID" + KEY + "android" + END
                + "GADID" + KEY + END, new JSONArray(merged).getString(0));
        assertEquals("[]", CrashLogBuilder.withDeviceInfo(app, "oops"));
    }

    @Test
    public void mergeLogsPutsFirstTextFirstAndDropsAllOnBadFirst() {
        assertEquals("[\"a\",\"b\",\"c\"]", CrashLogBuilder.mergeLogs("[\"a\"]", "[\"b\",\"c\"]"));
        assertEquals("[\"b\"]", CrashLogBuilder.mergeLogs("", "[\"b\"]"));
        // A first text that isn't JSON drops the valid second one too, giving an empty array.
        assertEquals("[]", CrashLogBuilder.mergeLogs("bad", "[\"b\"]"));
    }

    @Test
    public void md5GivesLowercaseHex() {
        // The expected value is the well-known MD5 digest of abc, as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CrashUtils.md5("abc".getBytes()));
    }
}
