/*
 * Tells a ResultUtils.Failure apart from any other result. A null input also gives null.
 */
package unnamed;

public final class Results {
    /**
     * The throwable of a failed result, or null for any other value.
     */
    public static final Throwable failureOf(Object result) {
        return result instanceof ResultUtils.Failure ? ((ResultUtils.Failure) result).exception : null;
    }
}
