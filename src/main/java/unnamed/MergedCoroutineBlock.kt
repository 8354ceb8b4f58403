/*
 * Runs one of many suspend blocks through a single coroutine class, where caseIndex picks the
 * block and the receiver, value and handler fields carry what that block captured. A caller
 * invokes an instance with a scope-like argument and a completion; invoke passes them to create,
 * which builds a fresh instance of the same case, and then starts that instance with Unit. The
 * instance invoke is called on serves only as a template and is never advanced itself.
 * invokeSuspend is a state machine keyed on label: 0 is the first entry and higher values are
 * resume points, so create must run before invokeSuspend. Some cases also keep locals in receiver
 * or value across a suspension.
 */
package unnamed

import java.util.concurrent.CancellationException

/**
 * Several suspend blocks merged into one class; [caseIndex] selects the block that runs
 * and [label] holds the resume point inside it.
 */
class MergedCoroutineBlock : CoroutineLambda, BinaryFunction {
    /**
     * Resume point of the running block. It is 0 before the first step, and each case writes it
     * just before a suspending call so that the next invokeSuspend call continues after that call.
     * Most cases use only 1; case 19 goes up to 2 and the hook-running block up to 4.
     */
    @JvmField
    var label = 0

    /**
     * Selects the block that create, invoke and invokeSuspend run. Indices 0 to 19 have their own
     * branches, and any other value runs the hook-running block, which create rebuilds with index
     * 20. The channel constructor fixes it at 12.
     */
    @JvmField
    val caseIndex: Int

    /**
     * Third captured value, whose type depends on the case (a disposable, scope, function, channel
     * and so on). It is fixed at construction, so create copies it into each new instance.
     */
    @JvmField
    val handler: Any?

    @JvmField
    var receiver: Any? = null

    /**
     * Second captured value. Case 12 also overwrites it with the channel cursor, and receiver with
     * the channel, so both survive a suspension. Case 19 keeps its scope in receiver, and the hook
     * block keeps a pending failure there.
     */
    @JvmField
    var value: Any? = null

    /**
     * Builds a block whose receiver is known in advance. create uses it for cases 0, 1, 5, 8, 11
     * and 13, where the invocation input is not stored.
     */
    constructor(receiver: Any?, value: Any?, handler: Any?, completion: Cont?, caseIndex: Int) : super(2, completion) {
        this.caseIndex = caseIndex
        this.receiver = receiver
        this.value = value
        this.handler = handler
    }

    /**
     * Builds a block with receiver left null. create fills receiver with the invocation input
     * right afterwards for most cases; case 8 and the hook block use it without setting receiver.
     */
    constructor(value: Any?, handler: Any?, completion: Cont?, caseIndex: Int) : super(2, completion) {
        this.caseIndex = caseIndex
        this.value = value
        this.handler = handler
    }

    /**
     * Constructor used only for case 12; the channel to drain is held in handler.
     */
    constructor(channel: EventChannel?, completion: Cont?) : super(2, completion) {
        this.caseIndex = 12
        this.handler = channel
    }

