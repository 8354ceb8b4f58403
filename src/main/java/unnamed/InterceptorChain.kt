/*
 * Calls the interceptors in chain's first size slots in order, each with a block returning the
 * same request; chain must be set first.
 */
package unnamed

class InterceptorChain {
    lateinit var chain: InterceptorArray


    suspend fun proceed(request: InterceptorInput) {
        val content = chain.content
        val size = chain.size
        for (i in 0 until size) {
            val interceptor = content[i] as Interceptor
            interceptor.intercept { request }
        }
    }


}
