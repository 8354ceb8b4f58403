/*
 * Runs one of two three-argument suspend bodies as a state machine keyed on label. invoke builds a
 * fresh instance per call, parks its first argument in value, and runs invokeSuspend from label 0.
 * Variant 0 packs the owner and the receiver into an ActionInvocation and passes it to the block,
 * finishing at label 1. Variant 1 stores p2 as the input, awaits the mapper at label 1 and then
 * the collector's emit at label 2, so what is emitted is always the mapper's result.
 */
package unnamed

import java.lang.invoke.VarHandle

/**
 * A three-argument suspend lambda. Variant 0 runs the block on an action that binds the owner and
 * the receiver; variant 1 transforms the input and emits the result to the collector.
 */
class FlowTransformLambda private constructor(
    val variant: Int, // Selects the lambda's body
    var context: Any?, // Variant 0: the block to run; variant 1: the input to transform
    val transform: Any?, // Variant 0: the action's owner; variant 1: the transform function
    completion: CoroutineContinuation?
) : SuspendLambdaBase(3, completion), ThreeArgFunction {
    var label: Int = 0 // Index of the suspend state
    var value: Any? = null // The receiver or the collector across a resumption

    /**
     * Variant 0 keeps the block in context and the owner in transform.
     */
    constructor(block: DispatchBlock?, owner: ActionOwner?, completion: CoroutineContinuation?) :
        this(0, block, owner, completion)

    /**
     * Variant 1 leaves context empty; invoke fills it with the input on each new instance.
     */
    constructor(mapper: TwoArgFunction?, completion: CoroutineContinuation?) :
        this(1, null, mapper, completion)

    /**
     * Variant 0 ignores p2; in both variants p3 is the continuation that the new instance
     * completes.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val unit = UnitResult.INSTANCE
        when (variant) {
            0 -> {
                val receiver = p1 as ActionReceiver?
                val completion = p3 as CoroutineContinuation?
                val lambda = FlowTransformLambda(context as DispatchBlock?, transform as ActionOwner?, completion)
                lambda.value = receiver
                return lambda.invokeSuspend(unit)
            }
            else -> {
                val collector = p1 as ValueCollector?
                val completion = p3 as CoroutineContinuation?
                val lambda = FlowTransformLambda(transform as TwoArgFunction?, completion)
                lambda.value = collector
                // Only the new instance gets the input, so the instance that invoke runs on keeps
                // none.
                lambda.context = p2
                return lambda.invokeSuspend(unit)
            }
        }
    }

    public override fun invokeSuspend(result: Any?): Any? {
        val unit = UnitResult.INSTANCE
        when (variant) {
            0 -> {
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                val currentLabel = this.label
                if (currentLabel != 0) {
                    // Label 1: the block has finished, and only its failure, if any, is rethrown.
                    if (currentLabel == 1) {
                        ResultUnwrapper.throwOnFailure(result)
                    } else {
                        ErrorUtils.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    ResultUnwrapper.throwOnFailure(result)
                    val receiver = this.value as ActionReceiver?
                    val block = this.context as DispatchBlock?
                    val owner = transform as ActionOwner?
                    val invocation = ActionInvocation(1)
                    invocation.action = owner
                    invocation.target = receiver
                    // The fence keeps those two field stores from being reordered after later
                    // stores, including any that hand the invocation on.
                    VarHandle.storeStoreFence()
                    // Setting label 1 before the call lets a suspended block resume into the
                    // finishing branch.
                    this.label = 1
                    // block must be non-null, or the !! throws.
                    if (block!!.invoke(invocation, this) === suspended) {
                        return suspended
                    }
                }
                return unit
            }
            else -> {
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                val currentLabel = this.label
                val collector: ValueCollector?
                var current = result
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        // Label 2: emit has finished, so only its failure is rethrown.
                        if (currentLabel == 2) {
                            ResultUnwrapper.throwOnFailure(result)
                            return unit
                        }
                        ErrorUtils.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // Label 1: the mapper finished after suspending, and result, already copied
                    // into current, is the mapped value.
                    collector = this.value as ValueCollector?
                    ResultUnwrapper.throwOnFailure(result)
                } else {
                    ResultUnwrapper.throwOnFailure(result)
                    collector = this.value as ValueCollector?
                    val input = this.context
                    val mapper = transform as TwoArgFunction?
                    this.value = collector
                    this.label = 1
                    // mapper must be non-null; a direct return replaces current, so current holds
                    // the mapped value on both paths.
                    val mapped = mapper!!.invoke(input, this)
                    if (mapped === suspended) {
                        return suspended
                    }
                    current = mapped
                }
                // The collector is dropped before emit because no later step reads it, and label 2
                // sends a resumed emit to the top branch.
                this.value = null
                this.label = 2
                // For example, with input 3 and a mapper returning 6, the collector receives 6 and
                // never 3.
                if (collector!!.emit(current, this) !== suspended) {
                    return unit
                }
                return suspended
            }
        }
    }
}
