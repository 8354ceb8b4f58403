/*
 * Each invoke builds a fresh instance and runs it once. It reads the owner's interaction flow and,
 * when the flow is there, emits one event to it, suspending at label 1 if emit does. Variants 0
 * and 1 run the same code and wrap the source in a PressReleaseEvent, variant 2 emits the source
 * unchanged and variant 3 wraps it in a PressCancelEvent. Without a flow the run ends with Unit
 * and no suspension. owner must be non-null and the flow an EventFlowImpl, or the !! and the cast
 * throw.
 */
package unnamed

/**
 * A suspend lambda that emits a press event to the owner's event flow, if the flow is set.
 * Variants 0 and 1 emit a release, 2 the event itself and 3 a cancellation.
 */
class SourceSuspendLambda(
    val owner: InteractionOwner?, // Owner of the event flow
    val source: PressEvent?, // The press that the emitted event is built from
    completion: CoroutineContinuation?,
    val variant: Int // Selects the form of the emitted event
) : SuspendLambdaBase(2, completion), TwoArgFunction {
    var label: Int = 0 // Index of the suspend state

    /**
     * receiverValue is not kept, so the scope passed to invoke plays no part in the emission; the
     * copy keeps owner and source and starts at label 0.
     */
    override fun create(receiverValue: Any?, completion: CoroutineContinuation?): CoroutineContinuation {
        return when (variant) {
            0 -> SourceSuspendLambda(owner, source, completion, 0)
            1 -> SourceSuspendLambda(owner, source, completion, 1)
            2 -> SourceSuspendLambda(owner, source, completion, 2)
            else -> SourceSuspendLambda(owner, source, completion, 3)
        }
    }

    /**
     * p1 must be a TaskScope or null and p2 the continuation; every branch does the same thing.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = UnitResult.INSTANCE
        val scope = p1 as TaskScope?
        val completion = p2 as CoroutineContinuation?
        return when (variant) {
            0 -> (create(scope, completion) as SourceSuspendLambda).invokeSuspend(unit)
            1 -> (create(scope, completion) as SourceSuspendLambda).invokeSuspend(unit)
            2 -> (create(scope, completion) as SourceSuspendLambda).invokeSuspend(unit)
            else -> (create(scope, completion) as SourceSuspendLambda).invokeSuspend(unit)
        }
    }

    public override fun invokeSuspend(result: Any?): Any? {
        val unit = UnitResult.INSTANCE
        when (variant) {
            0 -> {
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                val currentLabel = this.label
                // Label 1 means emit suspended and has now finished, so only its failure is
                // rethrown.
                if (currentLabel != 0) {
                    if (currentLabel == 1) {
                        ResultUnwrapper.throwOnFailure(result)
                    } else {
                        // Labels other than 0 and 1 are rejected.
                        ErrorUtils.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    ResultUnwrapper.throwOnFailure(result)
                    // The flow is read when the lambda runs, not when it is built.
                    val events = owner!!.interactions
                    if (events != null) {
                        val release = PressReleaseEvent(source)
                        // label is set before emit so that a suspended emit resumes into the label
                        // 1 branch.
                        this.label = 1
                        // The flow is cast to EventFlowImpl before emit; a direct return ends the
                        // run with Unit.
                        if ((events as EventFlowImpl).emit(release, this) === suspended) {
                            return suspended
                        }
                    }
                }
                return unit
            }
            1 -> {
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                val currentLabel = this.label
                if (currentLabel != 0) {
                    if (currentLabel == 1) {
                        ResultUnwrapper.throwOnFailure(result)
                    } else {
                        ErrorUtils.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    ResultUnwrapper.throwOnFailure(result)
                    // As in variant 0, a new PressReleaseEvent wraps the source.
                    val events = owner!!.interactions
                    if (events != null) {
                        val release = PressReleaseEvent(source)
                        this.label = 1
                        if ((events as EventFlowImpl).emit(release, this) === suspended) {
                            return suspended
                        }
                    }
                }
                return unit
            }
            2 -> {
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                val currentLabel = this.label
                if (currentLabel != 0) {
                    if (currentLabel == 1) {
                        ResultUnwrapper.throwOnFailure(result)
                    } else {
                        ErrorUtils.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    ResultUnwrapper.throwOnFailure(result)
                    // Variant 2 emits the source itself, so collectors see the same object that
                    // was passed to the constructor.
                    val events = owner!!.interactions
                    if (events != null) {
                        this.label = 1
                        if ((events as EventFlowImpl).emit(source, this) === suspended) {
                            return suspended
                        }
                    }
                }
                return unit
            }
            else -> {
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                val currentLabel = this.label
                if (currentLabel != 0) {
                    if (currentLabel == 1) {
                        ResultUnwrapper.throwOnFailure(result)
                    } else {
                        ErrorUtils.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    ResultUnwrapper.throwOnFailure(result)
                    val events = owner!!.interactions
                    if (events != null) {
                        // Variant 3 wraps the source in a PressCancelEvent before emitting it.
                        val cancel = PressCancelEvent(source)
                        this.label = 1
                        if ((events as EventFlowImpl).emit(cancel, this) === suspended) {
                            return suspended
                        }
                    }
                }
                return unit
            }
        }
    }
}