    /**
     * Makes a new, unstarted instance of the same case from this template, casting each captured
     * field to the type that case reads. For cases 2, 3, 4, 6, 7, 9, 10 and 14 to 19 the input
     * becomes the new receiver. For the other cases the input is ignored and the template's fields
     * are copied as they are. For example, a case-7 template with value set to a controller, given
     * a scroll session, yields a block whose receiver is that session.
     */
    override fun create(input: Any?, completion: Cont?): Cont {
        val kind = caseIndex
        val captured = handler
        return when (kind) {
            // The input is dropped here; the interaction stream, event and disposable all come
            // from the template.
            0 -> MergedCoroutineBlock(receiver as InteractionStream?, value as PressEvent?, captured as Disposable?, completion, 0)
            1 -> MergedCoroutineBlock(receiver as BinaryFunction?, value, captured as TaskScope?, completion, 1)
            2 -> {
                val block = MergedCoroutineBlock(value as NullaryFunction?, captured as BinaryFunction?, completion, 2)
                block.receiver = input
                block
            }
            3 -> {
                val block = MergedCoroutineBlock(value as TernaryFunction?, captured as ScopeOwner?, completion, 3)
                block.receiver = input
                block
            }
            4 -> {
                val block = MergedCoroutineBlock(value as StateSource?, captured as StateHolder?, completion, 4)
                block.receiver = input
                block
            }
            5 -> MergedCoroutineBlock(receiver as ViewResponder?, value as Coordinates?, captured as BoundsSource?, completion, 5)
            6 -> {
                val block = MergedCoroutineBlock(value as Emitter?, captured as FlowSource?, completion, 6)
                block.receiver = input
                block
            }
            7 -> {
                val block = MergedCoroutineBlock(value as ScrollController?, captured as BinaryFunction?, completion, 7)
                block.receiver = input
                block
            }
            8 -> MergedCoroutineBlock(receiver as ScrollController?, value as MutationPriority?, captured as BinaryFunction?, completion, 8)
            9 -> {
                val block = MergedCoroutineBlock(value as ScopedAction?, captured as DragNode?, completion, 9)
                block.receiver = input
                block
            }
            10 -> {
                val block = MergedCoroutineBlock(value as DragNode?, captured as DragStoppedEvent?, completion, 10)
                block.receiver = input
                block
            }
            11 -> MergedCoroutineBlock(receiver as InteractionStream?, value as HoverEvent?, captured as Disposable?, completion, 11)
            // The channel travels in handler, so it is passed to the channel constructor.
            12 -> MergedCoroutineBlock(captured as EventChannel?, completion)
            13 -> MergedCoroutineBlock(receiver as AnimatedItem?, value as MotionSpec?, captured as ProgressListener?, completion, 13)
            14 -> {
                val block = MergedCoroutineBlock(value as ScopeConsumer?, captured as ConsumerTarget?, completion, 14)
                block.receiver = input
                block
            }
            15 -> {
                val block = MergedCoroutineBlock(value as ScopedAction?, captured as ScrollCoordinator?, completion, 15)
                block.receiver = input
                block
            }
            16 -> {
                val block = MergedCoroutineBlock(value as ScrollCoordinator?, captured as BinaryFunction?, completion, 16)
                block.receiver = input
                block
            }
            17 -> {
                val block = MergedCoroutineBlock(value as ObservedState?, captured as AnimatedValue?, completion, 17)
                block.receiver = input
                block
            }
            18 -> {
                val block = MergedCoroutineBlock(value as BinaryFunction?, captured as StateHolder?, completion, 18)
                block.receiver = input
                block
            }
            19 -> {
                val block = MergedCoroutineBlock(value as Awaitable?, captured as BinaryFunction?, completion, 19)
                block.receiver = input
                block
            }
            else -> MergedCoroutineBlock(value as TaskHooks?, captured as TaskRunner?, completion, 20)
        }
    }

