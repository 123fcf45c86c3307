/*
 * Callback contract that gives a yes-or-no answer for a pair of int values.
 */
package com.calmebex.wootsup;

interface IntPairComparator {
    boolean compare(int first, int second);
}
