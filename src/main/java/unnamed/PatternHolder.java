/*
 * A mutable holder whose kind decides its starting content. Kind 1 starts with a compiled
 * whitespace pattern; other kinds start with value null and are filled in by the caller.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class PatternHolder implements Serializable {

    public final int kind;
    public Object value;

    public PatternHolder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                // The pattern matches one or more whitespace characters.
                this.value = Pattern.compile("\\s+");
                return;
            default:
                return;
        }
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 0:
                // String.valueOf turns a null value into the text "null" instead of throwing.
                return String.valueOf(this.value);
            default:
                return ((Pattern) this.value).toString();
        }
    }
}
