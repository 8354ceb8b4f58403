package unnamed;

/**
 * A pointer event that an EventFilter may accept.
 */
public interface PointerInput {
}
