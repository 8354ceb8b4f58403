/*
 * One attempt in a retry loop that tries to restart software hotword detection by reading and
 * invoking internal members of a system service object through reflection. A run acts only while
 * its generation still equals HotwordSelfHeal.GENERATION. Incrementing that counter on success, or
 * when the feature is off or the device is ineligible, turns every queued attempt of the old
 * generation into a no-op. On a miss, it bumps the shared retryState and reposts the runnable held
 * in retryHolder after 1400 ms until the count reaches 3; only that final attempt reports failures
 * to the logger.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import fuck.andes.config.Prefs;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public final class HotwordSelfHealTask implements Runnable {
    /**
     * The generation captured when this attempt was scheduled. It is compared against the global
     * counter on every run.
     */
    public int generation;
    public Context context;
    public FailureReporter logger;
    /**
     * Attempt counter shared across reposts. A value of 3 marks the last attempt, and anything at
     * or above 3 stops rescheduling.
     */
    public IntBox retryState;
    public Handler handler;
    /**
     * Holds the Runnable to repost. It must be filled before a retry is needed, or
     * throwUninitialized is called.
     */
    public PatternHolder retryHolder;

    @Override
    public final void run() {
        AtomicInteger currentGeneration = HotwordSelfHeal.GENERATION;
        // A stale attempt returns silently and leaves the counter untouched.
        if (currentGeneration.get() != generation) {
            return;
        }
        if (!Prefs.INSTANCE.isEnabled("hotword_self_heal")) {
            // Bumping the counter before finish(true) makes any other pending attempt of this
            // generation exit at the check above.
            currentGeneration.incrementAndGet();
            HotwordSelfHeal.finish(true);
            return;
        }
        if (!HotwordSelfHeal.isEligible(context)) {
            currentGeneration.incrementAndGet();
            HotwordSelfHeal.finish(true);
            return;
        }
        String tag = ComposeHelpers.tagFor(retryState.value, "ScreenOffHotwordSelfHeal");
        // Only the attempt at count 3 reports errors, so earlier transient misses stay quiet.
        boolean lastAttempt = retryState.value == 3;
        Object serviceStub = SharedRefs.serviceStub;
        boolean resumed;
        if (serviceStub == null) {
            if (lastAttempt) {
                FailureReporter.report(logger, tag + "_hotword_stub_missing", tag + ": mServiceStub 尚未就绪，无法恢复软件热词检测");
            }
            resumed = false;
        } else {
            Object result;
            try {
                boolean started = false;
                // Restart software hotword detection through the system service internals.
                synchronized (serviceStub) {
                    // The whole read-and-start sequence runs while holding the stub's monitor. Any
                    // null field along the chain leaves started false, which leads to a retry.
                    Object impl = Reflection.readField("mImpl", serviceStub);
                    if (impl != null) {
                        Object component = Reflection.readField("mComponent", impl);
                        ComponentName componentName = component instanceof ComponentName ? (ComponentName) component : null;
                        // Detection is restarted only when the active component's package name
                        // equals the expected package. A null or non-ComponentName value fails
                        // this test.
                        if (Objects.equals(componentName != null ? componentName.getPackageName() : null, "com.google.android.googlequicksearchbox")) {
                            Object detector = SharedRefs.detectorOf(impl);
                            if (detector != null) {
                                Object performing = Reflection.readField("mPerformingSoftwareHotwordDetection", detector);
                                Boolean isPerforming = performing instanceof Boolean ? (Boolean) performing : null;
                                Object softwareCallback;
                                // Starts only when detection is not already running (a null flag
                                // counts as not running) and a software callback object exists.
                                // That callback is then passed along.
                                if ((isPerforming == null || !isPerforming)
                                        && (softwareCallback = Reflection.readField("mSoftwareCallback", detector)) != null) {
                                    // Finds the target method by name and by having two parameters
                                    // rather than by exact signature. The first match is used, and
                                    // no match leaves started false.
                                    Method[] declaredMethods = impl.getClass().getDeclaredMethods();
                                    int length = declaredMethods.length;
                                    int index = 0;
                                    Method method;
                                    while (true) {
                                        if (index >= length) {
                                            method = null;
                                            break;
                                        }
                                        method = declaredMethods[index];
                                        if (Objects.equals(method.getName(), "startListeningFromMicLocked") && method.getParameterTypes().length == 2) {
                                            break;
                                        }
                                        index++;
                                    }
                                    if (method != null) {
                                        method.setAccessible(true);
                                        // Invoked with null as the first argument and the
                                        // detector's existing software callback as the second.
                                        method.invoke(impl, null, softwareCallback);
                                        started = true;
                                    }
                                }
                            }
                        }
                    }
                }
                result = started;
            } catch (Throwable th) {
                // Any throwable, including reflection and access errors, becomes a failure result.
                // That result is then treated as not resumed.
                result = ResultUtils.failure(th);
            }
            Throwable failure = Results.failureOf(result);
            if (failure != null) {
                if (lastAttempt) {
                    FailureReporter.report(logger, tag + "_hotword_resume_failed", tag + ": 恢复软件热词检测失败: " + failure.getMessage());
                }
                result = Boolean.FALSE;
            }
            // By this point result is always a Boolean, either started or FALSE after a failure.
            resumed = (Boolean) result;
        }
        if (resumed) {
            HotwordSelfHeal.GENERATION.incrementAndGet();
            HotwordSelfHeal.finish(false);
        } else {
            int attempts = retryState.value;
            // For example, count 1 becomes 2 and the runnable is reposted after 1.4 s; count 3
            // calls finish(false) without a repost.
            if (attempts >= 3) {
                HotwordSelfHeal.finish(false);
            } else {
                retryState.value = attempts + 1;
                Object retryRunnable = retryHolder.value;
                if (retryRunnable == null) {
                    // Reaching here with no runnable stored calls throwUninitialized before any
                    // post.
                    ObjectsEquals.throwUninitialized("retryRunnable");
                }
                handler.postDelayed((Runnable) retryRunnable, 1400L);
            }
        }
    }
}
