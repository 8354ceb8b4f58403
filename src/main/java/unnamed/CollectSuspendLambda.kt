/*
 * Runs one of two pointer-gesture coroutine bodies, picked by variant, as a hand-built state
 * machine whose label field records where to resume. Each invoke makes a fresh copy through
 * create, puts the event scope in value, and drives invokeSuspend from label 0. Variant 0 suspends
 * in GestureHelpers.awaitFirstEvent at label 1 and then in PressHandling.processPress at label 2.
 * Variant 1 launches a reset job and awaits and consumes the first event at label 1. It may then
 * launch the press callback, awaits the release at label 2, launches an end job and reports the
 * release position. Anything needed after a suspension is parked in value or receiver before it.
 */
package unnamed

/**
 * A suspend lambda that waits for pointer events. Variant 0 waits for the first event and hands it
 * to press handling; variant 1 follows a press until its release or cancellation.
 */
class CollectSuspendLambda private constructor(
    val variant: Int, // Selects the lambda's body
    var receiver: Any?, // Variant 0: the press state; variant 1: the launched job across a resumption
    val context: Any?, // Variant 0: the press tracking; variant 1: the scope that launches jobs
    val primaryCallback: FunctionMarker?, // Variant 1: the function called when the press starts
    val secondaryCallback: FunctionMarker?, // Variant 1: the function called with the release position
    val state: Any?, // Variant 1: the press's interaction state
    completion: CoroutineContinuation?
) : CoroutineLambda(completion), TwoArgFunction {
    var label: Int = 0 // Index of the suspend state
    var value: Any? = null // The await scope or the launched job across a resumption

    /**
     * Builds variant 0: the press state goes to receiver, the tracker to context, onEvent to
     * primaryCallback, callback to secondaryCallback and the gesture scope to state.
     */
    constructor(
        pressState: PressState?,
        tracker: PressTracker?,
        onEvent: TwoArgFunction?,
        callback: CallbackFunction?,
        gestureScope: GestureScope?,
        completion: CoroutineContinuation?
    ) : this(0, pressState, tracker, onEvent, callback, gestureScope, completion)

    /**
     * Builds variant 1 with an empty receiver, which later holds the reset job. onRelease comes
     * before onPress in this parameter list but lands in secondaryCallback, while onPress lands in
     * primaryCallback.
     */
    constructor(
        completion: CoroutineContinuation?,
        scope: TaskScope?,
        onRelease: OneArgFunction?,
        onPress: ThreeArgFunction?,
        interaction: InteractionState?
    ) : this(1, null, scope, onPress, onRelease, interaction, completion)

    /**
     * Makes a new instance with the same captured fields and a fresh label of 0, and puts
     * receiverValue, the event scope, into value, where invokeSuspend reads it at label 0.
     */
    override fun create(receiverValue: Any?, completion: CoroutineContinuation?): CoroutineContinuation {
        when (variant) {
            0 -> {
                val lambda = CollectSuspendLambda(
                    receiver as PressState?,
                    context as PressTracker?,
                    primaryCallback as TwoArgFunction?,
                    secondaryCallback as CallbackFunction?,
                    state as GestureScope?,
                    completion
                )
                lambda.value = receiverValue
                return lambda
            }
            else -> {
                // Variant 1 does not copy receiver, so the new instance starts without a job.
                val scope = context as TaskScope?
                val onPress = primaryCallback as ThreeArgFunction?
                val lambda = CollectSuspendLambda(
                    completion,
                    scope,
                    secondaryCallback as OneArgFunction?,
                    onPress,
                    state as InteractionState?
                )
                lambda.value = receiverValue
                return lambda
            }
        }
    }

    /**
     * Every call builds its own instance, so repeated invocations never share a label or saved
     * locals; p1 must be an EventScope or null and p2 the caller's continuation, and both branches
     * do the same thing.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = UnitResult.INSTANCE
        val eventScope = p1 as EventScope?
        val completion = p2 as CoroutineContinuation?
        return when (variant) {
            0 -> (create(eventScope, completion) as CollectSuspendLambda).invokeSuspend(unit)
            else -> (create(eventScope, completion) as CollectSuspendLambda).invokeSuspend(unit)
        }
    }

    public override fun invokeSuspend(result: Any?): Any? {
        val unit = UnitResult.INSTANCE
        when (variant) {
            0 -> {
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                val currentLabel = this.label
                val eventScope: EventScope?
                val firstEvent: Any?
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        // Label 2 means processPress has finished, so only its failure, if any, is
                        // rethrown.
                        if (currentLabel == 2) {
                            ResultUnwrapper.throwOnFailure(result)
                            return unit
                        }
                        // Labels outside 0 to 2 are rejected here.
                        ErrorUtils.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // Label 1: the scope was saved before the await, and the result now carries
                    // the first event.
                    eventScope = this.value as EventScope?
                    ResultUnwrapper.throwOnFailure(result)
                    firstEvent = result
                } else {
                    ResultUnwrapper.throwOnFailure(result)
                    eventScope = this.value as EventScope?
                    val pass = EventPass.Initial
                    // Saving the scope before suspending lets the label 1 path recover it.
                    this.value = eventScope
                    this.label = 1
                    firstEvent = GestureHelpers.awaitFirstEvent(eventScope, false, pass, this)
                    if (firstEvent === suspended) {
                        return suspended
                    }
                }
                val change = firstEvent as PointerChange?
                val pressState = this.receiver as PressState?
                val tracker = context as PressTracker?
                val onEvent = primaryCallback as TwoArgFunction?
                val callback = secondaryCallback as CallbackFunction?
                val gestureScope = state as GestureScope?
                this.value = null
                // The scope is dropped because no later step reads it, and label 2 is set before
                // the call so that a suspension resumes in the finishing branch.
                this.label = 2
                // processPress gets every captured field plus this continuation; a direct return
                // finishes the lambda at once.
                if (PressHandling.processPress(eventScope, change, pressState, tracker, onEvent, callback, gestureScope, this) !== suspended) {
                    return unit
                }
                return suspended
            }
            else -> {
                val scope = context as TaskScope?
                val interaction = state as InteractionState?
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                val currentLabel = this.label
                val job: JobHandle?
                val releaseResult: Any?
                if (currentLabel == 2) {
                    // Label 2: the job was moved into value before awaitRelease, and the result is
                    // the release change or null.
                    job = this.value as JobHandle?
                    ResultUnwrapper.throwOnFailure(result)
                    releaseResult = result
                } else {
                    val pressJob: LaunchedJob?
                    val eventScope: EventScope?
                    val downResult: Any?
                    if (currentLabel != 0) {
                        if (currentLabel != 1) {
                            ErrorUtils.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        // Label 1: the reset job and the scope were parked in receiver and value
                        // before the first event was awaited.
                        pressJob = this.receiver as LaunchedJob?
                        eventScope = this.value as EventScope?
                        ResultUnwrapper.throwOnFailure(result)
                        downResult = result
                    } else {
                        ResultUnwrapper.throwOnFailure(result)
                        eventScope = this.value as EventScope?
                        pressJob = Launcher.launchDefault(scope, null, PressResetLambda(interaction, null, 0), 1)
                        // Both values are saved before suspending so that the label 1 path can
                        // restore them.
                        this.value = eventScope
                        this.receiver = pressJob
                        this.label = 1
                        // The result is cast to a non-null change below, so a null first event
                        // would throw there.
                        downResult = GestureHelpers.awaitFirstEventDefault(eventScope, this, 3)
                        if (downResult === suspended) {
                            return suspended
                        }
                    }
                    val down = downResult as PointerChange
                    down.consume()
                    val onPress = primaryCallback as ThreeArgFunction?
                    // The press function runs only if it is not the default empty function
                    if (onPress !== GestureHelpers.EMPTY_CALLBACK) {
                        // The press callback gets the interaction state and the consumed down
                        // change, and it is handed to launchAfter together with the reset job.
                        GestureHelpers.launchAfter(scope, pressJob, PressCallbackLambda(onPress, interaction, down, null, 0))
                    }
                    // The job moves from receiver to value, where the label 2 path reads it, and
                    // receiver is cleared.
                    this.value = pressJob
                    this.receiver = null
                    this.label = 2
                    // Label 2 is set before the release is awaited on the Main pass.
                    releaseResult = GestureHelpers.awaitRelease(eventScope, EventPass.Main, this)
                    if (releaseResult === suspended) {
                        return suspended
                    }
                    job = pressJob
                }
                val up = releaseResult as PointerChange?
                if (up == null) {
                    // A null result, where no release change came back, launches PressEndLambda
                    // with 0 and reports nothing.
                    GestureHelpers.launchAfter(scope, job, PressEndLambda(interaction, null, 0))
                } else {
                    // A real release is consumed first, then its end job is launched with 1, and
                    // only then is onRelease called with the boxed position; secondaryCallback
                    // must be non-null here or the cast throws.
                    up.consume()
                    GestureHelpers.launchAfter(scope, job, PressEndLambda(interaction, null, 1))
                    (secondaryCallback as OneArgFunction).invoke(PositionValue.box(up.position))
                }
                return unit
            }
        }
    }
}
