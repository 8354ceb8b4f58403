/*
 * Shared gesture and flow helpers: two Policy constants, a snapping spec, a collect function that
 * runs a block in a scoped coroutine while swallowing StopSignal, and builders for a horizontal
 * drag modifier and a snapping behavior. snapBehavior wires a density-based threshold lambda into
 * a target resolver and pairs it with SNAP_SPEC, the given motion and the standard decay.
 * thenHorizontal attaches the state, enabled flag and behavior to the modifier chain.
 */
package unnamed

@JvmField
val POLICY_ONE = Policy(1)

@JvmField
val POLICY_TWO = Policy(2)

@JvmField
val SNAP_SPEC: SpecHolder = run {
    val holder = SpecHolder()
    holder.source = IndexedFactory(7)
    holder
}

/**
 * Resumable: label 0 starts runScoped with a ScopedBlock over this supplier and block, and label 1
 * is the resume after it suspended. A StopSignal thrown while starting or on resume ends the run
 * with Unit; any other failure propagates.
 */
fun ValueSupplier.collectSafely(block: BinaryFunction, continuation: ContinuationFrame): Any? {
    val frame: SafeCollectContinuation
    // reuse the frame when it carries the resume flag in its label
    if (continuation is SafeCollectContinuation && continuation.label and Int.MIN_VALUE != 0) {
        // Clears the flag bit, leaving the real step number in label.
        continuation.label -= Int.MIN_VALUE
        frame = continuation
    } else {
        frame = SafeCollectContinuation(continuation)
    }
    val result = frame.result
    val suspended = CoroutineState.COROUTINE_SUSPENDED
    val step = frame.label
    if (step != 0) {
        if (step != 1) {
            ErrorUtils.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        try {
            CoroutineUtils.throwOnFailure(result)
        } catch (e: StopSignal) {
            // a stop signal ends the run quietly
        }
    } else {
        CoroutineUtils.throwOnFailure(result)
        try {
            val scoped = ScopedBlock(this, block, null, 2)
            // Set before runScoped so that a suspension resumes in the label-1 branch.
            frame.label = 1
            if (Scopes.runScoped(scoped, frame) === suspended) {
                return suspended
            }
        } catch (e: StopSignal) {
            // a stop signal ends the run quietly
        }
    }
    return CoroutineUnit.INSTANCE
}

fun UiModifier.thenHorizontal(state: AnchorState, enabled: Boolean, behavior: SnapBehavior): UiModifier {
    val element = DragModifierElement<Any?>()
    element.state = state
    element.orientation = Axis.Horizontal
    element.enabled = enabled
    element.behavior = behavior
    return then(element)
}

fun snapBehavior(state: AnchorState, density: DensityScale, action: UnaryFunction, motion: MotionSpec): SnapBehavior {
    // The threshold receives only the density; the resolver gets it together with the anchor state
    // and action.
    val threshold = ThresholdLambda(0)
    threshold.density = density
    val resolver = TargetLambda(0)
    resolver.state = state
    resolver.action = action
    resolver.threshold = threshold
    val behavior = SnapBehavior()
    behavior.resolver = resolver
    behavior.spec = SNAP_SPEC
    behavior.motion = motion
    behavior.decay = MotionDefaults.STANDARD
    return behavior
}
