/*
 * Runs task.execute as a two-argument suspend block with one suspension point; both variants
 * follow the same path and call the same task. invoke builds a fresh copy through create and
 * starts it with Unit. invokeSuspend launches execute from label 0 and, when resumed at label 1,
 * only rethrows a failure before returning Unit.
 */
package unnamed

class SuspendingAction(
    @JvmField val task: SuspendingTask,
    completion: CoroutineContinuation?,
    @JvmField val variant: Int,
) : SuspendBlock(2, completion),
    BinaryFunction {
    /**
     * 0 before execute is called, 1 after; any other value reports a resume before invoke.
     */
    @JvmField
    var label: Int = 0

    /**
     * The copy keeps task and variant, resets label to 0, and ignores the value argument.
     */
    override fun create(value: Any?, completion: CoroutineContinuation?): CoroutineContinuation {
        return when (variant) {
            0 -> SuspendingAction(task, completion, 0)
            else -> SuspendingAction(task, completion, 1)
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = CoroutineUnit.INSTANCE
        val scope = p1 as CoroutineDispatch?
        val completion = p2 as CoroutineContinuation?
        return when (variant) {
            0 -> (create(scope, completion) as SuspendingAction).invokeSuspend(unit)
            else -> (create(scope, completion) as SuspendingAction).invokeSuspend(unit)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        var outcome: Any? = CoroutineUnit.INSTANCE
        when (variant) {
            0 -> {
                val suspended = CoroutineState.COROUTINE_SUSPENDED
                val step = this.label
                if (step != 0) {
                    if (step == 1) {
                        // Resumed after execute suspended; the task already ran, so only its
                        // failure is surfaced.
                        CoroutineUtils.throwOnFailure(result)
                    } else {
                        ErrorUtils.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    CoroutineUtils.throwOnFailure(result)
                    // Set before execute so that a suspended execute resumes into the step-1
                    // branch instead of calling it again.
                    this.label = 1
                    // A non-suspending execute leaves outcome as Unit, so the block completes
                    // within this call.
                    if (task.execute(this) === suspended) {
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
                    // Same single-step flow as variant 0, calling the same task.
                    if (task.execute(this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
        }
    }
}
