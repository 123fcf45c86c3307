package com.calmebex.wootsup;

/**
 * A test on a pair of ints, returning true or false.
 */
interface IntPairComparator {
    boolean compare(int arg0, int arg1);
}
