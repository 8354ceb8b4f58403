/*
 * Keeps a single current value that collectors observe through per-collector slots, conflating
 * updates so a slow collector sees only the latest state. Writers go through setValue or emit into
 * updateState, which swaps the state under the object's lock and then wakes waiting slots outside
 * it. The version counter lets one writer do the waking while concurrent writers only bump it.
 * Each collect allocates a slot, emits the current state, then parks a CancellableWaiter in the
 * slot until updateState marks it PENDING or resumes it, freeing the slot if collection ends with
 * an exception.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class StateFlowImpl(
    initialState: Any?,
) : SlotOwnerFlow(),
    ObservableFlow,
    FusibleFlowSource,
    ValueState,
    ValueCollector {
    /**
     * Example: a write at version 4 sets it to 5 and notifies; a concurrent write sees 5 and sets
     * 7, so the notifier, finding 7 instead of 5 at the end, loops again and finishes by setting
     * 8.
     */
    @JvmField
    var version: Int = 0 // incremented on every state change; odd while collectors are being notified

    /**
     * Never null: a null value is stored as Internals.NULL and translated back when read through
     * value or collect.
     */
    @Volatile
    private var `_state$volatile`: Any? = initialState

    /**
     * Loops until the job is cancelled, emit throws, or a wait or emit suspends; step 0 allocates
     * a slot, and steps 2 and 3 restore collector, slot, job and the last emitted state from the
     * frame.
     */
    override fun collect(collector: ValueCollector, continuation: CoroutineContinuation): Any? {
        var flow = this
        val frame: CollectContinuation
        // reuse the frame when it carries the resume flag in its label
        if (continuation is CollectContinuation && continuation.label and Int.MIN_VALUE != 0) {
            continuation.label -= Int.MIN_VALUE
            frame = continuation
        } else {
            frame = CollectContinuation(this, continuation)
        }
        val result = frame.result
        val suspended = CoroutineState.COROUTINE_SUSPENDED
        val step = frame.label
        var target = collector
        val slot: StateSlot
        var job: WorkHandle? = null
        var oldState: Any? = null
        when (step) {
            0 -> {
                CoroutineUtils.throwOnFailure(result)
                slot = allocateSlot() as StateSlot
            }
            1 -> {
                slot = frame.slot
                target = frame.collector
                flow = frame.owner
            }
            2, 3 -> {
                oldState = frame.oldState
                job = frame.job
                slot = frame.slot
                target = frame.collector
                flow = frame.owner
            }
            else -> {
                ErrorUtils.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        try {
            if (step != 0) {
                CoroutineUtils.throwOnFailure(result)
            }
            if (step == 0 || step == 1) {
                // The job is looked up once, and oldState is cleared so the first pass always
                // emits.
                job = frame.context.get(ContextKeys.JOB_KEY) as WorkHandle?
                oldState = null
            }
            // after an emission the next step is to wait for a state change
            var awaitFirst = step == 2
            while (true) {
                if (awaitFirst) {
                    val none = SlotMarkers.NONE
                    // Takes the slot's marker: PENDING means an update arrived since the last
                    // look, so the loop re-reads state without suspending; otherwise a waiter is
                    // installed.
                    val previous = slot.waiterState.getAndSet(none)
                    if (previous !== SlotMarkers.PENDING) {
                        frame.owner = flow
                        frame.collector = target
                        frame.slot = slot
                        frame.job = job
                        frame.oldState = oldState
                        frame.label = 3
                        var awaited: Any? = CoroutineUnit.INSTANCE
                        val waiter = CancellableWaiter(1, CoroutineUtils.intercepted(frame))
                        waiter.initCancellability()
                        // If updateState replaced NONE with PENDING after the getAndSet, this CAS
                        // fails and the waiter is resumed at once, so no update is lost.
                        if (!slot.waiterState.compareAndSet(none, waiter)) {
                            waiter.resumeWith(awaited)
                        }
                        val outcome = waiter.pollResult()
                        if (outcome === CoroutineState.COROUTINE_SUSPENDED) {
                            awaited = outcome
                        }
                        if (awaited === suspended) {
                            return suspended
                        }
                    }
                }
                awaitFirst = true
                val state = STATE.get(flow)
                // Checked after every wake-up, so cancellation surfaces as the job's exception
                // and, through the catch, frees the slot.
                if (job != null && !job.isActive()) {
                    throw job.cancellationException()
                }
                // Equal states are skipped: if the collector last saw 5 and the value goes 6 then
                // back to 5 before it wakes, nothing is emitted.
                if (oldState == null || oldState != state) {
                    val emitted = if (state === Internals.NULL) null else state
                    frame.owner = flow
                    frame.collector = target
                    frame.slot = slot
                    frame.job = job
                    // The new state is saved before emit so that, if emit suspends, the step-2
                    // resume compares against what was just emitted.
                    frame.oldState = state
                    frame.label = 2
                    if (target.emit(emitted, frame) === suspended) {
                        return suspended
                    }
                    oldState = state
                }
            }
        } catch (e: Throwable) {
            // The slot goes back to the owner on any failure, including cancellation.
            flow.freeSlot(slot)
            throw e
        }
    }

    override fun createSlot(): FlowSlot {
        val slot = StateSlot()
        slot.waiterState = AtomicReference<Any?>(null)
        return slot
    }

    override fun fuse(context: ExecutionContext, capacity: Int, onBufferOverflow: OverflowPolicy): ObservableFlow {
        // Fusion changes nothing when the requested buffering adds nothing to conflation: capacity
        // 0, 1 or -2 with DROP_OLDEST, or capacity 0 or -3 with SUSPEND; any other combination
        // wraps this flow in a FusedFlow.
        if ((capacity >= 0 && capacity < 2 || capacity == -2) && onBufferOverflow == OverflowPolicy.DROP_OLDEST ||
            (capacity == 0 || capacity == -3) && onBufferOverflow == OverflowPolicy.SUSPEND
        ) {
            return this
        }
        return FusedFlow(this, context, capacity, onBufferOverflow)
    }

    @Suppress("UNCHECKED_CAST")
    override fun createSlotArray(): Array<FlowSlot?> = arrayOfNulls<StateSlot>(2) as Array<FlowSlot?>

    /**
     * Never suspends: the value is set immediately and Unit is returned.
     */
    override fun emit(value: Any?, continuation: CoroutineContinuation): Any? {
        setValue(value)
        return CoroutineUnit.INSTANCE
    }

    override val value: Any?
        get() {
            val state = UnsafeAccess.UNSAFE.getObjectVolatile(this, STATE_OFFSET)
            return if (state === Internals.NULL) null else state
        }

    fun setValue(value: Any?) {
        // A null expected state makes the update unconditional.
        updateState(null, value ?: Internals.NULL)
    }

    fun updateState(expectedState: Any?, newState: Any?): Boolean {
        var curSequence: Int
        var curSlots: Array<FlowSlot?>?
        synchronized(this) {
            val oldState = STATE.get(this)
            // Compare-and-set mode: the update is rejected when the current state differs from
            // expectedState.
            if (expectedState != null && !Internals.areEqual(oldState, expectedState)) {
                return false
            }
            // Setting an equal value succeeds without bumping version or waking anyone.
            if (Internals.areEqual(oldState, newState)) {
                return true
            }
            STATE.set(this, newState)
            val sequence = version
            // an update already in progress will pick up the new state
            if (sequence and 1 != 0) {
                version = sequence + 2
                return true
            }
            // An odd version marks this caller as the notifier; the slot array is captured so
            // notification can run without the lock.
            curSequence = sequence + 1
            version = curSequence
            curSlots = slots
        }
        while (true) {
            val stateSlots = curSlots as Array<StateSlot?>?
            if (stateSlots != null) {
                for (slot in stateSlots) {
                    if (slot != null) {
                        val waiterState = slot.waiterState
                        while (true) {
                            // Per slot, null and PENDING are left alone; NONE becomes PENDING so
                            // the collector re-reads on its next check; and a parked waiter is
                            // swapped for NONE and resumed. The loop retries whenever a CAS loses
                            // a race.
                            val current = waiterState.get() ?: break
                            val pending = SlotMarkers.PENDING
                            if (current === pending) {
                                break
                            }
                            val none = SlotMarkers.NONE
                            if (current === none) {
                                if (waiterState.compareAndSet(current, pending)) {
                                    break
                                }
                            } else if (waiterState.compareAndSet(current, none)) {
                                (current as CancellableWaiter).resumeWith(CoroutineUnit.INSTANCE)
                                break
                            }
                        }
                    }
                }
            }
            synchronized(this) {
                val sequence = version
                // If no other write happened during notification, version becomes even again and
                // the call ends; otherwise the loop repeats with the fresh slots and version.
                if (sequence == curSequence) {
                    version = curSequence + 1
                    return true
                }
                curSlots = slots
                curSequence = sequence
            }
        }
    }

    companion object {
        /**
         * The field updater and the Unsafe offset both address the same volatile state field.
         */
        @JvmField
        val STATE = AtomicReferenceFieldUpdater.newUpdater(StateFlowImpl::class.java, Any::class.java, "_state\$volatile")

        @JvmField
        val STATE_OFFSET: Long =
            UnsafeAccess.UNSAFE.objectFieldOffset(StateFlowImpl::class.java.getDeclaredField("_state\$volatile"))
    }
}
