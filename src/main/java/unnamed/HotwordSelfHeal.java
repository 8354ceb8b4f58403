/*
 * Starts one round of the hotword self-heal. start loads the app's preferences into Prefs, fills a
 * HotwordSelfHealTask with a new generation, the context, a reporter, a retry counter and the
 * handler, then posts it. isEligible checks the screen state, and finish logs the round's outcome
 * under the tag HotwordSelfHeal.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import fuck.andes.config.Prefs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts and ends the rounds of HotwordSelfHealTask.
 */
public final class HotwordSelfHeal {
    /**
     * The number of the current round. A task of an older round does nothing.
     */
    public static final AtomicInteger GENERATION = new AtomicInteger();

    private static final String TAG = "HotwordSelfHeal";

    /**
     * Eligible only while PowerManager reports the device non-interactive, that is, with the
     * screen off.
     */
    public static final boolean isEligible(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !powerManager.isInteractive();
    }

    /**
     * Ends the round: skipped when nothing was tried, finished once it was.
     */
    public static final void finish(boolean skipped) {
        Log.i(TAG, skipped ? "round skipped" : "round finished");
    }

    /**
     * Begins a new round on the host's handler.
     */
    public static final void start(Context context, Handler handler) {
        // The file is the package name plus _preferences, the same file the tests write the
        // hotword_self_heal setting to; it is loaded again on every start.
        Prefs.INSTANCE.setPreferences(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE));
        HotwordSelfHealTask task = new HotwordSelfHealTask();
        // The first round gets 1, the next 2, so a newer start always outranks a task still
        // pending.
        task.generation = GENERATION.incrementAndGet();
        task.context = context;
        task.logger = new FailureReporter();
        task.retryState = new IntBox();
        task.handler = handler;
        // A kind-0 holder carrying the task itself gives the task a reference back to itself.
        PatternHolder retryHolder = new PatternHolder(0);
        retryHolder.value = task;
        task.retryHolder = retryHolder;
        // Posted, not run inline, so the first attempt runs on the handler's thread.
        handler.post(task);
    }
}
