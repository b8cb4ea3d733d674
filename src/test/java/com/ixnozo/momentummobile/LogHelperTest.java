/*
 * Tests of LogHelper's tag building and level routing. Entries are read back through ShadowLog
 * under the tag LogHelper, which is where the helper is expected to write; the tag passed in
 * becomes the first tab-separated field of the message.
 */
package com.ixnozo.momentummobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LogHelperTest {

    /**
     * Renders each entry as its level number, a space, then the message, so level and text compare
     * as one string.
     */
    private static List<String> logged() {
        return ShadowLog.getLogsForTag("LogHelper").stream()
                .map(item -> item.type + " " + item.msg).collect(Collectors.toList());
    }

    @Test
    public void makeLogTagPrefixesTheNameAndCutsALongOneToFit() {
        // A plain string is prefixed whole, but for DownloadService the class name is cut, giving
        // momentummobile_Downloa.
        assertEquals("momentummobile_Download", LogHelper.makeLogTag("Download"));
        assertEquals("momentummobile_Downloa", LogHelper.makeLogTag(DownloadService.class));
    }

    @Test
    public void eachLevelReachesTheLogAndOtherLevelsLogNothing() {
        // Extra arguments are joined into the message with tabs, and the values 5 and -1 given to
        // log are expected to produce no entry.
        LogHelper.v("tag", "verbose");
        LogHelper.d("tag", "debug", 1);
        LogHelper.i("tag", "info");
        LogHelper.w("tag", "warn");
        LogHelper.e("tag", "error");
        LogHelper.log("tag", 5, null, "none");
        LogHelper.log("tag", -1, null, "none");

        assertEquals(Arrays.asList(Log.VERBOSE + " tag\tverbose", Log.DEBUG + " tag\tdebug\t1",
                Log.INFO + " tag\tinfo", Log.WARN + " tag\twarn", Log.ERROR + " tag\terror"), logged());
    }

    @Test
    public void warningsAndErrorsLogTheirThrowable() {
        // Given a throwable, each of these is expected to log an entry with its toString besides
        // the message.
        LogHelper.w("tag", new IllegalStateException("late"), "warn");
        LogHelper.e("tag", new IllegalArgumentException("wrong"), "error");

        assertTrue(logged().contains(Log.WARN + " java.lang.IllegalStateException: late"));
        assertTrue(logged().contains(Log.ERROR + " java.lang.IllegalArgumentException: wrong"));
    }
}