    /**
     * Casts p1 to the receiver type the selected case expects and p2 to the completion, then
     * creates and starts a fresh block. It returns Unit, the result the block reaches without
     * suspending, or the suspension marker. A p1 of the wrong type fails at the cast before
     * anything runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val kind = caseIndex
        // Unit is the resume value for a block's first step, and every case passes it to
        // throwOnFailure at label 0.
        val unit = UnitValue.INSTANCE
        return when (kind) {
            0 -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            1 -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            2 -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            3 -> (create(p1 as CallScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            4 -> (create(p1 as StateProducerScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            5 -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            6 -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            7 -> (create(p1 as ScrollSession?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            8 -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            9 -> (create(p1 as DragReceiver?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            10 -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            11 -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            12 -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            13 -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            14 -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            15 -> (create(p1 as NestedScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            16 -> (create(p1 as ScrollSession?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            17 -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            18 -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            19 -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
            else -> (create(p1 as TaskScope?, p2 as Cont?) as MergedCoroutineBlock).invokeSuspend(unit)
        }
    }

    /**
     * Each case checks label first; a label the case does not use ends in the illegal-state call.
     * On resume, throwOnFailure(t) rethrows a failed result from the awaited call before any later
     * step runs. The suspension marker is returned up the stack unchanged, so the caller waits
     * until this block is resumed.
     */
    override fun invokeSuspend(t: Any?): Any? {
        when (caseIndex) {
            // Case 0 emits a press event to the interaction stream, then disposes the handler.
            0 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                // label 0 starts the block, label 1 continues after emit, and anything else is
                // rejected.
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val source = receiver as InteractionStream
                    val event = value as PressEvent
                    // label is set before emit, so a suspended emit resumes this block at the
                    // dispose step rather than starting over.
                    label = 1
                    if ((source as InteractionStreamImpl).emit(event, this) === suspended) {
                        return suspended
                    }
                }
                // Reached both when emit finishes at once and after resumption. If emit fails,
                // throwOnFailure throws first and dispose is skipped. A null handler skips
                // dispose.
                val disposable = handler as Disposable?
                disposable?.dispose()
                return UnitValue.INSTANCE
            }
            // Case 1 runs the stored two-argument block with value as its first argument, then
            // cancels the handler scope with a CancelSignal.
            1 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val block = receiver as BinaryFunction
                    val argument = value
                    label = 1
                    if (block.invoke(argument, this) === suspended) {
                        return suspended
                    }
                }
                // The scope is cancelled only after the block completes normally; a failure
                // rethrown at label 1 skips the cancellation.
                ScopeHelpers.cancelScope(handler as TaskScope, CancelSignal())
                return UnitValue.INSTANCE
            }
            // Case 2 turns a snapshot-reading function into a flow and collects it until the flow
            // ends. A collector holds a fresh StateBox(0), the scope and the action, so the action
            // can run for each emitted value.
            2 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val scope = receiver as TaskScope
                    val box = StateBox(0)
                    val flow = Flows.fromSnapshot(value as NullaryFunction)
                    val action = handler as BinaryFunction
                    val collector = CollectorBlock(0)
                    collector.first = box
                    collector.second = scope
                    collector.third = action
                    label = 1
                    if (flow.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                return UnitValue.INSTANCE
            }
            // Case 3 calls the three-argument block with the handler's owner scope first and the
            // call scope second.
            3 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val callScope = receiver as CallScope
                    val block = value as TernaryFunction
                    // ownerScope is read when the block starts, not when the case is created.
                    val ownerScope = (handler as ScopeOwner).ownerScope
                    label = 1
                    if (block.invoke(ownerScope, callScope, this) === suspended) {
                        return suspended
                    }
                }
                return UnitValue.INSTANCE
            }
            // Case 4 collects a snapshot flow of the state source, with a collector holding the
            // producer scope, the source and the holder.
            4 -> {
                // Read before the label check, so the cast runs on every entry, resumption
                // included.
                val source = value as StateSource
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val producer = receiver as StateProducerScope
                    val flow = Flows.fromSnapshot(ReadBlock(2, source))
                    val holder = handler as StateHolder
                    val collector = CollectorBlock(1)
                    collector.first = producer
                    collector.second = source
                    collector.third = holder
                    label = 1
                    if (flow.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                return UnitValue.INSTANCE
            }
            // Case 5 waits until the bounds from the BoundsProvider are brought into view by the
            // scroll node. If the bounds are null or already in view, it returns at once.
            // Otherwise it queues a request holding a cancellable continuation and suspends until
            // that continuation is resumed or cancelled.
            5 -> {
                val unit = UnitValue.INSTANCE
                val responder = receiver as ViewResponder
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val node = responder.scrollNode
                    val coordinates = value as Coordinates
                    val boundsSource = handler as BoundsSource
                    val boundsProvider = BoundsProvider(responder, coordinates, boundsSource)
                    // label is set before any work, because the only suspension below goes through
                    // a continuation that wraps this block.
                    label = 1
                    // A first read of the bounds; null means there is nothing to show, so the
                    // block ends with Unit.
                    val bounds = boundsProvider.invoke() as Bounds?
                    var outcome: Any?
                    if (bounds != null && !ScrollNode.isInView(node, bounds, 0L, 0L, 3)) {
                        // Wrapping the intercepted block means that resuming this continuation
                        // re-enters invokeSuspend at label 1 on this block's dispatcher.
                        val continuation = CancellableCont(1, CoroutineHelpers.intercepted(this))
                        continuation.initCancellability()
                        val request = ViewRequest()
                        request.boundsProvider = boundsProvider
                        request.continuation = continuation
                        val requests = node.requests
                        val items = requests.items
                        // Bounds are read again because they are compared with the queued
                        // requests. If they have become null since the first read, the
                        // continuation is resumed right away with Unit.
                        val current = boundsProvider.invoke() as Bounds?
                        if (current == null) {
                            continuation.resumeWith(unit)
                        } else {
                            // The cancellation handler captures the queue and the new request, so
                            // it can act on the queue if the wait is cancelled.
                            val cancelHandler = CapturedBlock(7)
                            cancelHandler.first = requests
                            cancelHandler.second = request
                            continuation.invokeOnCancellation(cancelHandler)
                            // With n pending requests, first is 0 and index starts at n - 1. An
                            // empty queue gives a last of -1, so the loop is skipped and the
                            // request is added at position 0.
                            val range = CoroutineUtils.until(0, items.size)
                            val first = range.first
                            var index = range.last
                            // Walks the pending requests from the newest one and inserts the new request after the first one it contains.
                            run insert@{
                                if (first <= index) {
                                    while (true) {
                                        val existing = (items.content[index] as ViewRequest).boundsProvider.invoke() as Bounds?
                                        if (existing != null) {
                                            // Example: existing (0,0,100,100) and current
                                            // (10,10,50,50) intersect to current, so the new
                                            // request goes right after the existing one. With
                                            // current (0,0,200,200) the intersection equals
                                            // existing, so nothing is cancelled and the walk moves
                                            // toward the front.
                                            val overlap = current.intersect(existing)
                                            if (overlap == current) {
                                                items.add(index + 1, request)
                                                return@insert
                                            }
                                            // This branch is taken only when neither rectangle
                                            // contains the other.
                                            if (overlap != existing) {
                                                val interruption = CancellationException("bringIntoView call interrupted by a newer, non-overlapping call")
                                                var cancelIndex = items.size - 1
                                                if (index <= cancelIndex) {
                                                    while (true) {
                                                        (items.content[index] as ViewRequest).continuation.cancel(interruption)
                                                        if (cancelIndex == index) {
                                                            break
                                                        }
                                                        cancelIndex--
                                                    }
                                                }
                                            }
                                        }
                                        if (index == first) {
                                            break
                                        }
                                        index--
                                    }
                                }
                                // Reached when no queued request contains the new bounds, so the
                                // request goes to the front of the queue.
                                items.add(0, request)
                            }
                            // Starts the scroll animation only if one is not running already, so
                            // several requests share one animation.
                            if (!node.animating) {
                                node.launchAnimation(0L)
                            }
                        }
                        // getResult yields the suspension marker while the request is pending. Any
                        // other result, including an immediate resume from the null-bounds path,
                        // is reported as Unit.
                        outcome = continuation.getResult()
                        if (outcome !== CoroutineMarker.COROUTINE_SUSPENDED) {
                            outcome = unit
                        }
                    } else {
                        outcome = unit
                    }
                    if (outcome === suspended) {
                        return suspended
                    }
                }
                return unit
            }
            // Case 6 runs a flow source as a producer coroutine that feeds a channel, then emits
            // everything that channel yields into the emitter.
            6 -> {
                val unit = UnitValue.INSTANCE
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val scope = receiver as TaskScope
                    val emitter = value as Emitter
                    val source = handler as FlowSource
                    val sourceContext = source.context
                    val capacity = source.capacity
                    // A capacity of -3 is passed to the channel as -2; every other capacity is
                    // used unchanged.
                    val channelCapacity = if (capacity == -3) -2 else capacity
                    val overflow = source.overflow
                    val startMode = StartMode.ATOMIC
                    val producerBlock = ProducerBlock(source, null, 0)
                    val channel = ChannelFactory.createChannel(channelCapacity, 4, overflow)
                    // The context merges the caller scope's context with the source's own context
                    // before the dispatcher fallback below.
                    val combined = ContextUtils.combine(scope.context(), sourceContext, true)
                    val dispatcher = DispatcherDefaults.DEFAULT
                    // Falls back to the default dispatcher when the context has no interceptor.
                    val context = if (combined !== dispatcher && combined.get(ContextKeys.INTERCEPTOR_KEY) == null) combined.plus(dispatcher) else combined
                    val coroutine = ProducerCoroutine(context, true)
                    coroutine.channel = channel
                    // The producer is started in ATOMIC mode with the ProducerBlock built from the
                    // source. This happens before emitAll, so the channel has a writer by the time
                    // reading begins.
                    coroutine.start(startMode, coroutine, producerBlock)
                    label = 1
                    val emitted = CoroutineUtils.emitAll(emitter, coroutine, true, this)
                    // A non-suspended result from emitAll is replaced by Unit, so only the marker
                    // causes an early return.
                    if ((if (emitted !== suspended) unit else emitted) === suspended) {
                        return suspended
                    }
                }
                return unit
            }
            // Case 7 sets the controller's inProgress flag while the handler runs with the scroll
            // session, and clears it again on every exit.
            7 -> {
                // inProgress is looked up on every entry, because the resume path also needs it to
                // clear the flag.
                val inProgress = (value as ScrollController).inProgress
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // A failure delivered on resume still clears the flag before it is rethrown.
                    try {
                        CoroutineHelpers.throwOnFailure(t)
                    } catch (failure: Throwable) {
                        inProgress.setValue(false)
                        throw failure
                    }
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val session = receiver as ScrollSession
                    // The flag is set before the handler starts. The catch below resets it if the
                    // handler throws synchronously.
                    inProgress.setValue(true)
                    try {
                        val block = handler as BinaryFunction
                        label = 1
                        if (block.invoke(session, this) === suspended) {
                            return suspended
                        }
                    } catch (failure: Throwable) {
                        inProgress.setValue(false)
                        throw failure
                    }
                }
                // Reached after normal completion, whether the handler returned directly or the
                // block resumed successfully.
                inProgress.setValue(false)
                return UnitValue.INSTANCE
            }
            // Case 8 runs the handler under the controller's lock at the given priority, inside
            // the controller's scope.
            8 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val controller = receiver as ScrollController
                    val lock = controller.lock
                    val scope = controller.scope
                    val priority = value as MutationPriority
                    val block = handler as BinaryFunction
                    // Builds a case-7 block with the controller as value and the handler as
                    // handler, so the inProgress flag is wrapped around the guarded work. Its
                    // receiver stays null until create supplies the session.
                    val guarded = MergedCoroutineBlock(controller, block, null, 7)
                    label = 1
                    // The locked block takes the priority, the lock, the guarded block and the
                    // scope; this block waits on its result through runInScope.
                    if (ScopeHelpers.runInScope(LockedBlock(priority, lock, guarded, scope, null), this) === suspended) {
                        return suspended
                    }
                }
                return UnitValue.INSTANCE
            }
            // Case 9 calls the action with a captured block holding the drag receiver and the
            // node.
            9 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val dragReceiver = receiver as DragReceiver
                    val action = value as ScopedAction
                    val node = handler as DragNode
                    val block = CapturedBlock(14)
                    block.first = dragReceiver
                    block.second = node
                    label = 1
                    if (action.invoke(block, this) === suspended) {
                        return suspended
                    }
                }
                return UnitValue.INSTANCE
            }
            // Case 10 passes the fling velocity, reduced to the node's axis, to the node's
            // onDragStopped callback.
            10 -> {
                val node = value as DragNode
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val scope = receiver as TaskScope
                    val onStopped = node.onDragStopped
                    // Multiplying by 1.0f leaves the velocity as it is.
                    val velocity = VelocityMath.times((handler as DragStoppedEvent).velocity, 1.0f)
                    val axis = node.axis
                    val defaults = DragDefaults.DEFAULT
                    // Example: on a vertical node with velocity (3, 8), the amount is 8; on any
                    // other axis it would be 3.
                    val amount: Float = if (axis == Axis.Vertical) VelocityMath.y(velocity) else VelocityMath.x(velocity)
                    label = 1
                    // onDragStopped is read from the node when the block starts, so changes made
                    // after that point do not affect this call.
                    if (onStopped.invoke(scope, amount, this) === suspended) {
                        return suspended
                    }
                }
                return UnitValue.INSTANCE
            }
            // Case 11 emits a hover event and then disposes the handler, following the same steps
            // as case 0.
            11 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val source = receiver as InteractionStream
                    val event = value as HoverEvent
                    label = 1
                    if ((source as InteractionStreamImpl).emit(event, this) === suspended) {
                        return suspended
                    }
                }
                val disposable = handler as Disposable?
                disposable?.dispose()
                return UnitValue.INSTANCE
            }
            // Case 12 drains the event channel. For each element it clears the pending-apply flag
            // and, if the global snapshot has modifications, advances the snapshot registry.
            12 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                val channel: ConsumableChannel
                var source: EventChannel? = null
                lateinit var cursor: ChannelCursor
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // On resume the cursor and channel come back from value and receiver, which
                    // were saved before the suspended hasNext.
                    cursor = value as ChannelCursor
                    channel = receiver as ConsumableChannel
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    source = handler as EventChannel
                    // On the first entry the channel being drained is the one held in handler.
                    channel = source
                }
                try {
                    var hasNext: Any?
                    if (state != 0) {
                        CoroutineHelpers.throwOnFailure(t)
                        hasNext = t
                    } else {
                        cursor = source!!.iterator()
                        // Channel and cursor are saved into fields before each hasNext, because
                        // locals are lost when this method returns the suspension marker.
                        receiver = channel
                        value = cursor
                        label = 1
                        hasNext = cursor.hasNext(this)
                        if (hasNext === suspended) {
                            return suspended
                        }
                    }
                    while (hasNext as Boolean) {
                        // Only the arrival of an element matters; its value is discarded.
                        cursor.next()
                        // The flag is cleared before the check, so an apply scheduled while this
                        // step runs sets it again.
                        ApplyScheduler.pending.set(false)
                        // Modifications are read under the registry lock; a null or empty set
                        // means there is nothing to advance.
                        val hasChanges = synchronized(SnapshotRegistry.lock) {
                            val modified = SnapshotRegistry.globalSnapshot.modified
                            modified != null && modified.isNotEmpty()
                        }
                        if (hasChanges) {
                            SnapshotRegistry.advance()
                        }
                        receiver = channel
                        value = cursor
                        label = 1
                        hasNext = cursor.hasNext(this)
                        if (hasNext === suspended) {
                            return suspended
                        }
                    }
                } catch (failure: Throwable) {
                    // The channel is cancelled with the failure before it propagates.
                    val cause = failure as? CancellationException
                        ?: CancellationException("Channel was consumed, consumer had failed").also { it.initCause(failure) }
                    // A CancellationException is used as the cancel cause directly; any other
                    // failure is wrapped so that it becomes the cause.
                    channel.cancel(cause)
                    throw failure
                }
                // When hasNext returns false the channel is cancelled with no cause, and the block
                // ends with Unit.
                channel.cancel(null)
                return UnitValue.INSTANCE
            }
            // Case 13 animates the item's animatable to 0 with the given spec, then marks the item
            // settled. The running flag is cleared on every exit.
            13 -> {
                // The item is read before the label check, because every path, failure paths
                // included, must call setRunning(false) on it.
                val item = receiver as AnimatedItem
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        CoroutineHelpers.throwOnFailure(t)
                    } catch (failure: Throwable) {
                        item.setRunning(false)
                        throw failure
                    }
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    try {
                        val animatable = item.animatable
                        val target = 0.0f
                        val spec = value as MotionSpec
                        val listener = handler as ProgressListener
                        // The animation block holds the progress listener and the item, and is
                        // handed to animateTo.
                        val block = AnimationBlock(1)
                        block.first = listener
                        block.second = item
                        label = 1
                        if (AnimatedValue.animateTo(animatable, target, spec, block, this, 4) === suspended) {
                            return suspended
                        }
                    } catch (failure: Throwable) {
                        item.setRunning(false)
                        throw failure
                    }
                }
                try {
                    // settled is set only after the animation finishes without failure.
                    item.settled.setValue(true)
                } catch (failure: Throwable) {
                    item.setRunning(false)
                    throw failure
                }
                item.setRunning(false)
                return UnitValue.INSTANCE
            }
            // Case 14 hands the consumer the scope and the target, and reports suspension whatever
            // the consumer returns.
            14 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                var outcome: Any? = null
                if (state != 0) {
                    // Resuming at label 1 finishes with Unit. Any other non-zero label reaches the
                    // illegal-state call and returns null.
                    if (state == 1) {
                        CoroutineHelpers.throwOnFailure(t)
                        outcome = UnitValue.INSTANCE
                    } else {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val scope = receiver as TaskScope
                    val consumer = value as ScopeConsumer
                    val target = handler as ConsumerTarget
                    label = 1
                    // The consumer never completes normally, so this block always reports suspension.
                    consumer.invoke(scope, target, this)
                    outcome = suspended
                }
                return outcome
            }
            // Case 15 calls the action with a scope block holding the nested scope and the scroll
            // coordinator.
            15 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val nestedScope = receiver as NestedScope
                    val action = value as ScopedAction
                    val coordinator = handler as ScrollCoordinator
                    val block = ScopeBlock(8)
                    block.first = nestedScope
                    block.second = coordinator
                    label = 1
                    if (action.invoke(block, this) === suspended) {
                        return suspended
                    }
                }
                return UnitValue.INSTANCE
            }
            // Case 16 records the scroll session on the coordinator, then runs the handler with
            // the coordinator's nested scope.
            16 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val session = receiver as ScrollSession
                    val coordinator = value as ScrollCoordinator
                    // The session is assigned before the handler runs, so scroll calls made
                    // through the nested scope see this session.
                    coordinator.session = session
                    val block = handler as BinaryFunction
                    val nestedScope = coordinator.nestedScope
                    label = 1
                    if (block.invoke(nestedScope, this) === suspended) {
                        return suspended
                    }
                }
                return UnitValue.INSTANCE
            }
            // Case 17 collects a snapshot flow of the observed state into a collector that holds
            // the target animated value and the scope.
            17 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val scope = receiver as TaskScope
                    val observed = value as ObservedState
                    val reader = StateReader(3)
                    reader.first = observed
                    val flow = Flows.fromSnapshot(reader)
                    val target = handler as AnimatedValue
                    val collector = ValueCollector(3)
                    collector.first = target
                    collector.second = scope
                    label = 1
                    if (flow.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                return UnitValue.INSTANCE
            }
            // Case 18 builds a producer scope around the holder and the caller's context, then
            // runs the block with it.
            18 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    val scope = receiver as TaskScope
                    val block = value as BinaryFunction
                    val holder = handler as StateHolder
                    val context = scope.context()
                    val producer = StateProducerScope()
                    producer.state = holder
                    producer.context = context
                    label = 1
                    if (block.invoke(producer, this) === suspended) {
                        return suspended
                    }
                }
                return UnitValue.INSTANCE
            }
            // Case 19 has two steps. It first waits for the awaitable to finish (label 1), then
            // runs the handler with the scope (label 2).
            19 -> {
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                val scope: TaskScope
                if (state != 0) {
                    if (state != 1) {
                        // label 2 means the handler suspended and has now finished, so only its
                        // failure, if any, matters.
                        if (state == 2) {
                            CoroutineHelpers.throwOnFailure(t)
                            return UnitValue.INSTANCE
                        }
                        Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // The scope is restored from receiver, where it was kept across the join.
                    scope = receiver as TaskScope
                    CoroutineHelpers.throwOnFailure(t)
                } else {
                    CoroutineHelpers.throwOnFailure(t)
                    scope = receiver as TaskScope
                    val awaitable = value as Awaitable
                    // receiver holds the scope across the join, since the local is lost when this
                    // method suspends.
                    receiver = scope
                    label = 1
                    if (awaitable.join(this) === suspended) {
                        return suspended
                    }
                }
                val block = handler as BinaryFunction
                // The scope is not needed after label 2, so the field is cleared before the
                // handler runs.
                receiver = null
                label = 2
                if (block.invoke(scope, this) === suspended) {
                    return suspended
                }
                return UnitValue.INSTANCE
            }
            else -> {
                val hooks = value as TaskHooks
                val suspended = CoroutineMarker.COROUTINE_SUSPENDED
                val state = label
                // Runs the task between its start and end hooks; the end hook also runs when the task fails.
                val failure: Throwable? = run attempt@{
                    if (state != 0) {
                        if (state != 1) {
                            if (state != 2) {
                                if (state != 3) {
                                    if (state == 4) {
                                        // The task failure that was saved before onEnd suspended.
                                        // A failure from onEnd itself is rethrown first by
                                        // throwOnFailure.
                                        val pending = receiver as Throwable
                                        CoroutineHelpers.throwOnFailure(t)
                                        throw pending
                                    }
                                    Checks.illegalState("call to 'resume' before 'invoke' with coroutine")
                                    return null
                                }
                                // onEnd finished after a successful task, so the block completes.
                                CoroutineHelpers.throwOnFailure(t)
                                return UnitValue.INSTANCE
                            }
                            // Resuming after the runner, a failed result becomes the task failure
                            // instead of being thrown directly, so onEnd still runs.
                            try {
                                CoroutineHelpers.throwOnFailure(t)
                                return@attempt null
                            } catch (error: Throwable) {
                                return@attempt error
                            }
                        }
                        // A failure delivered by onStart's resumption skips the runner and goes to
                        // the failure path.
                        try {
                            CoroutineHelpers.throwOnFailure(t)
                        } catch (error: Throwable) {
                            return@attempt error
                        }
                    } else {
                        CoroutineHelpers.throwOnFailure(t)
                        try {
                            val onStart = hooks.onStart
                            // With no onStart the block goes straight to the runner while label is
                            // still 0.
                            if (onStart != null) {
                                label = 1
                                if (onStart.invoke(this) === suspended) {
                                    return suspended
                                }
                            }
                        } catch (error: Throwable) {
                            return@attempt error
                        }
                    }
                    // The runner receives the hooks and runs at label 2; a synchronous throw is
                    // caught as the task failure.
                    try {
                        val runner = handler as TaskRunner
                        label = 2
                        if (runner.run(hooks, this) === suspended) {
                            return suspended
                        }
                        null
                    } catch (error: Throwable) {
                        error
                    }
                }
                if (failure != null) {
                    val onEnd = hooks.onEnd
                    if (onEnd != null) {
                        // The failure is saved in receiver so that label 4 can rethrow it after
                        // onEnd resumes.
                        receiver = failure
                        label = 4
                        if (onEnd.invoke(this) === suspended) {
                            return suspended
                        }
                    }
                    // Reached when onEnd is null or returns without suspending; the original
                    // failure propagates.
                    throw failure
                }
                // Success path: onEnd runs at label 3, and the block returns Unit once it
                // completes.
                val onEnd = hooks.onEnd
                if (onEnd != null) {
                    label = 3
                    if (onEnd.invoke(this) === suspended) {
                        return suspended
                    }
                }
                return UnitValue.INSTANCE
            }
        }
    }
}
