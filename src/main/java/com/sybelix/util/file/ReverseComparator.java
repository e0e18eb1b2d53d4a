/*
 * Reverses a comparator by swapping arguments, which, unlike negating, stays correct for
 * Integer.MIN_VALUE.
 */
package com.sybelix.util.file;

import java.util.Comparator;

public class ReverseComparator<T> implements Comparator<T> {
    private Comparator delegate;

    public ReverseComparator(Comparator comparator) {
        this.delegate = comparator;
    }

    @Override
    public int compare(T a, T b) {
        return delegate.compare(b, a);

    }

}
