/*
 * A read-only window over a ReadOnlyList that adds offset to every index. Nested subList calls
 * point into the same source rather than wrapping a view, so each get costs a single lookup. For
 * example, a view at offset 2 with subList(1, 3) becomes a view over source indices 3 to 5, of
 * length 2.
 */
package unnamed;

import java.util.List;

public final class SubListView extends BaseList {
    public final ReadOnlyList source;
    public final int offset;
    public final int length;

    public SubListView(ReadOnlyList source, int offset, int toIndex) {
        super(0);
        this.source = source;
        this.offset = offset;
        // The range is validated against the source size before the length is computed.
        ListChecks.checkRange(offset, toIndex, source.getSize());
        this.length = toIndex - offset;
    }

    @Override
    public final int getSize() {
        return this.length;
    }

    @Override
    public final Object get(int index) {
        // The bounds check uses the view's own length, not the source size.
        ListChecks.checkIndex(index, this.length);
        return this.source.get(this.offset + index);
    }

    @Override
    public final List subList(int fromIndex, int toIndex) {
        ListChecks.checkRange(fromIndex, toIndex, this.length);
        // The bounds are checked against this view's length and then shifted by offset into source
        // coordinates.
        return new SubListView(this.source, fromIndex + offset, offset + toIndex);
    }
}
