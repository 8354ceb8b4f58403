/*
 * Runs a two-argument suspend block that waits for Timing.PAUSE, passes the payload through the
 * processor, and then stores it on the target. Variant 0 writes primaryValue and variant 1 writes
 * secondaryValue. invoke builds a fresh instance through create and starts it with invokeSuspend.
 * label records which suspension point a resume returns to, so the delay, the processing and the
 * store each run once per invocation, in that order.
 */
package unnamed

class DelayedAssignment(
    @JvmField val delayer: Processor,
    @JvmField val value: Payload,
    @JvmField val target: AssignmentTarget,
    completion: CoroutineContinuation?,
    @JvmField val variant: Int,
) : SuspendBlock(2, completion),
    BinaryFunction {
    /**
     * Resume point: 0 before the delay, 1 after the delay, 2 after process; any other value ends
     * in the illegal-state error.
     */
    @JvmField
    var label: Int = 0

    /**
     * Returns a new block sharing delayer, value and target with label back at 0, so a fresh run
     * never inherits another run's progress; the value argument is ignored and any nonzero variant
     * becomes 1.
     */
    override fun create(value: Any?, completion: CoroutineContinuation?): CoroutineContinuation {
        when (variant) {
            0 -> {
                return DelayedAssignment(delayer, this.value, target, completion, 0)
            }
            else -> {
                return DelayedAssignment(delayer, this.value, target, completion, 1)
            }
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = CoroutineUnit.INSTANCE
        val scope = p1 as CoroutineDispatch?
        val completion = p2 as CoroutineContinuation?
        return when (variant) {
            // Both branches start the new copy rather than this instance, with Unit as the first
            // resume result.
            0 -> (create(scope, completion) as DelayedAssignment).invokeSuspend(unit)
            else -> (create(scope, completion) as DelayedAssignment).invokeSuspend(unit)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        val unit: Any? = CoroutineUnit.INSTANCE
        when (variant) {
            0 -> {
                val suspended = CoroutineState.COROUTINE_SUSPENDED
                val step = this.label
                if (step != 0) {
                    if (step != 1) {
                        // Resumed after process finished: rethrow any failure, then perform the
                        // final store.
                        if (step == 2) {
                            CoroutineUtils.throwOnFailure(result)
                            target.primaryValue = value
                            return unit
                        }
                        ErrorUtils.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineUtils.throwOnFailure(result)
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    val pause = Timing.PAUSE
                    // label is set before calling delay so that, if delay suspends, the later
                    // resume lands in step 1 and goes straight to processing.
                    this.label = 1
                    if (Delays.delay(pause, this) === suspended) {
                        return suspended
                    }
                }
                // Set to 2 before processing so a suspended process resumes at the store step
                // instead of repeating the delay.
                this.label = 2
                if ((delayer as DefaultProcessor).process(value, this) === suspended) {
                    return suspended
                }
                // Reached when neither delay nor process suspended; the target is written only
                // after process returns.
                target.primaryValue = value
                return unit
            }
            else -> {
                // Same sequence as variant 0, but the result goes to secondaryValue.
                val suspended = CoroutineState.COROUTINE_SUSPENDED
                val step = this.label
                if (step != 0) {
                    if (step != 1) {
                        if (step == 2) {
                            CoroutineUtils.throwOnFailure(result)
                            target.secondaryValue = value
                            return unit
                        }
                        ErrorUtils.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineUtils.throwOnFailure(result)
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    val pause = Timing.PAUSE
                    this.label = 1
                    if (Delays.delay(pause, this) === suspended) {
                        return suspended
                    }
                }
                this.label = 2
                if ((delayer as DefaultProcessor).process(value, this) === suspended) {
                    return suspended
                }
                target.secondaryValue = value
                return unit
            }
        }
    }
}
