package logging.debug;

import android.util.Log;

/**
 * The project's one logging class, over android.util.Log under the tag "WootsUp".
 */
public class AppLog {
    private static final String TAG = "WootsUp";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logFormat(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, args.length > 0 ? String.format(format, args) : format);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
