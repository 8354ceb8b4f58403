/*
 * Runs a fling as one animation. fling derives a target offset from the initial velocity through
 * springSpec and animates towards it on the held context, and the callback tracks how much
 * distance is still unconsumed. animateTo either picks a decay step or a spring step, or skips
 * animating. performFling hands back leftover velocity only when the animation stopped short of
 * its target.
 */
package unnamed

import kotlinx.coroutines.withContext
import kotlin.math.abs

class FlingController(
    val springSpec: SpringSpec,
    val velocityState: VelocityState,
    val decayProvider: DecayProvider,
    val coroutineContext: CoroutineContextHolder
) : FlingBehavior {
    override suspend fun performFling(
        owner: AnimationScope,
        initialVelocity: Float
    ): Float {
        // Passes ignoreRemainingDistance as the callback, so callers that don't track distance
        // take the same path.
        return performFling(owner, initialVelocity, ignoreRemainingDistance)
    }

    private suspend fun animateTo(
        owner: AnimationScope,
        offset: Float,
        initialVelocity: Float,
        onUpdate: (Float) -> Unit
    ) = if (abs(offset) == 0f || abs(initialVelocity) == 0f) {
        // A zero offset or a zero velocity skips animation and only builds a state from the
        // inputs.
        createAnimationState(offset, initialVelocity)
    } else {
        // Decay when the fling travels at least the remaining offset, otherwise use the other spec.
        val animStep =
            if (abs(velocityState.calculateTarget(0f, initialVelocity)) >= abs(offset))
                FlingStepDecay(velocityState)
            else FlingStepSpring(decayProvider)
        // Example: an offset of 100 with a decay target of 150 uses the decay step, while a decay
        // target of 80 falls short and uses the spring step.
        animStep.animate(owner, offset, initialVelocity, onUpdate).state
    }

    private suspend fun fling(
        owner: AnimationScope,
        initialVelocity: Float,
        onRemainingDistanceUpdated: (Float) -> Unit
    ): FlingResult {
        val result = withContext(coroutineContext) {
            val targetOffset = springSpec.targetOffset(initialVelocity)
            var remainingOffset = targetOffset
            // The remainder starts at the full target and drops by each consumed amount, so with a
            // target of 200, after 150 has been consumed the callback sees 50.
            val state = animateTo(owner, targetOffset, initialVelocity) { consumed ->
                remainingOffset -= consumed
                onRemainingDistanceUpdated(remainingOffset)
            }
            FlingResult(remainingOffset, state)
        }
        // Runs after withContext returns, so listeners always end at zero remaining even when the
        // animation stopped early.
        onRemainingDistanceUpdated(0f)
        return result
    }

    suspend fun performFling(
        owner: AnimationScope,
        initialVelocity: Float,
        onRemainingDistanceUpdated: (Float) -> Unit
    ): Float {
        val result = fling(owner, initialVelocity, onRemainingDistanceUpdated)
        val state = result.state
        // A nonzero remainder means the target was not fully consumed, so the final velocity is
        // returned to the caller.
        return if (result.remainingOffset != 0f) state.velocity else 0f
    }

    /**
     * springSpec is compared by identity and the others with equals; hashing springSpec stays
     * consistent because identical objects hash equally.
     */
    override fun equals(other: Any?): Boolean = other is FlingController &&
            other.decayProvider == this.decayProvider &&
            other.velocityState == this.velocityState &&
            other.springSpec === this.springSpec

    override fun hashCode(): Int {
        var result = decayProvider.hashCode()
        result = 31 * result + velocityState.hashCode()
        result = 31 * result + springSpec.hashCode()
        return result
    }


}
