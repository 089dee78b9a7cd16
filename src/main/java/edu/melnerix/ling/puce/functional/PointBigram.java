package edu.melnerix.ling.puce.functional;

import edu.melnerix.ling.puce.data.IntMap;
import edu.melnerix.ling.puce.model.Bigram;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map from windows of two tags. Bigram has no equals or hashCode, so an entry is found by its
 * window's back tag, then its front tag, and windows rebuilt by sliding find their entries.
 */
public class PointBigram<A> extends AbstractMap<Bigram,A> implements Fmap<Bigram,A> {

    protected final IntMap<IntMap<A>> back2front2a;

    public PointBigram() {
        back2front2a = new IntMap<IntMap<A>>();
    }

    @Override
    public A put(final Bigram window, final A a) {
        IntMap<A> front2a = back2front2a.get(window.getBackTag());
        if (null == front2a) {
            front2a = new IntMap<A>();
            back2front2a.insert(window.getBackTag(), front2a);
        }
        return front2a.put(window.getFrontTag(), a);
    }

    @Override
    public A get(final Object o) {
        if (!(o instanceof Bigram)) return null;
        final Bigram window = (Bigram) o;
        final IntMap<A> front2a = back2front2a.get(window.getBackTag());
        return null == front2a ? null : front2a.get(window.getFrontTag());
    }

    /**
     * A fresh copy, in ascending order of back tag, then front tag.
     */
    public Set<Map.Entry<Bigram,A>> entrySet() {
        final Set<Map.Entry<Bigram,A>> entries = new LinkedHashSet<Map.Entry<Bigram,A>>();
        for (Map.Entry<Integer,IntMap<A>> back : back2front2a)
            for (Map.Entry<Integer,A> front : back.getValue())
                entries.add(new AbstractMap.SimpleImmutableEntry<Bigram,A>(
                        new Bigram(back.getKey(), front.getKey()), front.getValue()));
        return entries;
    }

    public <C> PointBigram<C> fmap(final F<A,C> fun) {
        final PointBigram<C> that = new PointBigram<C>();
        for (Map.Entry<Integer,IntMap<A>> back : back2front2a)
            that.back2front2a.insert(back.getKey(), back.getValue().fmap(fun));
        return that;
    }

}
