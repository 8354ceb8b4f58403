package unnamed;

/**
 * A key event that an EventFilter may accept.
 */
public interface KeyInput {
}
