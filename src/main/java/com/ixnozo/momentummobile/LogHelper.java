/*
 * Wraps trikita.log.Log with tag building and numeric levels. makeLogTag prefixes a name and clips
 * the result to at most 23 characters. Each of v, d, i, w and e forwards to log with a fixed
 * level. log then calls the matching Log method, adding the Throwable only when it is non-null.
 */
package com.ixnozo.momentummobile;

import trikita.log.Log;

/**
 * LogWrapper for easy adjustable logging.
 */
public class LogHelper {

    private static final String LOG_PREFIX = "momentummobile_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    /**
     * Upper bound for a whole tag, prefix included.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(String str) {
        // The prefix is 15 characters, leaving 8 for the name. A name over 8 characters is cut to
        // 7, so "DownloadService" becomes "momentummobile_Downloa" (22 characters). A name of 8 or
        // fewer is appended whole, giving at most 23.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + str;
    }

    /**
     * Don't use this when obfuscating class names!
     */
    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void v(String tag, Object... msg) {
        log(tag, 0, null, msg);
    }

    public static void d(String tag, Object... msg) {
        log(tag, 1, null, msg);
    }

    public static void i(String tag, Object... msg) {
        log(tag, 2, null, msg);
    }

    public static void w(String tag, Object... msg) {
        log(tag, 3, null, msg);
    }

    public static void w(String tag, Throwable t, Object... msg) {
        log(tag, 3, t, msg);
    }

    public static void e(String tag, Object... msg) {
        log(tag, 4, null, msg);
    }

    public static void e(String tag, Throwable t, Object... msg) {
        log(tag, 4, t, msg);
    }

    // Levels: 0 verbose, 1 debug, 2 info, 3 warn, 4 error
    public static void log(String tag, int level, Throwable t, Object... msgs) {
        // A level outside 0 to 4 matches no branch, so nothing is logged.
        if (level == 1) {
            if (t != null)
                Log.d(tag, msgs, t);
            else Log.d(tag, msgs);
        }
        else if (level == 4) {
            if (t != null)
                Log.e(tag, msgs, t);
            else Log.e(tag, msgs);
        }
        else if (level == 2) {
            if (t != null)
                Log.i(tag, msgs, t);
            else Log.i(tag, msgs);
        }
        else if (level == 0) {
            if (t != null)
                Log.v(tag, msgs, t);
            else Log.v(tag, msgs);
        }
        else if (level == 3) {
            if (t != null)
                Log.w(tag, msgs, t);
            else Log.w(tag, msgs);
        }
    }
}
