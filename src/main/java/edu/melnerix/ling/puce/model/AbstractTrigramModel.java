/*
 * Counts tag trigrams and word-tag emissions from tagged sentences and keeps the set of tags seen
 * with each word, leaving the probability formulas to subclasses. addSentence walks a sentence
 * from a beginning-of-sentence Bigram, shifting the three latest tags, and updateStep raises the
 * token count, the nested transition counts, the emission counts and the word's tag set together.
 * The freq methods read those nested maps back, giving zero for any missing level. Subclasses can
 * override updateStep to keep extra statistics, using the isTupleCountZero flag that identityTuple
 * and decrementTuple set.
 */
package edu.melnerix.ling.puce.model;

import edu.melnerix.ling.puce.data.IntMap;
import edu.melnerix.ling.puce.data.IntSet;
import edu.melnerix.ling.puce.functional.Tuple;

public abstract class AbstractTrigramModel
  implements ProbOfWordGivenTag,
             ProbOfTagGivenUnigram,
             ProbOfTagGivenBigram,
             ProbOfTagGivenTags<Bigram>,
             TagDictionary {

    /**
     * Keyed newest tag first: ti maps to (count of ti, tj maps to (count of ti right after tj, tk
     * maps to count of ti after tk then tj)).
     */
    protected final IntMap<Tuple<Integer,IntMap<Tuple<Integer,IntMap<Integer>>>>> transitionFreqs;
    /**
     * Word to (total count of the word, tag to count of the word under that tag).
     */
    protected final IntMap<Tuple<Integer,IntMap<Integer>>> emissionFreqs;
    /**
     * Tags seen with each word; a word is in the vocabulary exactly when it has an entry here.
     */
    protected final IntMap<IntSet> knownTagDict;

    /**
     * getTagDict removes these from the tags it offers for out-of-vocabulary words.
     */
    protected final IntSet excludedOOVTags;   // eg puncutation, maybe functional words

    /**
     * Distinct words seen plus one slot for unseen words, so a model with no data already reports
     * 1.
     */
    protected int vocabCount;
    /**
     * Number of emissions recorded, one per updateStep call.
     */
    protected int tokenCount;

    public AbstractTrigramModel(IntSet tagsExcludedFromUnknownWordDictionary) {
        this.transitionFreqs = new IntMap<Tuple<Integer,IntMap<Tuple<Integer,IntMap<Integer>>>>>();
        this.emissionFreqs = new IntMap<Tuple<Integer,IntMap<Integer>>>();
        this.knownTagDict = new IntMap<IntSet>();
        this.excludedOOVTags = tagsExcludedFromUnknownWordDictionary;
        this.vocabCount = 1;  // include contingency for out of vocab
        this.tokenCount = 0;
    }

    public final int getVocabCount() {
        return vocabCount;
    }

    public final int getTokenCount() {
        return tokenCount;
    }

    protected final int freqW(int w) {
        final Tuple<Integer,IntMap<Integer>> entry = emissionFreqs.get(w);
        return null == entry ? 0 : entry.fst;
    }

    /**
     * Zero when the word is unseen or was never seen with tag t.
     */
    protected final int freqWT(int w, int t) {
        final Tuple<Integer,IntMap<Integer>> tuple = emissionFreqs.get(w);
        if (null == tuple) return 0;
        final Integer count = tuple.snd.get(t);
        return null == count ? 0 : count;
    }

    protected final int freqT(int t) {
        final Tuple<Integer,IntMap<Tuple<Integer,IntMap<Integer>>>> entry = transitionFreqs.get(t);
        return null == entry ? 0 : entry.fst;
    }

    /**
     * Count of t1 directly after t2, read from the second level under t1.
     */
    protected final int freqTT(int t1, int t2) {
        final Tuple<Integer,IntMap<Tuple<Integer,IntMap<Integer>>>> tuple = transitionFreqs.get(t1);
        if (null == tuple) return 0;
        final Tuple<Integer,IntMap<Integer>> inner = tuple.snd.get(t2);
        return null == inner ? 0 : inner.fst;
    }

    /**
     * Count of t1 after t2 after t3; for a DET ADJ NOUN run that is t3=DET, t2=ADJ, t1=NOUN; zero
     * as soon as any level is missing.
     */
    protected final int freqTTT(int t1, int t2, int t3) {
        final Tuple<Integer,IntMap<Tuple<Integer,IntMap<Integer>>>> outer = transitionFreqs.get(t1);
        if (null == outer) return 0;
        final Tuple<Integer,IntMap<Integer>> middle = outer.snd.get(t2);
        if (null == middle) return 0;
        final Integer inner = middle.snd.get(t3);
        return null == inner ? 0 : inner;
    }

    /**
     * A word stays out of vocabulary until updateStep has seen it with some tag.
     */
    public boolean isOOV(final int w) {
        return null == knownTagDict.get(w);
    }


    /**
     * One token of a tagged sentence: a word id and its tag id.
     */
    public static final class Emission {

        public final int word;
        public final int tag;

        public Emission(final int word, final int tag) {
            this.word = word;
            this.tag = tag;
        }
    }

    /**
     * Updates the model based on the emissions and
     * transitions of a paired sentence, starting from
     * the beginning-of-sentence bigram.
     *
     * The assumed invariant on the vocabulary count
     * is checked only if the JVM is running with assertion.
     */
    public void addSentence(Bigram bos, Iterable<Emission> sentence) {
        // Example: bos with back B1 and front B2, then tags X and Y, gives updateStep calls for
        // (X,B2,B1) and then (Y,X,B2).
        int tj = bos.getBackTag();
        int ti = bos.getFrontTag();
        for (Emission e : sentence) {
            // The assignments run in this order so that each old value is read before it is
            // overwritten.
            int tk = tj;
            tj = ti;
            ti = e.tag;
            final int wi = e.word;
            updateStep(wi,ti,tj,tk);
        }
        // Holds because updateStep adds a new word to emissionFreqs and knownTagDict in the same
        // call.
        assert vocabCount == emissionFreqs.size() + 1;
    }

    /** Records the emission of word wi with tag ti,
        following the preceding tags tj and tk.
    */
    protected void updateStep(int wi, int ti, int tj, int tk) {
        ++tokenCount;

        // Walks ti, then tj, then tk down the levels, raising the counts of ti, of ti after tj,
        // and of the full trigram in one pass.
        incrementFinal(tk,
                incrementTuple(tj,
                incrementTuple(ti,transitionFreqs)));

        incrementFinal(ti,incrementTuple(wi,emissionFreqs));

        final IntSet wi_tags = knownTagDict.get(wi);
        // The first tag ever seen for a word puts it in the vocabulary, so vocabCount grows once
        // per distinct word.
        if (null == wi_tags) {
            knownTagDict.insert(wi, new IntSet(ti));
            ++vocabCount;
        } else {
            wi_tags.insert(ti);
        }
    }

    // state used to utilize hint for update of lambda

    protected boolean isTupleCountZero;

    /**
     * Returns the inner map for key i without changing its count, creating a zero-count entry when
     * absent and recording in isTupleCountZero whether that happened.
     */
    protected final <T> IntMap<T> identityTuple(int i, IntMap<Tuple<Integer,IntMap<T>>> map) {
        final Tuple<Integer,IntMap<T>> x = map.get(i);
        if (null == x) {
            isTupleCountZero = true;
            final IntMap<T> innerMap = new IntMap<T>();
            map.insert(i,new Tuple<Integer,IntMap<T>>(0,innerMap));
            return innerMap;
        } else {
            isTupleCountZero = false;
            return x.snd;
        }
    }

    /**
     * Adds one to the count of key i, starting a new entry at 1, and returns its inner map so
     * calls can chain down the levels; being static, it leaves isTupleCountZero unchanged.
     */
    protected static final <T> IntMap<T> incrementTuple(int i, IntMap<Tuple<Integer,IntMap<T>>> map) {
        Tuple<Integer,IntMap<T>> x = map.get(i);
        if (null == x) {
            final IntMap<T> innerMap = new IntMap<T>();
            map.insert(i,new Tuple<Integer,IntMap<T>>(1,innerMap));
            return innerMap;
        } else {
            // Tuple is immutable, so the raised count goes into a new Tuple that shares the same
            // inner map.
            map.insert(i,new Tuple<Integer,IntMap<T>>(x.fst+1, x.snd));
            return x.snd;
        }
    }


    /**
     * Lowers the count of key i by one and returns its inner map, setting isTupleCountZero when
     * the result is zero; the entry is kept even at zero, and an absent key is created at zero.
     */
    protected final <T> IntMap<T> decrementTuple(int i, IntMap<Tuple<Integer,IntMap<T>>> map) {
        Tuple<Integer,IntMap<T>> x = map.get(i);
        if (null == x) {
            isTupleCountZero = true;
            final IntMap<T> innerMap = new IntMap<T>();
            map.insert(i,new Tuple<Integer,IntMap<T>>(0,innerMap));
            return innerMap;
        } else {
            final int count = x.fst-1;
            isTupleCountZero = 0 == count;
            map.insert(i,new Tuple<Integer,IntMap<T>>(count, x.snd));
            return x.snd;
        }
    }

    protected static final void incrementFinal(int i, IntMap<Integer> map) {
        final Integer current = map.get(i);
        // A missing key counts as zero, so the first increment stores 1.
        map.insert(i, null == current ? 1 : current+1);
    }

    protected static final void decrementFinal(int i, IntMap<Integer> map) {
        final Integer current = map.get(i);
        if (null != current) {
            final int ci = current;
            // Deletes the key rather than storing zero, so an empty map means every count has
            // dropped out; an absent key is left alone.
            if (ci > 1) map.insert(i,ci-1); else map.delete(i);
        }
    }


    public IntSet getTagDict(int w) {
        final IntSet wTags = knownTagDict.get(w);
        // Known words get exactly the tags they were seen with; unknown words get every emitted
        // tag, that is every top-level key of transitionFreqs, minus excludedOOVTags.
        return null == wTags ? transitionFreqs.keySet().difference(excludedOOVTags) : wTags;
    }


    /**
     * ChenGoodmanTrigramModel throws this when a tag count it needs as a denominator or base rate
     * is zero.
     */
    public static final class ZeroTagCountException extends RuntimeException {
        public ZeroTagCountException(int ti) {
            super("The count of tag "+ti+" is zero!");
        }
        public ZeroTagCountException(int ti, int tj) {
            super("The count of bigram "+ti+","+tj+" is zero!");
        }
    }

    /**
     * Thrown when a probability is asked of a model that has recorded no tokens.
     */
    public static final class ZeroTokenCountException extends RuntimeException {
        public ZeroTokenCountException() {
            super("The count of all tokens is zero!");
        }
    }


    public abstract double probOfWordGivenTag(int wi, int ti);

    public abstract double probOfTagGivenUnigram(int tk, int tj);

    public abstract double probOfTagGivenBigram(int tk, int tj, int ti);

    /**
     * The window's front tag is the previous tag tj, its back tag the older ti.
     */
    public double probOfTagGivenTags(final int tk, final Bigram window) {
        // For a window built as new Bigram(A, B), this asks for probOfTagGivenBigram(tk, B, A).
        return probOfTagGivenBigram(tk, window.getFrontTag(), window.getBackTag());
    }


}
