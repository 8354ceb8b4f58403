package unnamed

import android.view.textclassifier.TextClassifier
import java.util.concurrent.CancellationException

class TaskSuspendLambda : suspend (Any?) -> Unit {
    @JvmField val variant: Int
    @JvmField val first: Any?
    @JvmField val duration: Long
    @JvmField val second: Any?
    @JvmField var runner: Any? = null

    /**
     * Always builds variant 4, the only path that reads runner.
     */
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

    /**
     * Same as the constructor above, with second and duration in swapped order.
     */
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
                val g = PressEntry()
                val t = Wrapper(g)
                (processor as ProcessorImpl).emit(g)
                (processor as ProcessorImpl).emit(t)
            }
            1 -> {
                val xh = first as AnimationOwner
                val isPlaying = xh.animator
                try {
                    var effectiveProcessor = second as MotionSpec
                    // While the animator runs, a spec that is not CompatibleSpec gives way to the
                    // default.
                    if (isPlaying.isRunning.getValue() as Boolean) {
                        if (effectiveProcessor !is CompatibleSpec) {
                            effectiveProcessor = DefaultMotionSpec.INSTANCE
                        }
                    }
                    // A stopped animator first snaps to duration and runs the callback before
                    // animating.
                    if (!(isPlaying.isRunning.getValue() as Boolean)) {
                        isPlaying.snapTo(PackedValue.box(duration))
                        xh.callback.invoke()
                    }
                    val l = PackedValue.combine((isPlaying.currentValue() as PackedValue).packed, duration)
                    val playing = xh.animator
                    val finish = AnimationCallback(2)
                    finish.owner = xh
                    finish.target = l
                    playing.animateTo(PackedValue.box(l), effectiveProcessor, block = finish)
                } catch (e: CancellationException) {
                    return
                }
                try {
                    xh.setRunning(false)
                    xh.pending = false
                } catch (e: CancellationException) {
                    return
                }
            }
            2 -> {
                // Receiver must be a TextClassifier or the cast throws.
                val classifier = receiver as TextClassifier
                val v = first as ClassifierState
                val text = second as CharSequence
                ClassifierState.classify(v, text, duration, classifier)
            }
            3 -> {
                val kb = first as OffsetMapper
                // Receiver must be a StepScope; the animation runs from 0 to the mapped duration.
                val scope = receiver as StepScope
                val nanos = kb.map(duration)
                val y = second as StepTracker
                val step = StepCallback(4)
                step.tracker = y
                step.mapper = kb
                step.scope = scope
                Animations.animate(0f, nanos, block = step)
            }
            4 -> {
                // The callback is optional; the handler runs either way.
                val timeoutBlock = (runner as TaskRunner).callback
                if (timeoutBlock != null) {
                    timeoutBlock(LongBox.box(duration))
                }
                (first as TaskHandler).handle(second as TaskRequest)
            }
            else -> {
                val processor = second as Processor?
                val fr = first as StatusToast
                val existing = fr.getValue() as PressEntry?
                if (existing != null) {
                    val newObj = ReplacedEntry(existing)
                    if (processor != null) {
                        (processor as ProcessorImpl).emit(newObj)
                    }
                    fr.setValue(null)
                }
                val newEntry = PressEntry()
                if (processor != null) {
                    (processor as ProcessorImpl).emit(newEntry)
                }
                fr.setValue(newEntry)
            }
        }
    }
}
