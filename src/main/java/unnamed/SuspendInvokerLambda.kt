/*
 * Suspend lambda that calls block with poller and the current input value boxed as a Long.
 */
package unnamed

class SuspendInvokerLambda(
    @JvmField val block: DecayInvoker,
    @JvmField val poller: Poller,
    @JvmField val input: Input,
    @JvmField val variant: Int
) : suspend (Any?) -> Unit {

    // Every variant runs the same call.
    override suspend fun invoke(receiver: Any?) {
        block(poller, LongBox.box(input.value))
    }
}
