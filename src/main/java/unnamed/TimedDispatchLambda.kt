/*
 * Builds coroutine bodies: one passes the running scope and time to the owner's handler, and the
 * other animates the holder's animatable to a target using the style's spec.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

internal fun timedDispatch(owner: DecayHost, timeMillis: PackedValue): suspend CoroutineScope.() -> Unit = {
    owner.handler(this, timeMillis)
}

internal fun boundedSettle(
    holder: OffsetAnimationState,
    target: PackedTarget,
    style: AnimationStyle
): suspend CoroutineScope.() -> Unit = {
    val result = holder.animatable.animateTo(target, style.spec)
    // The end reason is compared but not acted upon.
    result.endReason == EndReason.BoundReached
}
