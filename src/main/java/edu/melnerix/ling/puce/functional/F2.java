/*
 * Function of two arguments, an A and a B, giving a C.
 */
package edu.melnerix.ling.puce.functional;

public interface F2<A,B,C> {
    public C f2(final A a, final B b);
}
