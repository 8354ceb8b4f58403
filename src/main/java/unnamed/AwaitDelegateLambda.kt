/*
 * Suspend lambda running the owner controller's primary task for variant 0, and its secondary task
 * otherwise.
 */
package unnamed

class AwaitDelegateLambda(@JvmField val owner: EffectHost, @JvmField val variant: Int) : suspend (Any?) -> Unit {

    override suspend fun invoke(receiver: Any?) {
        val delegate = owner.controller
        if (variant == 0) {
            delegate.primary.run()
        } else {
            delegate.secondary.run()
        }
    }
}
