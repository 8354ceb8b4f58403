/*
 * Keeps the host's service stub and reads the hotword connection out of a service impl.
 */
package unnamed;

/**
 * Objects that the host hands in.
 */
public final class SharedRefs {
    /**
     * The voice-interaction service's stub object; null until the host hands it in.
     */
    public static Object serviceStub;

    /**
     * Returns null if no class in the impl's hierarchy declares the field.
     */
    public static final Object detectorOf(Object impl) throws IllegalAccessException {
        return Reflection.readField("mHotwordDetectionConnection", impl);
    }
}
