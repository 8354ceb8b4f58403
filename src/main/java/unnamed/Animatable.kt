/*
 * Drives a single float down to zero one frame at a time, halving it each frame until its
 * magnitude drops below 0.01 and then snapping the rest. Each frame's consumed amount goes to
 * beforeFrame, and afterFrame runs once that frame is done. The isRunning flag rejects overlapping
 * calls, and the finally block resets it, lastFrameTime and velocity whether the run finishes or
 * is cancelled.
 */
package unnamed

import kotlin.coroutines.coroutineContext
import kotlin.math.abs

class Animatable(var value: Float) {
    var animationSpec: AnimationSpec? = null
    var isRunning = false
    var velocity = zeroVelocity
    var lastFrameTime = Long.MIN_VALUE

    suspend fun animateToZero(beforeFrame: (Float) -> Unit, afterFrame: () -> Unit) {
        if (isRunning) CoroutineLog.throwIllegalState("animateToZero called while previous animation is running")
        // A missing scale element counts as 1, and a scale of 0 means the whole value is consumed
        // in one frame, which leaves nothing to snap.
        val durationScale = coroutineContext[ScopeHolder.durationScaleKey]?.scaleFactor ?: 1f
        isRunning = true
        try {
            while (abs(value) >= 0.01f) {
                coroutineContext.frameClock.awaitFrame { frameTimeNanos ->
                    // Moves part of the remaining value towards zero and reports the consumed part.
                    lastFrameTime = frameTimeNanos
                    // Example: starting at 1 the deltas are 0.5, 0.25 and so on, and after seven
                    // frames 0.0078 remains, which ends the loop and goes to the snap frame.
                    val delta = if (durationScale == 0f) value else value / 2f
                    value -= delta
                    beforeFrame(delta)
                }
                afterFrame()
                // Without animations a single frame is enough.
                if (durationScale == 0f) break
            }
            if (abs(value) != 0f) {
                // Snaps the rest to exactly zero.
                coroutineContext.frameClock.awaitFrame {
                    val delta = value
                    value = 0f
                    beforeFrame(delta)
                }
                afterFrame()
            }
        } finally {
            lastFrameTime = Long.MIN_VALUE
            velocity = zeroVelocity
            isRunning = false
        }
    }

    companion object {
        val zeroVelocity = AnimationVector1D(0f)
    }

}
