/*
 * A filter whose defaults reject both pointer and key events, so an implementer overrides only the
 * kinds it accepts.
 */
package unnamed;

public interface EventFilter {
    default boolean acceptsPointer(PointerInput pointerEvent) {
        return false;
    }

    default boolean acceptsKeyEvent(KeyInput keyEvent) {
        return false;
    }
}
