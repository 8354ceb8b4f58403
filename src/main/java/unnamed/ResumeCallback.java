/*
 * Completion node that resumes its continuation with Unit when onCompletionFailure is called.
 * continuation must be assigned first.
 */
package unnamed;

public final class ResumeCallback extends CompletionNode {
    public ResumeHandle continuation;

    public ResumeCallback() {
    }

    @Override
    public final boolean isReentrant() {
        return false;
    }

    @Override
    public final void onCompletionFailure(Throwable th) {
        // The throwable is not passed on; the continuation always receives Unit.
        this.continuation.resumeWith(Unit.INSTANCE);
    }
}
