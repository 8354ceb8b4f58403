/*
 * A coroutine that holds the continuation to resume when it finishes. afterCompletion resumes that
 * continuation through its intercepted form by way of the cancellable path. afterResume calls
 * resumeWith on it directly. Both turn the final state into a result with StateAccess.toResult.
 * getCallerFrame exposes the continuation only when it is itself a CallerFrame.
 */
package unnamed;

public class ResumableContinuation extends CoroutineBase implements CallerFrame {
    public final Continuation completion;

    public ResumableContinuation(Continuation completion, ExecutionContext context) {
        super(context, true);
        this.completion = completion;
    }

    /**
     * Always reports itself as scoped.
     */
    @Override
    public final boolean isScoped() {
        return true;
    }

    @Override
    public final CallerFrame getCallerFrame() {
        Continuation continuation = this.completion;
        if (continuation instanceof CallerFrame) {
            return (CallerFrame) continuation;
        }
        return null;
    }

    @Override
    public void afterCompletion(Object state) {
        // The continuation is resumed through its intercepted form by way of the cancellable path.
        UiHelpers.resumeCancellable(ResultUtils.intercepted(this.completion), StateAccess.toResult(state));
    }

    @Override
    public void afterResume(Object state) {
        // The continuation is resumed directly, without interception.
        this.completion.resumeWith(StateAccess.toResult(state));
    }
}
