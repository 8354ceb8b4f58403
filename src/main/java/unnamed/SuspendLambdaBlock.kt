/*
 * Runs one of ten coroutine bodies behind a single two-argument suspend-function object, with
 * `caseId` choosing the body and `captured` holding the object it works on. `invoke` calls
 * `create` to build a fresh instance with the same `caseId`, then starts it by calling
 * `invokeSuspend` with `CoroutineUnit`. Each body is a state machine. It stores its resume point
 * in `label` before handing `this` to a suspending call, and on resumption it branches on `label`
 * to continue. Bodies 3 and 5 loop over frames until cancelled or until their scope is no longer
 * active, while the others finish after a single awaited step.
 */
package unnamed

import android.widget.Magnifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Suspend lambda shared by several call sites; [caseId] selects the body that
 * [invokeSuspend] runs and [captured] holds the value that body works on.
 */
class SuspendLambdaBlock : ContinuationImpl, TwoArgFunction {
    /**
     * Resume point of the state machine. 0 means first entry, and each body writes a new value
     * just before a call that may suspend. A label a body does not expect makes it report an
     * illegal state and return null.
     */
    @JvmField
    var label: Int = 0

    /**
     * Fixed at construction and never reassigned. Both `create` and `invokeSuspend` branch on it,
     * so a copied instance always runs the same body as its source.
     */
    @JvmField
    val caseId: Int

    /**
     * For cases other than 5 this is the object passed to the constructor, cast back to its
     * expected type in each body. For case 5 it starts null and is filled from `create`'s value.
     * Case 5 also writes it again before each suspension so that the scope is still available
     * after resuming.
     */
    @JvmField
    var captured: Any? = null

    /**
     * Used for every case except 5, always with arity 2 passed to the superclass.
     */
    constructor(
        captured: Any?,
        completion: Continuation<*>?,
        caseId: Int,
    ) : super(2, completion) {
        this.caseId = caseId
        this.captured = captured
    }

    /**
     * Used only for case 5. `captured` stays null here until `create` assigns the scope passed to
     * it.
     */
    constructor(arity: Int, completion: Continuation<*>?) : super(arity, completion) {
        caseId = 5
    }

    /**
     * Builds a new instance with `label` at 0, so each invocation starts its body from the
     * beginning. Every case except 5 reuses this instance's `captured`. Any `caseId` outside 0 to
     * 8 falls to the last branch, which builds case 9 and casts `captured` to `KeyInputNode`.
     */
    override fun create(
        value: Any?,
        completion: Continuation<*>?,
    ): Continuation<*> = when (caseId) {
        0 -> SuspendLambdaBlock(captured as PressGestureNode, completion, 0)
        1 -> SuspendLambdaBlock(captured as GestureTarget, completion, 1)
        2 -> SuspendLambdaBlock(captured as OffsetAnimator, completion, 2)
        3 -> SuspendLambdaBlock(captured as MagnifierController, completion, 3)
        4 -> SuspendLambdaBlock(captured as ChannelOwner, completion, 4)
        5 -> SuspendLambdaBlock(2, completion).also { it.captured = value }
        6 -> SuspendLambdaBlock(captured as PointerHandlerNode, completion, 6)
        7 -> SuspendLambdaBlock(captured as ScopedNode, completion, 7)
        8 -> SuspendLambdaBlock(captured as SuspendAction, completion, 8)
        else -> SuspendLambdaBlock(captured as KeyInputNode, completion, 9)
    }

