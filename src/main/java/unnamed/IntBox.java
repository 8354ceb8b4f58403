/*
 * Each start creates a new one, beginning at zero, as one task's retry state.
 */
package unnamed;

/**
 * A mutable int, shared between runs of a task.
 */
public final class IntBox {
    public int value;
}
