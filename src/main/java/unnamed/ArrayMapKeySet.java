/*
 * Presents the keys of an ArrayMapBase as a live Set view: reads, removals and clearing all go
 * straight to the backing map, and adding is refused. Keys are reached by index 0..count-1 through
 * keyAt, so size, hashing and array copies always reflect the map's current count. The map field
 * has to be assigned before any method is called.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class ArrayMapKeySet implements Set {
    /**
     * The backing map. Every operation dereferences it, so a null value fails on first use.
     */
    public ArrayMapBase map;

    @Override
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    @Override
    public final boolean contains(Object obj) {
        return this.map.containsKey(obj);
    }

    @Override
    public final boolean containsAll(Collection collection) {
        return this.map.containsAllKeys(collection);
    }

    @Override
    public final boolean equals(Object obj) {
        ArrayMapBase map = this.map;
        if (this != obj) {
            // Follows the Set equality contract: equal when the other set has the same size and
            // every one of its elements is a key here. A set that throws on a null or foreign
            // probe counts as unequal rather than propagating the exception.
            if (obj instanceof Set) {
                Set set = (Set) obj;
                try {
                    if (map.count == set.size() && map.containsAllKeys(set)) {
                        return true;
                    }
                } catch (NullPointerException | ClassCastException e) {
                    // Sets that reject the probe are treated as unequal.
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        ArrayMapBase map = this.map;
        int hash = 0;
        // Sums key hashes, counting null as 0, which matches Set.hashCode. The result therefore
        // does not depend on the order of the keys.
        for (int i = map.count - 1; i >= 0; i--) {
            Object key = map.keyAt(i);
            hash += key == null ? 0 : key.hashCode();
        }
        return hash;
    }

    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        return new ArrayMapIterator(this.map, 0);
    }

    @Override
    public final boolean remove(Object obj) {
        ArrayMapBase map = this.map;
        int index = map.indexOfKey(obj);
        if (index >= 0) {
            map.removeAt(index);
            return true;
        }
        return false;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        ArrayMapBase map = this.map;
        int count = map.count;
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            map.removeKey(it.next());
        }
        // The method reports a change only if the count dropped. Elements of the collection that
        // are absent or repeated simply leave the count unchanged.
        return count != map.count;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        ArrayMapBase map = this.map;
        int count = map.count;
        // Walks from the last index downward, so removing the entry at i never disturbs indices
        // that have not yet been checked.
        for (int i = count - 1; i >= 0; i--) {
            if (!collection.contains(map.keyAt(i))) {
                map.removeAt(i);
            }
        }
        return count != map.count;
    }

    @Override
    public final int size() {
        return this.map.count;
    }

    @Override
    public final Object[] toArray(Object[] array) {
        ArrayMapBase map = this.map;
        int count = map.count;
        // Follows the Collection.toArray(T[]) contract. An array that is too short is replaced by
        // a new one with the same component type. A longer array gets null right after the last
        // key; for example, count 2 with length 5 sets array[2] to null.
        if (array.length < count) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), count);
        }
        for (int i = 0; i < count; i++) {
            array[i] = map.keyAt(i);
        }
        if (array.length > count) {
            array[count] = null;
        }
        return array;
    }

    @Override
    public final Object[] toArray() {
        ArrayMapBase map = this.map;
        int count = map.count;
        // Always returns a fresh Object array of exactly count keys, in index order.
        Object[] array = new Object[count];
        for (int i = 0; i < count; i++) {
            array[i] = map.keyAt(i);
        }
        return array;
    }
}
