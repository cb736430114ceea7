/*
 * StringBuilder factories, concatenation helpers and an error logger. Every one-argument factory
 * does the same thing and returns a fresh builder holding s. The logging methods all end in log,
 * which appends the throwable's message to the caller's builder and sends the text to the Android
 * error log under the given tag.
 */
package unnamed;

import android.util.Log;

/**
 * String helpers: StringBuilder factories, concatenation, and the exception logger
 * (tag, prefix + message), as in Log.e("toast", " " + e.getMessage()).
 */
public class TextBuilder {

    public static StringBuilder start(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder of(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder begin(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder create(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder startWith(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder builder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder of(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder concat(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    /**
     * Unlike the two-argument concat, this one returns a finished String rather than a builder.
     */
    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static StringBuilder join(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    /** Appends a and b to sb and returns the text. */
    public static String append(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    /**
     * Appends to the builder passed in, so reusing one builder across calls piles up old messages.
     * A null message is appended as the text "null". Example: a builder holding " " and a message
     * "timeout" logs " timeout".
     */
    public static void log(Throwable e, StringBuilder sb, String tag) {
        Log.e(tag, sb.append(e.getMessage()).toString());
    }

    public static void report(Throwable e, StringBuilder sb, String tag) {
        log(e, sb, tag);
    }

    public static void logError(Throwable e, StringBuilder sb, String tag) {
        log(e, sb, tag);
    }

    public static void appendError(Throwable e, StringBuilder sb, String tag) {
        log(e, sb, tag);
    }

    public static void logException(Throwable e, StringBuilder sb, String tag) {
        log(e, sb, tag);
    }
}
