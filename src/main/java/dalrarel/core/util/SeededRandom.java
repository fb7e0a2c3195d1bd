package dalrarel.core.util;

import java.util.Random;

/**
 * A random number generator that can be given a seed, so that a run can be repeated.
 */
public class SeededRandom extends Random {
    private static final long serialVersionUID = 1L;

    /** A generator that always yields the same numbers for the same seed. */
    public SeededRandom(long seed) {
        // java.util.Random specifies its algorithm, so a seed gives the same sequence on every
        // platform.
        super(seed);
    }
}
