package unnamed;

import java.util.Objects;

public final class ObjectsEquals {
    public static final boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static final void throwUninitialized(String name) {
        throw new IllegalStateException("property " + name + " has not been initialized");
    }
}
