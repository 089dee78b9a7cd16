/*
 * Immutable pair, used by the trigram model as the (count, inner map) entry at each level of its
 * count tables. first and second each build a new Tuple with one component passed through an F and
 * the other kept. Equality and hashing both use the two components.
 */
package edu.melnerix.ling.puce.functional;

public final class Tuple<A,B> {

    public final A fst;
    public final B snd;

    public Tuple(A fst, B snd) {
        this.fst = fst;
        this.snd = snd;
    }

    public <C> Tuple<C,B> first(final F<A,C> fun) {
        return new Tuple<C,B>(fun.f(this.fst),snd);
    }

    public <D> Tuple<A,D> second(final F<B,D> fun) {
        return new Tuple<A,D>(fst,fun.f(this.snd));
    }

    public boolean equals(Object that) {
        if (that instanceof Tuple) {
            Tuple t = (Tuple)that;
            return fst.equals(t.fst) &&
                   snd.equals(t.snd);
        } else {
            return false;
        }
    }

    private static final int NONZERO_SEED = 23;
    private static final int ODD_PRIME = 37;

    public int hashCode() {
        // Expands to 31487 + 37*fst.hashCode() + snd.hashCode() in int arithmetic, wrapping on
        // overflow.
        int hash = NONZERO_SEED;
        hash = ODD_PRIME * hash + fst.hashCode();
        hash = ODD_PRIME * hash + snd.hashCode();
        return hash;
    }
 
}