    /**
     * Casts the first argument to a scope and the second to the caller's continuation. It then
     * runs the first step of a fresh instance and returns what that step returns, except in case
     * 3.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? {
        val scope = p1 as CoroutineScope?
        val completion = p2 as Continuation<*>?
        return when (caseId) {
            3 -> {
                // This body never completes normally, so the caller is always told it suspended.
                (create(scope, completion) as SuspendLambdaBlock).invokeSuspend(CoroutineUnit)
                CoroutineState.COROUTINE_SUSPENDED
            }
            else -> (create(scope, completion) as SuspendLambdaBlock).invokeSuspend(CoroutineUnit)
        }
    }

    /**
     * Dispatches first on `caseId` and then on `label`. Each branch calls
     * `ResultUnwrapper.checkResult` on the incoming value before doing anything else.
     */
    override fun invokeSuspend(param1: Any?): Any? {
        when (caseId) {
            0 -> {
                val COROUTINE_SUSPENDED = CoroutineState.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUnwrapper.checkResult(param1)
                        // These three holders are shared with the gesture block below, so the
                        // block and its later callbacks see the same references.
                        val outerPressIndicator = ObjectHolder()
                        val innerPressIndicator = ObjectHolder()
                        val innerLongPressIndicator = ObjectHolder()
                        val outer = captured as PressGestureNode
                        val gestureScope = (outer.pointerInput as PointerInputHolder).scope
                        val hoverInteraction = PressGestureBlock(2).apply {
                            firstRef = outerPressIndicator
                            secondRef = innerPressIndicator
                            thirdRef = innerLongPressIndicator
                            node = outer
                        }
                        // Set before the call so that resumption enters branch 1 and returns
                        // `CoroutineUnit`.
                        label = 1
                        // The result of `awaitGestures` is not checked; this step reports
                        // suspension whatever that call returns.
                        GestureScope.awaitGestures(gestureScope, hoverInteraction, this)
                        return COROUTINE_SUSPENDED
                    }
                    1 -> ResultUnwrapper.checkResult(param1)
                    else -> {
                        CoroutineLog.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return CoroutineUnit
            }
            1 -> {
                val COROUTINE_SUSPENDED = CoroutineState.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUnwrapper.checkResult(param1)
                        val clickAndPressGestureHandler = captured as GestureTarget
                        label = 1
                        // If the runner completes without suspending, execution drops out of the
                        // `when` and returns `CoroutineUnit` straight away.
                        if (GestureRunner.run(clickAndPressGestureHandler, null, this) == COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> ResultUnwrapper.checkResult(param1)
                    else -> {
                        CoroutineLog.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return CoroutineUnit
            }
            2 -> {
                val COROUTINE_SUSPENDED = CoroutineState.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUnwrapper.checkResult(param1)
                        val dragAnimatable = (captured as OffsetAnimator).animationState as AnimatedValueState
                        // Animates the captured state back to zero using the spring spec built on
                        // the next line.
                        val target = 0.0f
                        val transitionSpec = AnimationSpecs.springSpec(0.0f, 400.0f, 0.5f, 1)
                        label = 1
                        if (AnimationSupport.animateTo(
                                dragAnimatable,
                                target,
                                transitionSpec,
                                true,
                                null,
                                this,
                                8
                            ) == COROUTINE_SUSPENDED
                        ) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> ResultUnwrapper.checkResult(param1)
                    else -> {
                        CoroutineLog.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return CoroutineUnit
            }
            3 -> {
                val outerState = captured as MagnifierController
                val COROUTINE_SUSPENDED = CoroutineState.COROUTINE_SUSPENDED
                // Label 1 means the body resumed after a draw signal, so it goes straight into the
                // loop, whose first step is a frame wait.
                if (label == 1) {
                    ResultUnwrapper.checkResult(param1)
                } else {
                    when (label) {
                        0 -> ResultUnwrapper.checkResult(param1)
                        // Label 2 means the body resumed after a frame, so the magnifier is
                        // refreshed before waiting for the next draw signal.
                        2 -> {
                            ResultUnwrapper.checkResult(param1)
                            outerState.platformMagnifier?.let { (it.magnifier as Magnifier).update() }
                        }
                        else -> {
                            CoroutineLog.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                    }
                    // When there is no signal channel, this wait is skipped and execution goes
                    // into the loop.
                    val signals = outerState.drawSignals
                    if (signals != null) {
                        label = 1
                        if (SignalChannel.awaitSignal(signals, this) == COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                }
                // Runs until cancelled: refresh the magnifier each frame and after each draw signal.
                while (true) {
                    if (outerState.platformMagnifier != null) {
                        label = 2
                        if (AnimationSupport.awaitFrame(FrameCallbackLambda(19), this) == COROUTINE_SUSPENDED) {
                            break
                        }
                        outerState.platformMagnifier?.let { (it.magnifier as Magnifier).update() }
                    }
                    val signals = outerState.drawSignals
                    if (signals != null) {
                        label = 1
                        if (SignalChannel.awaitSignal(signals, this) == COROUTINE_SUSPENDED) {
                            break
                        }
                    }
                }
                // Reached only through a break, so this body never returns `CoroutineUnit`.
                return COROUTINE_SUSPENDED
            }
            4 -> {
                when (label) {
                    0 -> {
                        ResultUnwrapper.checkResult(param1)
                        val clickable = captured as ChannelOwner
                        val interactionData = clickable.channel
                        label = 1
                        // Returns the result of `withScope` directly rather than checking it for
                        // suspension. If it suspends, resumption passes the value back through
                        // branch 1.
                        return ScopeBuilders.withScope(ChannelCollector(interactionData, null, 15), this)
                    }
                    1 -> ResultUnwrapper.checkResult(param1)
                    else -> {
                        CoroutineLog.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Unlike the other bodies, this one completes with the value it was resumed with
                // instead of `CoroutineUnit`.
                return param1
            }
            5 -> {
                val COROUTINE_SUSPENDED = CoroutineState.COROUTINE_SUSPENDED
                val coroutineScope: CoroutineScope
                when (label) {
                    0 -> {
                        ResultUnwrapper.checkResult(param1)
                        coroutineScope = captured as CoroutineScope
                    }
                    1 -> {
                        // On resumption the scope is read back from `captured`, which was stored
                        // just before the suspension.
                        coroutineScope = captured as CoroutineScope
                        ResultUnwrapper.checkResult(param1)
                    }
                    else -> {
                        CoroutineLog.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Repeats until the scope's context is no longer active. Each pass waits for one
                // frame, and the body returns `CoroutineUnit` once the check fails.
                while (ContextChecks.isActive(coroutineScope.scopeContext())) {
                    val frameCallback = FrameCallbackLambda(19)
                    // Saved so that a resumed call at label 1 can recover the scope, since local
                    // variables do not survive a suspension.
                    captured = coroutineScope
                    label = 1
                    if (AnimationSupport.frameClock(context).onNextFrame(frameCallback, this) == COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return CoroutineUnit
            }
            6 -> {
                val clickableNode = captured as PointerHandlerNode
                val COROUTINE_SUSPENDED = CoroutineState.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUnwrapper.checkResult(param1)
                        val eventHandler: PointerInputEventHandler = clickableNode.eventHandler
                        // Label 2 is written here, and branch 1 resumes in the same way, so either
                        // value ends the body.
                        label = 2
                        // The node's own handler runs with the node as its receiver and this
                        // instance as its continuation.
                        if (eventHandler.invoke(clickableNode, this) == COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1, 2 -> ResultUnwrapper.checkResult(param1)
                    else -> {
                        CoroutineLog.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return CoroutineUnit
            }
            7 -> {
                val COROUTINE_SUSPENDED = CoroutineState.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUnwrapper.checkResult(param1)
                        val combinedClickableNode = captured as ScopedNode
                        label = 1
                        // Runs the node's block inside a new scope and waits for it to finish
                        // before returning `CoroutineUnit`.
                        if (ScopeBuilders.withScope(
                                ScopedNodeBlock(combinedClickableNode, null),
                                this
                            ) == COROUTINE_SUSPENDED
                        ) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> ResultUnwrapper.checkResult(param1)
                    else -> {
                        CoroutineLog.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return CoroutineUnit
            }
            8 -> {
                val COROUTINE_SUSPENDED = CoroutineState.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUnwrapper.checkResult(param1)
                        val invoke = captured as SuspendAction
                        label = 1
                        // Invokes the captured action with this instance as its continuation, so
                        // the action's result resumes branch 1.
                        if (invoke.invoke(this) == COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> ResultUnwrapper.checkResult(param1)
                    else -> {
                        CoroutineLog.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return CoroutineUnit
            }
            else -> {
                val COROUTINE_SUSPENDED = CoroutineState.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUnwrapper.checkResult(param1)
                        val node = captured as KeyInputNode
                        // Set before the gesture block is built, so resumption always lands in
                        // branch 1.
                        label = 1
                        val currentKeyStrokeSet = KeyStrokeSet()
                        val gestureScope = (node.pointerInput as PointerInputHolder).scope
                        // The block gets a fresh key stroke set and the node, so that its
                        // callbacks can record strokes and reach the node.
                        val channel = KeyGestureBlock(2)
                        channel.keyStrokes = currentKeyStrokeSet
                        channel.node = node
                        // As in case 0, the return value is ignored and suspension is always
                        // reported.
                        GestureScope.awaitGestures(gestureScope, channel, this)
                        return COROUTINE_SUSPENDED
                    }
                    1 -> ResultUnwrapper.checkResult(param1)
                    else -> {
                        CoroutineLog.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return CoroutineUnit
            }
        }
    }
}
