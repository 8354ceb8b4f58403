/*
 * Checks three small helper types by what can be seen from outside: FontStyle's names and
 * equality, PatternHolder's two kinds, and EventFilter's defaults.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.regex.Pattern;

import org.junit.Test;

public class LibraryTypesTest {

    @Test
    public void fontStyleNamesNormalAndItalicOnlyAndIsEqualByStyle() {
        assertEquals("Normal", FontStyle.create(0).toString());
        assertEquals("Italic", FontStyle.create(1).toString());
        // Any style number other than 0 or 1 prints as Invalid.
        assertEquals("Invalid", FontStyle.create(2).toString());
        // Equality and hash code follow the style number, so two separately created Italic values
        // compare equal.
        assertEquals(FontStyle.create(1), FontStyle.create(1));
        assertEquals(FontStyle.create(1).hashCode(), FontStyle.create(1).hashCode());
        assertNotEquals(FontStyle.create(0), FontStyle.create(1));
    }

    @Test
    public void patternHolderOfKindOneHoldsWhitespacePatternAndKindZeroPrintsItsValue() {
        PatternHolder whitespace = new PatternHolder(1);
        assertEquals("\\s+", whitespace.toString());
        // A run of spaces and a tab counts as one separator, so "a \t b" splits into two parts.
        assertEquals(2, ((Pattern) whitespace.value).split("a \t b").length);

        PatternHolder holder = new PatternHolder(0);
        // A kind-0 holder prints whatever value it holds, which is null until one is set.
        assertEquals("null", holder.toString());
        holder.value = "retry";
        assertEquals("retry", holder.toString());
    }

    @Test
    public void eventFilterRejectsEventsUnlessOverridden() {
        // An empty anonymous subclass keeps EventFilter's defaults, which reject both pointer and
        // key input.
        EventFilter filter = new EventFilter() {
        };
        assertFalse(filter.acceptsPointer(new PointerInput() {
        }));
        assertFalse(filter.acceptsKeyEvent(new KeyInput() {
        }));
    }
}
