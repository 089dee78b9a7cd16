/*
 * Function from an A to a B, which Tuple's first and second apply to one component.
 */
package edu.melnerix.ling.puce.functional;

public interface F<A,B> {
    public B f(final A a);
}
