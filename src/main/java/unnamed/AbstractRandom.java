/*
 * Draws uniformly distributed ints from a half-open range using two primitives that subclasses
 * supply, nextBits and nextRawInt. It also picks one shared default generator when the class
 * loads, based on the reported API level.
 */
package unnamed;

public abstract class AbstractRandom {
    public static final PlatformRandom defaultRandom;

    static {
        Integer sdkInt = ApiLevel.value;
        // When no API level is reported (null), DefaultRandom is chosen. Only a known level below
        // 34 selects FallbackRandom.
        defaultRandom = sdkInt != null && sdkInt < 34 ? new FallbackRandom() : new DefaultRandom();
    }

    public AbstractRandom() {
    }

    public int nextIntInRange(int from, int until) {
        if (until <= from) {
            throw new IllegalArgumentException("Random range is empty: [" + from + ", " + until + ").");
        }
        int range = until - from;
        // A range that overflows an int falls back to drawing full raw ints until one lands in
        // [from, until). A range of exactly Integer.MIN_VALUE is excluded here and treated as 2^31
        // by the power-of-two branch.
        if (range <= 0 && range != Integer.MIN_VALUE) {
            // The range overflowed an int: draw until a value falls inside it.
            int value;
            do {
                value = nextRawInt();
            } while (from > value || value >= until);
            return value;
        }
        int offset;
        // This tests for a power of two. For example, range 8 gives 8 & -8 == 8, so nextBits(31 -
        // 28) returns 3 bits, 0..7, with no bias.
        if ((-range & range) == range) {
            offset = nextBits(31 - Integer.numberOfLeadingZeros(range));
        } else {
            int bits;
            // Rejection sampling on non-negative 31-bit values: a draw is discarded when bits -
            // offset + range - 1 overflows, which happens only in the last incomplete block of
            // size range, so the modulo stays unbiased.
            do {
                bits = nextRawInt() >>> 1;
                offset = bits % range;
            } while (range - 1 + (bits - offset) < 0);
        }
        return from + offset;
    }

    public abstract int nextBits(int bitCount);

    public abstract int nextRawInt();

    public AbstractRandom(int unused) {
    }
}
