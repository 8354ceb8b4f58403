/*
 * Wraps a call to ActionHost.runPrimary (variant 0) or ActionHost.runSecondary (variant 1) as a
 * two-argument suspend block with one suspension point. invoke creates a fresh copy with create
 * and starts it. invokeSuspend either starts the host call from label 0 or, from label 1, only
 * checks the resumed result for failure and finishes with Unit.
 */
package unnamed

class DispatchedAction(
    @JvmField val host: ActionHost,
    completion: CoroutineContinuation?,
    @JvmField val variant: Int,
) : SuspendBlock(2, completion),
    BinaryFunction {
    /**
     * 0 before the host call, 1 once it has been started; other values reach the illegal-state
     * branch.
     */
    @JvmField
    var label: Int = 0

    /**
     * Copies keep only host and variant and start at label 0; the value argument is not used.
     */
    override fun create(value: Any?, completion: CoroutineContinuation?): CoroutineContinuation {
        return when (variant) {
            0 -> DispatchedAction(host, completion, 0)
            else -> DispatchedAction(host, completion, 1)
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = CoroutineUnit.INSTANCE
        val scope = p1 as CoroutineDispatch?
        val completion = p2 as CoroutineContinuation?
        return when (variant) {
            0 -> (create(scope, completion) as DispatchedAction).invokeSuspend(unit)
            else -> (create(scope, completion) as DispatchedAction).invokeSuspend(unit)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        var outcome: Any? = CoroutineUnit.INSTANCE
        when (variant) {
            0 -> {
                val suspended = CoroutineState.COROUTINE_SUSPENDED
                val step = this.label
                if (step != 0) {
                    // Resumed after the host call suspended: the call has already done its work,
                    // so only its failure, if any, is rethrown.
                    if (step == 1) {
                        CoroutineUtils.throwOnFailure(result)
                    } else {
                        ErrorUtils.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    // Set before the call so that a resume after suspension takes the step-1
                    // branch instead of running runPrimary again.
                    this.label = 1
                    // If runPrimary completes without suspending, outcome stays Unit and the block
                    // finishes within this call.
                    if (ActionHost.runPrimary(host, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            else -> {
                val suspended = CoroutineState.COROUTINE_SUSPENDED
                val step = this.label
                if (step != 0) {
                    if (step == 1) {
                        CoroutineUtils.throwOnFailure(result)
                    } else {
                        ErrorUtils.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    this.label = 1
                    // Same flow as variant 0, calling runSecondary instead.
                    if (ActionHost.runSecondary(host, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
        }
    }
}
