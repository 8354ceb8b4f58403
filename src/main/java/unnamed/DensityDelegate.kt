/*
 * Serves as a coroutine continuation and as a Density and FontScale whose conversions mostly
 * forward to the density object. suspendForResult parks the caller in waitingContinuation together
 * with pendingValue, and withTimeout fails that waiter at once for a non-positive timeout.
 * Completion through resumeWith removes this from the owner's handlers before resuming
 * resultContinuation.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class DensityDelegate : Density, FontScale, Continuation<Any?> {
    lateinit var owner: Owner
    /**
     * Conversion source for the Density and FontScale overrides, separate from owner, which
     * supplies the lock, handlers, bounds and scope.
     */
    lateinit var density: Owner
    lateinit var resultContinuation: CancellableContinuation<Any?>
    @JvmField var waitingContinuation: CancellableContinuation<Any?>? = null
    @JvmField var pendingValue: SuspendBlock? = null

    override lateinit var context: CoroutineContext

    /**
     * Each call overwrites pendingValue and waitingContinuation, so only the latest waiter is kept
     * until something resumes it.
     */
    suspend fun suspendForResult(value: SuspendBlock): Any? = suspendCancellableCoroutine { c ->
        pendingValue = value
        waitingContinuation = c
    }

    fun getCoordinator(): DurationHolder = StateAccess.nodeOf(owner).configuration

    override fun getDensity(): Float = density.getDensity()

    override fun getFontScale(): Float = density.getFontScale()

    override fun resumeWith(result: Result<Any?>) {
        // handlers is shared, so removal takes the owner's lock; resuming afterwards keeps
        // resultContinuation's code outside it.
        synchronized(owner.lock) {
            owner.handlers.remove(this)
        }
        resultContinuation.resumeWith(result)
    }

    override fun roundToPx(size: TextUnit): Int = density.roundToPx(size)

    override fun roundToPx(dp: Dp): Int = density.roundToPx(dp)

    override fun toDp(sp: TextUnit): Dp = density.toDp(sp)

    /**
     * Computed locally: 30 px at density 2 gives Dp(15).
     */
    override fun toDp(px: Float): Dp = Dp(px / density.getDensity())

    override fun toDpSize(size: Size): DpSize = density.toDpSize(size)

    override fun toPx(sp: TextUnit): Float = density.toPx(sp)

    /**
     * Inverse of toDp(Float): Dp(15) at density 2 gives 30 px.
     */
    override fun toPx(dp: Dp): Float = dp.value * density.getDensity()

    override fun toSize(dpSize: DpSize): Size = density.toSize(dpSize)

    override fun toSp(px: Float): TextUnit = density.toSp(px)

    override fun toSp(dp: Dp): TextUnit = density.toSp(dp)

    override fun toSp(dpInt: Int): TextUnit = density.toSp(dpInt)

    override fun toDp(dpInt: Int): Dp = density.toDp(dpInt)

    // Half of the room the minimum size needs beyond the owner's bounds, per axis, packed as two floats.
    fun centerOffset(): Long {
        val size = owner.toSize(StateAccess.nodeOf(owner).configuration.minimumSize())
        val bounds = owner.boundsSize
        // A minimum width of 48 over a bounds width of 40 gives 4; bounds already large enough
        // give 0.
        val halfWidth = maxOf(0f, size.width - bounds.width) / 2f
        val halfHeight = maxOf(0f, size.height - bounds.height) / 2f
        // Width bits fill the high 32 bits and height bits the low 32; the mask stops toLong sign
        // extension from overwriting the width.
        return (halfWidth.toRawBits().toLong() shl 32) or (halfHeight.toRawBits().toLong() and 0xFFFFFFFF)
    }

    suspend fun withTimeout(timeMillis: Long, block: suspend DensityDelegate.() -> Any?): Any? {
        // A non-positive timeout fails the pending await right away.
        if (timeMillis <= 0L) {
            waitingContinuation?.resumeWith(Result.failure(PointerTimeoutException(timeMillis)))
        }
        // Cancelled on both return and throw, so the timeout job is stopped once block ends.
        val timeoutJob = CoroutineDispatch.launch(owner.getCoroutineScope(), null, TimeoutBlock(timeMillis, this, null), 3)
        try {
            val result = block()
            timeoutJob.cancel(CompletionState.cancellation)
            return result
        } catch (e: Throwable) {
            timeoutJob.cancel(CompletionState.cancellation)
            throw e
        }
    }

    /**
     * Only PointerTimeoutException becomes null; any other failure still propagates.
     */
    suspend fun withTimeoutOrNull(timeMillis: Long, block: suspend DensityDelegate.() -> Any?): Any? {
        try {
            return withTimeout(timeMillis, block)
        } catch (e: PointerTimeoutException) {
            return null
        }
    }
}
