// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.collection;

import javax.annotation.Nullable;

/**
 * A mutable pair of values.
 *
 * @param <F> type of the first value
 * @param <S> type of the second value
 */
public class Pair<F,S> {

    /** First value. */
    @Nullable private F first;

    /** Second value. */
    @Nullable private S second;

    /**
     * Constructor.
     *
     * @param f first value
     * @param s second value
     */
    public Pair(@Nullable final F f, @Nullable final S s) {
        first = f;
        second = s;
    }

    /** @return the first value */
    @Nullable public F getFirst() {
        return first;
    }

    /** @param f the first value */
    public void setFirst(@Nullable final F f) {
        first = f;
    }

    /** @return the second value */
    @Nullable public S getSecond() {
        return second;
    }

    /** @param s the second value */
    public void setSecond(@Nullable final S s) {
        second = s;
    }
}
