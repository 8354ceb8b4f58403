/*
 * Wraps a throwable in a Failure, so work can return a value or its failure as one Object that
 * Results.failureOf can unwrap.
 */
package unnamed;

public final class ResultUtils {
    /**
     * A result that carries the throwable that ended the work.
     */
    public static final class Failure {
        public final Throwable exception;

        Failure(Throwable exception) {
            this.exception = exception;
        }
    }

    public static final Object failure(Throwable exception) {
        return new Failure(exception);
    }
}
