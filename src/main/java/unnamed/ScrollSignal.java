package unnamed;

import android.util.Log;

/**
 * Reports failures to the Android log.
 */
public final class ScrollSignal {
    public static final void report(ScrollSignal logger, String key, String message) {
        Log.w(key, message);
    }
}
