/*
 * Builds a log tag by appending an attempt number to a name.
 */
package unnamed;

public final class ComposeHelpers {
    /**
     * Joins a name and an attempt, e.g. "ScreenOffHotwordSelfHeal#2".
     */
    public static final String tagFor(int attempt, String name) {
        return name + "#" + attempt;
    }
}
