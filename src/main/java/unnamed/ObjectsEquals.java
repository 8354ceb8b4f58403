/*
 * Throws IllegalStateException naming a property that was read before it was set.
 */
package unnamed;

public final class ObjectsEquals {
    public static final void throwUninitialized(String name) {
        throw new IllegalStateException("property " + name + " has not been initialized");
    }
}
