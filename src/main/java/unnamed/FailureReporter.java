/*
 * Writes a failure as an Android log warning, using the key as the log tag.
 */
package unnamed;

import android.util.Log;

/**
 * Reports failures to the Android log.
 */
public final class FailureReporter {
    public static final void report(FailureReporter logger, String key, String message) {
        Log.w(key, message);
    }
}
