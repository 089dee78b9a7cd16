/*
 * A Map with A keys that fmap turns, through an F, into an Fmap with the same key type and values
 * of type C.
 */
package edu.melnerix.ling.puce.functional;

import java.util.Map;

public interface Fmap<A,B> extends Map<A,B> {
    public <C> Fmap<A,C> fmap(final F<B,C> fun);
}
