/*
 * Adds back-off smoothing to the trigram counts, weighting each level by a lambda equal to the
 * number of singleton events seen in its context. updateStep keeps two singleton tables in step by
 * reading each count before super.updateStep raises it: a count of 0 means the event becomes a
 * singleton, and a count of 1 means it stops being one. Each probability mixes a relative
 * frequency with the next lower-order estimate, going from trigram to bigram to unigram for tags
 * and from word-given-tag to an add-one word distribution for emissions.
 */
package edu.melnerix.ling.puce.model;

import edu.melnerix.ling.puce.data.IntMap;
import edu.melnerix.ling.puce.data.IntSet;
import edu.melnerix.ling.puce.functional.Tuple;

/**  Uses back off smoothing parameter
 */
public class ChenGoodmanTrigramModel
  extends AbstractTrigramModel {
  
    /**
     * Keyed by previous tag tj: (number of tags seen exactly once right after tj, older tag tk
     * maps to the number of tags seen exactly once after tk then tj).
     */
    protected final IntMap<Tuple<Integer,IntMap<Integer>>> transitionSingletons;
    /**
     * Tag to the number of distinct words seen exactly once with that tag.
     */
    protected final IntMap<Integer> emissionSingletons;

    public ChenGoodmanTrigramModel(IntSet tagsExcludedFromOOVTagDictionary) {
        super(tagsExcludedFromOOVTagDictionary);
        this.transitionSingletons = new IntMap<Tuple<Integer,IntMap<Integer>>>();
        this.emissionSingletons = new IntMap<Integer>();
    }


    protected final int singletonsWT(int t) {
        final Integer count = emissionSingletons.get(t);
        return null == count ? 0 : count;
    }

    /**
     * The lambda for the bigram level in context t2.
     */
    protected final int singletonsTT(int t2) {
        final Tuple<Integer,IntMap<Integer>> entry = transitionSingletons.get(t2);
        return null == entry ? 0 : entry.fst;
    }

    protected final int singletonsTTT(int t2, int t3) {
        final Tuple<Integer,IntMap<Integer>> entry = transitionSingletons.get(t2);
        if (null == entry) return 0;
        Integer count = entry.snd.get(t3);
        return null == count ? 0 : count;
    }


    protected void updateStep(int wi,int ti, int tj, int tk) {

        // Reads the count before this token is added, which is why super.updateStep has to stay
        // last.
        switch(freqWT(wi,ti)) {
        case 0:
            incrementFinal(ti,emissionSingletons);
            break;
        case 1:
            decrementFinal(ti,emissionSingletons);
            break;
        default:
        }

        final IntMap<Integer> transJ;
        // The singleton count for tj changes only on the first or second sighting of the pair;
        // otherwise identityTuple just fetches the inner map for the trigram step.
        switch(freqTT(ti,tj)) {
        case 0:
            transJ = incrementTuple(tj,transitionSingletons);
            break;
        case 1:
            transJ = decrementTuple(tj,transitionSingletons);
            break;
        default:
          transJ = identityTuple(tj,transitionSingletons);
          break;
        }

        // Same rule one level down, in the map reached from tj and keyed by the older tag tk.
        switch(freqTTT(ti,tj,tk)) {
        case 0:
            incrementFinal(tk,transJ);
            break;
        case 1:
            decrementFinal(tk,transJ);
            break;
        default:
        }

        // drop the singleton entry once it has neither a count nor any trigram singletons
        if (transJ.isEmpty() && isTupleCountZero) 
            transitionSingletons.delete(tj);

        super.updateStep(wi,ti,tj,tk);
    }
    
    /**
     * Used as lambda when a context has no singletons, so every denominator stays positive; when
     * the higher-order count is also zero, the ratio returns the lower-order estimate unchanged.
     */
    private final static double EPSILON = 1E-100;

    @Override
    public double probOfWordGivenTag(int wi, int ti) {
        if (tokenCount == 0)
            throw new ZeroTokenCountException();
        final int ci = freqT(ti);
        if (ci == 0)
            throw new ZeroTagCountException(ti);
        final double count_ti = ci;
        // Add-one over the vocabulary: summing freqW+1 over known words gives tokenCount plus the
        // number of distinct words, and the extra 1 in vocabCount is the mass left for unseen
        // words.
        final double z_wi = tokenCount + vocabCount;
        int singW_ti = singletonsWT(ti);
        final double lambda = 0 == singW_ti ? EPSILON : singW_ti;
        final double z_wi_ti = count_ti + lambda;
        final double count_wi_ti = freqWT(wi,ti);
        final double p_wi = (freqW(wi) + 1) / z_wi;
        // Example: tokenCount 10, vocabCount 4, an unseen word, and freqT(ti)=5 with 2 singletons
        // give p_wi=1/14 and a result of (0+2/14)/7, about 0.0204.
        final double p_wi_ti = (count_wi_ti + lambda * p_wi) / (z_wi_ti);
        return p_wi_ti;
        
    }

    /**
     * Here tk is the predicted tag, tj the one before it and ti the oldest, which reverses
     * updateStep's naming. Zero tag counts throw, so every denominator is positive. A pair (ti,tj)
     * never seen together has lambda EPSILON and backs off to p(tk | tj).
     */
    @Override
    public double probOfTagGivenBigram(int tk, int tj, int ti) {
        if (tokenCount == 0)
            throw new ZeroTokenCountException();
        final double z_tk = tokenCount;
        final int singT_tj = singletonsTT(tj);
        double lambda_tj = 0 == singT_tj ? EPSILON : singT_tj;
        final int count_tj = freqT(tj);
        if (count_tj == 0)
            throw new ZeroTagCountException(tj);
        final double z_tjk = count_tj + lambda_tj;
        final int singT_tij = singletonsTTT(tj,ti);
        double lambda_tij = 0 == singT_tij ? EPSILON : singT_tij;
        // Counts tj preceded by ti, the context of the trigram level; it may be zero, since lambda
        // keeps z_tijk positive.
        final int count_tij = freqTT(tj,ti);
        final double z_tijk = count_tij + lambda_tij;
        final int ck = freqT(tk);
        if (ck == 0)
            throw new ZeroTagCountException(tk);
        final double count_tk = ck;
        final double count_tjk = freqTT(tk,tj);
        final double count_tijk = freqTTT(tk,tj,ti);
        final double p_tk = count_tk / z_tk;
        // Example: tokenCount 10, freqT(tk)=4, and freqT(tj)=5 with 2 singletons and
        // freqTT(tk,tj)=3 give p_tk=0.4 and p_tjk=(3+0.8)/7, about 0.543.
        final double p_tjk = (count_tjk + lambda_tj * p_tk) / z_tjk;
        final double p_tijk = (count_tijk + lambda_tij * p_tjk) / z_tijk;
        return p_tijk;
    }

    /**
     * The same arithmetic as the bigram level of probOfTagGivenBigram, with no trigram mixing.
     */
    @Override
    public double probOfTagGivenUnigram(int tk, int tj) {
        if (tokenCount == 0)
            throw new ZeroTokenCountException();
        final double z_tk = tokenCount;
        final int singT_tj = singletonsTT(tj);
        double lambda_tj = 0 == singT_tj ? EPSILON : singT_tj;
        final int count_tj = freqT(tj);
        if (count_tj == 0)
            throw new ZeroTagCountException(tj);
        final double z_tjk = count_tj + lambda_tj;
        final int ck = freqT(tk);
        if (ck == 0)
            throw new ZeroTagCountException(tk);
        final double count_tk = ck;
        final double count_tjk = freqTT(tk,tj);
        final double p_tk = count_tk / z_tk;
        final double p_tjk = (count_tjk + lambda_tj * p_tk) / z_tjk;
        return p_tjk;
    }

}
