package unnamed;

/**
 * Marks a function interface.
 */
public interface FunctionType {
}
