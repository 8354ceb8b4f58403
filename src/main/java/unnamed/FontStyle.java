/*
 * A value wrapper for a font style int. 0 prints as Normal, 1 as Italic and any other value as
 * Invalid. Equality and hashing use only that int.
 */
package unnamed;

import java.lang.invoke.VarHandle;

public final class FontStyle {
    public int style;

    public static final FontStyle create(int style) {
        FontStyle fontStyle = new FontStyle();
        fontStyle.style = style;
        // The store-store fence orders the write of style before the new object's reference is
        // published to other threads.
        VarHandle.storeStoreFence();
        return fontStyle;
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof FontStyle && this.style == ((FontStyle) obj).style;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.style);
    }

    @Override
    public final String toString() {
        return this.style == 0 ? "Normal" : this.style == 1 ? "Italic" : "Invalid";
    }
}
