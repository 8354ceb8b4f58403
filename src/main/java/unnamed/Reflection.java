/*
 * Reads a named field by reflection, searching from the object's own class up through its
 * superclasses.
 */
package unnamed;

import java.lang.reflect.Field;

public final class Reflection {
    /**
     * Reads a field declared in the target's class or a superclass, even a private one. Returns
     * null when there is no such field.
     */
    public static final Object readField(String name, Object target) throws IllegalAccessException {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                // Needed for private fields. The first class that declares the name wins, so a
                // subclass field hides a field of the same name further up.
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        return null;
    }
}
