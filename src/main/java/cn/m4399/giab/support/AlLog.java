/*
 * Static logger that writes every level through Log.e or Log.wtf under one tag. Each message is
 * prefixed with the thread id and the calling class and method, found from the stack. init sets
 * the tag, and sets the debug flag from the system log property or from a flag string.
 * debuggable(boolean) then sets the level that d() compares against. v() prints only when the
 * debug flag is set, d() prints when the level allows it, and e, i and wtf always print.
 */
package cn.m4399.giab.support;

import android.util.Log;

import java.util.Locale;

/**
 * Log to the standard terminal. You may enable it from system:
 * <p>
 * adb shell setprop log.tag.TEST VERBOSE
 * <p>
 * Otherwise, turn debuggable to true for releasing with debugging capability.
 */
public class AlLog {
    private static String TAG;
    private static boolean DEBUG;
    private static int LogLevel;

    /**
     * Calls with no arguments still pass an empty array, not null, so the text always goes through
     * String.format.
     */
    private static String buildMessage(String format, Object... args) {
        if (args != null) {
            format = String.format(Locale.US, format, args);
        }

        final StackTraceElement[] stacks = new Throwable().fillInStackTrace().getStackTrace();
        String caller = "<unknown>";
        // Frame 0 is buildMessage and frame 1 is the public logging method, so frame 2 is normally
        // the caller.
        for (int i = 2; i < stacks.length; i++) {
            if (stacks[i].getClass().equals(AlLog.class)) {
                continue;
            }
            String clsName = stacks[i].getClassName();
            // Example: class com.x.Foo$Bar with method run becomes Bar.run.
            clsName = clsName.substring(clsName.lastIndexOf('.') + 1);
            clsName = clsName.substring(clsName.lastIndexOf('$') + 1);
            caller = clsName + "." + stacks[i].getMethodName();
            break;
        }

        // Produces text such as "[12] Bar.run: message".
        return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), caller, format);
    }

    public static void d(Object msg) {
        // LogLevel is 0 until debuggable(boolean) runs, so d() prints before then; afterwards it
        // is silenced only when LogLevel is INFO.
        if (Log.DEBUG >= LogLevel) {
            String format = msg == null ? "null" : msg.toString();
            Log.e(TAG, buildMessage("%s", format));
        }
    }

    public static void d(String format, Object... args) {
        if (Log.DEBUG >= LogLevel) {
            Log.e(TAG, buildMessage(format, args));
        }
    }

    /**
     * Check whether log is debuggable
     */
    public static boolean debuggable() {
        return DEBUG;
    }

    public static void e(Object msg) {
        String format = msg == null ? "null" : msg.toString();
        Log.e(TAG, buildMessage("%s", format));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, buildMessage(format, args));
    }

    public static void e(Throwable throwable, String format, Object... args) {
        Log.e(TAG, buildMessage(format, args), throwable);
    }

    public static void i(String format, Object... args) {
        Log.e(TAG, buildMessage(format, args));
    }

    // Initialize the tag, the flag for displaying log and debug flag,
    static void init(String tag, String flag) {
        // tag must not be null; isLoggable with VERBOSE reads the log.tag property for the
        // upper-cased tag.
        TAG = tag.toUpperCase();
        DEBUG = Log.isLoggable(TAG, Log.VERBOSE) || "debug".equalsIgnoreCase(flag);
    }

    public static void v(Object msg) {
        if (DEBUG) {
            String format = msg == null ? "null" : msg.toString();
            Log.e(TAG, buildMessage("%s", format));
        }
    }

    public static void v(String format, Object... args) {
        if (DEBUG) {
            Log.e(TAG, buildMessage(format, args));
        }
    }

    public static void wtf(String format, Object... args) {
        Log.wtf(TAG, buildMessage(format, args));
    }

    /**
     * A debug build sets DEBUG; otherwise the level is VERBOSE when init's debug flag is on, or
     * INFO, which silences d().
     */
    static void debuggable(boolean isDebug) {
        if (isDebug) {
            LogLevel = Log.DEBUG;
        } else {
            LogLevel = DEBUG ? Log.VERBOSE : Log.INFO;
        }
    }

    public static void wtf(Throwable throwable, String format, Object... args) {
        Log.wtf(TAG, buildMessage(format, args), throwable);
    }
}
