/*
 * Builds coroutine bodies that wait the configured timeout and then run the owner's optional
 * onTimeout callback. The primary and secondary variants also fire feedback when haptics are
 * enabled, mark their side as timed out, and cancel and clear that side's job and state. The plain
 * variant only waits and calls the callback.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal fun primaryTimeoutAction(scrollOwner: ScrollOwner): suspend CoroutineScope.() -> Unit = {
    delay(scrollOwner.readLocal(LocalTimeoutConfig).timeoutMillis)
    scrollOwner.onTimeout?.invoke()
    if (scrollOwner.hapticFeedbackEnabled)
        scrollOwner.readLocal(LocalFeedback).performFeedback(0)
    scrollOwner.primaryTimedOut = true
    scrollOwner.primaryJob?.cancel(null)
    scrollOwner.primaryJob = null
    scrollOwner.primaryState = null
}

/**
 * Touches only the secondary fields, so this side timing out leaves the primary job and state as
 * they are.
 */
internal fun secondaryTimeoutAction(scrollOwner: ScrollOwner): suspend CoroutineScope.() -> Unit = {
    delay(scrollOwner.readLocal(LocalTimeoutConfig).timeoutMillis)
    scrollOwner.onTimeout?.invoke()
    if (scrollOwner.hapticFeedbackEnabled)
        scrollOwner.readLocal(LocalFeedback).performFeedback(0)
    scrollOwner.secondaryTimedOut = true
    scrollOwner.secondaryJob?.cancel(null)
    scrollOwner.secondaryJob = null
    scrollOwner.secondaryState = null
}

internal fun timeoutAction(scrollOwner: ScrollOwner): suspend CoroutineScope.() -> Unit = {
    delay(scrollOwner.readLocal(LocalTimeoutConfig).timeoutMillis)
    scrollOwner.onTimeout?.invoke()
}
