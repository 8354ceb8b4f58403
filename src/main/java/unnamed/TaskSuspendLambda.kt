/*
 * Suspend lambda that picks one of several tasks by variant, reading first, second and duration
 * through branch-specific casts. The constructors differ in parameter order, and the TaskRunner
 * one fixes variant to 4 and alone sets runner. Branches emit press entries, run a motion
 * animation, classify text, animate over a mapped duration, invoke a handler after an optional
 * callback, or replace a held press entry.
 */
package unnamed

import android.view.textclassifier.TextClassifier
import java.util.concurrent.CancellationException

class TaskSuspendLambda : suspend (Any?) -> Unit {
    @JvmField val variant: Int
    @JvmField val first: Any?
    @JvmField val duration: Long
    @JvmField val second: Any?
    @JvmField var runner: Any? = null

    constructor(runner: TaskRunner, duration: Long, handler: TaskHandler, request: TaskRequest) {
        variant = 4
        this.runner = runner
        this.duration = duration
        first = handler
        second = request
    }

    constructor(first: Any?, duration: Long, second: Any?, variant: Int) {
        this.variant = variant
        this.first = first
        this.duration = duration
        this.second = second
    }

    constructor(first: Any?, second: Any?, duration: Long, variant: Int) {
        this.variant = variant
        this.first = first
        this.second = second
        this.duration = duration
    }

    override suspend fun invoke(receiver: Any?) {
        when (variant) {
            0 -> {
                val processor = second as Processor
                (first as Session).await()
                val press = PressEntry()
                val wrapped = Wrapper(press)
                (processor as ProcessorImpl).emit(press)
                (processor as ProcessorImpl).emit(wrapped)
            }
            1 -> {
                val owner = first as AnimationOwner
                val animator = owner.animator
                try {
                    var spec = second as MotionSpec
                    // While the animator is running, a spec that is not a CompatibleSpec falls
                    // back to DefaultMotionSpec.INSTANCE.
                    if (animator.isRunning.getValue() as Boolean) {
                        if (spec !is CompatibleSpec) {
                            spec = DefaultMotionSpec.INSTANCE
                        }
                    }
                    // When idle, the animator first snaps to duration and the owner callback runs,
                    // before the target is derived from the current value.
                    if (!(animator.isRunning.getValue() as Boolean)) {
                        animator.snapTo(PackedValue.box(duration))
                        owner.callback.invoke()
                    }
                    val target = PackedValue.combine((animator.currentValue() as PackedValue).packed, duration)
                    val finish = AnimationCallback(2)
                    finish.owner = owner
                    finish.target = target
                    owner.animator.animateTo(PackedValue.box(target), spec, block = finish)
                } catch (e: CancellationException) {
                    return
                }
                try {
                    owner.setRunning(false)
                    owner.pending = false
                } catch (e: CancellationException) {
                    return
                }
            }
            2 -> {
                val classifier = receiver as TextClassifier
                val state = first as ClassifierState
                val text = second as CharSequence
                // The receiver must be a TextClassifier; duration passes through to classify
                // unchanged.
                ClassifierState.classify(state, text, duration, classifier)
            }
            3 -> {
                val mapper = first as OffsetMapper
                val scope = receiver as StepScope
                // The stepped animation runs from 0 to the mapper's image of duration, with
                // StepCallback carrying tracker, mapper and scope.
                val nanos = mapper.map(duration)
                val tracker = second as StepTracker
                val step = StepCallback(4)
                step.tracker = tracker
                step.mapper = mapper
                step.scope = scope
                Animations.animate(0f, nanos, block = step)
            }
            4 -> {
                val timeoutBlock = (runner as TaskRunner).callback
                // The runner's callback is optional; when present it receives duration before the
                // handler processes the request.
                if (timeoutBlock != null) {
                    timeoutBlock(LongBox.box(duration))
                }
                (first as TaskHandler).handle(second as TaskRequest)
            }
            else -> {
                // Handles every variant other than 0 to 4; a null processor still updates the
                // state but emits nothing.
                val processor = second as Processor?
                val pressState = first as StatusToast
                val existing = pressState.getValue() as PressEntry?
                if (existing != null) {
                    val replaced = ReplacedEntry(existing)
                    if (processor != null) {
                        (processor as ProcessorImpl).emit(replaced)
                    }
                    pressState.setValue(null)
                }
                val newEntry = PressEntry()
                if (processor != null) {
                    (processor as ProcessorImpl).emit(newEntry)
                }
                pressState.setValue(newEntry)
            }
        }
    }
}
