/*
 * Runs one of three pointer-input loops as a restricted suspend block, chosen by variant. Variant
 * 0 tracks a single pressed pointer in a TrackingState. Variant 1 waits for a first press, reports
 * its position, then consumes the release. Variant 2 reports, for every Initial-pass event, the
 * negation of PointerEventChecks.matches. create copies the block with the receiver stored in
 * scope, invoke starts it, and invokeSuspend resumes from label after each pointer wait. scope is
 * saved before each suspension so the resumed run can find the PointerScope again.
 */
package unnamed

class SuspendCollector(
    @JvmField val target: Any?,
    completion: CoroutineContinuation?,
    @JvmField val variant: Int,
) : RestrictedSuspendBlock(completion),
    BinaryFunction {
    /**
     * Resume point in the selected loop: 0 at start, 1 after the first awaited event, 2 after a
     * later event in variants 0 and 1; variant 2 uses only 0 and 1.
     */
    @JvmField
    var label: Int = 0

    /**
     * Receiver PointerScope for the current run, set by create and rewritten before each wait.
     */
    @JvmField
    var scope: Any? = null

    /**
     * The cast of target picks the type each variant expects; any variant other than 0 or 1
     * becomes 2.
     */
    override fun create(scope: Any?, completion: CoroutineContinuation?): CoroutineContinuation {
        when (variant) {
            0 -> {
                val block = SuspendCollector(target as TrackingState?, completion, 0)
                block.scope = scope
                return block
            }
            1 -> {
                val block = SuspendCollector(target as UnaryFunction?, completion, 1)
                block.scope = scope
                return block
            }
            else -> {
                val block = SuspendCollector(target as BooleanCallback?, completion, 2)
                block.scope = scope
                return block
            }
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = CoroutineUnit.INSTANCE
        val pointerScope = p1 as PointerScope?
        val completion = p2 as CoroutineContinuation?
        when (variant) {
            0 -> return (create(pointerScope, completion) as SuspendCollector).invokeSuspend(unit)
            1 -> return (create(pointerScope, completion) as SuspendCollector).invokeSuspend(unit)
            else -> {
                (create(pointerScope, completion) as SuspendCollector).invokeSuspend(unit)
                // Variant 2's loop ends only by suspending or throwing, so the caller is given
                // COROUTINE_SUSPENDED.
                return CoroutineState.COROUTINE_SUSPENDED
            }
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        var done: Any? = CoroutineUnit.INSTANCE
        var stopped: CoroutineState? = null
        var current = result
        when (variant) {
            0 -> {
                val tracking = target as TrackingState
                val suspended = CoroutineState.COROUTINE_SUSPENDED
                val step = this.label
                val pointerScope: PointerScope
                // Step 2 resumes with the next event batch and goes straight into the tracking
                // loop.
                if (step == 2) {
                    pointerScope = this.scope as PointerScope
                    CoroutineUtils.throwOnFailure(current)
                } else {
                    if (step != 0) {
                        if (step != 1) {
                            ErrorUtils.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        pointerScope = this.scope as PointerScope
                        CoroutineUtils.throwOnFailure(current)
                    } else {
                        CoroutineUtils.throwOnFailure(current)
                        pointerScope = this.scope as PointerScope
                        this.scope = pointerScope
                        this.label = 1
                        // Waits for the first down; its id and position seed the tracking state.
                        current = PointerGestures.awaitDown(pointerScope, this, 2)
                        if (current === suspended) {
                            return suspended
                        }
                    }
                    val down = current as PointerChange
                    tracking.activeId = down.id
                    tracking.lastPosition = down.position
                    this.scope = pointerScope
                    this.label = 2
                    current = PointerScope.nextEvent(pointerScope, this)
                    if (current === suspended) {
                        return suspended
                    }
                }
                // Each batch keeps only pressed changes and follows the one whose id equals
                // activeId, falling back to CollectionUtils.elementOrNull(pressed) when no change
                // matches. Example: with pointer 3 tracked and pointers 3 and 7 pressed, the scan
                // stops at 3, so activeId stays 3 and lastPosition takes 3's position.
                do {
                    val changes = (current as PointerEventBatch).changes
                    val pressed = ArrayList<Any?>(changes.size)
                    val size = changes.size
                    var index = 0
                    for (i in 0 until size) {
                        val change = changes[i]
                        if ((change as PointerChange).pressed) {
                            pressed.add(change)
                        }
                    }
                    val pressedSize = pressed.size
                    // keep following the tracked pointer while it stays pressed
                    var match: Any? = null
                    while (true) {
                        if (index >= pressedSize) {
                            match = null
                            break
                        }
                        match = pressed[index]
                        if (PointerIds.equal((match as PointerChange).id, tracking.activeId)) {
                            break
                        }
                        index++
                    }
                    var tracked = match as PointerChange?
                    if (tracked == null) {
                        tracked = CollectionUtils.elementOrNull(pressed) as PointerChange?
                    }
                    if (tracked != null) {
                        tracking.activeId = tracked.id
                        tracking.lastPosition = tracked.position
                    }
                    // When no pointer is pressed, activeId is reset to -1 and the loop completes
                    // with Unit.
                    if (pressed.isEmpty()) {
                        tracking.activeId = -1L
                        return done
                    }
                    this.scope = pointerScope
                    this.label = 2
                    current = PointerScope.nextEvent(pointerScope, this)
                } while (current !== suspended)
                done = suspended
                return done
            }
            1 -> {
                val suspended = CoroutineState.COROUTINE_SUSPENDED
                val step = this.label
                if (step != 2) {
                    val pointerScope: PointerScope
                    if (step != 0) {
                        if (step != 1) {
                            ErrorUtils.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        pointerScope = this.scope as PointerScope
                        CoroutineUtils.throwOnFailure(current)
                    } else {
                        CoroutineUtils.throwOnFailure(current)
                        pointerScope = this.scope as PointerScope
                        this.scope = pointerScope
                        this.label = 1
                        current = PressDetection.awaitFirstPress(pointerScope, this)
                        if (current === suspended) {
                            return suspended
                        }
                    }
                    val press = current as PointerChange
                    // The press is consumed before the callback receives its position boxed as an
                    // OffsetValue.
                    press.consume()
                    (target as UnaryFunction).invoke(OffsetValue.box(press.position))
                    // scope is cleared because the step-2 resume no longer reads it.
                    this.scope = null
                    this.label = 2
                    val defaults = PointerGestures.DEFAULTS
                    current = PointerGestures.awaitUpOrCancel(pointerScope, EventPass.Main, this)
                    if (current === suspended) {
                        return suspended
                    }
                } else {
                    CoroutineUtils.throwOnFailure(current)
                }
                // The result may be null; only a non-null release or cancel change is consumed
                // before finishing.
                val release = current as PointerChange?
                if (release != null) {
                    release.consume()
                }
                return done
            }
            else -> {
                val suspended = CoroutineState.COROUTINE_SUSPENDED
                val step = this.label
                var reader: PointerScope
                if (step != 0) {
                    if (step != 1) {
                        ErrorUtils.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return stopped
                    }
                    reader = this.scope as PointerScope
                    CoroutineUtils.throwOnFailure(current)
                } else {
                    CoroutineUtils.throwOnFailure(current)
                    val initialScope = this.scope as PointerScope
                    val pass = EventPass.Initial
                    this.scope = initialScope
                    this.label = 1
                    val eventReader = initialScope as PointerEventReader
                    val next = eventReader.awaitEvent(pass, this)
                    if (next === suspended) {
                        return suspended
                    }
                    reader = eventReader
                    current = next
                }
                // Each Initial-pass batch passes the negation of PointerEventChecks.matches to the
                // callback and then waits for the next batch; the loop has no exit other than
                // suspension.
                while (true) {
                    val event = current as PointerEventBatch
                    (target as BooleanCallback).invoke(!PointerEventChecks.matches(event))
                    val pass = EventPass.Initial
                    this.scope = reader
                    this.label = 1
                    val eventReader = reader as PointerEventReader
                    val next = eventReader.awaitEvent(pass, this)
                    if (next === suspended) {
                        break
                    }
                    reader = eventReader
                    current = next
                }
                stopped = suspended
                return stopped
            }
        }
    }
}
